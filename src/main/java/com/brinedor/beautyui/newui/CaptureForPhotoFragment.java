/*
 * Runs a full-screen camera screen that takes one still photo and hands the saved image to the
 * host activity. onCreateView binds the views and listeners and sets the camera view to photo
 * mode, and a one-shot layout pass then sizes the preview between the top bar and the capture bar.
 * The capture button, a tap on the preview or the timer countdown all lead to takePhoto. The
 * camera view then calls onCaptureStart and onPictureTaken, and a worker thread decodes, rotates,
 * mirrors, scales and saves the image before posting its file URI back. flashMode, the
 * light-sensor reading and the shared handler link these paths; onResume restarts the sensor and
 * preview, and onPause stops them.
 */
package com.brinedor.beautyui.newui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.brinedor.beautyui.SelfieCaptureContainer;
import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.filter.SelfieFilterContainer;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.brinedor.tiezhicam.VideoStickerCaptureFragment.EnumTakePhotoState;
import com.brinedor.tiezhicam.VideoStickerTopContainer;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.ExifOrientation;
import unnamed.AppSettings;
import unnamed.PictureFiles;
import unnamed.PhotoSaver;
import unnamed.CameraActivityCallback;
import unnamed.BitmapDecoder;
import unnamed.DensityUtil;
import unnamed.FilterItem;
import unnamed.FilterManager;
import unnamed.ImageSizeUtil;

/**
 * Registered in bindListeners as the camera view's capture callback. onCaptureStart fires before
 * the shot for the front-camera fill light, and onPictureTaken delivers the image bytes;
 * onFaceImage does nothing here.
 */
public class CaptureForPhotoFragment extends Fragment implements CameraGLSurfaceView.CameraCaptureCallBack {

    /**
     * These fields are static, so every instance shares them. captureTouchListener writes them on
     * ACTION_DOWN, and they stay NaN until the first touch.
     */
    static float lastTouchX = Float.NaN;
    static float lastTouchY = Float.NaN;
    private FrameLayout takingBarContainer;
    private SelfieCaptureContainer captureContainer;
    private VideoStickerTopContainer topContainer;

    private FrameLayout touchContainer;
    private BeautyCameraGLSurfaceView cameraView;
    private FrameLayout previewContainer;
    private View switchCamView;
    private ImageView faceRectImage;
    private ImageView focusImage;
    private ImageView waitPhotoImage;

    private ImageView delayImage;

    private View fillLightView;

    ImageView takePicTip;

    private GestureDetector gestureDetector;

    private FrameLayout waitingContainer;

    /**
     * Written by layoutPreview with the computed preview surface size; they stay 0 if the preview
     * size was unknown at layout time.
     */
    private int surfaceContainerWidth;
    private int surfaceContainerHeight;

    /**
     * Filled once by readScreenSize in setupCamera and passed to configureCapture; they stay 0 if
     * the fragment had no activity then.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Set in onAttach. It stays null when the activity does not implement CameraActivityCallback,
     * because that cast failure is logged rather than thrown.
     */
    private CameraActivityCallback captureHost = null;
    /**
     * When true, a capture request from the button or a tap runs startCountdown instead of
     * shooting at once.
     */
    private boolean timerEnabled = false;
    /**
     * Loaded from settings in setupCamera, default false. When true, a confirmed single tap on the
     * preview takes a photo instead of placing the focus indicator.
     */
    private boolean touchCaptureEnabled = false;

    private boolean capturing = false;
    /**
     * With the back camera this is an index into cameraView.getFlashLightList(). With the front
     * camera it is one of the three listed codes, and onCaptureStart reads it to drive the screen
     * fill light.
     */
    private int flashMode = 0;            //0:auto,1:off,2:on

    private SensorManager sensorManager;
    private Sensor lightSensor;
    SensorEventListener lightListener;
    /**
     * Latest light-sensor reading, in lux, from onSensorChanged. It is 0 until the first event, so
     * front-camera auto mode counts as dark (below 10) until a reading arrives.
     */
    private float lightLevel;

    private EnumTakePhotoState takePhotoState = EnumTakePhotoState.CAPTURE_PHOTO;

    private int cameraRotation = 0;
    /**
     * When false, layoutPreview lowers the tool container by 84dp relative to the capture bar
     * height.
     */
    private boolean filterBarRaised = false;

