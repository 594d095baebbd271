/*
 * Runs the selfie photo screen. It lays out a GL camera preview between a top bar and a bottom
 * capture bar, turns taps, swipes, volume keys and the shutter button into captures, and hands the
 * saved picture to the host activity. Captures reach takePhotoIfReady either directly or through
 * the counted delay in startCountdown. The camera view then calls onCaptureStart and
 * onPictureTaken, which write the bytes to a file and report its URI through
 * CameraActivityCallback. Tab and filter listeners share takePhotoState, filterName and the
 * animating flag, and they persist choices in AppSettings so the layout listener can restore them.
 * onResume and onPause start and stop the camera and the light sensor as a pair.
 */
package com.brinedor.beautyui.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.KeyEvent;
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
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.beautyui.CameraBeginAnimView;
import com.brinedor.beautyui.SelfieCaptureContainer;
import com.brinedor.beautyui.SelfieTopContainer;
import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.filter.CameraTabGroup;
import com.brinedor.filter.CameraTabGroupTextListView;
import com.brinedor.filter.NewFuncTipView;
import com.brinedor.filter.SelfieFilterContainer;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.brinedor.tiezhicam.VideoStickerCaptureFragment.EnumTakePhotoState;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.CameraGLSurfaceView.EnumCameraCaptureState;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.CameraActivityCallback;
import unnamed.AppSettings;
import unnamed.QuickActionMenu;
import unnamed.StatsReporter;
import unnamed.PhotoSaver;
import unnamed.DensityUtil;
import unnamed.FilterItem;
import unnamed.FilterManager;
import unnamed.ImageSizeUtil;
import unnamed.DeviceInfo;

/**
 * The fragment is also the camera view's capture callback, registered in bindListeners, so the
 * camera view calls onCaptureStart, onPictureTaken and onFaceImage on it.
 */
public class SelfieCaptureFragment extends Fragment implements CameraGLSurfaceView.CameraCaptureCallBack {

    /**
     * These are static, so every instance shares them. They stay NaN until the first ACTION_DOWN,
     * and a difference with NaN compares false in both swipe tests, so an ACTION_UP with no
     * earlier down scrolls nothing.
     */
    static float touchDownX = Float.NaN, touchDownY = Float.NaN;

    /**
     * Frame holding the GL preview; the layout listener sizes it, places it under the top bar and
     * centres it horizontally.
     */
    private FrameLayout previewContainer;

    private View switchCamView;
    /**
     * touchFocusView blinks while focusing, waitTakePhotoView blinks while a photo is being taken,
     * and delayImageView shows the countdown digits.
     */
    private ImageView faceRectView, waitTakePhotoView, touchFocusView, delayImageView;
    /**
     * Shown as a front-camera fill light in onCaptureStart, and hidden again on resume, after a
     * picture and when the preview restarts.
     */
    private View fillLightView;

    /**
     * Almost every camera operation in this class goes through this view; initViews also hands it
     * to the activity.
     */
    private BeautyCameraGLSurfaceView cameraView;

    /**
     * Set in onAttach and left null if the activity does not implement CameraActivityCallback;
     * each use checks for null.
     */
    private CameraActivityCallback listener = null;

    private SelfieTopContainer topContainer;
    /**
     * Holds the filter panel, which showFilterPanel and hideFilterPanel slide by 84 dp; its bottom
     * margin decides where it rests.
     */
    private FrameLayout toolContainer;
    private CameraTabGroupTextListView tabGroupList;

    private ImageView takePicTipView;

    private NewFuncTipView newFuncTipView;

    /**
     * Visible from the moment the preview stops for a save until the save succeeds or the preview
     * restarts.
     */
    private FrameLayout waitingContainer;
    private SelfieCaptureContainer captureContainer;
    private FrameLayout bottomContainer;
    private SelfieFilterContainer filterContainer;
    /**
     * Made visible when a countdown starts, and hidden by resetTakingState and onResume.
     */
    private FrameLayout touchCoverContainer;

    private CameraBeginAnimView beginAnimView;

    /**
     * delayCapture and screenCapture are loaded from AppSettings in setupCamera and changed from
     * the settings menu. With delayCapture set, both the shutter button and screen taps go through
     * startCountdown.
     */
    private boolean delayCapture = false;
    private boolean screenCapture = false;
    private boolean intelligentBeauty = false;
    /**
     * For the back camera this is an index into cameraView.getFlashLightList(), so its meaning
     * follows that list's order. Only the front-camera code reads it as the fixed codes 0, 1 and
     * 2.
     */
    private int flashMode = 0; //0 auto, 1 off, 2 on
    /**
     * Changed only by tabListener; it is sent with every photo handed to the listener.
     */
    private EnumTakePhotoState takePhotoState = EnumTakePhotoState.CAPTURE_BEAUTY;

    /**
     * Degrees, computed in onResume from the stored rotation for the current camera plus
     * getCameraRotation.
     */
    private int rotation = 0;
    /**
     * True while the Filter tab is active; the layout listener uses it to pick the filter panel's
     * resting margin.
     */
    private boolean filterVisible = false;
    /**
     * Set while a panel slide runs, and cleared in the slide's end callback. Swipes and flings
     * that would change tab are ignored in the meantime.
     */
    private boolean animating = false;

    /**
     * Filled by updateScreenSize before the preview size is set up; they stay 0 if there is no
     * activity.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Surface size recorded by the layout listener once the camera reports a preview size.
     */
    private int surfaceContainerWidth;
    private int surfaceContainerHeight;
    /**
     * Passed to the camera view in setupCamera and sent with every photo; nothing in this class
     * changes it from 0.7.
     */
    private float softenLevel = 0.7f;
    /**
     * Restored from AppSettings in the layout listener and updated on each filter pick. Opening
     * the Filter tab uses it to reselect and reapply the filter.
     */
    private String filterName = "";


    private Sensor lightSensor;
    private SensorManager sensorManager;
    /**
     * Latest ambient light reading in lux. It stays 0 when the device has no light sensor, which
     * onCaptureStart treats as dark.
     */
    private float lightLevel;

    private GestureDetector gestureDetector;

