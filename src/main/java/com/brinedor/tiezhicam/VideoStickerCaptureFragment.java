/*
 * Runs the camera screen of a sticker camera: it shows a live preview, takes photos and passes
 * each result to the host activity. onAttach stores the host as a CaptureFragmentListener.
 * onCreateView then finds the views, hooks up the listeners and configures the GL camera view.
 * onResume registers the light sensor, restarts the preview and reapplies rotation and flash, and
 * onPause undoes the first two. A photo is taken right away or after a countdown. For the front
 * camera, the flash mode and the ambient lux reading decide whether a white fill-light view and
 * full screen brightness are used. The saved picture's URI goes to the host, and a separate path
 * attaches a video encoder to the renderer on the GL thread.
 */
package com.brinedor.tiezhicam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.CameraGLSurfaceView;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.VideoRecorder;
import unnamed.MediaEncoder;
import unnamed.MuxerWrapper;
import unnamed.VideoEncoder;
import unnamed.CameraRender;
import unnamed.DeviceInfo;
import unnamed.AppSettings;
import unnamed.DensityUtil;
import unnamed.ImageSizeUtil;
import unnamed.PhotoSaver;
import unnamed.CaptureFragmentListener;

/**
 * Receives capture events from the GL camera view (start, picture data, face image) and recorder
 * callbacks, and drives the overlays around them.
 */
public class VideoStickerCaptureFragment extends Fragment implements VideoRecorder.Callback, CameraGLSurfaceView.CameraCaptureCallBack {
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    /**
     * Static, so the ACTION_DOWN position is shared by every instance; ACTION_UP measures the
     * horizontal distance from it.
     */
    static float touchDownX = Float.NaN, touchDownY = Float.NaN;
    private static final int[] supportedModes = new int[]{1, 0, 5, 7, 6};
    private int screenWidth;
    private int screenHeight;
    private SensorManager sensorManager;

    private Sensor lightSensor;

    /**
     * Ambient light in lux from the light sensor. It is 0 until a reading arrives, and 0 is below
     * the threshold of 10 that onCaptureStart uses for the automatic fill light.
     */
    private float lightLevel;

    private GestureDetector gestureDetector;

    /**
     * Written only by CaptureHandler when it receives a message whose what is 3.
     */
    private boolean messageFlag;

    SensorEventListener sensorListener;
    private FrameLayout bottomBar;
    private VideoStickerCaptureContainer captureContainer;
    private VideoStickerTopContainer topContainer;
    private FrameLayout previewLayout;
    private ImageView faceRectView;
    private ImageView focusView;
    private ImageView takePhotoTip;
    boolean resumed = true;
    private View switchCamView;
    private ImageView delayImage;
    private View fillLightView;
    private FrameLayout touchContainer;
    private BeautyCameraGLSurfaceView cameraView;
    private CaptureFragmentListener callback = null;
    private boolean timerEnabled = false;
    private boolean touchCaptureEnabled = false;
    /**
     * For the back camera this is an index into cameraView.getFlashLightList(). For the front
     * camera it is 0 for auto, 1 for off and 2 for on, and only the icon and fill light follow it.
     */
    private int flashMode = 0;
    /**
     * Passed to the host with every picked or captured image. onResume clears the filter unless
     * this is CAPTURE_FILTER, and hides the fill light unless it is CAPTURE_MAKEUP.
     */
    private EnumTakePhotoState photoState = EnumTakePhotoState.CAPTURE_BEAUTY;
    private int rotationDegrees = 0;
    private boolean busy = false;
    /**
     * While true, the swipe and fling branches in the touch handlers are not taken.
     */
    private boolean swipeLocked = false;
    /**
     * Sent to the camera view in initCamera and to the host alongside each image.
     */
    private float softenLevel = 0.7F;

    private String filterName = "";
    private boolean initialized = false;
    private FrameLayout waitingContainer;
    private MuxerWrapper encoderHolder = null;
    protected boolean interactive = true;
    protected boolean locked = false;
    private long lastTapTime = 0;

