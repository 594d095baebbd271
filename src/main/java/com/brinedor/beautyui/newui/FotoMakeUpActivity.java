/*
 * Lets the user apply makeup looks to one photo and save the result. onCreate picks the source: a
 * camera bitmap held by PhotoSaver, a URI extra, or a shared image stream. A URI is decoded at a
 * size chosen from CPU cores and RAM, then a makeup engine is set up on a single worker thread to
 * find a face. With a face, every look from every group is listed; without one, a dialog offers
 * manual eye placement whose points feed the engine before the list loads. Engine calls are queued
 * on workExecutor in order, and each result is drawn on the UI thread into a fresh copy of
 * originalBitmap, which becomes currentBitmap.
 */
package com.brinedor.beautyui.newui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.beautyui.NewTouchImageView;
import com.brinedor.fotobeauty.FullscreenActivity;
import com.brinedor.makeup.MakeUpAdjustDetailFragment;
import com.brinedor.makeup.MakeUpPartSelectedView;
import com.brinedor.makeup.MakeUpThemeDetailScrollView;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.MakeUpEngine;
import unnamed.MakeUpTheme;
import unnamed.MakeUpGroup;
import unnamed.MakeUpLook;
import unnamed.DeviceInfo;
import unnamed.PhotoSaver;
import unnamed.BitmapDecoder;
import unnamed.LoadingDialog;
import unnamed.EyePoint;
import unnamed.MakeUpPart;
import unnamed.EngineOperation;
import unnamed.EventLogger;
import unnamed.MakeUpCallback;
import unnamed.MakeUpPartState;
import unnamed.MakeUpGroupManager;
import unnamed.ImageLoadTask;

/**
 * Extends FullscreenActivity and holds all editing state for a single photo. The fine-tune and
 * find-face fragments reach that state only through the listener objects declared below.
 */
public class FotoMakeUpActivity extends FullscreenActivity {
    // 类加载时先创建一次美妆引擎
    static {
        // An engine object is built once when the class loads and is then thrown away; the
        // instance used for editing is created in onCreate.
        new MakeUpEngine();
    }

    // 常量定义
    private final String logTag = "FotoMakeUpActivity";
    /**
     * Intent extra keys shared with callers. Of these, onCreate reads only selectedImageUriKey,
     * sourceFromKey and useForFlurryKey; the needReturnUri key it checks comes from
     * MNewFotoBeautyActivity.
     */
    public static String selectedImageUriKey = "FotoBeautyActivity_SelectedImageUri";
    public static String needReturnUriKey = "FotoBeautyActivity_NeedReturnUri";
    public static String returnImageUriKey = "FotoBeautyActivity_ReturnImageUri";
    public static String sourceFromKey = "sorce_from_where";
    public static String presetFilterSelectKey = "preset_filter_select";
    public static String presetSoftSelectKey = "preset_soft_select";
    public static String saveThreeSuccessKey = "save_three_success"; // 保存三张成功
    public static String threeUriKey = "activitycamera_threeuri";
    public static String useForFlurryKey = "use_for_flurry";
    /**
     * Tag under which the manual find-face fragment is added in showManualFindFace.
     */
    private final String basicBeautyTag = "basicbeauty";
    private final String mainFragTag = "mainfrag";

    // 多线程处理
    private ExecutorService workExecutor;

    // 美妆信息
    private ArrayList<MakeUpTheme> currentThemes;
    /**
     * The single instance shared with partSelectedView through initSetting. filteredThemes reads
     * its enabled flags on every engine pass, so it must be updated in place.
     */
    private MakeUpPartState partState; // 美妆部位信息

    private float lookExtraValue; // 当前的美妆主题的extra值
    /**
     * Intensity from 0 to 1, set from seek bar progress divided by 100 (progress 45 gives 0.45) or
     * from a look's intensity. The constructor sets 0.7.
     */
    private float makeUpValue; // 当前美妆主题的强度
    /**
     * Name of the chosen look, passed to resetItemList so the panel can mark it when the list is
     * rebuilt.
     */
    private String makeUpLookName;

    // 选项标志信息
    private String sourceTag;
    /**
     * Read from the useForFlurryKey extra, defaulting to 0 when absent.
     */
    private int flurrySource;

    // Activity状态信息
    private boolean needReturnResult = false;
    /**
     * Taken from the "StartCameraFromShortCut" extra; false when the key is missing.
     */
    private boolean startedFromShortcut = false;
    private boolean usePlaceholder = false;