    /**
     * Read from settings in showCorrectFace, and cleared on resume unless the Makeup tab is
     * active.
     */
    private boolean showCorrectFaceDialog = false;
    private AlertDialog correctFaceDialog;


    /**
     * Receives filter picks and slider moves from the filter panel and applies them to the camera
     * view.
     */
    private SelfieFilterContainer.FilterListener filterListener =
            new SelfieFilterContainer.FilterListener() {
                @Override
                public void onFilterSelected(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType, String filterName) {
                    // The filter's stored level is looked up so that switching filters also
                    // restores its strength. The name is saved to AppSettings only when the camera
                    // view exists.
                    FilterItem filterItem = FilterManager.getInstance().getFilterItem(filterName);
                    SelfieCaptureFragment.this.filterName = filterName;
                    if (cameraView != null) {
                        cameraView.setFilterType(filterType);
                        cameraView.setFilterLevel(filterItem.filterLevel);
                        AppSettings.putString(AppSettings.KEY_FILTER_NAME, VideoStickerCamApplication.appContext, filterName);
                    }
                }

                @Override
                public void onFilterLevelChanged(float value) {
                    // Live slider changes go straight to the camera view and are not persisted.
                    if (cameraView != null) {
                        cameraView.setFilterLevel(value);
                    }
                }
            };