    /**
     * The capture button takes the same path as a confirmed tap with tap-to-capture on: the
     * countdown if the timer is enabled, otherwise an immediate capture.
     */
    private VideoStickerCaptureContainer.Listener captureListener = new VideoStickerCaptureContainer.Listener() {
        @Override
        public void onCaptureClicked() {
            if (timerEnabled) {
                startCountdown();
            } else {
                capturePhoto();
            }

        }

        @Override
        public void onAlbumClicked() {
            if (callback != null) {
                callback.onOpenAlbum();
            }
        }

        @Override
        public void onLeftOptionSelected(boolean isSelected) {

        }


        @Override
        public void onRightOptionSelected(boolean isSelected) {

        }

        @Override
        public void onLeftOptionClicked() {

        }

        @Override
        public void onRightOptionClicked() {

        }
    };
    /**
     * Records where a touch on the capture container went down and, on release, sorts it as a left
     * swipe, a right swipe or neither.
     */
    private View.OnTouchListener containerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = e.getX();
                    touchDownY = e.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A horizontal move of more than 50 px counts as a swipe; for example, down at
                    // x=300 and up at x=200 gives -100, which is a left swipe.
                    if (e.getX() - touchDownX < -50 && !swipeLocked) {

                    } else if (e.getX() - touchDownX > 50 && !swipeLocked) {

                    } else {

                    }
                    break;
                default:
                    break;
            }
            // Returning true for ACTION_DOWN is what keeps the later ACTION_UP coming to this
            // listener.
            return true;
        }
    };
    private VideoStickerTopContainer.Listener topListener = new VideoStickerTopContainer.Listener() {
        @Override
        public void onFlashClicked() {
            // Back camera with a flash list: the index steps through the list and wraps. With 3
            // modes, index 2 becomes 3 % 3 = 0.
            if (cameraView.getFlashLightList().size() != 0 && !cameraView.isFrontFacing()) {
                flashMode++;
                flashMode = flashMode % cameraView.getFlashLightList().size();
                topContainer.setFlashFlag(flashMode);
                applyFlashMode(flashMode);

            } else {
                // Front camera, or a back camera with no flash modes: only in the two photo
                // states, and only for the front camera, the index cycles through 0, 1 and 2.
                if (cameraView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO
                        || cameraView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) {

                    if (cameraView.isFrontFacing()) {
                        flashMode++;
                        flashMode = flashMode % 3;
                        applyFlashMode(flashMode);

                    }
                }
            }
        }

        @Override
        public void onSwitchCameraClicked() {
            // The switch-camera overlay is shown and the focus ring is hidden before the host
            // performs the actual switch.
            switchCamView.setVisibility(View.VISIBLE);
            hideFocus();

            if (callback != null) {
                callback.onSwitchCamera();
            }
        }

        @Override
        public void onMoreClicked() {

        }
    };
    /**
     * Sends only touches on the preview surface to the gesture detector. It returns true so the
     * detector sees the whole sequence, which it needs in order to confirm taps and flings.
     */
    private View.OnTouchListener surfaceTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.cameraPreview_surfaceView) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };

    /**
     * Built with no looper argument, so it posts to the thread that constructs the fragment.
     * Countdown steps and save-success work run on it, and onDestroy clears it.
     */
    private Handler mainHandler = new Handler();
    /**
     * Step of the countdown: 1 to 3 show the digits, 4 takes the photo and 5 hides the digit
     * image.
     */
    private int countdownStep = 1;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);

        }

        // Called only after the detector rules out a double tap. With tap-to-capture on, this
        // starts a capture. Otherwise, on a back camera without auto-focus support, it draws the
        // focus ring at the tap and notifies the host.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (touchCaptureEnabled) {
                if (timerEnabled) {
                    startCountdown();
                } else {
                    capturePhoto();
                }
            } else {
                if (!cameraView.isFrontFacing() && !cameraView.getSupportAutoFocus()) {
                    // Both axes are offset by half the ring's height, so a square ring is centred
                    // on the tap. A tap at (400, 600) with a 100 px ring puts its top-left corner
                    // at (350, 550).
                    float x = e.getX() - focusView.getHeight() / 2;
                    float y = e.getY() - focusView.getHeight() / 2;
                    showFocusAt(x, y, false);
                    if (callback != null) {
                        callback.onTouchFocus();
                    }
                }
            }
            System.out.println("touchtake:" + touchCaptureEnabled);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A fling of more than 50 px between the down and up points, in either direction and
            // with any velocity, is treated as a horizontal swipe.
            if ((e1.getX() - e2.getX() > 50) && Math.abs(velocityX) > 0 && !swipeLocked) {

            } else if ((e2.getX() - e1.getX() > 50) && Math.abs(velocityX) > 0 && !swipeLocked) {

            }

            return false;
        }
    };
    /**
     * Receives messages with a what of 3 and stores their Boolean payload in messageFlag.
     */
    private CaptureHandler messageHandler = new CaptureHandler();
    /**
     * Encoders other than VideoEncoder are ignored. A video encoder is attached to the renderer
     * when it is prepared and detached when it stops.
     */
    private final MediaEncoder.Listener encoderListener = new MediaEncoder.Listener() {

        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof VideoEncoder)
                setVideoEncoder((VideoEncoder) encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof VideoEncoder)
                setVideoEncoder(null);
        }
    };

    /**
     * The host must implement CaptureFragmentListener. If it does not, the ClassCastException is
     * sent to Crashlytics and callback stays null, which is why every host call checks for null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (CaptureFragmentListener) activity;

        } catch (ClassCastException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters: bindViews must fill the fields before bindListeners attaches listeners to
     * them, and initCamera uses cameraView and focusView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.videosticker_fragment_capture, container, false);
        view.setClickable(true);
        bindViews(view);
        bindListeners();
        initCamera();
        return view;
    }

    /**
     * Bind views to variables and set up the layout adjustment
     *
     * @param view the inflated fragment view
     */
    private void bindViews(View view) {
        takePhotoTip = view.findViewById(R.id.imageview_takephoto_tip);
        cameraView = view.findViewById(R.id.cameraPreview_surfaceView);
        ((ActivityCameraNew) getActivity()).setCameraView(cameraView);
        bottomBar = view.findViewById(R.id.selfie_capture_layout);
        captureContainer = view.findViewById(R.id.selfie_capture_container);
        topContainer = view.findViewById(R.id.selfie_top_container);
        previewLayout = view.findViewById(R.id.cameraPreview_afl);
        switchCamView = view.findViewById(R.id.view_switchcam_use);
        faceRectView = view.findViewById(R.id.find_face_rect);

        focusView = view.findViewById(R.id.img_touch_focus);
        touchContainer = view.findViewById(R.id.refect_touch_container);
        delayImage = view.findViewById(R.id.delay_image_view);
        fillLightView = view.findViewById(R.id.view_filllight_use);

        waitingContainer = view.findViewById(R.id.waittingContainer);
        layoutViews();
    }

    /**
     * Initialize camera settings, gestures and the capture state
     */
    private void initCamera() {
        // Sound defaults to on and tap-to-capture to off when the settings have no stored value.
        boolean isSoundOn = AppSettings.getBoolean(AppSettings.KEY_SOUND_ON, VideoStickerCamApplication.appContext, true);
        touchCaptureEnabled = AppSettings.getBoolean(AppSettings.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.appContext, false);
        cameraView.setSoundOn(isSoundOn);
        gestureDetector = new GestureDetector(VideoStickerCamApplication.appContext, gestureListener);
        cameraView.setSoftenLevel(softenLevel);
        cameraView.setUseAutoFocus(true);
        // AutoFocusMoveCallback exists only from API 16. Passing true to showFocusAt blinks the
        // ring without moving it, so it stays at its last position while focus moves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cameraView.setAutoFocusCallBack(new Camera.AutoFocusMoveCallback() {

                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    if (start) {
                        showFocusAt(0, 0, true);
                    } else {
                        focusView.setVisibility(View.INVISIBLE);
                        focusView.clearAnimation();
                    }
                }
            });
        }
        // The screen size has to be read first because applyCaptureState sizes the preview from
        // it; without an activity both stay 0.
        readScreenSize();
        Log.e("CameraGLSurfaceView", "initCaptureParam begin");
        applyCaptureState(screenWidth, screenHeight, CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO);
    }

    private void readScreenSize() {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    /**
     * For the single and continuous photo states, the preview has no fixed ratio and is sized to
     * the given screen dimensions. Any other state only sets the capture state.
     */
    public void applyCaptureState(int nScreenWidth, int nScreenHeight, CameraGLSurfaceView.EnumCameraCaptureState state) {
        if (cameraView != null) {
            cameraView.setCaptureState(state);
            if (state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO || state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO) {
                cameraView.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_none);
                cameraView.initCameraPreviewSize(nScreenWidth, nScreenHeight);
            }
        }
    }

    /**
     * Bind listeners to views
     */
    private void bindListeners() {
        captureContainer.setListener(captureListener);
        topContainer.setListener(topListener);

        cameraView.setCameraCaptureCallBack(this);
        cameraView.setOnTouchListener(surfaceTouchListener);
        // Gestures go to the preview surface, while swipe tracking goes to the capture container.
        captureContainer.setOnTouchListener(containerTouchListener);
    }

    private void clearFilter(BeautyCameraGLSurfaceView cameraView) {
        if (cameraView != null)
            cameraView.setFilterType(null);
    }

    /**
     * Removes pending countdown steps and posted save results so they don't run after the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (cameraView != null) {
            cameraView.pauseAll();
        }
        // Pairs with registerLightSensor in onResume, so the sensor is listened to only while the
        // fragment is resumed.
        unregisterLightSensor();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        registerLightSensor();
        // The view is resumed before the preview starts. rotationDegrees is then recomputed every
        // time, since the camera may have been switched while the fragment was paused.
        cameraView.resumeAll();
        cameraView.startPreview();
        if (cameraView.isFrontFacing()) {
            rotationDegrees = AppSettings.getInt(AppSettings.KEY_FRONT_CAMERA_ROTATION, VideoStickerCamApplication.appContext, 0);
        } else {
            rotationDegrees = AppSettings.getInt(AppSettings.KEY_BACK_CAMERA_ROTATION, VideoStickerCamApplication.appContext, 0);
        }
        // The stored per-camera offset is added to the display and sensor rotation.
        rotationDegrees += getPreviewRotation();
        Rotation rotation = Rotation.NORMAL;
        // Only exact multiples of 90 select a rotation. A stored 90 plus a preview rotation of 270
        // gives 360 % 360 = 0, which is NORMAL. A result of 1, which getPreviewRotation returns
        // without camera info, also falls through to NORMAL.
        switch (rotationDegrees % 360) {
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            default:
                break;
        }

        cameraView.setRotation(rotation, cameraView.isFrontFacing(), false);
        // Clears the taking flag so a capture cut short by a pause doesn't block the next one.
        cameraView.setIsTakingPhoto(false);
        if (photoState != EnumTakePhotoState.CAPTURE_FILTER) {
            clearFilter(cameraView);
        }
        if (photoState != EnumTakePhotoState.CAPTURE_MAKEUP) {
            fillLightView.setVisibility(View.INVISIBLE);
        }
        applyFlashMode(flashMode);
        touchContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * 获取正确的摄像头旋转角度
     *
     * @return 0 without an activity, 1 without camera info, else the rotation in degrees
     */
    public int getPreviewRotation() {
        // rot holds the display rotation in degrees. previewRotation keeps the value 1 unless
        // camera info is available.
        int rot = 0;
        int previewRotation = 1;
        if (getActivity() == null)
            return 0;
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rot = 0;
                break;
            case Surface.ROTATION_90:
                rot = 90;
                break;
            case Surface.ROTATION_180:
                rot = 180;
                break;
            case Surface.ROTATION_270:
                rot = 270;
                break;
        }
        if (cameraView != null) {
            Camera.CameraInfo curCameraInfo = cameraView.getCameraInfo();
            if (curCameraInfo != null) {
                if (curCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera: sensor orientation plus display rotation, for example (270 +
                    // 90) % 360 = 0. Back camera: the display rotation is subtracted, for example
                    // (90 - 0 + 360) % 360 = 90.
                    rot = (curCameraInfo.orientation + rot) % 360;
                } else {
                    rot = (curCameraInfo.orientation - rot + 360) % 360;
                }

                previewRotation = rot;
            }

        }

        return previewRotation;
    }

    /**
     * Shows the touch-blocking container and the digit image, then runs one step immediately and
     * the next steps at 1-second intervals. Steps run at about 0, 1, 2, 3 and 4 s; step 4
     * captures, step 5 hides the digit, and the count then reaches 6 so no further step is posted.
     */
    private void startCountdown() {
        touchContainer.setVisibility(View.VISIBLE);
        delayImage.setVisibility(View.VISIBLE);
        countdownStep = 1;
        final Runnable runnable = new Runnable() {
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
                        capturePhoto();
                        break;
                    default:
                        delayImage.setVisibility(View.INVISIBLE);
                        break;
                }
                countdownStep++;
                if (countdownStep <= 5) {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        };
        mainHandler.post(runnable);
    }

    /**
     * Set flash state according to supported features
     *
     * @param flashModeIndex The index of supported flash modes
     */
    public void applyFlashMode(int flashModeIndex) {
        // Back camera: the mode name at the index picks both the icon and the camera flash mode,
        // with torch sharing the "on" icon. An index outside the list changes nothing.
        ArrayList<String> supportedFlashModes = cameraView.getFlashLightList();
        if (cameraView.isFrontFacing()) {
            // For the front camera only the icon changes; no camera flash is set. The index is
            // also read by the fill-light logic in onCaptureStart(boolean).
            switch (flashModeIndex) {
                case 0:
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_auto);
                    break;
                case 1:
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_off);
                    break;
                case 2:
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_on);
                    break;
            }
        } else {
            if (!cameraView.isFrontFacing() && flashModeIndex < supportedFlashModes.size()) {
                if (supportedFlashModes.get(flashModeIndex).equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_auto);
                    cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_AUTO);
                }
                if (supportedFlashModes.get(flashModeIndex).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_off);
                    cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_OFF);
                }
                if (supportedFlashModes.get(flashModeIndex).equals(Camera.Parameters.FLASH_MODE_ON)) {
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_on);
                    cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_ON);
                }
                if (supportedFlashModes.get(flashModeIndex).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_on);
                    cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_TORCH);
                }
            }
        }
    }

    /**
     * The taking flag guards against a second capture while one is in progress. The blinking tip
     * is shown before takePhoto is called.
     */
    private void capturePhoto() {
        if (!cameraView.getIsTakingPhoto()) {
            showTakePhotoTip();
            cameraView.takePhoto();
        }
    }

    private void showWaiting() {
        if (waitingContainer != null)
            waitingContainer.setVisibility(View.VISIBLE);
    }

    private void hideWaiting() {
        if (waitingContainer != null)
            waitingContainer.setVisibility(View.GONE);
    }

    /**
     * Lets a new capture start and removes the touch-blocking container the countdown put up.
     */
    private void resetCaptureUi() {
        cameraView.setIsTakingPhoto(false);
        touchContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the UI thread because save failures can report from another thread. If the camera
     * object is gone the activity finishes; otherwise the preview restarts and every capture
     * overlay is cleared.
     */
    private void recoverCamera() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (cameraView.getCamera() == null) {
                    getActivity().finish();
                } else {
                    cameraView.startPreview();
                    fillLightView.setVisibility(View.INVISIBLE);
                    resetCaptureUi();
                    hideWaiting();
                }
            }
        });

    }

    /**
     * The ring fades from fully visible to invisible over 500 ms and back again, repeating until
     * cleared. When bCenter is true its position is left unchanged.
     */
    private void showFocusAt(float x, float y, boolean bCenter) {
        focusView.setVisibility(View.VISIBLE);
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        focusView.startAnimation(alphaAnimation);
        if (!bCenter) {
            focusView.setX(x);
            focusView.setY(y);
        }
    }

    public void hideFocus() {
        focusView.setVisibility(View.INVISIBLE);
        focusView.clearAnimation();
    }

    /**
     * The focus ring is hidden first. The tip then blinks quickly, between full and 30% opacity
     * every 100 ms, until hideTakePhotoTip clears it.
     */
    private void showTakePhotoTip() {
        hideFocus();
        takePhotoTip.setVisibility(View.VISIBLE);
        Animation alphaAnimation = new AlphaAnimation(1f, 0.3f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        takePhotoTip.startAnimation(alphaAnimation);
    }

    private void hideTakePhotoTip() {
        takePhotoTip.setVisibility(View.INVISIBLE);
        takePhotoTip.clearAnimation();
    }

    @Override
    public void onPictureTaken(byte[] data) {
        // Views may only be changed on the UI thread, so hiding the tip and the fill light is
        // posted there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideTakePhotoTip();
                fillLightView.setVisibility(View.INVISIBLE);
            }
        });
        ImageSizeUtil.setMaxImageSize(-1);
        String picpath = DeviceInfo.getStoragePath(VideoStickerCamApplication.appContext, "camphoto.bat");
        // Without a storage path the user gets a toast and recoverCamera restarts the preview.
        // Otherwise the preview stops and the waiting overlay stays up while the picture is saved;
        // the saved picture goes to the host, and a failed save restarts the preview.
        if (picpath == null) {
            Toast.makeText(VideoStickerCamApplication.appContext, "no sdcard!", Toast.LENGTH_SHORT).show();
            recoverCamera();
        } else {
            // The host receives the save path as a file URI string.
            final String pictureName = Uri.fromFile(new File(picpath)).toString();
            cameraView.stopPreview();
            showWaiting();
            boolean saved = PhotoSaver.getInstance().savePhoto(data, picpath, new PhotoSaver.ImageSessionListener() {
                @Override
                public void onSuccess() {
                    // The host call and the hiding of the waiting overlay are posted to
                    // mainHandler, so both run on its thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // a capture answers no request: -1
                                callback.onImagePicked(photoState, filterName, softenLevel, pictureName, cameraView.isFrontFacing(), true, -1);
                            }
                            hideWaiting();
                        }
                    });
                }

                @Override
                public void onFailure() {
                    recoverCamera();
                }
            });
            // A false return means saving did not start, so the preview is restored here as well
            // as in onFailure.
            if (!saved) {
                recoverCamera();
            }
        }
    }

    /**
     * Front camera only. Flash index 2 always shows the white fill view and forces full window
     * brightness, index 0 does so only when the last lux reading is below 10, and index 1 hides
     * the view. For example, auto with 4 lux lights it up, while auto with 25 lux does not.
     */
    @Override
    public void onCaptureStart(boolean isFrontFacing) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (cameraView.isFrontFacing()) {
                    if (flashMode == 2) {
                        fillLightView.setVisibility(View.VISIBLE);
                        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                        getActivity().getWindow().setAttributes(layout);
                    } else {

                        if ((flashMode == 0 && (lightLevel < 10))) {
                            fillLightView.setVisibility(View.VISIBLE);
                            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                            getActivity().getWindow().setAttributes(layout);
                        } else {
                            fillLightView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onFaceImage(Bitmap face) {
    }

    /**
     * Called on every resume, and each call creates a new listener. Without a light sensor nothing
     * is registered and lightLevel keeps its last value.
     */
    private void registerLightSensor() {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            sensorListener = new SensorEventListener() {

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // values[0] is ambient light in lux. onCaptureStart(boolean) reads it when
                    // deciding on the fill light.
                    lightLevel = event.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterLightSensor() {
        // Both are null when no light sensor exists, and then there is nothing to unregister.
        if (sensorListener != null && lightSensor != null) {
            sensorManager.unregisterListener(sensorListener, lightSensor);
        }
    }


    /**
     * Size the preview, top bar and bottom bar once the layout is done
     */
    private void layoutViews() {
        bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // 44 dp, used below for the space left above the bottom bar when the preview fills
                // the full width.
                int titleH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 44);
                int previewWidth = cameraView.getPreviewWidth();
                int previewHeight = cameraView.getPreviewHeight();

                // The listener is removed after its first call, so the bars are resized only if
                // the preview size is already known at that moment.
                if (previewWidth != 0 && previewHeight != 0) {

                    int topBarH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 45.f);
                    int bottomBarH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 94.f);
                    int screenWidth = VideoStickerCamApplication.appContext.getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = VideoStickerCamApplication.appContext.getResources().getDisplayMetrics().heightPixels;
                    int imgAreaH = screenHeight - bottomBarH - topBarH;
                    // The image area's width-to-height ratio is compared with
                    // previewHeight/previewWidth. The preview's sides are used swapped, so the
                    // laid-out preview has the aspect previewHeight:previewWidth.
                    float ratioForImgContainer = (float) screenWidth / imgAreaH;
                    float previewH0 = previewHeight;
                    float previewW0 = previewWidth;
                    float ratioForPreview = previewH0 / previewW0;
                    int layoutW = 0;
                    int layoutH = 0;
                    int layoutBottomMargin = 0;
                    // A wider area is filled by width. Take a 1080x1920 screen, 44 dp as 132 px
                    // and a 640x480 preview: 1080/1503 ≈ 0.72 is below 480/640 = 0.75. layoutW
                    // becomes 1080, layoutH becomes 1080*640/480 = 1440, and the bottom bar gets
                    // 1920 - 1440 - 132 = 348 px.
                    if (ratioForImgContainer < ratioForPreview) {
                        layoutW = screenWidth;
                        layoutH = (int) (layoutW * previewW0 / previewH0);
                        layoutBottomMargin = screenHeight - layoutH - titleH;
                    } else {
                        // Otherwise the preview is fitted by height and centred. With a 720x1280
                        // preview, layoutH is 1503 and layoutW is 1503*720/1280 ≈ 845, giving a
                        // left margin of (1080 - 845) / 2 = 117.
                        layoutH = imgAreaH;
                        layoutW = (int) (layoutH * previewH0 / previewW0);
                        layoutBottomMargin = bottomBarH;
                    }
                    FrameLayout.LayoutParams surfaceparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    surfaceparams.leftMargin = (screenWidth - layoutW) / 2;
                    surfaceparams.topMargin = topBarH;
                    surfaceparams.height = layoutH;
                    surfaceparams.width = layoutW;
                    surfaceparams.gravity = Gravity.TOP;
                    previewLayout.setLayoutParams(surfaceparams);

                    FrameLayout.LayoutParams titlebarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    titlebarParams.leftMargin = 0;
                    titlebarParams.topMargin = 0;
                    titlebarParams.gravity = Gravity.TOP;
                    titlebarParams.width = screenWidth;
                    titlebarParams.height = topBarH;
                    topContainer.setLayoutParams(titlebarParams);

                    FrameLayout.LayoutParams takingbarparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    takingbarparams.leftMargin = 0;
                    takingbarparams.bottomMargin = 0;
                    takingbarparams.height = layoutBottomMargin;
                    takingbarparams.width = screenWidth;
                    takingbarparams.gravity = Gravity.BOTTOM;
                    bottomBar.setLayoutParams(takingbarparams);
                    if (callback != null) {
                        // The host is told the final on-screen preview size.
                        callback.onPreviewSizeChanged(layoutW, layoutH);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    captureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    captureContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
    }

    /**
     * An image picked in another activity goes to the host with the request code; the front-facing
     * and capture flags are both false. resultCode is not checked, and a missing intent or URI is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                String uristr = selectedImageUri.toString();
                if (uristr != null) {
                    if (callback != null) {
                        callback.onImagePicked(photoState, filterName, softenLevel, uristr, false, false, requestCode);
                    }
                }
            }

        }
    }

    @Override
    public void k() {

    }

    /**
     * Attaches the video encoder to the renderer on the GL thread, or detaches it when null
     *
     * @param encoder the encoder to attach, or null
     */
    public void setVideoEncoder(final VideoEncoder encoder) {
        final CameraRender render = cameraView.getRender();
        // queueEvent runs the swap on the GL thread, where eglGetCurrentContext returns the
        // renderer's context; the encoder gets that context and the renderer's texture id.
        cameraView.queueEvent(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                // The renderer object is locked while its encoder field is replaced; passing null
                // only clears the field.
                synchronized (render) {
                    if (encoder != null) {
                        encoder.setEglContext(EGL14.eglGetCurrentContext(),
                                render.getTextureId());
                    }
                    render.videoEncoder = encoder;

                }
            }
        });


    }

    /**
     * onResume checks CAPTURE_FILTER and CAPTURE_MAKEUP; every value is passed to the host with
     * each image.
     */
    public enum EnumTakePhotoState {
        CAPTURE_NONE,
        CAPTURE_BEAUTY,

        CAPTURE_FILTER,

        CAPTURE_MAKEUP,

        CAPTURE_MAGIC,

        CAPTURE_PHOTO
    }

    /**
     * Messages with a what of 3 must carry a Boolean, which is stored in messageFlag; any other
     * message is ignored.
     */
    public class CaptureHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    messageFlag = (Boolean) msg.obj;
                    break;
                default:
                    break;
            }
        }

    }
}