    // 视图元素
    private FrameLayout imageAreaLayout;
    private NewTouchImageView touchImageView;
    private FrameLayout waitingContainer;
    private Button compareButton;
    private ImageView backButton;
    private Button partButton;
    private TextView titleText;

    private FrameLayout seekBarContainer;
    private SeekBar makeUpSeekBar;

    private FrameLayout rightButtonContainer;
    private ImageView nextButton;

    private FrameLayout leftButtonContainer;
    private Button partSelectedButton;

    // 数据从其它地方过来
    private Bitmap originalBitmap;
    /**
     * The bitmap on screen. Each engine pass replaces it with a new mutable copy of
     * originalBitmap; the fine-tune fragment can also replace it in onSave.
     */
    private Bitmap currentBitmap;

    /**
     * Stays null until onCreate has a decoded source bitmap; the worker tasks check it before use.
     */
    private MakeUpEngine makeUpEngine = null;
    // 美妆面板
    private MakeUpThemeDetailScrollView themeDetailView;
    /**
     * Panel for turning makeup on or off per face area, hidden until the part button opens it.
     */
    private MakeUpPartSelectedView partSelectedView;

    // 提示框
    private AlertDialog tipDialog;

    // 等待对话框
    private LoadingDialog loadingDialog;


    // 事件响应
    private MakeUpThemeDetailScrollView.ThemeDetailListener themeDetailListener = new MakeUpThemeDetailScrollView.ThemeDetailListener() {
        @Override
        public void onAdjustRequested() {
        }

        @Override
        public void onSelectedItemClicked() {
        }

        // Replaces the whole theme list with the chosen look's themes, copies its intensity and
        // extra value, and runs a full engine pass.
        @Override
        public void onItemSelected(Object item) {
            // Cleared first so themes from an earlier look do not pile up with the new ones.
            currentThemes.clear();
            MakeUpLook look = (MakeUpLook) item;

            makeUpLookName = look.name;

            currentThemes.addAll(look.themes);

            makeUpValue = look.intensity;
            lookExtraValue = look.extraValue;

            // Maps intensity to the bar scale, e.g. 0.6 becomes progress 60.
            makeUpSeekBar.setProgress((int) (makeUpValue * 100));

            Log.e(logTag, "mMakeupValue = " + makeUpValue);

            // A new look needs applyThemes (full apply), not the updateThemes call used for
            // intensity changes.
            applyMakeUp();
            // Posted to the UI queue, so it runs after this callback returns and leaves the bar at
            // 70. Setting progress in code does not call onStopTrackingTouch, so makeUpValue is
            // not changed by this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    makeUpSeekBar.setProgress(0);
                    makeUpSeekBar.setProgress(70);
                }
            });

        }
    };


    // 美妆强度修改
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Acts only when the finger lifts, so the engine runs once per drag rather than once per
        // progress step.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == makeUpSeekBar) {
                Map<String, String> params = new HashMap<String, String>();
                // Logs the value on the same 0 to 1 scale stored in makeUpValue.
                params.put("MakeUpSeekBarValue", "" + seekBar.getProgress() / 100.0f);
                FlurryAgent.logEvent("BaseSeekBarValueChanged", params);
                makeUpValue = seekBar.getProgress() / 100.0f;
            }

            // Reapplies through updateThemes with the same filtered theme list and the new
            // intensity.
            applyMakeUpEdit();

        }
    };

    // 美妆部位修改
    private MakeUpPartSelectedView.PartStateListener partSelectedListener = new MakeUpPartSelectedView.PartStateListener() {
        @Override
        public void onPartStateChanged(MakeUpPartState newPartState) {
            // Copies into the existing object instead of swapping the reference, so
            // partSelectedView and filteredThemes keep seeing the same instance.
            partState.copyFrom(newPartState);
            // Turning parts on or off changes which themes pass filteredThemes, so a full apply
            // runs.
            applyMakeUp();
        }
    };

    /**
     * Shared by partSelectedButton and nextButton and dispatched on view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnpartselected:
                    FlurryAgent.logEvent("MakeUp_Part_Clicked");
                    // The selected state of partButton records whether the part panel is open;
                    // each click flips it.
                    partButton.setSelected(!partButton.isSelected());

                    if (partButton.isSelected()) {
                        partSelectedView.setVisibility(View.VISIBLE);
                        // Scales Y from 0 to 1 over 300 ms, so the panel grows open with no
                        // horizontal change.
                        Animation appearAnim = new ScaleAnimation(1.0f, 1.0f, 0, 1);
                        appearAnim.setDuration(300);
                        partSelectedView.startAnimation(appearAnim);
                    } else {
                        partSelectedView.setVisibility(View.INVISIBLE);
                        // Reverse scale, Y from 1 to 0, for closing.
                        Animation appearAnim = new ScaleAnimation(1.0f, 1.0f, 1, 0);
                        appearAnim.setDuration(300);
                        partSelectedView.startAnimation(appearAnim);
                    }
                    break;
                case R.id.btnnext:
                    cropAndNext();
                    break;
            }
        }
    };

    /**
     * Touches anywhere in the image area are passed to touchImageView and always consumed by
     * returning true.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            touchImageView.setViewTouchEvent(motionEvent);
            return true;
        }
    };

    private MNewFindFaceFragment.FindFaceListener findFaceListener = new MNewFindFaceFragment.FindFaceListener() {
        @Override
        public Bitmap getSourceBitmap() {
            // The find-face fragment works on the bitmap on screen, which at that point is still
            // the decoded source.
            return currentBitmap;
        }

        @Override
        public void onBack() {
            FlurryAgent.logEvent("Manual_Find_Face_Back_Clicked");
            // Leaving manual face finding leaves the activity with RESULT_CANCELED, after the
            // engine is released on the worker.
            exitWithCancel();
        }

        @Override
        public void onEyesConfirmed(PointF leftEyePoint, PointF rightEyePoint) {
            FlurryAgent.logEvent("Manual_Find_Face_Save_Clicked");
            // The find-face fragment is popped before the eye points are handed to the engine; the
            // look list is then loaded, and no makeup is applied until a look is chosen.
            popBackStackOrFinish();

            if (makeUpEngine != null) {
                // Converts the view-space PointF values into the engine's EyePoint type, one per
                // eye.
                EyePoint leftP = new EyePoint();
                leftP.setX(leftEyePoint.x);
                leftP.setY(leftEyePoint.y);

                EyePoint rightP = new EyePoint();
                rightP.setX(rightEyePoint.x);
                rightP.setY(rightEyePoint.y);

                makeUpEngine.setEyePoints(leftP, rightP);
                initThemeGroups();
            }
        }


    };

    /**
     * Gives the fine-tune fragment the shared engine and both bitmaps, and receives its save or
     * back action.
     */
    private MakeUpCallback fineTuneListener = new MakeUpCallback() {
        @Override
        public MakeUpEngine getEngine() {
            return makeUpEngine;
        }

        @Override
        public Bitmap getCurrentBitmap() {
            return currentBitmap;
        }

        @Override
        public Bitmap getOriginalBitmap() {
            return originalBitmap;
        }

        @Override
        public void onSave(Bitmap resultBmp) {
            FlurryAgent.logEvent("Fine-tune_Save_clicked");

            // The fragment's result is shown and kept as currentBitmap. A later applyMakeUp or
            // applyMakeUpEdit rebuilds from originalBitmap, and this result is replaced.
            touchImageView.setImageBitmap(resultBmp);
            currentBitmap = resultBmp;

            // Removes the fine-tune fragment, or ends the activity if no fragment is on the back
            // stack.
            popBackStackOrFinish();
        }

        @Override
        public void onBack() {
            FlurryAgent.logEvent("Fine-tune_Back_Clikced");

            FragmentManager manager = getSupportFragmentManager();
            if (manager.getBackStackEntryCount() == 1) {
            }

            // Same exit path as save, but currentBitmap is left unchanged.
            popBackStackOrFinish();
        }
    };

    // 构造函数
    public FotoMakeUpActivity() {
        super();
        currentThemes = new ArrayList<MakeUpTheme>();
        // One worker thread, so engine init, apply, update and release calls run one at a time in
        // the order they were submitted.
        workExecutor = Executors.newSingleThreadExecutor();

        partState = new MakeUpPartState(); // 初始化美妆部位信息
        lookExtraValue = 0.0f;
        // Default intensity; with a bar max of 100, onCreate turns it into progress 70.
        this.makeUpValue = 0.7f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the UI thread before the layout is set, so a first-time benchmark delays the
        // screen appearing.
        checkDeviceSpeed();

        setContentView(R.layout.activity_makeup);

        imageAreaLayout = findViewById(R.id.ly_imgae_area);
        touchImageView = findViewById(R.id.imageview_touch);
        waitingContainer = findViewById(R.id.waittingcontainer);
        compareButton = findViewById(R.id.btncompare);
        backButton = findViewById(R.id.btnback);
        partButton = findViewById(R.id.btnpart);
        titleText = findViewById(R.id.caizhuang);

        themeDetailView = findViewById(R.id.view_themedetail);

        seekBarContainer = findViewById(R.id.seekbarcontainer);

        rightButtonContainer = findViewById(R.id.rbbtncontainer);

        leftButtonContainer = findViewById(R.id.leftbtncontainer);

        partSelectedButton = findViewById(R.id.btnpartselected);
        partSelectedView = findViewById(R.id.viewpartselected);

        makeUpSeekBar = findViewById(R.id.seekbar_caizhuang);

        nextButton = findViewById(R.id.btnnext);
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views that share the same background resource.
        nextButton.getBackground().mutate()
                .setColorFilter(getResources().getColor(R.color.unselected_bg), PorterDuff.Mode.SRC_IN);

        titleText.setText(R.string.caizhuang);
        partButton.setText(R.string.weitiao);
        compareButton.setText(R.string.compare_string);
        partSelectedButton.setText(R.string.part);

        // Hands over the shared partState and the listener that writes back into it.
        partSelectedView.initSetting(partState, partSelectedListener);
        partSelectedView.setVisibility(View.INVISIBLE);


        makeUpSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Progress is intensity times the bar's max, e.g. 0.7 times 100 gives 70.
        makeUpSeekBar.setProgress((int) (this.makeUpValue * makeUpSeekBar.getMax()));

        partSelectedButton.setOnClickListener(clickListener);
        touchImageView.setClickable(false);
        nextButton.setOnClickListener(clickListener);
        // Touches are taken from the enclosing layout and forwarded to the image view by
        // touchListener.
        imageAreaLayout.setOnTouchListener(touchListener);
        themeDetailView.setListener(themeDetailListener);

        backButton.getBackground().mutate()
                .setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("MakeUP_Back_Clicked");
                exitWithCancel();
            }
        });

        partButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens fine-tuning with only the themes whose parts are enabled, plus the current
                // intensity and part state.
                showAdjustFragment(filteredThemes(), makeUpValue, partState);
            }
        });

        waitingContainer.setVisibility(View.GONE);
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Press shows the untouched photo. MOVE does nothing. Any other action, such as UP
                // or CANCEL, restores the edited bitmap after 300 ms.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        FlurryAgent.logEvent("MakeUp_BtnCompare_Clicked_Down");
                        // This is the bitmap registered with setSourceBitmap when the source was
                        // loaded; if it is null, the view keeps showing the edit.
                        Bitmap bmp = PhotoSaver.getInstance().getOriginalBitmap();
                        if (bmp != null) {
                            touchImageView.setImageBitmap(bmp);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        FlurryAgent.logEvent("MakeUp_Btncompare_Clicked_Up");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                touchImageView.setImageBitmap(currentBitmap);
                            }
                        }, 300);
                        break;
                }
                return true;
            }
        });

        // The source is loaded only when no bitmap is set yet; any path that cannot produce one
        // ends the activity.
        if (originalBitmap == null) {

            usePlaceholder = false;
            if (usePlaceholder) {
                originalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.gr_bg);
            } else {
                Bundle bundle = getIntent().getExtras();
                String action = getIntent().getAction();
                String type = getIntent().getType();
                if (bundle == null) {
                    finish();
                    return;
                } else {
                    sourceTag = bundle.getString(MNewFotoBeautyActivity.sourceTagKey);
                    startedFromShortcut = bundle.getBoolean("StartCameraFromShortCut");
                    flurrySource = bundle.getInt(useForFlurryKey, 0);

                    // Value 1 takes the camera bitmap held by PhotoSaver, 2 decodes the URI extra,
                    // and any other value (0 when absent) decodes the URI extra or a shared
                    // stream.
                    int sourceFrom = bundle.getInt(sourceFromKey, 0);
                    if (sourceFrom == 1) {
                        originalBitmap = PhotoSaver.getInstance().getCameraBitmap();
                    } else if (sourceFrom == 2) {
                        String selectedUriStr = bundle.getString(selectedImageUriKey);
                        Uri selectedUri = Uri.parse(selectedUriStr);
                        originalBitmap = decodeBitmapFromUri(selectedUri);
                    } else {
                        String selectedUriStr = bundle.getString(selectedImageUriKey);
                        // The mere presence of that extra, whatever its value, marks that a result
                        // URI is expected.
                        if (bundle.getString(MNewFotoBeautyActivity.needReturnUriKey) != null) {
                            needReturnResult = true;
                        }

                        // For an ACTION_SEND with an image MIME type, the shared stream URI
                        // replaces the extra; a share with no stream ends the activity.
                        if (Intent.ACTION_SEND.equals(action) && type != null) {
                            if (type.startsWith("image/")) {
                                Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                if (imageUri != null) {
                                    selectedUriStr = imageUri.toString();
                                } else {
                                    finish();
                                    return;
                                }
                            }
                        }

                        if (selectedUriStr == null) {
                            finish();
                            return;
                        }

                        Uri selectedUri = Uri.parse(selectedUriStr);
                        originalBitmap = decodeBitmapFromUri(selectedUri);
                    }
                }
            }

            // Covers a failed decode and an absent camera bitmap alike.
            if (originalBitmap == null) {
                finish();
                return;
            }

            // Starts as the same object as originalBitmap; the first engine pass replaces it with
            // a separate copy.
            currentBitmap = originalBitmap;
            PhotoSaver.getInstance().setSourceBitmap(originalBitmap, null, false, null);
            touchImageView.setImageBitmap(currentBitmap);

        }

        // Created only after a source bitmap exists, because initEngine passes it to init.
        makeUpEngine = new MakeUpEngine();
        initEngine();

        // Waits for the first layout so the view has its size before setUseMatrix. The listener
        // then removes itself, so this runs once.
        touchImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists from API 16; older versions only
                        // have the older method name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            touchImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            touchImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        touchImageView.setUseMatrix();

                    }
                }
        );

    }


    /**
     * Release is queued behind any engine work still pending. The activity finishes with
     * RESULT_CANCELED and a fade-out only after that.
     */
    private void exitWithCancel() {
        showLoading();

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (makeUpEngine != null) {
                    makeUpEngine.release();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(0, R.anim.fade_out);
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Full apply of the filtered themes on the worker, then the result is drawn on the UI thread
     * with a loading dialog shown throughout.
     */
    private void applyMakeUp() {
        showLoading();
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (makeUpEngine != null) {
                    makeUpEngine.applyThemes(filteredThemes(), makeUpValue, false, lookExtraValue);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Copies from the unedited photo each time, so each pass starts from the
                        // source instead of from the previous result.
                        currentBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        makeUpEngine.drawResult(currentBitmap);
                        touchImageView.setImageBitmap(currentBitmap);
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Same flow as applyMakeUp but uses updateThemes. It is called when only the intensity
     * changes.
     */
    private void applyMakeUpEdit() {
        showLoading();
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (makeUpEngine != null) {
                    makeUpEngine.updateThemes(filteredThemes(), makeUpValue, false, lookExtraValue);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        makeUpEngine.drawResult(currentBitmap);
                        touchImageView.setImageBitmap(currentBitmap);
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Returns a new list; currentThemes itself is never changed here. For themes [LIP, EYELINER,
     * BLUSH] with lipEnabled false, the result is [EYELINER, BLUSH].
     */
    private ArrayList<MakeUpTheme> filteredThemes() {
        ArrayList<MakeUpTheme> tempitems = new ArrayList<MakeUpTheme>();
        tempitems.addAll(currentThemes);
        // Walks backward so each removal does not shift entries not yet visited.
        for (int k = tempitems.size() - 1; k >= 0; k--) {
            MakeUpTheme item = tempitems.get(k);
            // One flag, eyeEnabled, covers all four eye-area parts: shadow, liner, lash and brow.
            if (!partState.eyeEnabled && (item.part == MakeUpPart.EYESHADOW || item.part == MakeUpPart.EYELINER
                    || item.part == MakeUpPart.EYELASH || item.part == MakeUpPart.EYEBROW)) {
                tempitems.remove(item);
            } else if (!partState.lipEnabled && (item.part == MakeUpPart.LIP)) {
                tempitems.remove(item);
            } else if (!partState.blushEnabled && (item.part == MakeUpPart.BLUSH)) {
                tempitems.remove(item);
            } else if (!partState.foundationEnabled && (item.part == MakeUpPart.FOUNDATION)) {
                tempitems.remove(item);
            }
        }

        return tempitems;
    }

    /**
     * Any dialog already open is dismissed first, so only the newest one is tracked. Cancelling it
     * clears the reference through hideLoading.
     */
    private void showLoading() {
        String str = getResources().getString(R.string.processing_tip);

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        loadingDialog = LoadingDialog.show(this, str, true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideLoading();
            }
        }, false);
    }

    /**
     * Clears the field after dismissing, so repeated calls are harmless no-ops.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

    }


    /**
     * Runs a one-time speed benchmark on up to 100 launches and stops once the device is marked
     * fast. initEngine later reads the isfastphone flag.
     */
    private void checkDeviceSpeed() {
        try {
            SharedPreferences settingPrefs = this.getSharedPreferences(
                    "setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settingPrefs.edit();
            int checkCount = settingPrefs.getInt("checkcount", 0);
            if (checkCount < 100) {
                boolean isFast = settingPrefs.getBoolean("isfastphone", false);
                if (!isFast) {
                    // A 200x200 gray test image is processed with the SPEED_CHECK operation in
                    // fast mode.
                    Bitmap checkbmp = Bitmap.createBitmap(200, 200,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(checkbmp);
                    canvas.drawColor(Color.GRAY);
                    MakeUpEngine engine = new MakeUpEngine();
                    engine.init(getAssets(), checkbmp);
                    engine.setFastMode(true);
                    // threadCpuTimeNanos counts CPU time of the calling thread only, not
                    // wall-clock time.
                    long start = Debug.threadCpuTimeNanos();
                    engine.process(EngineOperation.SPEED_CHECK, null);
                    engine.release();
                    // Nanoseconds to milliseconds, e.g. 150,000,000 ns gives 150, which is under
                    // 200 and marks the device fast.
                    long time = (Debug.threadCpuTimeNanos() - start) / 1000000;
                    if (time < 200) {
                        editor.putBoolean("isfastphone", true);
                        editor.apply();
                    }
                    // The attempt counter rises on every benchmark run, whether it passed or not,
                    // until it reaches 100.
                    editor.putInt("checkcount", checkCount + 1);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            if (makeUpEngine != null) {
                makeUpEngine.setFastMode(false);
            }
        }
    }

    /**
     * Initialises the engine with the source bitmap on the worker, sets up the first face if any,
     * and applies the stored fast-mode flag. It then loads the looks, or shows the no-face dialog.
     */
    private void initEngine() {
        showLoading();
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                makeUpEngine.init(getAssets(), originalBitmap);

                int count = makeUpEngine.getFaceCount();
                if (count > 0) {
                    // Only face index 0 is ever used, even when more faces are found.
                    makeUpEngine.selectFace(0);
                    makeUpEngine.process(EngineOperation.FACE_SETUP, null);
                }

                SharedPreferences settingPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
                boolean isFast = settingPrefs.getBoolean("isfastphone", false);
                makeUpEngine.setFastMode(isFast);


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the face count again on the UI thread; the worker has already
                        // finished init by the time this runs.
                        if (makeUpEngine.getFaceCount() <= 0) {
                            showDefectDialog();
                        } else {
                            initThemeGroups();
                        }
                        hideLoading();
                    }
                });
            }
        });

    }

    /**
     * Loads looks from every group into the panel. The analytics event reports the name of the
     * first group only.
     */
    private void initThemeGroups() {
        ArrayList<MakeUpGroup> groups = MakeUpGroupManager.getInstance().getGroups(this);
        loadGroupLooks(groups);

        Map<String, String> params = new HashMap<String, String>();
        params.put("MakeUpGroupName", groups.get(0).name);
        FlurryAgent.logEvent("MakeUpGroupSelected", params);
    }


    /**
     * Combines the looks of all groups in group order, skipping groups with no list. A null group
     * list leaves the panel unchanged.
     */
    private void loadGroupLooks(ArrayList<MakeUpGroup> groups) {
        if (groups != null) {
            ArrayList<MakeUpLook> totalList = new ArrayList<MakeUpLook>();
            for (int k = 0; k < groups.size(); k++) {
                ArrayList<MakeUpLook> list = MakeUpGroupManager.getInstance().getLooks(groups.get(k).name);
                if (list != null)
                    totalList.addAll(list);
            }

            // Passing makeUpLookName keeps the previous choice marked after a reload, such as the
            // one after manual eye placement.
            themeDetailView.resetItemList(totalList, false, makeUpLookName);
        }
    }


    /**
     * Chooses the longest side allowed from core count and RAM in MB. Single core: under 300 gives
     * 300, otherwise 640. Multi core: under 900 gives 800, under 1200 gives 960, else 1280. For
     * example, 4 cores and 1000 MB give 960. Any decode exception yields null.
     */
    public Bitmap decodeBitmapFromUri(Uri selectedUri) {
        int maxPix = 1280;
        int cpuCount = DeviceInfo.getCpuCoreCount();
        int ram = DeviceInfo.getTotalRamMb();
        if (cpuCount == 1) {
            if (ram < 300) {
                maxPix = 300;
            } else if (ram < 600) {
                maxPix = 640;
            } else {
                maxPix = 640;
            }
        } else {

            if (ram < 900) {
                maxPix = 800;
            } else if (ram < 1200) {
                maxPix = 960;
            } else {
                maxPix = 1280;
            }
        }

        Bitmap tmpBmp = null;
        try {
            tmpBmp = decodeScaledBitmap(selectedUri, maxPix);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmpBmp;
    }


    private Bitmap decodeScaledBitmap(Uri selectedImageUri, int maxPix) throws Exception {


        // -1 means the orientation is unknown; it stays so for URI schemes other than file and
        // content.
        int orientation = -1;

        String targetScheme = selectedImageUri.getScheme();
        if (targetScheme.equalsIgnoreCase("file")) {

            // File URIs are read through EXIF, and the EXIF orientation code is converted to
            // degrees.
            ExifInterface exif = new ExifInterface(selectedImageUri.getPath());
            orientation = (int) (ImageLoadTask.exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));

        } else if (targetScheme.equalsIgnoreCase("content")) {
            orientation = queryOrientation(this, selectedImageUri);
        }


        // The decoder is given two separately opened streams of the same URI together with the
        // size limits.
        Bitmap bitMap = BitmapDecoder.decodeScaled(getContentResolver().openInputStream(selectedImageUri),
                getContentResolver().openInputStream(selectedImageUri), maxPix, maxPix);


        // A rotation of 0 or -1 leaves the bitmap as decoded.
        if (orientation != -1 && orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation, bitMap.getWidth(), bitMap.getHeight());
            // createBitmap with the rotation matrix builds a new upright bitmap; for 90 or 270
            // degrees its width and height swap.
            bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
        }

        int width = bitMap.getWidth();
        int height = bitMap.getHeight();
        // Scales the longer side down to maxPix and keeps the aspect ratio. With a max of 1280, a
        // 1600x1200 image gives a ratio of 1.333 and becomes 1280x960, and a 1200x1600 one becomes
        // 960x1280.
        if (bitMap != null && Math.max(bitMap.getWidth(), bitMap.getHeight()) > maxPix) {

            float aspectRatio = (float) bitMap.getWidth() / bitMap.getHeight();
            if (aspectRatio > 1) {
                if (width > maxPix) {
                    width = maxPix;
                }
                height = (int) (width / aspectRatio);
            } else {
                if (height > maxPix) {
                    height = maxPix;
                }
                width = (int) (height * aspectRatio);
            }
        }
        // Rounds each side down to an even number, e.g. 961x1280 becomes 960x1280.
        if (width % 2 != 0 || height % 2 != 0) {
            if (width % 2 != 0) {
                width--;
            }
            if (height % 2 != 0) {
                height--;
            }
        }

        // Always makes a final scaled copy, even when the size did not change.
        return Bitmap.createScaledBitmap(bitMap, width, height, true);
    }


    /**
     * Returns the MediaStore orientation in degrees, or -1 when the query gives no cursor or no
     * row. The cursor is closed in finally on every path.
     */
    protected static int queryOrientation(Context context, Uri photoUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                    null, null, null);
            if (cursor == null) {
                return -1;
            }
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Adds the fine-tune fragment only when the back stack is empty, so a second tap cannot stack
     * another one. commitAllowingStateLoss commits even after state was saved, without throwing.
     */
    private void showAdjustFragment(ArrayList<MakeUpTheme> themes, float makeupLevel, MakeUpPartState part) {

        FlurryAgent.logEvent("Fine—tune_Clicked");

        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() < 1) {
            FragmentTransaction ft = manager.beginTransaction();
            // The fragment receives the themes, level and part state passed in, as computed by the
            // caller at click time.
            MakeUpAdjustDetailFragment fr = MakeUpAdjustDetailFragment.newInstance(themes, makeupLevel, part);
            fr.setCallback(fineTuneListener);
            ft.setCustomAnimations(0, R.anim.fade_out, 0, R.anim.fade_out);

            ft.add(R.id.content_frame, fr);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * Adds the manual eye-placement fragment on the back stack. Unlike showAdjustFragment, there
     * is no back stack check here.
     */
    private void showManualFindFace() {
        FlurryAgent.logEvent("Manual_Find_Face_Clicked");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transac = manager.beginTransaction();

        MNewFindFaceFragment simpleFindFaceFragment = MNewFindFaceFragment.newInstance();
        simpleFindFaceFragment.setListener(findFaceListener);

        transac.setCustomAnimations(0, R.anim.fade_out, 0, R.anim.fade_out);

        transac.add(R.id.content_frame, simpleFindFaceFragment, basicBeautyTag);
        transac.addToBackStack(null);
        transac.commitAllowingStateLoss();
    }

    /**
     * Pops the top back stack entry by its id, inclusive of that entry, or finishes the activity
     * when the stack is empty.
     */
    public void popBackStackOrFinish() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            manager.popBackStack(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    /**
     * Returns the last fragment in the manager's list, or null when there are none.
     */
    private Fragment topFragment() {
        Fragment fr = null;
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            List<Fragment> frList = manager.getFragments();
            if (frList != null && frList.size() > 0) {
                fr = frList.get(frList.size() - 1);
            }
        }

        return fr;
    }

    /**
     * Takes the bitmap from the image view's drawable on a new thread, then on the UI thread hides
     * the loading dialog and hands that bitmap to saveResultBitmap.
     */
    private void cropAndNext() {

        EventLogger.logEvent("Crop");
        try {
            showLoading();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Reads whatever is on screen, so the saved image is the edited result and not
                    // originalBitmap.
                    final Bitmap tempbmp = ((BitmapDrawable) touchImageView.getDrawable()).getBitmap();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            hideLoading();

                            saveResultBitmap(tempbmp);
                        }
                    });

                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    /**
     * Shows at most one no-face dialog. OK opens manual eye placement; Cancel finishes the
     * activity without setting a result.
     */
    protected void showDefectDialog() {
        if (tipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    this.getText(R.string.tip_defect_face)).setTitle(
                    this.getText(R.string.tip));
            builder.setPositiveButton(this.getText(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showManualFindFace();
                            tipDialog.dismiss();
                            tipDialog = null;
                        }
                    });
            builder.setNegativeButton(this.getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            tipDialog.dismiss();
                            tipDialog = null;
                        }
                    });
            tipDialog = builder.create();
            tipDialog.show();
        }
    }


    @Override
    protected void onPause() {
        // The dialog is dropped on pause and the field cleared, so showDefectDialog can build a
        // fresh one later.
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any loading dialog still open while the activity is destroyed.
        hideLoading();
        // The engine is released after any task already queued, then the worker ends.
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (makeUpEngine != null) {
                    makeUpEngine.release();
                }
            }
        });
        // Accepts no new tasks but lets the queued release task run.
        workExecutor.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment topFragment = topFragment();
        // While the no-face dialog is open, any key dismisses it and returns false; otherwise the
        // default key handling applies.
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
            return false;
        } else if (topFragment != null) {
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Skips a null or recycled bitmap. On success it sets RESULT_OK and finishes with a fade-out;
     * on failure it shows a toast and keeps the activity open.
     */
    private void saveResultBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            showLoading();
            PhotoSaver.getInstance().saveBitmap(bmp, new PhotoSaver.ImageSessionListener() {
                @Override
                public void onSuccess() {
                    // Both callbacks post their work with runOnUiThread, so the dialog and toast
                    // calls work whichever thread PhotoSaver calls them on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            setResult(RESULT_OK);
                            finish();
                            overridePendingTransition(0, R.anim.fade_out);
                        }
                    });
                }

                @Override
                public void onFailure() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            Toast.makeText(
                                    VideoStickerCamApplication.appContext,
                                    getString(R.string.save_image_fail_tip),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

            });
        }
    }

}