    private CameraTabGroupTextListView.TabGroupListener tabListener =
            new CameraTabGroupTextListView.TabGroupListener() {
                @Override
                public void onGroupSelected(CameraTabGroup group) {
                    // Stored via toString; the layout listener reads it back with
                    // CameraTabGroup.valueOf and catches any value that does not parse.
                    AppSettings.putString(AppSettings.KEY_TAB_GROUP, VideoStickerCamApplication.appContext, group.toString());

                    // Beauty and Makeup clear the filter every time they are picked. The mode
                    // switch and panel changes run only when the mode actually changes, so
                    // reselecting the same tab does not replay the slide.
                    if (group == CameraTabGroup.Beauty) {
                        resetFilter(cameraView);

                        if (takePhotoState != EnumTakePhotoState.CAPTURE_BEAUTY) {
                            takePhotoState = EnumTakePhotoState.CAPTURE_BEAUTY;

                            filterContainer.setVisibility(View.GONE);
                            filterContainer.setEnabled(false);
                            hideFilterPanel();
                            filterVisible = false;
                        }
                    } else if (group == CameraTabGroup.Filter) {

                        if (takePhotoState != EnumTakePhotoState.CAPTURE_FILTER) {
                            takePhotoState = EnumTakePhotoState.CAPTURE_FILTER;

                            // Reselects the saved filter by name. If FilterManager has no item for
                            // it, the camera's filter type is left as it is.
                            filterContainer.setFilterSelected(filterName);

                            FilterItem filterItem = FilterManager.getInstance().getFilterItem(filterName);
                            if (filterItem != null) {
                                cameraView.setFilterType(filterItem.filterType);
                            }

                            // The slide-up starts 200 ms later, while the container is made
                            // visible and enabled right away below.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showFilterPanel();
                                        }
                                    },
                                    200);

                            filterContainer.setVisibility(View.VISIBLE);
                            filterContainer.setEnabled(true);
                            filterVisible = true;
                        }
                    } else if (group == CameraTabGroup.Makeup) {

                        resetFilter(cameraView);

                        if (takePhotoState != EnumTakePhotoState.CAPTURE_MAKEUP) {
                            takePhotoState = EnumTakePhotoState.CAPTURE_MAKEUP;

                            // Unlike Beauty, the filter container stays visible in this mode and
                            // is only disabled.
                            filterContainer.setEnabled(false);
                            hideFilterPanel();

                            // The correct-face dialog is requested 200 ms after the switch;
                            // showCorrectFace decides whether it was already shown once.
                            new Handler()
                                    .postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showCorrectFace();
                                                }
                                            },
                                            200);

                            filterVisible = false;

                        }
                    }

                    // Runs for every selection, even when the mode did not change, so the tab
                    // highlight always follows the pick.
                    tabGroupList.setGroupSelected(group);
                }
            };

    private SelfieCaptureContainer.CaptureListener captureListener =
            new SelfieCaptureContainer.CaptureListener() {
                @Override
                public void onCaptureClicked() {
                    // With delay capture on, the shutter runs the same three-second countdown that
                    // volume keys use. Otherwise it captures at once if the camera is idle.
                    if (delayCapture) {
                        startCountdown();
                    } else {
                        takePhotoIfReady();
                    }
                }

                @Override
                public void onBackClicked() {
                    // Finishing is posted to the UI thread; nothing happens if the fragment is
                    // already detached.
                    if (getActivity() != null) {
                        getActivity()
                                .runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().finish();
                                            }
                                        });
                    }
                }

                @Override
                public void onLibraryClicked() {
                    // Asks the host to open photo selection; a picked image comes back through
                    // onActivityResult.
                    if (listener != null) {
                        listener.selectCamPhoto(ActivityCameraNew.SELECT_CAM_PHOTO_USE.STICKER_SWIPEFACE);
                    }
                }
            };

    private View.OnTouchListener touchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // A finger moving more than 50 px left switches tabs to the left. For
                            // example, a touch down at x 400 and up at 300 gives -100 and scrolls
                            // left. More than 50 px right scrolls right, and smaller moves do
                            // nothing.
                            if (event.getX() - touchDownX < -50 && !animating) {
                                tabGroupList.scrollToLeft();
                            } else if (event.getX() - touchDownX > 50 && !animating) {
                                tabGroupList.scrollToRight();
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning true consumes every touch on the capture bar, including the down
                    // that records the start point.
                    return true;
                }
            };


    private SelfieTopContainer.TopBarListener topListener =
            new SelfieTopContainer.TopBarListener() {
                @Override
                public void onFlashClick() {
                    // Back camera with a known flash list: the mode advances cyclically through
                    // the list. With 3 entries, mode 2 becomes 3 % 3 = 0. The top bar flag is
                    // updated before the mode is applied.
                    if (cameraView.getFlashLightList().size() != 0 && !cameraView.isFrontFacing()) {

                        ++flashMode;
                        flashMode %= cameraView.getFlashLightList().size();
                        topContainer.setFlashFlag(flashMode);
                        setFlashMode(flashMode);

                    } else if (cameraView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO ||
                            cameraView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) {
                        // Front camera: the mode cycles 0, 1, 2 only while in a photo capture
                        // state. A back camera with an empty flash list reaches neither branch.
                        if (cameraView.isFrontFacing()) {
                            flashMode++;
                            flashMode %= 3;
                            setFlashMode(flashMode);
                        }
                    }
                }

                @Override
                public void onSettingClick(int offsetY) {
                    // Each toggle updates its field, logs an analytics event and persists the
                    // setting, so the next setupCamera reads the same values.
                    QuickActionMenu quickaction = new QuickActionMenu(getActivity(),
                            new QuickActionMenu.OnSettingChangedListener() {

                                @Override
                                public void onDelayCaptureChanged(boolean isDelay) {
                                    delayCapture = isDelay;

                                    FlurryAgent.logEvent("camera_setting_delay_click");

                                    AppSettings.putBoolean(AppSettings.KEY_DELAY_CAPTURE, VideoStickerCamApplication.appContext, isDelay);
                                }

                                @Override
                                public void onScreenCaptureChanged(boolean isScreenCap) {
                                    screenCapture = isScreenCap;

                                    FlurryAgent.logEvent("camera_setting_screen_capture_click");

                                    AppSettings.putBoolean(AppSettings.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.appContext, isScreenCap);
                                }

                                @Override
                                public void onIntelligentBeautyChanged(boolean isIntelligent) {
                                    intelligentBeauty = isIntelligent;

                                    FlurryAgent.logEvent("camera_setting_intelligentBeauty_click");

                                    AppSettings.putBoolean(AppSettings.KEY_INTELLIGENT_BEAUTY, VideoStickerCamApplication.appContext, isIntelligent);
                                }

                                @Override
                                public void onCorrectClick() {
                                    FlurryAgent.logEvent("camera_setting_correct_click");

                                    if (listener != null) listener.onCorrectClick();
                                }

                            });

                    // The menu's starting states come from AppSettings, not from the fields.
                    // Delay, tap-capture and intelligent beauty default to false; the three auto
                    // options default to true.
                    boolean isDelayCap = AppSettings.getBoolean(AppSettings.KEY_DELAY_CAPTURE, VideoStickerCamApplication.appContext, false);
                    boolean isTapScreen = AppSettings.getBoolean(AppSettings.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.appContext, false);
                    boolean isAutoblemish = AppSettings.getBoolean(AppSettings.KEY_AUTO_BLEMISH, VideoStickerCamApplication.appContext, true);
                    boolean isAutobeauty = AppSettings.getBoolean(AppSettings.KEY_AUTO_BEAUTY, VideoStickerCamApplication.appContext, true);
                    boolean isAutoEyebag = AppSettings.getBoolean(AppSettings.KEY_AUTO_EYEBAG, VideoStickerCamApplication.appContext, true);
                    boolean isClickIntelligentBeauty = AppSettings.getBoolean(AppSettings.KEY_INTELLIGENT_BEAUTY, VideoStickerCamApplication.appContext, false);

                    quickaction.setStates(isClickIntelligentBeauty, isDelayCap, isTapScreen, isAutoblemish, isAutobeauty, isAutoEyebag);

                    quickaction.show(0, offsetY);
                }

                @Override
                public void onSwitchCameraClick() {
                    // The switch overlay is shown and the focus and shutter animations are stopped
                    // before the host swaps cameras. The host can hide the overlay again with
                    // setSwitchCamVisibility.
                    switchCamView.setVisibility(View.VISIBLE);
                    hideFocus();
                    hideShutterAnim();

                    if (listener != null) {
                        listener.onSwitchCamera();
                    }
                }
            };


    private View.OnTouchListener previewTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only touches on the preview view are fed to the gesture detector; all are
                    // consumed either way.
                    if (v.getId() == R.id.cameraPreview_surfaceView) {
                        gestureDetector.onTouchEvent(event);
                    }
                    return true;
                }
            };

    /**
     * Bound to the thread that creates the fragment. It runs the countdown steps and the
     * save-success callback, and onDestroy drops everything still pending on it.
     */
    private Handler handler = new Handler();
    /**
     * Countdown step counter; startCountdown resets it to 1.
     */
    private int countdown = 1;


    private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    return super.onSingleTapUp(e);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // With tap-to-capture on, a confirmed single tap on the preview acts like the
                    // shutter button. Otherwise it only moves the focus ring, and only for a back
                    // camera that reports no autofocus support.
                    if (screenCapture) {
                        if (delayCapture) {
                            startCountdown();
                        } else {
                            takePhotoIfReady();
                        }
                    } else {

                        if (!cameraView.isFrontFacing() && !cameraView.getSupportAutoFocus()) {

                            // Centres the ring on the tap by subtracting half the ring's height on
                            // both axes. For example, a 90 px ring tapped at (500, 800) is placed
                            // at (455, 755).
                            showFocusAt(e.getX() - touchFocusView.getHeight() / 2, e.getY() - touchFocusView.getHeight() / 2, false);

                            if (listener != null) {
                                listener.onTouchFocus();
                            }
                        }
                    }

                    System.out.println("touchtake:" + screenCapture);

                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // A fling counts when the horizontal travel exceeds 50 px with any horizontal
                    // velocity. It switches tabs like the capture-bar swipe and marks the swipe
                    // tip as seen.
                    if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0 && !animating) {
                        tabGroupList.scrollToLeft();

                        AppSettings.putBoolean(AppSettings.KEY_SWIPE_TIP_HIDDEN, VideoStickerCamApplication.appContext, true);
                    } else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 0 && !animating) {
                        tabGroupList.scrollToRight();

                        AppSettings.putBoolean(AppSettings.KEY_SWIPE_TIP_HIDDEN, VideoStickerCamApplication.appContext, true);
                    }

                    // The tip is hidden and marked seen after every fling, even one too short to
                    // change tab.
                    hideTip(true);

                    // previewTouchListener ignores this result and returns true regardless.
                    return false;
                }
            };


    public static SelfieCaptureFragment newInstance() {
        return new SelfieCaptureFragment();
    }


    @Override
    public void onAttach(Activity activity) {
        // Casting fails for hosts that do not implement CameraActivityCallback. The exception is
        // only logged, and the fragment then runs without callbacks.
        super.onAttach(activity);

        try {
            listener = (CameraActivityCallback) activity;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_selfie_capture, container, false);

        // A clickable root consumes touches that no child takes, so they do not pass through to
        // views beneath the fragment.
        view.setClickable(true);

        // initViews must run first: bindListeners and setupCamera use the views it finds, and
        // setupCamera creates the gesture detector that previewTouchListener needs.
        initViews(view);

        bindListeners();

        setupCamera();

        return view;
    }


    private void initViews(View view) {
        // The preview is found first because the activity receives it here, and its FPS test flag
        // decides whether the opening animation plays.
        cameraView = view.findViewById(R.id.cameraPreview_surfaceView);

        ((ActivityCameraNew) getActivity()).setCameraView(cameraView);

        beginAnimView = view.findViewById(R.id.cameraBeginAnimView);
        if (cameraView.getNeedTestFPS() == false) {
            beginAnimView.startAnim();
        }

        bottomContainer = view.findViewById(R.id.selfie_capture_layout);
        captureContainer = view.findViewById(R.id.selfie_capture_container);
        topContainer = view.findViewById(R.id.selfie_top_container);
        takePicTipView = view.findViewById(R.id.takepicTip);
        previewContainer = view.findViewById(R.id.cameraPreview_afl);
        switchCamView = view.findViewById(R.id.view_switchcam_use);

        faceRectView = view.findViewById(R.id.find_face_rect);
        touchFocusView = view.findViewById(R.id.img_touch_focus);
        waitTakePhotoView = view.findViewById(R.id.img_wait_take_photo);
        touchCoverContainer = view.findViewById(R.id.refect_touch_container);
        delayImageView = view.findViewById(R.id.delay_image_view);
        filterContainer = view.findViewById(R.id.cam_filter_container);
        toolContainer = view.findViewById(R.id.cameratoolcontianer);

        fillLightView = view.findViewById(R.id.view_filllight_use);
        waitingContainer = view.findViewById(R.id.waittingContainer);

        tabGroupList = view.findViewById(R.id.tab_group_list);
        filterContainer.setFilterSeekbarIsFromCam(true);

        // The listener is registered now but only runs after a layout pass, when the preview size
        // and bar heights can be measured.
        setupLayoutListener();
        // Kept hidden until showTakePicTip animates it after a capture.
        takePicTipView.setVisibility(View.INVISIBLE);

        newFuncTipView = view.findViewById(R.id.view_newfunctip);
    }


    private void setupCamera() {
        // The detector gets events only through previewTouchListener; gestureListener turns them
        // into taps and flings.
        gestureDetector = new GestureDetector(VideoStickerCamApplication.appContext, gestureListener);

        cameraView.setSoftenLevel(softenLevel);

        cameraView.setUseAutoFocus(true);

        // Camera.AutoFocusMoveCallback exists from API 16, so older devices get no focus ring
        // during continuous focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cameraView.setAutoFocusCallBack(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    if (start) {
                        // When focus starts moving, the ring blinks wherever it currently sits
                        // (bCenter true leaves its position alone); when it stops, the ring is
                        // hidden.
                        showFocusAt(0, 0, true);
                    } else {
                        touchFocusView.setVisibility(View.INVISIBLE);
                        touchFocusView.clearAnimation();
                    }
                }
            });
        }

        boolean isSoundOn = AppSettings.getBoolean(AppSettings.KEY_SOUND_ON, VideoStickerCamApplication.appContext, true);
        screenCapture = AppSettings.getBoolean(AppSettings.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.appContext, false);
        delayCapture = AppSettings.getBoolean(AppSettings.KEY_DELAY_CAPTURE, VideoStickerCamApplication.appContext, false);

        cameraView.setSoundOn(isSoundOn);

        // The screen size is read first because the next call sizes the preview from it.
        updateScreenSize();

        // The screen always starts in single-photo capture state.
        setCaptureStateAndPreview(screenWidth, screenHeight, EnumCameraCaptureState.STATE_TAKE_PHOTO);

    }

    private void bindListeners() {
        captureContainer.setListener(captureListener);

        topContainer.setListener(topListener);
        cameraView.setCameraCaptureCallBack(this);

        cameraView.setOnTouchListener(previewTouchListener);

        tabGroupList.setListener(tabListener);

        captureContainer.setOnTouchListener(touchListener);
        filterContainer.setListener(filterListener);
    }


    /**
     * Without an activity the previous values are kept, initially 0.
     */
    private void updateScreenSize() {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    /**
     * Public so the host can change the capture state. The preview ratio and size are reset only
     * for the two photo states, and nothing happens before the camera view exists.
     */
    public void setCaptureStateAndPreview(int nScreenWidth, int nScreenHeight, EnumCameraCaptureState state) {
        if (cameraView != null) {
            cameraView.setCaptureState(state);

            if (state == EnumCameraCaptureState.STATE_TAKE_PHOTO || state == EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO) {
                cameraView.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_none);
                Log.e("SelfieCaptureFragment", "initCameraPreviewSize begin");
                cameraView.initCameraPreviewSize(nScreenWidth, nScreenHeight);
            }
        }
    }


    /**
     * A null filter type removes the colour filter, and the panel's selection is cleared so no
     * filter shows as chosen.
     */
    private void resetFilter(BeautyCameraGLSurfaceView surfaceView) {
        if (surfaceView != null) {
            surfaceView.setFilterType(null);

            filterContainer.clearFilterSelected();
        }
    }

    /**
     * Safe to call before onCreateView; it does nothing until the view exists.
     */
    public void setSwitchCamVisibility(int visibility) {
        if (switchCamView != null) {
            switchCamView.setVisibility(visibility);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending countdown steps and save-success posts so none of them run after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (cameraView != null) {
            // cameraView can still be null here if the view was never created.
            cameraView.pauseAll();
        }

        // Stops light readings while paused; registerLightSensor runs again on resume.
        unregisterLightSensor();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerLightSensor();

        // Camera rendering and preview restart on every resume, including after a successful save,
        // where onPictureTaken leaves the preview stopped.
        cameraView.resumeAll();
        cameraView.startPreview();

        if (cameraView.isFrontFacing()) {
            // The stored extra rotation for the current camera (default 0) is added to the
            // sensor-to-display angle. For example, 0 + 270 gives ROTATION_270, and 90 + 270 = 360
            // gives NORMAL. Any remainder other than 90, 180 or 270 also leaves NORMAL.
            rotation = AppSettings.getInt(AppSettings.KEY_FRONT_CAMERA_ROTATION, VideoStickerCamApplication.appContext, 0);
        } else {
            rotation = AppSettings.getInt(AppSettings.KEY_BACK_CAMERA_ROTATION, VideoStickerCamApplication.appContext, 0);
        }
        rotation += getCameraRotation();
        Rotation glRotation = Rotation.NORMAL;
        switch (rotation % 360) {
            case 90:
                glRotation = Rotation.ROTATION_90;
                break;
            case 180:
                glRotation = Rotation.ROTATION_180;
                break;
            case 270:
                glRotation = Rotation.ROTATION_270;
                break;
        }

        cameraView.setRotation(glRotation, cameraView.isFrontFacing(), false);

        // Clears the taking flag so a capture left unfinished before the pause does not block
        // takePhotoIfReady.
        cameraView.setIsTakingPhoto(false);

        if (takePhotoState != EnumTakePhotoState.CAPTURE_MAKEUP) {
            showCorrectFaceDialog = false;
        }

        fillLightView.setVisibility(View.INVISIBLE);

        // Reapplies the remembered flash mode so the icon and hardware flash match it after the
        // camera restarts.
        setFlashMode(flashMode);

        touchCoverContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * Angle between the camera sensor and the current display. The front camera adds the display
     * rotation and the back camera subtracts it: front orientation 270 with the display at 90
     * gives (270 + 90) % 360 = 0; back orientation 90 with the display at 90 gives (90 - 90 + 360)
     * % 360 = 0. Returns 0 with no activity and 1 when the camera view or its CameraInfo is
     * missing.
     */
    public int getCameraRotation() {
        int rotation;
        if (getActivity() == null) {
            rotation = 0;
        } else {
            int rotationDegrees = 0;
            rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    rotationDegrees = 0;
                    break;
                case Surface.ROTATION_90:
                    rotationDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    rotationDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    rotationDegrees = 270;
                    break;
            }

            // From here the variable holds the result, not the display rotation.
            rotation = 1;
            if (cameraView != null) {
                Camera.CameraInfo curCameraInfo = cameraView.getCameraInfo();
                if (curCameraInfo != null) {
                    if (curCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotation = (curCameraInfo.orientation + rotationDegrees) % 360;
                    } else {
                        rotation = (curCameraInfo.orientation - rotationDegrees + 360) % 360;
                    }
                }
            }
        }
        return rotation;
    }

    /**
     * Called by the host for key presses. Volume up or down always goes through the countdown,
     * even with delay capture off, and only in a photo capture state.
     */
    public void onVolumeKey(int keyCode) {
        CameraGLSurfaceView.EnumCameraCaptureState eState = cameraView.getCaptureState();
        if ((eState == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO ||
                eState == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) { //volume up or volume down key
                startCountdown();
            }
        }

    }

    private void startCountdown() {

        // The counter image is shown before the first step so its digit appears immediately.
        touchCoverContainer.setVisibility(View.VISIBLE);
        delayImageView.setVisibility(View.VISIBLE);

        countdown = 1;

        // shows 3, 2, 1 one second apart, then takes the photo and hides the counter
        Runnable runnable =
                new Runnable() {

                    @Override
                    public void run() {
                        // Steps run at 0, 1, 2, 3 and 4 seconds. Count 1 shows 3, count 2 shows 2,
                        // count 3 shows 1, count 4 captures and count 5 hides the digits. The
                        // counter then reaches 6 and no further step is posted.
                        switch (countdown) {
                            case 1:
                                delayImageView.setBackgroundResource(R.drawable.gr_counter3);
                                break;
                            case 2:
                                delayImageView.setBackgroundResource(R.drawable.gr_counter2);
                                break;
                            case 3:
                                delayImageView.setBackgroundResource(R.drawable.gr_counter1);
                                break;
                            case 4:
                                takePhotoIfReady();
                                break;
                            default:
                                delayImageView.setVisibility(View.INVISIBLE);
                                break;
                        }

                        countdown++;

                        if (countdown <= 5) {
                            handler.postDelayed(this, 1000);
                        }
                    }
                };

        handler.post(runnable);
    }


    /**
     * Front camera: only the top-bar icon changes, and onCaptureStart reads the mode for the
     * screen fill light. Back camera: the mode selects an entry of the supported list, and an
     * auto, off, on or torch entry sets both the icon and the hardware flash; torch shares the on
     * icon. An index past the list end, or any other entry, changes nothing.
     */
    public void setFlashMode(int flashMode) {
        ArrayList<String> flashLightList = cameraView.getFlashLightList();

        if (cameraView.isFrontFacing()) {

            switch (flashMode) {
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

        } else if (!cameraView.isFrontFacing() && flashMode < flashLightList.size()) {

            if (flashLightList.get(flashMode).equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_auto);
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_AUTO);
            }

            if (flashLightList.get(flashMode).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_off);
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_OFF);
            }

            if (flashLightList.get(flashMode).equals(Camera.Parameters.FLASH_MODE_ON)) {
                topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_on);
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_ON);
            }

            if (flashLightList.get(flashMode).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                topContainer.setFlashState(View.VISIBLE, R.drawable.btn_flash_on);
                cameraView.setCameraFlashlight(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }
    }

    private void takePhotoIfReady() {
        // Skips the request while a capture is in flight or the saver is busy, so double taps and
        // the countdown's capture step cannot start a second shot. The tip is hidden without
        // recording it as seen.
        if (!cameraView.getIsTakingPhoto() && PhotoSaver.getInstance().isReady()) {

            hideTip(false);

            showShutterAnim();

            cameraView.takePhoto();
        }
    }

    /**
     * Shown once the preview stops for a save; hidden on save success or when the preview
     * restarts.
     */
    private void showWaiting() {
        if (waitingContainer != null) {
            waitingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideWaiting() {
        if (waitingContainer != null) {
            waitingContainer.setVisibility(View.GONE);
        }
    }

    private void resetTakingState() {
        // Lets the next takePhotoIfReady through and hides the countdown cover.
        cameraView.setIsTakingPhoto(false);

        touchCoverContainer.setVisibility(View.INVISIBLE);
    }

    private void restartPreview() {
        // Work is posted to the UI thread because onPictureTaken calls this. A missing camera ends
        // the activity instead of restarting the preview.
        getActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (cameraView.getCamera() == null) {
                                    getActivity().finish();
                                } else {
                                    cameraView.startPreview();

                                    fillLightView.setVisibility(View.INVISIBLE);

                                    resetTakingState();
                                    hideWaiting();
                                }
                            }
                        });
    }

    /**
     * Blinks the focus ring by fading alpha from 1 to 0 over 500 ms and back, repeating until
     * hideFocus clears it. x and y are the ring's top-left corner and are ignored when bCenter is
     * true.
     */
    private void showFocusAt(float x, float y, boolean bCenter) {
        touchFocusView.setVisibility(View.VISIBLE);

        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        touchFocusView.startAnimation(animation);

        if (!bCenter) {
            touchFocusView.setX(x);
            touchFocusView.setY(y);
        }
    }

    public void hideFocus() {
        touchFocusView.setVisibility(View.INVISIBLE);
        touchFocusView.clearAnimation();
    }

    /**
     * Blinks the shutter overlay between full and 0.3 alpha every 100 ms until hideShutterAnim
     * runs, after the picture arrives or on a camera switch.
     */
    private void showShutterAnim() {
        hideFocus();

        waitTakePhotoView.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(1, 0.3f);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        waitTakePhotoView.startAnimation(animation);
    }

    private void hideShutterAnim() {
        waitTakePhotoView.setVisibility(View.INVISIBLE);
        waitTakePhotoView.clearAnimation();
    }

    @Override
    public void onPictureTaken(byte[] data) {
        // UI feedback is posted to the UI thread, whichever thread delivers the callback; the save
        // below continues on the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideShutterAnim();

                showTakePicTip();

                fillLightView.setVisibility(View.INVISIBLE);
            }
        });

        int nPicSize;
        int takePicWidth = cameraView.getTakePicSize().width;
        int takePicHeight = cameraView.getTakePicSize().height;

        // Takes the longer side of the picture, so 1920 x 1080 gives 1920. The size bucket from
        // ImageSizeUtil is only reported as a stats event.
        if (takePicHeight > takePicWidth) {
            nPicSize = takePicHeight;
        } else {
            nPicSize = takePicWidth;
        }
        Log.e("SelfieCaptureFragment", "nPicSize = " + nPicSize);

        int nSize = ImageSizeUtil.getMaxImageSize(nPicSize);
        StatsReporter.logEvent("Selfie_ImageSize", String.format("%d", nSize));

        // Every capture writes to the same storage file name. A null path shows a toast and
        // restarts the preview instead of saving.
        String picpath = DeviceInfo.getStoragePath(VideoStickerCamApplication.appContext, "camphoto.bat");

        if (picpath == null) {
            Toast.makeText(VideoStickerCamApplication.appContext, "no sdcard!", Toast.LENGTH_SHORT).show();
            restartPreview();
        } else {
            final String selectedImageUri = Uri.fromFile(new File(picpath)).toString();

            // The preview stays stopped after a successful save; onResume starts it again when the
            // user comes back.
            cameraView.stopPreview();

            showWaiting();

            boolean saveSuccess =
                    PhotoSaver.getInstance()
                            .savePhoto(
                                    data,
                                    picpath,
                                    new PhotoSaver.ImageSessionListener() {
                                        @Override
                                        public void onSuccess() {

                                            // Success is handled through handler so the UI work
                                            // runs on its thread. The activity check keeps a
                                            // detached fragment from reporting a photo.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null && getActivity() != null) {
                                                        listener.onPhotoReady(takePhotoState, filterName, softenLevel, selectedImageUri, cameraView.isFrontFacing(), true);
                                                    }
                                                    hideWaiting();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });

            // When savePhoto returns false, the preview restarts and the waiting screen is hidden.
            if (!saveSuccess) {
                restartPreview();
            }
        }
    }

    @Override
    public void onCaptureStart(boolean isFrontFacing) {
        // Front camera only. Flash mode on (2), or auto (0) with light below 10 lux, shows the
        // fill light and sets window brightness to full. In auto mode a reading of 4 lights it and
        // 50 does not; with no light sensor the reading stays 0, so auto lights it. Off leaves it
        // hidden.
        if (isFrontFacing) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flashMode == 2) {
                        fillLightView.setVisibility(View.VISIBLE);

                        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                        layout.screenBrightness = 1.0F;
                        getActivity().getWindow().setAttributes(layout);
                    } else if (flashMode == 0 && lightLevel < 10.0F) {

                        fillLightView.setVisibility(View.VISIBLE);

                        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                        layout.screenBrightness = 1.0F;
                        getActivity().getWindow().setAttributes(layout);
                    } else {
                        fillLightView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Face images from the camera view are ignored.
     */
    @Override
    public void onFaceImage(Bitmap face) {
    }

    /**
     * Created fresh on each registerLightSensor call; unregisterLightSensor removes the latest
     * one.
     */
    private SensorEventListener lightSensorListener;

    /**
     * Without a light sensor no listener is registered and lightLevel keeps its last value.
     */
    private void registerLightSensor() {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        if (lightSensor != null) {
            float maximum = lightSensor.getMaximumRange();
            Log.e("SelfieCaptureFragment", "light sensor maximum = " + maximum);

            lightSensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // For a light sensor, values[0] is ambient illuminance in lux.
                    lightLevel = event.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int nAccuracy) {
                    Log.e("SelfieCaptureFragment", "accuracy = " + nAccuracy);
                }
            };
            sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterLightSensor() {
        // Skips unregistering when no listener was ever registered, for example on devices without
        // a light sensor.
        if (lightSensorListener != null && lightSensor != null) {
            sensorManager.unregisterListener(lightSensorListener, lightSensor);
        }
    }


    /**
     * Slides toolContainer down 84 dp over 300 ms. Fill-after holds it there until the end
     * callback clears the animation and sets the margin to bottomContainer height minus 84 dp, the
     * same spot, so it does not jump back. At density 3 with a 312 px bar the margin becomes 312 -
     * 252 = 60 px.
     */
    private void hideFilterPanel() {
        filterContainer.clearAnimation();

        int deltaY = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 84);

        TranslateAnimation tranAnim = new TranslateAnimation(0, 0, 0, deltaY);
        tranAnim.setDuration(300);
        tranAnim.setFillEnabled(true);
        tranAnim.setFillAfter(true);

        tranAnim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolContainer.clearAnimation();

                        FrameLayout.LayoutParams params =
                                (FrameLayout.LayoutParams) toolContainer.getLayoutParams();
                        params.gravity = Gravity.BOTTOM;
                        params.bottomMargin =
                                bottomContainer.getHeight() - DensityUtil.dip2px(VideoStickerCamApplication.appContext, 84);
                        toolContainer.setLayoutParams(params);

                        filterContainer.clearFilterSelected();
                        toolContainer.setVisibility(View.INVISIBLE);

                        animating = false;
                    }
                });

        toolContainer.startAnimation(tranAnim);

        // Set after starting so swipes and flings are blocked until the end callback clears it.
        animating = true;
    }

    /**
     * Opposite of hideFilterPanel: it slides up 84 dp, then rests with its bottom margin equal to
     * bottomContainer height.
     */
    private void showFilterPanel() {
        toolContainer.clearAnimation();
        toolContainer.setVisibility(View.VISIBLE);

        int deltaY = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 84);

        TranslateAnimation tranAnim = new TranslateAnimation(0, 0, 0, -deltaY);
        tranAnim.setDuration(300);
        tranAnim.setFillEnabled(true);
        tranAnim.setFillAfter(true);

        tranAnim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolContainer.clearAnimation();

                        FrameLayout.LayoutParams params =
                                (FrameLayout.LayoutParams) toolContainer.getLayoutParams();
                        params.gravity = Gravity.BOTTOM;
                        params.bottomMargin = bottomContainer.getHeight();
                        toolContainer.setLayoutParams(params);

                        animating = false;
                    }
                });

        toolContainer.startAnimation(tranAnim);

        animating = true;
    }


    /**
     * Keeps a count of calls in AppSettings across launches and returns the new value, 1 when
     * nothing was stored.
     */
    private int incrementEnterCount() {
        int nTime = AppSettings.getInt(AppSettings.KEY_CAM_ENTER_TIME, VideoStickerCamApplication.appContext, 0);
        nTime++;
        AppSettings.putInt(AppSettings.KEY_CAM_ENTER_TIME, VideoStickerCamApplication.appContext, nTime);
        Log.e("SelfieCaptureFragment", "cam_enter_time = " + nTime);

        return nTime;
    }

    /**
     * The swipe tip appears only when the count is exactly 2 and no fling or tip dismissal has
     * marked it seen; other counts never show it.
     */
    private void showFirstEnterTip() {
        boolean isHidden = AppSettings.getBoolean(AppSettings.KEY_SWIPE_TIP_HIDDEN, VideoStickerCamApplication.appContext, false);

        int nEnterTime = incrementEnterCount();

        if (!isHidden && nEnterTime == 2) {
            newFuncTipView.setVisibility(View.VISIBLE);

            newFuncTipView.startSwipeViewAnim(
                    getResources().getText(R.string.camera_tip_movechangefilter).toString(),
                    null);
        }
    }


    /**
     * needsave true records the tip as seen for good; false only hides it for now.
     */
    public void hideTip(boolean needsave) {
        if (needsave) {
            AppSettings.putBoolean(AppSettings.KEY_SWIPE_TIP_HIDDEN, VideoStickerCamApplication.appContext, true);
        }

        if (newFuncTipView != null) {
            newFuncTipView.setVisibility(View.GONE);
        }
    }


    private void setupLayoutListener() {
        bottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Sizes the preview, top bar, capture bar and filter panel from the screen and
                // camera preview sizes, then restores the saved filter name and tab.
                int filterBMargin;
                int titleH;
                int takingBarH, takingBarMinH, topBarH;
                int nPreviewWidth, nPreviewHeight;
                int surfaceW, surfaceH, maxSurfaceH;
                int srcW, srcH;

                // srcW is set before the size check because the filter panel width below needs it
                // even when no preview size is known.
                srcW = getResources().getDisplayMetrics().widthPixels;
                takingBarMinH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 104);
                titleH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 44);

                takingBarH = takingBarMinH;


                nPreviewWidth = cameraView.getPreviewWidth();
                nPreviewHeight = cameraView.getPreviewHeight();

                // Until the camera reports a preview size, only the filter panel is placed, using
                // the minimum bar height.
                if (nPreviewWidth != 0 && nPreviewHeight != 0) {
                    topBarH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 45);
                    takingBarMinH = DensityUtil.dip2px(VideoStickerCamApplication.appContext, 104);

                    srcW = getResources().getDisplayMetrics().widthPixels;
                    srcH = getResources().getDisplayMetrics().heightPixels;

                    // Space left for the preview between the top bar and the minimum capture bar.
                    maxSurfaceH = srcH - takingBarMinH - topBarH;

                    // fit the preview to the screen width or to the space between the bars, keeping its aspect ratio
                    float screenRatio = (float) srcW / maxSurfaceH;
                    // Preview height/width is compared as a portrait width/height ratio. At
                    // density 3 on 1080 x 1920, maxSurfaceH = 1920 - 312 - 135 = 1473 and the
                    // ratio is 0.733. A 640 x 480 preview (0.75) gives a 1080 x 1440 surface and a
                    // 348 px bar; a 1280 x 720 preview (0.5625) gives 828 x 1473 and the 312 px
                    // minimum bar.
                    if (screenRatio < (float) nPreviewHeight / nPreviewWidth) {
                        surfaceW = srcW;
                        surfaceH = (int) ((float) surfaceW * nPreviewWidth / nPreviewHeight);

                        // The bar takes the height below the surface minus the 44 dp titleH.
                        takingBarH = srcH - surfaceH - titleH;
                    } else {
                        surfaceH = maxSurfaceH;
                        surfaceW = (int) ((float) surfaceH * nPreviewHeight / nPreviewWidth);
                        takingBarH = takingBarMinH;
                    }

                    FrameLayout.LayoutParams surfaceparams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    // Centres the surface horizontally; the margin is 0 when it fills the width.
                    surfaceparams.leftMargin = (srcW - surfaceW) / 2;
                    surfaceparams.topMargin = topBarH;
                    surfaceparams.height = surfaceH;
                    surfaceparams.width = surfaceW;
                    surfaceparams.gravity = Gravity.TOP;
                    previewContainer.setLayoutParams(surfaceparams);

                    surfaceContainerWidth = surfaceW;
                    surfaceContainerHeight = surfaceH;

                    FrameLayout.LayoutParams titlebarParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    titlebarParams.leftMargin = 0;
                    titlebarParams.topMargin = 0;
                    titlebarParams.gravity = Gravity.TOP;
                    titlebarParams.width = srcW;
                    titlebarParams.height = topBarH;

                    topContainer.setLayoutParams(titlebarParams);

                    FrameLayout.LayoutParams takingbarparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    takingbarparams.leftMargin = 0;
                    takingbarparams.bottomMargin = 0;
                    takingbarparams.height = takingBarH;
                    takingbarparams.width = srcW;

                    takingbarparams.gravity = Gravity.BOTTOM;
                    bottomContainer.setLayoutParams(takingbarparams);


                    // The host learns the final surface size, which may be smaller than the
                    // screen.
                    if (null != listener) {
                        listener.onPreviewSizeChanged(surfaceW, surfaceH);
                    }

                    Log.e("SelfieCaptureFragment", "srcH=" + srcH + ", srcW=" + srcW);
                    Log.e("SelfieCaptureFragment", "mCameraPreviewWidth=" + nPreviewWidth + ", mCameraPreviewHeight=" + nPreviewHeight);
                    Log.e("SelfieCaptureFragment", "mSurfaceContainerWidth=" + surfaceContainerWidth + ", mSurfaceContainerHeight=" + surfaceContainerHeight);
                    Log.e("SelfieCaptureFragment", "surfaceH=" + surfaceH + ", takingBarH=" + takingBarH);
                }

                // A visible filter panel rests on top of the capture bar; a hidden one sits 84 dp
                // lower, matching where the slide animations end.
                if (filterVisible) {
                    filterBMargin = takingBarH;
                } else {
                    filterBMargin = takingBarH - DensityUtil.dip2px(VideoStickerCamApplication.appContext, 84);
                }


                FrameLayout.LayoutParams filterparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                filterparams.leftMargin = 0;
                filterparams.width = srcW;

                filterparams.gravity = Gravity.BOTTOM;
                filterparams.bottomMargin = filterBMargin;
                toolContainer.setLayoutParams(filterparams);


                // Restores the last filter, defaulting to the name in R.string.origin.
                filterName = AppSettings.getString(AppSettings.KEY_FILTER_NAME, VideoStickerCamApplication.appContext,
                        VideoStickerCamApplication.appContext.getResources().getString(R.string.origin));

                takePicTipView.bringToFront();

                // Each run of this listener advances the stored enter count.
                showFirstEnterTip();

                // A stored group that CameraTabGroup.valueOf rejects is caught and only printed,
                // leaving the current tab unchanged.
                try {
                    String groupstr = AppSettings.getString(AppSettings.KEY_TAB_GROUP, VideoStickerCamApplication.appContext,
                            CameraTabGroup.Beauty.toString());
                    CameraTabGroup group = CameraTabGroup.valueOf(groupstr);
                    tabGroupList.setCurTabSelect(group);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // removeOnGlobalLayoutListener exists from API 16; older versions use the earlier
                // method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    captureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    captureContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that carries a data URI is forwarded as a picked photo with both flags false,
        // whatever the request or result code.
        if (data != null) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                String uristr = selectedImageUri.toString();
                if (uristr != null && listener != null) {
                    listener.onPhotoReady(takePhotoState, filterName, softenLevel, uristr, false, false);
                }
            }
        }
    }


    private void showCorrectFace() {
        // The dialog appears only while the stored flag is true (default true). The flag is
        // cleared right after showing, so later switches to Makeup skip it.
        showCorrectFaceDialog = AppSettings.getBoolean(AppSettings.KEY_SHOW_CORRECT_FACE, VideoStickerCamApplication.appContext, true);

        if (showCorrectFaceDialog && getActivity() != null) {
            // The dialog is shown without dimming and before its layout is set as content; it
            // closes on an outside touch or the cancel button.
            correctFaceDialog = new AlertDialog.Builder(getActivity()).create();
            correctFaceDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            correctFaceDialog.setCanceledOnTouchOutside(true);
            correctFaceDialog.show();

            View correctFaceLayout = LayoutInflater.from(getActivity()).inflate(R.layout.correct_face_dlg, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            Button cancelButton = correctFaceLayout.findViewById(R.id.btn_cancle);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (correctFaceDialog != null) {
                        correctFaceDialog.dismiss();
                        correctFaceDialog = null;
                    }
                }
            });

            correctFaceDialog.setContentView(correctFaceLayout, params);

            AppSettings.putBoolean(AppSettings.KEY_SHOW_CORRECT_FACE, VideoStickerCamApplication.appContext, false);
        }
    }


    /**
     * Public so the host can replay the opening animation.
     */
    public void restartBeginAnim() {
        beginAnimView.startAnim();
    }

    private void showTakePicTip() {
        // Plays the tip animation once and hides the tip again when it ends.
        animateView(takePicTipView, R.anim.anim_takepic_tip, false);
    }

    /**
     * With keepVisible false the view hides again when the animation ends; else it stays visible.
     */
    private void animateView(final View view, int anim, final boolean keepVisible) {
        view.setVisibility(View.VISIBLE);
        // Loaded with the application context; each call attaches a new end listener to a freshly
        // loaded animation.
        final Animation viewAnimation = AnimationUtils.loadAnimation(VideoStickerCamApplication.appContext, anim);

        viewAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!keepVisible) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                });
        view.startAnimation(viewAnimation);
    }
}