    private SelfieFilterContainer filterContainer;
    private FrameLayout toolContainer;
    /**
     * When true, swipe handling in both touch paths is skipped.
     */
    private boolean swipeDisabled = false;
    /**
     * Initial beauty softening strength, applied to the camera view in setupCamera.
     */
    private float softenLevel = 0.7f;
    /**
     * Replaced with the stored filter name during layoutPreview and updated whenever the user
     * picks a filter.
     */
    private String filterName = "";

    public static CaptureForPhotoFragment newInstance() {
        return new CaptureForPhotoFragment();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * construction goes through newInstance.
     */
    public CaptureForPhotoFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement CameraActivityCallback for the library, switch-camera, focus,
        // preview-size and photo-ready calls to reach it.
        try {
            captureHost = (CameraActivityCallback) activity;
        } catch (ClassCastException e) {
            //Handle this exception
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_capture_forphoto, container, false);
        // A clickable root consumes touches, so taps on empty areas do not fall through to views
        // underneath the fragment.
        view.setClickable(true);

        // Order matters: bindListeners and setupCamera both dereference the views that bindViews
        // looks up, so swapping these calls would hit null fields.
        bindViews(view);
        bindListeners();

        setupCamera();
        return view;
    }

    private void bindViews(View view) {
        cameraView = view.findViewById(R.id.cameraPreview_surfaceView);
        ((ActivityCameraNew)getActivity()).setCameraView(cameraView);
        takingBarContainer = view.findViewById(R.id.selfie_capture_layout);
        captureContainer = view.findViewById(R.id.selfie_capture_container);
        topContainer = view.findViewById(R.id.selfie_top_container);
        takePicTip = view.findViewById(R.id.takepicTip);
        previewContainer = view.findViewById(R.id.cameraPreview_afl);
        switchCamView = view.findViewById(R.id.view_switchcam_use);
        faceRectImage = view.findViewById(R.id.find_face_rect);
        focusImage = view.findViewById(R.id.img_touch_focus);
        waitPhotoImage = view.findViewById(R.id.img_wait_take_photo);
        touchContainer = view.findViewById(R.id.refect_touch_container);
        delayImage = view.findViewById(R.id.delay_image_view);
        filterContainer = view.findViewById(R.id.cam_filter_container);
        toolContainer = view.findViewById(R.id.cameratoolcontianer);
        fillLightView = view.findViewById(R.id.view_filllight_use);
        waitingContainer = view.findViewById(R.id.waittingContainer);

        filterContainer.setFilterSeekbarIsFromCam(true);

        // Only registers a layout listener; the actual sizing happens after the first layout pass,
        // once the camera view can report its preview size.
        layoutPreview();

        // Hidden until playTakePicTip animates it after a shot.
        takePicTip.setVisibility(View.INVISIBLE);
        captureContainer.setBackBtnBmpId(R.drawable.btn_faceswap_capture_back);
        captureContainer.setCaptureBtnBmpId(R.drawable.btn_faceswap_capturephoto);
        captureContainer.setLibBtnBmpId(R.drawable.btn_faceswap_capture_lib);

        topContainer.setBackVisibility(View.GONE);
    }

    private void setupCamera() {
        gestureDetector = new GestureDetector(VideoStickerCamApplication.appContext, gestureListener);

        cameraView.setSoftenLevel(softenLevel);
        cameraView.setUseAutoFocus(true);

        // AutoFocusMoveCallback exists from API 16 onward. Passing true for bCenter keeps the
        // indicator where it is, so continuous-focus movement only blinks it, and it is hidden
        // when movement stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cameraView.setAutoFocusCallBack(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    if (start) {
                        showFocusAt(0, 0, true);
                    }else{
                        focusImage.setVisibility(View.INVISIBLE);
                        focusImage.clearAnimation();
                    }
                }
            });
        }

        // Sound defaults to on and tap-to-capture defaults to off when nothing is stored.
        boolean isSoundOn = AppSettings.getBoolean(AppSettings.KEY_SOUND_ON, VideoStickerCamApplication.appContext, true);
        touchCaptureEnabled = AppSettings.getBoolean(AppSettings.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.appContext, false);
        cameraView.setSoundOn(isSoundOn);

        // Must run before configureCapture, which receives the screen size read here.
        readScreenSize();

        configureCapture(screenWidth, screenHeight, CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO);
    }

    private void bindListeners() {
        captureContainer.setListener(captureListener);
        topContainer.setListener(topBarListener);
        cameraView.setCameraCaptureCallBack(this);
        cameraView.setOnTouchListener(previewTouchListener);

        captureContainer.setOnTouchListener(captureTouchListener);

        filterContainer.setListener(filterListener);
    }

    /**
     * Reads the display size in pixels for the current orientation; when detached it leaves the
     * previous values, initially 0.
     */
    private void readScreenSize() {
        if (this.getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    /**
     * Always applies the capture state. Only the two photo states reset the preview ratio to none
     * and re-initialise the preview size from the given screen dimensions. A null camera view
     * makes this a no-op.
     */
    public void configureCapture(int nScreenWidth, int nScreenHeight, CameraGLSurfaceView.EnumCameraCaptureState state) {
        if (cameraView != null) {
            cameraView.setCaptureState(state);
            if (state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO ||
                    state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO) {
                cameraView.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_none);
                Log.e("SelfieCaptureFragment", "initCameraPreviewSize begin");
                cameraView.initCameraPreviewSize(nScreenWidth, nScreenHeight);
            }
        }
    }

    private SelfieCaptureContainer.CaptureListener captureListener = new SelfieCaptureContainer.CaptureListener() {
        @Override
        public void onCaptureClicked() {
            // Same branching as a tap-to-capture: with the timer on, the shot happens four seconds
            // later from startCountdown.
            if (timerEnabled) {
                startCountdown();
            } else {
                takePhoto();
            }
        }

        @Override
        public void onBackClicked() {
            if (getActivity() != null) {

                // finish is posted to the UI thread, and getActivity is read again when the
                // runnable executes.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                });
            }
        }

        @Override
        public void onLibraryClicked() {
            if (captureHost != null) {
                // Delegates picking an existing photo to the host, tagged with the FACESWAP_NEW
                // use.
                captureHost.selectCamPhoto(ActivityCameraNew.SELECT_CAM_PHOTO_USE.FACESWAP_NEW);
            }
        }
    };

    private View.OnTouchListener captureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only the down position is remembered; on up the horizontal travel is compared with
            // ±50 px thresholds while swipes are enabled.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    break;
                case MotionEvent.ACTION_UP: {
                    if ((event.getX() - lastTouchX < -50) && !swipeDisabled) {
                    } else if ((event.getX() - lastTouchX > 50) && !swipeDisabled) {
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Returning true makes the capture container consume every touch it receives.
            return true;
        }
    };

    private VideoStickerTopContainer.Listener topBarListener = new VideoStickerTopContainer.Listener() {
        @Override
        public void onFlashClicked() {
            // Back camera with supported modes: the index wraps around the list. With four modes,
            // for example, index 3 becomes 4 % 4 = 0. Only this branch updates the top bar's flash
            // flag.
            if ((cameraView.getFlashLightList().size() != 0) && (!cameraView.isFrontFacing())) {
                flashMode++;
                flashMode = flashMode % cameraView.getFlashLightList().size();

                topContainer.setFlashFlag(flashMode);
                updateFlashState(flashMode);
            }else{
                // Front camera, or a camera with no flash modes: in the two photo states the front
                // camera cycles 0→1→2→0, which selects auto, off and on for the screen fill light.
                if (cameraView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO ||
                        cameraView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) {
                    if (cameraView.isFrontFacing()) {
                        flashMode++;
                        flashMode = flashMode % 3;
                        updateFlashState(flashMode);
                    }

                }
            }
        }

        @Override
        public void onSwitchCameraClicked() {

            // Indicators are cleared first so a blinking focus or wait image does not remain over
            // the other camera's preview.
            hideFocus();
            hideWaitPhoto();

            if (captureHost != null) {
                captureHost.onSwitchCamera();
            }
        }

        @Override
        public void onBackClicked() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    };

    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true for every touch keeps the rest of each gesture coming to this
            // listener, so the detector sees complete down, move and up sequences.
            if (v.getId() == R.id.cameraPreview_surfaceView) {
                gestureDetector.onTouchEvent(event);
            }

            return true;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onSingleTapUp(MotionEvent event) {
            return super.onSingleTapUp(event);
        }

        // This fires only after the double-tap timeout has passed, so a double tap neither
        // captures nor focuses.
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (touchCaptureEnabled) {
                if (timerEnabled) {
                    startCountdown();
                } else {
                    takePhoto();
                }
            } else {
                // Tap-to-focus applies only to the back camera, and only when the camera view
                // reports no auto-focus support.
                if (!cameraView.isFrontFacing()) {
                    if (!cameraView.getSupportAutoFocus()) {
                        // X and Y are shifted by half the indicator's height, which centres a
                        // square indicator on the tap.
                        showFocusAt(event.getX() - focusImage.getHeight() / 2, event.getY() - focusImage.getHeight() / 2, false);

                        if (captureHost != null) {
                            captureHost.onTouchFocus();
                        }
                    }

                }
            }

            // Debug output of the current tap-capture setting.
            System.out.println("touchtake:" + touchCaptureEnabled);
            return true;
        }

        // A horizontal fling of more than 50 px in either direction, with nonzero horizontal speed
        // and swipes enabled, records that the swipe tip should stay hidden. Returning false
        // leaves the fling otherwise unhandled.
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            if (event1.getX() - event2.getX() > 50 &&
                    Math.abs(velocityX) > 0 && !swipeDisabled) {
                AppSettings.putBoolean(AppSettings.KEY_SWIPE_TIP_HIDDEN, VideoStickerCamApplication.appContext, true);

            } else if (event2.getX() - event1.getX() > 50
                    && Math.abs(velocityX) > 0 && !swipeDisabled) {
                AppSettings.putBoolean(AppSettings.KEY_SWIPE_TIP_HIDDEN, VideoStickerCamApplication.appContext, true);
            }

            return false;
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending post on the shared handler, including remaining countdown steps and
        // a queued save-success runnable, so none of them run after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (cameraView != null) {
            // Releases the camera view's resources while the fragment is not visible; onResume
            // restarts them.
            cameraView.pauseAll();
        }

        // Unregisters the listener so no sensor updates arrive while paused.
        stopLightSensor();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers the light sensor, then resumes and restarts the camera preview before its
        // facing is read below.
        startLightSensor();

        cameraView.resumeAll();
        cameraView.startPreview();

        if (cameraView.isFrontFacing()) {
            // A per-facing rotation offset stored in settings, defaulting to 0, is added to the
            // rotation derived from the display.
            cameraRotation = AppSettings.getInt(AppSettings.KEY_FRONT_CAMERA_ROTATION, VideoStickerCamApplication.appContext, 0);
        }else{
            cameraRotation = AppSettings.getInt(AppSettings.KEY_BACK_CAMERA_ROTATION, VideoStickerCamApplication.appContext, 0);
        }

        // Example: a stored offset of 90 with a back camera whose orientation is 90 and the
        // display at 0 gives 90 + 90 = 180, which selects ROTATION_180. A sum such as 450 is
        // reduced to 90 by the modulo. Values that are not multiples of 90 keep NORMAL.
        cameraRotation = cameraRotation + getCameraRotation();

        Rotation rotation = Rotation.NORMAL;

        switch (cameraRotation%360) {
            case 0 :
                rotation = Rotation.NORMAL;
                break;
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
        }

        cameraView.setRotation(rotation,cameraView.isFrontFacing(),false);

        // Restores a clean state after returning: no capture in progress, fill light hidden, flash
        // icon reapplied and touch container hidden.
        cameraView.setIsTakingPhoto(false);
        fillLightView.setVisibility(View.INVISIBLE);
        updateFlashState(flashMode);
        touchContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * Combines the sensor mount angle with the display rotation: front cameras add the display
     * degrees and back cameras subtract them. For example, a front camera at 270 with the display
     * at 90 gives (270 + 90) % 360 = 0, and a back camera at 90 with the display at 90 gives 0. It
     * returns 0 when detached.
     */
    public int getCameraRotation() {
        if (this.getActivity() == null) {
            return 0;
        }

        Display display = this.getActivity().getWindowManager().getDefaultDisplay();

        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result = 1;
        if(cameraView!=null)
        {
            android.hardware.Camera.CameraInfo info = cameraView.getCameraInfo();
            if (info == null) {
                return result;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
        }


        return result;
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and the countdown
     * and save-success runnables run there.
     */
    private Handler handler = new Handler();

    /**
     * Current countdown tick, shared with the runnable created in startCountdown and reset to 1 on
     * every start.
     */
    private int countdownStep = 1;

    /**
     * Ticks once per second. Step 1 shows 3 at once, step 2 shows 2 after 1 s, step 3 shows 1
     * after 2 s, step 4 shoots after 3 s and step 5 hides the counter after 4 s. The counter then
     * reaches 6 and stops re-posting.
     */
    private void startCountdown() {
        touchContainer.setVisibility(View.VISIBLE);
        delayImage.setVisibility(View.VISIBLE);
        countdownStep = 1;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                switch (countdownStep) {
                    case 1:
                        delayImage.setBackgroundResource(R.drawable.gr_counter3);
                        break;
                    case 2:
                        delayImage.setBackgroundResource(R.drawable.gr_counter2);
                        break;
                    case 3:
                        delayImage.setBackgroundResource(R.drawable.gr_counter1);
                        break;
                    case 4:
                        takePhoto();
                        break;
                    default:
                        delayImage.setVisibility(View.INVISIBLE);
                        break;
                }

                countdownStep++;

                if (countdownStep <= 5) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.post(runnable);
    }

    public void updateFlashState(int flashMode) {
        // Front camera: flashMode only selects the top-bar icon, and onCaptureStart handles the
        // actual light. Back camera: the mode string at that index is both shown and sent to the
        // camera.
        ArrayList<String> flashLightList = cameraView.getFlashLightList();
        if (cameraView.isFrontFacing())
        {
            switch (flashMode){
                case 0:
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_cameraflash_auto_l);
                    break;
                case 1:
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_cameraflash_off_l);
                    break;
                case 2:
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_cameraflash_on_l);
                    break;
            }
        }else{
            // An index past the end of the list changes nothing. A mode other than auto, off, on
            // or torch also leaves the icon and the camera unchanged, and torch reuses the on
            // icon.
            if (!cameraView.isFrontFacing() && (flashMode < flashLightList.size())) {

                if (flashLightList.get(flashMode).equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_cameraflash_auto_l);
                    cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_AUTO);
                }
                if (flashLightList.get(flashMode).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_cameraflash_off_l);
                    cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_OFF);
                }
                if (flashLightList.get(flashMode).equals(Camera.Parameters.FLASH_MODE_ON)) {
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_cameraflash_on_l);
                    cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_ON);
                }
                if (flashLightList.get(flashMode).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_cameraflash_on_l);
                    cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_TORCH);
                }
            }
        }
    }

    /**
     * take a photo when 'capture' button  is clicked.
     */
    private void takePhoto() {
        // Ignored while the camera view reports a capture in progress, so repeated taps or a
        // countdown finishing mid-capture do not start a second shot. The saver is prepared lazily
        // before the first save.
        if (!cameraView.getIsTakingPhoto()) {
            if(!PhotoSaver.getInstance().isReady()) {
                PhotoSaver.getInstance().prepare();
            }

            // The pulsing wait image stays until onPictureTaken or a camera switch hides it.
            showWaitPhoto();
            cameraView.takePhoto();
        }
    }

    private void showWaitingContainer() {
        if (waitingContainer != null) {
            waitingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideWaitingContainer() {
        if (waitingContainer != null)
            waitingContainer.setVisibility(View.GONE);
    }

    /**
     * Clears the camera view's in-progress flag so takePhoto accepts the next request.
     */
    private void resetCaptureState() {
        cameraView.setIsTakingPhoto(false);
        touchContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Called from the worker thread or the saver callback, so the work is posted to the UI thread.
     * If the camera is gone the activity closes; otherwise the preview restarts and the capture
     * state is cleared so the user can retry.
     */
    private void onCaptureFailed() {

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (CaptureForPhotoFragment.this.getActivity() != null) {
                        if(cameraView.getCamera()==null)
                        {
                            CaptureForPhotoFragment.this.getActivity().finish();
                        }
                        else
                        {
                            cameraView.startPreview();
                            fillLightView.setVisibility(View.INVISIBLE);
                            resetCaptureState();
                            hideWaitingContainer();

                        }
                    }
                }
            });
        }
    }

    /**
     * The indicator fades from 1 to 0 over 500 ms and reverses forever, blinking until hideFocus
     * clears it. With bCenter true the coordinates are ignored and the indicator keeps its last
     * position.
     */
    private void showFocusAt(float x, float y, boolean bCenter) {
        focusImage.setVisibility(View.VISIBLE);

        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        focusImage.startAnimation(alphaAnimation);

        if (!bCenter) {
            focusImage.setX(x);
            focusImage.setY(y);
        }
    }

    public void hideFocus() {
        focusImage.setVisibility(View.INVISIBLE);
        focusImage.clearAnimation();
    }

    private void showWaitPhoto() {

        hideFocus();

        waitPhotoImage.setVisibility(View.VISIBLE);

        // A faster 100 ms pulse between full and 30% opacity marks the capture in progress.
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        waitPhotoImage.startAnimation(alphaAnimation);

    }

    private void hideWaitPhoto() {
        waitPhotoImage.setVisibility(View.INVISIBLE);
        waitPhotoImage.clearAnimation();
    }

    @Override
    public void onPictureTaken(final byte[] data) {

        // The facing is read up front so the worker rotates and mirrors the image for the camera
        // that actually took the shot.
        final boolean isFrontFacing = cameraView.isFrontFacing();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                hideWaitPhoto();
                playTakePicTip();
                fillLightView.setVisibility(View.INVISIBLE);
            }
        });

        // The waiting overlay stays up until the save succeeds or onCaptureFailed hides it.
        showWaitingContainer();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    try {
                        final File pictureFile = PictureFiles.createPictureFile(true, getActivity());
                        // The image is decoded to at most maxSize on each side, rotated by the
                        // orientation for this facing, mirrored horizontally for the front camera,
                        // and then scaled so its height equals maxSize at the same aspect ratio.
                        int maxSize = ImageSizeUtil.getMaxImageSize(-1);

                        Bitmap realImage = BitmapDecoder.decode(data, data, maxSize, maxSize);

                        Matrix mtx = new Matrix();
                        mtx.postRotate(ExifOrientation.getRotationDegrees(isFrontFacing, getActivity()));

                        if (isFrontFacing) {
                            mtx.postScale(-1, 1);
                        }

                        realImage = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), mtx, true);

                        float imageRatio = (float)realImage.getWidth()/realImage.getHeight();
                        // Example: with maxSize 2048 and a rotated 1536x2048 bitmap, the ratio is
                        // 0.75, so the scaled image is 1536x2048.
                        int desWidth = (int) (maxSize * imageRatio);

                        realImage = Bitmap.createScaledBitmap(realImage, desWidth, maxSize, true);
                        PhotoSaver.getInstance().saveBitmap(realImage, pictureFile.getAbsolutePath(), false, new PhotoSaver.ImageSessionListener() {
                            @Override
                            public void onSuccess() {

                                // Success is posted through the shared handler, so stopping the
                                // preview and notifying the host run on that handler's thread, and
                                // onDestroy can still cancel them.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            cameraView.stopPreview();

                                            // The host receives a file URI string for the newly
                                            // saved picture, after the preview has been stopped.
                                            captureHost.onPhotoReady(Uri.fromFile(pictureFile).toString());
                                            hideWaitingContainer();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                onCaptureFailed();
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        onCaptureFailed();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onFaceImage(Bitmap face) {

    }

    @Override
    public void onCaptureStart(boolean isFrontFacing) {
        // Only the front camera uses the screen as a flash. On mode always shows the white fill
        // view and sets window brightness to full. Auto mode does so only when the last reading is
        // below 10 lux: a reading of 4 lights the screen, while 25 hides the fill view. Brightness
        // is not restored here.
        if (isFrontFacing) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flashMode == 2) {                //on
                        fillLightView.setVisibility(View.VISIBLE);

                        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                        layout.screenBrightness = 1F;
                        getActivity().getWindow().setAttributes(layout);

                    } else if (flashMode == 0) {

                        float autoLightLevel=10;
                        if (lightLevel<autoLightLevel) {
                            fillLightView.setVisibility(View.VISIBLE);

                            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                            layout.screenBrightness = 1F;
                            getActivity().getWindow().setAttributes(layout);

                        }else{
                            fillLightView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        fillLightView.setVisibility(View.INVISIBLE);
                    }
                }

            });
        }

    }

    private void startLightSensor(){
        // With no light sensor, no listener is registered and lightLevel keeps its last value,
        // which is 0 before any reading.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            float maximum = lightSensor.getMaximumRange();
            Log.e("SelfieCaptureFragment", "light sensor maximum = " + maximum);

            lightListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    lightLevel=event.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    Log.e("SelfieCaptureFragment", "accuracy = " + accuracy);
                }
            };

            // SENSOR_DELAY_UI delivers updates at a rate suited to UI refresh, which is enough for
            // the check at capture start.
            sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void stopLightSensor(){
        // Both fields are set only when a sensor was found, so this is skipped when
        // startLightSensor registered nothing.
        if (lightListener != null && lightSensor!=null) {
            sensorManager.unregisterListener(lightListener, lightSensor);
        }
    }

    private void layoutPreview() {
        // Sizing waits for a global layout pass and the listener removes itself at the end, so
        // this runs once. If the preview size is still zero then, only the tool container is
        // positioned, using the default 104dp bar height.
        takingBarContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int srcH = getResources().getDisplayMetrics().heightPixels;
                        int srcW = getResources().getDisplayMetrics().widthPixels;
                        int surfaceH;
                        int takingBarH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 104);

                        int nPreviewWidth = cameraView.getPreviewWidth();
                        int nPreviewHeight = cameraView.getPreviewHeight();

                        if ( (nPreviewWidth!=0) && (nPreviewHeight!=0) ) {
                            int titlebarH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 45);
                            srcW = getResources().getDisplayMetrics().widthPixels;
                            srcH = getResources().getDisplayMetrics().heightPixels;
                            // The height available for the preview is the screen minus the 104dp
                            // capture bar and the 45dp title bar.
                            int maxSurfaceH = srcH - DensityUtil.dip2px(VideoStickerCamApplication.appContext, 104) - titlebarH;

                            float screenRatio = (float) srcW / maxSurfaceH;
                            float previewRatio = (float) nPreviewHeight / nPreviewWidth;

                            int surfaceW;
                            // When the available screen area is narrower than the preview ratio,
                            // the preview fills the full width and the capture bar takes all
                            // remaining height. Otherwise the preview fills the space between the
                            // bars and is centred horizontally. Example: 1080x1920 at density 3
                            // with a 1280x960 preview gives maxSurfaceH = 1920 - 312 - 135 = 1473,
                            // screenRatio 0.733 and previewRatio 0.75, so the surface is 1080x1440
                            // and the bar is 480.
                            if (screenRatio < previewRatio) {
                                surfaceW = srcW;
                                surfaceH =  (int)((float)srcW * nPreviewWidth / nPreviewHeight);
                                takingBarH = srcH - surfaceH;
                            } else {
                                surfaceH = maxSurfaceH;
                                // Example for this branch: a 1536x2048 screen at density 2 with a
                                // 1280x960 preview gives maxSurfaceH = 2048 − 208 − 90 = 1750 and
                                // screenRatio 0.878, so the surface is 1312x1750 with a 112 px
                                // left margin.
                                surfaceW =  (int)((float)surfaceH * nPreviewHeight / nPreviewWidth);
                            }

                            FrameLayout.LayoutParams surfaceparams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            // The margin is 0 when the surface spans the full width, and otherwise
                            // it centres the narrower surface.
                            surfaceparams.leftMargin = (srcW - surfaceW) / 2;
                            surfaceparams.topMargin = 0;
                            surfaceparams.height = surfaceH;
                            surfaceparams.width = surfaceW;
                            surfaceparams.gravity = Gravity.TOP;
                            previewContainer.setLayoutParams(surfaceparams);

                            surfaceContainerWidth = surfaceW;
                            surfaceContainerHeight = surfaceH;

                            FrameLayout.LayoutParams titlebarParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            titlebarParams.leftMargin = 0;
                            titlebarParams.topMargin = 0;
                            titlebarParams.gravity = Gravity.TOP;
                            titlebarParams.width = srcW;
                            titlebarParams.height = titlebarH;
                            topContainer.setLayoutParams(titlebarParams);

                            FrameLayout.LayoutParams takingbarparams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            takingbarparams.leftMargin = 0;
                            takingbarparams.bottomMargin = 0;
                            takingbarparams.height = takingBarH;
                            takingbarparams.width = srcW;
                            takingbarparams.gravity = Gravity.BOTTOM;
                            takingBarContainer.setLayoutParams(takingbarparams);

                            if (captureHost != null) {
                                // The host learns the final on-screen preview size, so it can
                                // match anything it draws over the preview.
                                captureHost.onPreviewSizeChanged(surfaceW, surfaceH);
                            }

                            Log.e("SelfieCaptureFragment","srcH=" + srcH + ", srcW=" + srcW);
                            Log.e("SelfieCaptureFragment","mCameraPreviewWidth=" + nPreviewWidth + ", mCameraPreviewHeight=" + nPreviewHeight);
                            Log.e("SelfieCaptureFragment","mSurfaceContainerWidth=" + surfaceContainerWidth + ", mSurfaceContainerHeight=" + surfaceContainerHeight);
                            Log.e("SelfieCaptureFragment","surfaceH=" + surfaceH + ", takingBarH=" + takingBarH);

                        }

                        // Example: a 480 px bar at density 3 with the filter bar not raised gives
                        // a bottom margin of 480 − 252 = 228 px.
                        int tbMargin = takingBarH;
                        if (!filterBarRaised) {
                            tbMargin -= DensityUtil.dip2px(VideoStickerCamApplication.appContext, 84);
                        }

                        FrameLayout.LayoutParams filterparams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        filterparams.leftMargin = 0;
                        filterparams.width = srcW;
                        filterparams.gravity = Gravity.BOTTOM;
                        filterparams.bottomMargin = tbMargin;
                        toolContainer.setLayoutParams(filterparams);

                        // Restores the last chosen filter name, defaulting to the localized
                        // "origin" string.
                        filterName = AppSettings.getString(AppSettings.KEY_FILTER_NAME, VideoStickerCamApplication.appContext,
                                VideoStickerCamApplication.appContext.getResources().getString(R.string.origin));

                        // The removal method name changed in API 16, and removing the listener
                        // keeps later layout passes from redoing this sizing.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            captureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            captureContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                    }
                });
    }

    private SelfieFilterContainer.FilterListener filterListener = new SelfieFilterContainer.FilterListener() {
        @Override
        public void onFilterSelected(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType, String filterName) {
            // The chosen filter's stored default level is applied with the filter, and the name is
            // persisted so layoutPreview restores it next time.
            FilterItem filterItem = FilterManager.getInstance().getFilterItem(filterName);

            CaptureForPhotoFragment.this.filterName = filterName;
            if (cameraView != null) {

                cameraView.setFilterType(filterType);

                cameraView.setFilterLevel(filterItem.filterLevel);

                AppSettings.putString(AppSettings.KEY_FILTER_NAME, VideoStickerCamApplication.appContext, filterName);
            }
        }

        @Override
        public void onFilterLevelChanged(float value) {
            if (cameraView != null) {
                cameraView.setFilterLevel(value);
            }
        }
    };

    private void playTakePicTip() {

        // Plays the post-capture tip animation once, after which animateView hides the tip again.
        this.animateView(takePicTip, R.anim.anim_takepic_tip, false);

    }

    /**
     * When keepVisible is false, the view hides itself once the animation ends.
     */
    private void animateView(final View view, int anim, final boolean keepVisible) {
        // The view is made visible before the animation starts so the animation can be seen even
        // if the view was hidden.
        view.setVisibility(View.VISIBLE);
        Animation viewAnimation = AnimationUtils.loadAnimation(VideoStickerCamApplication.appContext, anim);
        viewAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (!keepVisible) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });

        view.startAnimation(viewAnimation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are not checked: any returned data URI is imported through
        // PhotoSaver, and on success the host receives the original URI string rather than a new
        // file path.
        if (data != null) {
            final Uri selectedImageUri = data.getData();

            if (selectedImageUri != null) {

                PhotoSaver.getInstance().importImage(getActivity(), selectedImageUri, new PhotoSaver.ImageSessionListener() {
                    @Override
                    public void onSuccess() {
                        if (captureHost != null) {
                            captureHost.onPhotoReady(selectedImageUri.toString());
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });


            }
        }
    }
}
