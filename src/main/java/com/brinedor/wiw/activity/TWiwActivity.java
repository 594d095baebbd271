/*
 * Hosts an editing screen that lays a two-part text overlay, one big string and one small string,
 * over a photo. The user picks a background filter and styles each text part, and the screen
 * renders the combined image for saving. onCreate wires the views and listeners, then gets the
 * source bitmap in one of two ways: ImageLoadTask loads it from an intent URI, or getSourceBitmap
 * runs on a worker thread; both end in setupImageView, which sizes the container and adds the
 * image and text views. Filter and render work runs on background threads and posts results back
 * through runOnUiThread. Text taps drive a two-stage panel flow tracked by isGroupListShown,
 * keyboardHeight and updateEditorLayout.
 */
package com.brinedor.wiw.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.brinedor.ad.FotoAdFactory;
import com.brinedor.fotobeauty.FullscreenActivity;
import com.brinedor.fotoproedit.activity.font.FontTFontView;
import com.brinedor.fotoproedit.view.ui.FontPreViewDialog;
import com.brinedor.fotoproedit.view.ui.ProEidtActionBarView;
import com.brinedor.global.ImageView_Color;
import com.brinedor.global.TCustomTextInputView;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.brinedor.wiw.view.TMultyColorView;
import com.brinedor.wiw.view.TWiwTextCenterView;
import com.brinedor.wiw.view.TWiwTextFilterItemView;
import com.brinedor.wiw.view.TWiwTextFilterScrollView;
import com.brinedor.wiw.view.TWiwTextGroupListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.BeautyFilter;
import unnamed.PhotoSaver;
import unnamed.BitmapDecoder;
import unnamed.DensityUtil;
import unnamed.LoadingDialog;
import unnamed.FontManager;
import unnamed.FontDownloader;
import unnamed.FontInfo;
import unnamed.EventLogger;
import unnamed.PageTracker;
import unnamed.ImageSizeUtil;
import unnamed.FilterItem2;
import unnamed.ImageLoadTask;

/**
 * sourceBitmap and blurredBitmap are also written from worker threads, in onCreate and
 * applyFilterItem.
 */
public class TWiwActivity extends FullscreenActivity
{

    ProEidtActionBarView actionBar;

    TWiwTextFilterScrollView filterScrollView;
    TWiwTextGroupListView textGroupList;
    FontTFontView fontView;

    /**
     * Tapping it closes the editing panels, but only while isGroupListShown is true.
     */
    View maskView; // a mask view
    FrameLayout bottomLayout;
    FrameLayout actionBarLayout;
    /**
     * Spacer whose height updateEditorLayout grows to lift the image container above an open
     * panel, and resets to 0 when the panels close.
     */
    FrameLayout bottomView;
    /**
     * Holds backgroundImage and textCenterView; setupImageView resizes it to the bitmap's aspect
     * ratio and centers it with margins.
     */
    FrameLayout container;
    /**
     * Hidden in onCreate when no ad should show, and faded out or in by updateEditorLayout while
     * editing.
     */
    RelativeLayout bannerContainer;


    /**
     * Input row shown just above the keyboard; layoutForKeyboard sets its bottom margin to the
     * measured keyboard height.
     */
    TCustomTextInputView customTextInput;
    ImageView_Color editTextButton;
    ImageView_Color editColorButton;
    ImageView_Color editFontButton;
    RelativeLayout colorContainer;
    SeekBar alphaSeekBar;

    TMultyColorView colorView;

    ImageView backgroundImage;
    TWiwTextCenterView textCenterView;
    LinearLayout buttonFrame;
    FrameLayout editTextFrame;
    FrameLayout editColorFrame;
    FrameLayout editFontFrame;

    LinearLayout editButtonLayout;


    /**
     * Focused first when the keyboard height is still unknown (keyboardHeight == 0), so the
     * keyboard opens and can be measured; checkKeyboardVisibility then moves focus to
     * customTextInput's own EditText.
     */
    private EditText textEditor;
    /**
     * While this container is visible, each global layout pass re-runs checkKeyboardVisibility.
     */
    private RelativeLayout keyboardBottomContainer;

    /////////////////////tag for wiw text/////////////////////////////////

    List<TWiwTextGroupListView.TextGroupItem> textGroupItems = new ArrayList<TWiwTextGroupListView.TextGroupItem>();
    /**
     * Filled by initFilterItems in a fixed order; applyFilterPreviews walks it by index.
     */
    List<FilterItem2> filterItems = new ArrayList<FilterItem2>();

    /**
     * Full-size blur of sourceBitmap, made on the first blur selection and reused afterwards;
     * onDestroy recycles it.
     */
    private Bitmap blurredBitmap;

    /**
     * Read from the intent extra in onCreate; true loads the image from a URI and also skips the
     * fade transition on cancel.
     */
    boolean isDirectToSave = false;
    /**
     * False while no panel is open; the first text tap sets it and opens the group list, later
     * taps open the style editors, and hideEditors clears it.
     */
    boolean isGroupListShown = false;

    /**
     * Set either by the loader callback or by the worker thread in onCreate; setupImageView
     * cancels the screen if it is still null.
     */
    Bitmap sourceBitmap;

    ImageLoadTask imageLoader;
    ImageLoadTask.LoadCallback loadCallback;

    /**
     * Stays 0 until checkKeyboardVisibility sees a keyboard; several handlers choose between
     * textEditor and customTextInput based on whether it is above 0.
     */
    int keyboardHeight;
    /**
     * Captured on the first text tap from computeTextBottom, and compared by updateEditorLayout
     * with the height of the panel being opened.
     */
    int curTextBottom;
    /**
     * containerBottom and containerTop are the margins left after setupImageView centers the
     * image; updateEditorLayout offsets from them and returns to them on reset.
     */
    int containerBottom;
    int containerTop;

    /**
     * Source width divided by displayed width; for example a 2000px-wide bitmap shown 1000px wide
     * gives 2.0.
     */
    float bitmapScale = 1.0f;
    float bitmapRatio = 1.0f;
    float displayRatio = 1.0f;
    /**
     * True from onCreate until setupImageView gets a bitmap that is not recycled.
     */
    boolean isLoading;
    boolean isSaving = false;
    /**
     * Picks which text part color, alpha, font and typed-text changes go to; set on each
     * second-stage text tap.
     */
    boolean isBigTextSelected;
    /**
     * Set in onDestroy so the preview chain in applyFilterPreviews stops at its next step.
     */
    boolean isDestroyed = false;

    private FontPreViewDialog fontPreviewDialog;

    private FontInfo selectedFontInfo;

    private LoadingDialog processingDialog;

    /**
     * The most recent filter tap; background results from applyFilterItem are dropped unless their
     * item is still this one.
     */
    FilterItem2 selectedFilterItem;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cleared by setupImageView once a usable bitmap is present.
        isLoading = true;

        setContentView(R.layout.activity_proedit_wiw);

        // Must run before loadImages, which hands loadCallback to the loader; otherwise the loader
        // would receive a null callback.
        createCropCallback();

        bottomLayout = findViewById(R.id.wiwbottom);
        bottomLayout.setVisibility(View.VISIBLE);
        // The bottom panel is made visible and slides up as the screen opens.
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scenebottom_push_up_in));

        maskView = findViewById(R.id.maskview);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGroupListShown) {
                    hideEditors();
                }
            }
        });

        actionBarLayout = findViewById(R.id.ly_action_bar);
        bottomView = findViewById(R.id.bottom_view);
        container = findViewById(R.id.container);
        bannerContainer = findViewById(R.id.bannerContainerID);

        // These margins must be settled here, because setupImageView later subtracts them from the
        // screen size when it fits the image.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)container.getLayoutParams();
        if (!ImageSizeUtil.shouldShowAd(this))
        {
            rlp.topMargin = DensityUtil.dip2px(this, 5.0f);
            bannerContainer.setVisibility(View.GONE);
        }

        filterScrollView = findViewById(R.id.filter_scroll_view);
        filterScrollView.setOnWiwTextFilterItemViewListener(filterItemListener);
        // The items must exist before the scroll view is filled from the list.
        initFilterItems();
        filterScrollView.fillScrollViewWithTextFilterItems(filterItems);

        textGroupList = findViewById(R.id.text_grouplist);
        textGroupList.setTWiwTextGroupListListener(groupListListener);
        // Replaces the empty list with the group list view's own items; setupImageView reads entry
        // 0 and applyTextStyleFromFilter cycles through them, so the list must not be empty.
        textGroupItems = textGroupList.getTextGroupItems();  // init text group array

        keyboardBottomContainer = findViewById(R.id.keyboard_bottom_contianer);
        colorContainer = findViewById(R.id.color_container);

        alphaSeekBar = findViewById(R.id.color_alpha);
        // Range 0 to 255 for text alpha, starting fully opaque.
        alphaSeekBar.setMax(255);
        alphaSeekBar.setProgress(255);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Applies only while the panels are open. The handlers at the second text tap also
                // call setProgress, which lands here with the current alpha of the same text part.
                if (isGroupListShown && textCenterView != null) {
                    if (isBigTextSelected) {
                        textCenterView.setBigTextAlpha(progress);
                    } else {
                        textCenterView.setSmallTextAlpha(progress);
                    }
                }

            }
        });

        colorView = findViewById(R.id.multy_color_view);
        colorView.setOnMultyColorSelectorListener(colorSelectListener);

        fontView = findViewById(R.id.font_view);
        fontView.setCallback(fontSelectListener);

        textEditor = findViewById(R.id.textEditor);

        buttonFrame = findViewById(R.id.button_frame);

        editTextFrame = findViewById(R.id.edit_text_frame);
        editTextFrame.setOnClickListener(editTextClickListener);
        editTextButton = findViewById(R.id.btn_edit_text);

        editColorFrame = findViewById(R.id.edit_color_frame);
        editColorFrame.setOnClickListener(editColorClickListener);
        editColorButton = findViewById(R.id.btn_edit_color);

        editFontFrame = findViewById(R.id.edit_font_frame);
        editFontFrame.setOnClickListener(editFontClickListener);
        editFontButton = findViewById(R.id.btn_edit_font);

        // set up for edit text
        customTextInput = findViewById(R.id.custom_text_input_view);
        customTextInput.setTCustomTextInputListener(textInputListener);


        // for keyboard
        keyboardBottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        textEditor.clearFocus();

        editButtonLayout = findViewById(R.id.btn_edit_layout);
        // Kept invisible until updateEditorLayout shows it above an open panel.
        editButtonLayout.setVisibility(View.INVISIBLE);

        FrameLayout smallEditLayout = findViewById(R.id.btn_edit_small);
        smallEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // use current centerview
                if (textCenterView != null) {
                    // The click is forwarded to the text view, which reports back through
                    // textCenterListener.
                    textCenterView.setSmallTextClicked();
                }
            }
        });

        FrameLayout bigEditLayout = findViewById(R.id.btn_edit_big);
        bigEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // use current centerview
                if (textCenterView != null) {
                    textCenterView.setBigTextClicked();
                }
            }
        });

        // The keyboard starts hidden; it opens only when a text is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        actionBar = findViewById(R.id.proEidtActionBarView);
        actionBar.setActionBarTitle("字中字");
        actionBar.setOnAcceptListener(new ProEidtActionBarView.OnAcceptListener() {
            @Override
            public void onCancel() {
                cancelEditing();
            }

            @Override
            public void onAccept() {
                // Ignores repeat taps while rendering, and taps before the image has loaded.
                // Cleared on the UI thread once rendering ends, before the save result is known.
                if (isSaving || sourceBitmap == null) {
                    return;
                }
                isSaving = true;

                // The render-and-save path below runs only when isDirectToSave is false.
                if (!isDirectToSave) {
                    EventLogger.logEvent("WordInWord");


                    // The dialog is shown before the worker thread starts, and every outcome below
                    // dismisses it.
                    showProcessingDialog();
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Renders at full source resolution on a worker thread; it reads the
                            // background image's current bitmap and textCenterView's state.
                            final Bitmap bmp = renderResultBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight());

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    isSaving = false;

                                    // A null bitmap means rendering failed; nothing is saved then
                                    // and the processing dialog is dismissed.
                                    if (bmp != null) {
                                        // PhotoSaver reports through callbacks, so each callback
                                        // switches back to the UI thread before touching the
                                        // dialog or finishing.
                                        PhotoSaver.getInstance().saveBitmap(bmp,new PhotoSaver.ImageSessionListener()
                                        {
                                            @Override
                                            public void onSuccess()
                                            {
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        dismissProcessingDialog();
                                                        setResult(RESULT_OK);
                                                        // The result is set before finish, and the fade-out
                                                        // override follows finish so that it applies to this
                                                        // closing transition.
                                                        finish();
                                                        overridePendingTransition(0, R.anim.fade_out);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure()
                                            {
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        dismissProcessingDialog();
                                                        // Uses the application context, so the message can
                                                        // still show after the activity is gone.
                                                        Toast.makeText(VideoStickerCamApplication.appContext, getString(R.string.save_image_fail_tip), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        });

                                    } else {
                                        dismissProcessingDialog();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        // 设置原始数据
        if(getIntent()!=null) {
            Intent it = getIntent();
            // With this flag set, the image comes from a URI string extra; otherwise it comes from
            // getSourceBitmap.
            isDirectToSave = it.getBooleanExtra("ISDIRECTTOSAVE", false);
            if(isDirectToSave) {
                String uriStr = it.getStringExtra("KIMAGEURISTRING");
                // A single URI is wrapped in a list for the loader; with no URI extra, no loader
                // starts and isLoading stays true.
                if (uriStr != null) {
                    ArrayList<Uri> imageUris = new ArrayList<>();
                    imageUris.add(Uri.parse(uriStr));
                    loadImages(imageUris);
                }
            }else {
                //初始化真是要渲染的图片
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // getSourceBitmap returns the current bitmap if it is live, or otherwise
                        // PhotoSaver's current bitmap; a null result makes setupImageView cancel
                        // the screen.
                        sourceBitmap = getSourceBitmap();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Views are created here, so this step has to go back to the UI
                                // thread.
                                setupImageView();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    private void showProcessingDialog()
    {
        String str = getResources().getString(R.string.processing_tip);
        // Only one dialog is created at a time; a second call while one is showing does nothing.
        if (processingDialog == null) {
            // Cancelling the dialog goes through dismissProcessingDialog so the field is cleared
            // and a later save can show a new dialog.
            processingDialog = LoadingDialog.show(this, str, true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissProcessingDialog();
                }
            }, false);
        }
    }

    private void dismissProcessingDialog() {
        // Clearing the field lets showProcessingDialog create a new dialog next time; a second
        // call finds null and does nothing.
        if (processingDialog != null) {
            processingDialog.dismiss();
            processingDialog = null;
        }
    }

    /**
     * Builds the ten filter entries in display order and sets each filterIndex equal to its list
     * position, from 0 for the first to 9 for the last.
     */
    private void initFilterItems()
    {
        FilterItem2 blurItem = new FilterItem2("模糊", 255, 16777215, 255, 16777215, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_BEGIN, true);
        blurItem.filterIndex = 0;
        filterItems.add(blurItem);

        FilterItem2 travelItem = new FilterItem2("旅行", 127, 0, 127, 0, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_LVXING, false);
        travelItem.filterIndex = 1;
        filterItems.add(travelItem);

        FilterItem2 usItem = new FilterItem2("我们", 153, 16777215, 204, 16777215, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_WOMEN, false);
        usItem.filterIndex = 2;
        filterItems.add(usItem);

        FilterItem2 graduationItem = new FilterItem2("毕业", 255, 16773066, 255, 16773066, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_BIYE, false);
        graduationItem.filterIndex = 3;
        filterItems.add(graduationItem);

        FilterItem2 thisIsMeItem = new FilterItem2("这是我", 255, 16777215, 255, 16777215, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_ZHESHIWO, false);
        thisIsMeItem.filterIndex = 4;
        filterItems.add(thisIsMeItem);

        FilterItem2 littleHappinessItem = new FilterItem2("小确幸", 255, 15785162, 255, 15785162, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_XIAOQUEXING, false);
        littleHappinessItem.filterIndex = 5;
        filterItems.add(littleHappinessItem);

        FilterItem2 bestieItem = new FilterItem2("闺蜜", 255, 16679327, 255, 16559038, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_GUIMI, false);
        bestieItem.filterIndex = 6;
        filterItems.add(bestieItem);

        FilterItem2 lifeItem = new FilterItem2("生活", 173, 0, 173, 0, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_SHENGHUO, false);
        lifeItem.filterIndex = 7;
        filterItems.add(lifeItem);

        FilterItem2 virgoItem = new FilterItem2("处女座", 255, 16776340, 255, 16776340, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_CHUNVZUO, false);
        virgoItem.filterIndex = 8;
        filterItems.add(virgoItem);

        FilterItem2 slimItem = new FilterItem2("瘦子", 255, 15092119, 255, 15092119, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_SHOUZI, false);
        slimItem.filterIndex = 9;
        filterItems.add(slimItem);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The flag stops the preview chain; the cached blur is recycled only if it is still live.
        isDestroyed = true;
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        if (imageLoader != null) {
            // Clears the loader's callback reference once the activity is destroyed.
            imageLoader.setCallback(null);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The banner is created again on each resume when ads apply.
        if (ImageSizeUtil.shouldShowAd(this)) {
            FotoAdFactory.createAdBanner(this,bannerContainer);
        }

        // Logs a page view on every resume.
        PageTracker.getInstance().logPageView(VideoStickerCamApplication.appContext,"字中字页面");
    }

    /**
     * Builds one preview per call on a worker thread and then calls itself for index + 1 from the
     * UI thread, so previews are made one at a time in list order. With ten items, calls 0 to 9 do
     * work and call 10 returns; after onDestroy, the next step returns.
     */
    private void applyFilterPreviews(final Bitmap bmp, final int presentIndex)
    {
        if (isDestroyed || presentIndex >= filterItems.size()) {
            return;
        }
        final FilterItem2 item = filterItems.get(presentIndex);
        if (item.isBlur) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blur items use BitmapDecoder with radius 5 on the small preview, where
                    // applyFilterItem uses 10 on the full image.
                    final Bitmap newBmp = BitmapDecoder.blurBitmap(bmp, 5);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Updating the scroll view has to happen on the UI thread, and only
                            // after that does the chain move on.
                            filterScrollView.setBmpByFilterItem(item, newBmp);
                            applyFilterPreviews(bmp, presentIndex + 1);
                        }
                    });
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new GPUImage and a new filter are created for each item at full intensity
                    // 1.0.
                    GPUImage gpuImage = new GPUImage(TWiwActivity.this);
                    BeautyFilter beautyFilter = GPUImageBeautyFilterFactory.createFilter(getBaseContext(), item.filterType);
                    beautyFilter.setIntensity(1.0f);
                    gpuImage.setFilter(beautyFilter);
                    final Bitmap newBmp = gpuImage.getBitmapWithFilterApplied(bmp);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            filterScrollView.setBmpByFilterItem(item, newBmp);
                            applyFilterPreviews(bmp, presentIndex + 1);
                        }
                    });
                }
            }).start();
        }
    }

    private void cancelEditing()
    {
        // The canceled result is set before finishing; the fade transition is skipped on the
        // direct-to-save path.
        setResult(RESULT_CANCELED);
        finish();
        if(!isDirectToSave) {
            overridePendingTransition(0, R.anim.alpha_opaque_transparent);
        }
    }

    private void createCropCallback() {
        // Only the first returned bitmap is used; a null first bitmap closes the screen with an
        // error toast.
        loadCallback = new ImageLoadTask.LoadCallback() {

            @Override
            public void StartProcessing(int index) {
            }
            @Override
            public void DidProcessed(ArrayList<Bitmap> bitmaps, int count) {
                // process finished
                Bitmap bitmap = bitmaps.get(0);
                if (bitmap == null)
                {
                    cancelEditing();
                    Toast.makeText(getApplicationContext(), R.string.error_crop_image, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The loaded bitmap replaces any earlier one before the view setup that depends on
                // it.
                sourceBitmap = bitmap;

                setupImageView();
            }
        };
    }

    /**
     * Fits the image into the screen area left after the container margins, keeping its aspect
     * ratio. Example: an available area of 1000x1500 (ratio 0.667) and a 2000x1000 bitmap (ratio
     * 2.0) give W 1000 and H 500, with bitmapScale 2.0. The unused 1000px of height then adds 500
     * to both the top and bottom margins.
     */
    @SuppressLint("ShowToast")
    private void setupImageView()
    {
        // A missing bitmap closes the screen instead of leaving an empty editor.
        if (sourceBitmap == null) {
            Log.e("configView","The bitmap is null");
            cancelEditing();
            return;
        }

        // set up filter previews
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            isLoading = false;

            // Each filter first shows the unfiltered 120x120-scaled copy as a placeholder, and
            // applyFilterPreviews then replaces the placeholders in order.
            Bitmap bpPreview = BitmapDecoder.scaleBitmap(sourceBitmap, 120, 120);
            for (FilterItem2 item : filterItems) {
                filterScrollView.setBmpByFilterItem(item, bpPreview);
            }
            applyFilterPreviews(bpPreview, 0);
        }

        // cal ratio
        bitmapRatio = (float)sourceBitmap.getWidth()/ (float)sourceBitmap.getHeight();

        // update layout
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)container.getLayoutParams();

        DisplayMetrics metric = getResources().getDisplayMetrics();

        // The available size comes from full display metrics minus the current margins, not from
        // the container's measured size.
        float dW = metric.widthPixels - (rlp.leftMargin + rlp.rightMargin);
        float dH = metric.heightPixels - (rlp.topMargin + rlp.bottomMargin);
        displayRatio = dW/dH;

    	float W = 0.0f;
    	float H = 0.0f;

        // A wider bitmap fills the width, and a taller or equal one fills the height.
        if (bitmapRatio > displayRatio)
        {// bitmap is more wide than display
            W = dW;
            H = W / bitmapRatio;
        }
        else
        {
            H = dH;
            W = H * bitmapRatio;
        }

        bitmapScale = sourceBitmap.getWidth() / W; // for render

        // The leftover space is then split evenly onto opposite margins; the int casts drop
        // fractions.
        dW = dW - W;
        dH = dH - H;

        rlp.width = (int)W;
        rlp.height = (int)H;
        rlp.leftMargin = (int) (rlp.leftMargin + (dW/2.0f));
        rlp.rightMargin = (int) (rlp.rightMargin + (dW/2.0f));
        rlp.bottomMargin = (int) (rlp.bottomMargin + (dH/2.0f));
        rlp.topMargin = (int) (rlp.topMargin + (dH/2.0f));

        container.setLayoutParams(rlp);

        // These centered margins become the baseline that updateEditorLayout offsets from and
        // returns to.
        containerBottom = rlp.bottomMargin;
        containerTop = rlp.topMargin;

        // set bitmap to view
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(rlp.width, rlp.height);
        dlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        backgroundImage = new ImageView(this);
        container.addView(backgroundImage, dlp);
        backgroundImage.setImageBitmap(sourceBitmap);

        // set text view
        textCenterView = new TWiwTextCenterView(this);
        // The first text group supplies the initial big and small strings.
        textCenterView.setContentText(textGroupItems.get(0).bigText, textGroupItems.get(0).smallText);
        textCenterView.setListener(textCenterListener);
        container.addView(textCenterView, dlp);

    }

    private void  applyFilterItem(final FilterItem2 filterItem)
    {
        // The selection is marked and recorded at once, before the background work starts, so that
        // later results can be checked against it.
        filterScrollView.setSelectedByFilterItem(filterItem);
        selectedFilterItem = filterItem;
        if (filterItem.isBlur) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The full-size blur is computed once and then reused for every later blur
                    // selection.
                    if (blurredBitmap == null) {
                        blurredBitmap = BitmapDecoder.blurBitmap(sourceBitmap, 10);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A result is dropped if another filter was chosen meanwhile. Example:
                            // tapping A and then B quickly means A's late result finds B selected,
                            // so it is ignored.
                            if (selectedFilterItem != filterItem) {
                                return;
                            }
                            backgroundImage.setImageBitmap(blurredBitmap);
                            applyTextStyleFromFilter(filterItem);
                        }
                    });
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GPUImage gpuImage = new GPUImage(TWiwActivity.this);
                    BeautyFilter beautyFilter = GPUImageBeautyFilterFactory.createFilter(getBaseContext(), filterItem.filterType);
                    beautyFilter.setIntensity(1.0f);
                    gpuImage.setFilter(beautyFilter);
                    // Non-blur filters run on the full source bitmap each time, and the result is
                    // not cached.
                    final Bitmap newBmp = gpuImage.getBitmapWithFilterApplied(sourceBitmap);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (selectedFilterItem != filterItem) {
                                return;
                            }
                            backgroundImage.setImageBitmap(newBmp);
                            applyTextStyleFromFilter(filterItem);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * textIndex counts filter applications and picks the next text group; isTextEdited becomes
     * true once the user submits typed text, and from then on filter changes keep the text.
     */
    private int textIndex = 0;
    private boolean isTextEdited = false;

    /**
     * Copies the filter item's alpha and color values onto both text parts and, unless the user
     * has typed text, rotates to the next text group.
     */
    private void applyTextStyleFromFilter(FilterItem2 filterItem)
    {
        textCenterView.setBigTextAlpha(filterItem.bigTextAlpha);
        textCenterView.setBigTextColor(filterItem.bigTextColor);

        textCenterView.setSmallTextAlpha(filterItem.smallTextAlpha);
        textCenterView.setSmallTextColor(filterItem.smallTextColor);

        // 每次选择不同滤镜时，更替一次字中字文字
        if (!isTextEdited) {
            textIndex ++;
            // Example: with five groups, the first filter shows group 1 (setupImageView showed
            // group 0), the fifth shows group 0 again, and so on.
            int index = textIndex % textGroupItems.size();

            TWiwTextGroupListView.TextGroupItem textItem = textGroupItems.get(index);

            textCenterView.setStrBig(textItem.bigText);
            textCenterView.setStrSmall(textItem.smallText);
        }
    }

    private void hideEditors()
    {
        // The field to unfocus depends on keyboardHeight, because focus sits on textEditor until
        // the keyboard has been measured.
        if (keyboardHeight > 0) {
            hideKeyboardForView(customTextInput.getEditText());
            customTextInput.getEditText().clearFocus();
        } else {
            hideKeyboardForView(textEditor);
            textEditor.clearFocus();
        }

        textCenterView.cancelSelected();

        // The fade runs only if the list is visible; the animation's end callback then hides it.
        if (textGroupList.getVisibility() == View.VISIBLE) {
            startFadeAnimation(textGroupList, R.anim.view_tag_list_push_out, 300, false);
        }
        keyboardBottomContainer.setVisibility(View.INVISIBLE);
        customTextInput.setVisibility(View.INVISIBLE);
        // Slides the button row down by its own height plus the container height, and then hides
        // it.
        translateView(buttonFrame, 0, buttonFrame.getHeight() + container.getHeight(), 300, false);
        buttonFrame.setVisibility(View.INVISIBLE);

        startFadeAnimation(colorContainer,R.anim.view_tag_list_push_out, 300, false);
        colorContainer.setVisibility(View.INVISIBLE);
        startFadeAnimation(fontView, R.anim.view_tag_list_push_out, 300, false);
        fontView.setVisibility(View.INVISIBLE);

        // On reset, the spacer goes back to 0 and the container top back to containerTop; the
        // bottom argument matters only when reset is false.
        updateEditorLayout(containerBottom, 300, true);
        isGroupListShown = false;
    }

    /**
     * Places the input row and button row just above the keyboard and sizes the color and font
     * panels to fit its height. Example: a keyboard of 800px, a seek bar of 60px and density 3
     * (10dp = 30px) give the color view 710px, laid out in 4 rows across the screen width.
     */
    public void layoutForKeyboard(int keyboardHeight) {
        // set buttom margin
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) customTextInput.getLayoutParams();
        lp.bottomMargin = keyboardHeight;

        FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) buttonFrame.getLayoutParams();
        blp.bottomMargin = keyboardHeight;

        // update color view
        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
        mlp.height = keyboardHeight - alphaSeekBar.getHeight() - DensityUtil.dip2px(this, 10.0f);
        colorView.setMaxSizeWithMultyLine(4, DensityUtil.getScreenWidth(getApplicationContext()), mlp.height);

        // update font view
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) fontView.getLayoutParams();
        flp.height = keyboardHeight;

    }

    /**
     * Treats the gap between screen height and the visible window frame as the keyboard height.
     * Example: a screen height of 2000 and a visible frame of 1200 give 800, which is above the
     * 100px threshold, so the keyboard counts as shown.
     */
    private void checkKeyboardVisibility() {
        Rect r = new Rect();

        keyboardBottomContainer.getWindowVisibleDisplayFrame(r);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int heightDifference = screenHeight - (r.bottom - r.top);

        Log.e("TWiwActivity", "heightDifference：" + heightDifference);

        // keyboard shown
        if (heightDifference > 100) {
            boolean isNeedSetView = false;
            // Only the first measurement after keyboardHeight was 0 can shift the editor layout.
            if (keyboardHeight == 0) {
                isNeedSetView = true;
            }
            keyboardHeight = heightDifference;
            layoutForKeyboard(heightDifference);
            customTextInput.setVisibility(View.VISIBLE);
            if (isNeedSetView && textEditor.isFocused()) {
                // The first time, the panel is lifted by keyboard plus button row height, and
                // focus moves from the measuring textEditor to the real input 10ms later.
                updateEditorLayout(keyboardHeight + buttonFrame.getHeight(), 300, false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textEditor.clearFocus();
                        customTextInput.getEditText().requestFocus();
                    }
                }, 10);
            } else {
                customTextInput.getEditText().requestFocus();

            }
        } else {

            // Below the threshold the keyboard counts as closed, so the input row is hidden;
            // keyboardHeight keeps its last value.
            customTextInput.setVisibility(View.INVISIBLE);
        }
    }

    private void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view actually took focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the keyboard by going through hideKeyboard.
     */
    private void hideKeyboardForView(View view) {
        hideKeyboard();
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Uses the window's current focus; if nothing has focus, the resulting exception is
            // caught and printed and the keyboard is left as is.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the loader, which reports back through loadCallback. Quality setting 0 caps
     * resolution at 1280 (960 on low-end devices), and any other value at 960 (640). Exceptions
     * are printed and no load happens.
     */
    private void loadImages(ArrayList<Uri> imageUris) {
        try
        {
            imageLoader = new ImageLoadTask();
            imageLoader.setCallback(loadCallback);

            imageLoader.setImageUris(imageUris);


            SharedPreferences prefs = getSharedPreferences("SP", Context.MODE_PRIVATE);
            int imageQuality = prefs.getInt("setting_func_img_quality", 0);
            if(imageQuality == 0){
                imageLoader.setMaxResolution(VideoStickerCamApplication.isLowEndDevice ? 960 : 1280);
            }else {
                imageLoader.setMaxResolution(VideoStickerCamApplication.isLowEndDevice ? 640 : 960);
            }

            imageLoader.execute(imageUris);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread from onCreate; it prefers a live sourceBitmap and otherwise asks
     * PhotoSaver for its current bitmap.
     */
    public Bitmap getSourceBitmap() {

        if(sourceBitmap != null && !sourceBitmap.isRecycled()) {
            return sourceBitmap;
        }
        return PhotoSaver.getInstance().getCurrentBitmap();
    }

    /**
     * Draws the background image's current bitmap (filtered or blurred) at the origin without
     * scaling, or sourceBitmap if that bitmap is recycled, then lets textCenterView draw the text
     * at the given size. Any exception or OutOfMemoryError is logged to Crashlytics and null is
     * returned, which the caller treats as a failed render.
     */
    private Bitmap renderResultBitmap(int bitmapWidth, int bitmapHeight)
    {
        Log.e("TWiwActivity", "TWiwActivity:scale " + bitmapScale);
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4.0f);

            // An ImageView given a bitmap through setImageBitmap holds a BitmapDrawable, which
            // makes this cast hold.
            Bitmap drawBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
            if (drawBitmap != null && !drawBitmap.isRecycled()) {
                canvas.drawBitmap(drawBitmap, 0, 0, paint);
            } else {
                canvas.drawBitmap(sourceBitmap, 0, 0, paint);
            }

            textCenterView.drawResultInCanvas(canvas, bitmapWidth, bitmapHeight);

        } catch (Exception e1) {
            Crashlytics.logException(e1);
            bmp = null;
        } catch (OutOfMemoryError err) {
            Crashlytics.logException(err);
            bmp = null;
        }

        return bmp;
    }

    /**
     * Does nothing unless the view is currently visible, so callers that want to fade a view in
     * set it visible first. When the animation ends, the view is made visible or invisible
     * according to isShowView; exceptions are swallowed.
     */
    private void startFadeAnimation(final View view, int anim, long animTime, final boolean isShowView) {
        try {
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return;
            }
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), anim);
            animation.setDuration(animTime);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isShowView && view != null) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animation);
        } catch (Exception e) {
        }
    }

    /**
     * Vertical slide by the given pixel offsets; like startFadeAnimation, it skips views that are
     * not visible and sets the final visibility when the animation ends.
     */
    private void translateView(final View view, int fromY, int toY, long duration, final boolean showWhenDone) {
        try {
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return;
            }
            Animation ani = new android.view.animation.TranslateAnimation(0f, 0f, fromY, toY);
            ani.setDuration(duration);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (showWhenDone && view != null) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
            view.startAnimation(ani);
        } catch (Exception e) {
        }
    }

    private int computeTextBottom() {
        // Adds the text view's own distance from the container bottom to the container's bottom
        // margin, giving the text's position in screen terms.
        return containerBottom + (int)textCenterView.getCurTextFromBottom();
    }

    /**
     * When reset is false, it shows the edit buttons at the given bottom margin and fades the
     * banner out; on reset it hides the buttons and fades the banner back in. It then lifts or
     * restores the container through the spacer, as shown below.
     */
    private void updateEditorLayout(int bottom, long duration, boolean reset) {
        Log.e("make animation", "containerBottom : " + containerBottom + ", bottom:" + bottom + ", curtextbuttom : " + curTextBottom);
        if (!reset) {
            editButtonLayout.setVisibility(View.VISIBLE);
            startFadeAnimation(bannerContainer, R.anim.anim_font_top_bar_hidden, duration, false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editButtonLayout.getLayoutParams();
            lp.bottomMargin = bottom;
            editButtonLayout.requestLayout();
        } else {
            bannerContainer.setVisibility(View.VISIBLE);
            editButtonLayout.setVisibility(View.INVISIBLE);
            startFadeAnimation(bannerContainer, R.anim.anim_font_top_bar_show, duration, true);
        }

        // The container moves only when the text's bottom lies below the panel's top, or on reset.
        // Example: bottom 600, curTextBottom 400 and 20dp at density 3 (60px) give a spacer of
        // 260. With a previous spacer of 0, heightChange is 260, the top margin drops by 260 and
        // the animation starts 260px lower, so the container slides up into place.
        if (curTextBottom < bottom || reset) {
            try {
                RelativeLayout.LayoutParams blp = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
                // The old spacer height is kept so that only the change is animated.
                int heightChange = blp.height;

                if (reset) {
                    blp.height = 0;
                } else {
                    blp.height = bottom - curTextBottom + DensityUtil.dip2px(this, 20.0f);
                }

                heightChange = blp.height - heightChange;

                RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) container.getLayoutParams();
                // The top margin is always measured from containerTop rather than from the
                // previous margin, so repeated calls do not add up.
                clp.topMargin = containerTop - blp.height;

                bottomView.requestLayout();
                container.requestLayout();

                Animation ani = new android.view.animation.TranslateAnimation(0f, 0f, heightChange, 0f);
                ani.setDuration(duration);
                container.startAnimation(ani);
            } catch (Exception e) {
            }
        }

    }

    ///////////////////////////////////tag for listen////////////////////////////////////////////////
    TWiwTextFilterItemView.OnFilterItemSelectedListener filterItemListener = new TWiwTextFilterItemView.OnFilterItemSelectedListener() {
        @Override
        public void onFilterItemSelected(FilterItem2 filterItem) {
            // Each tap on a filter goes straight to applyFilterItem.
            applyFilterItem(filterItem);
        }
    };

    /**
     * A chosen text group replaces both strings at once.
     */
    TWiwTextGroupListView.OnTextGroupSelectedListener groupListListener = new TWiwTextGroupListView.OnTextGroupSelectedListener() {
        @Override
        public void onTextGroupSelected(String bigString, String smallString) {
            textCenterView.setContentText(bigString, smallString);
        }
    };

    /**
     * Opens the input with the color panel as the default tab, and focuses whichever field fits
     * the current keyboardHeight.
     */
    View.OnClickListener editTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customTextInput.setVisibility(View.VISIBLE);
            keyboardBottomContainer.setVisibility(View.VISIBLE);
            colorContainer.setVisibility(View.VISIBLE);
            fontView.setVisibility(View.INVISIBLE);
            editColorButton.setSelected(true);
            editFontButton.setSelected(false);

            if (keyboardHeight > 0) {
                showSoftKeyboard(customTextInput.getEditText());
            } else {
                showSoftKeyboard(textEditor);
            }
        }
    };

    /**
     * Switches to the color tab, and editFontClickListener below switches to the font tab; both
     * keep the two tab buttons' selected states opposite.
     */
    View.OnClickListener editColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            colorContainer.setVisibility(View.VISIBLE);
            fontView.setVisibility(View.INVISIBLE);
            editColorButton.setSelected(true);
            editFontButton.setSelected(false);
        }
    };

    View.OnClickListener editFontClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            colorContainer.setVisibility(View.INVISIBLE);
            fontView.setVisibility(View.VISIBLE);
            editColorButton.setSelected(false);
            editFontButton.setSelected(true);
        }
    };

    /**
     * Writes the submitted text to the selected part, marks the text as user-edited so filter
     * changes stop rotating it, and then closes the keyboard and input.
     */
    TCustomTextInputView.TextInputListener textInputListener = new TCustomTextInputView.TextInputListener() {
        @Override
        public void onTextInputFinished(String text) {
            isTextEdited = true;
            if (isBigTextSelected) {
                textCenterView.setStrBig(text);
            } else {
                textCenterView.setStrSmall(text);
            }

            if (keyboardHeight > 0) {
                hideKeyboardForView(customTextInput.getEditText());
                customTextInput.getEditText().clearFocus();
            } else {
                hideKeyboardForView(textEditor);
                textEditor.clearFocus();
            }

            keyboardBottomContainer.setVisibility(View.INVISIBLE);
            customTextInput.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * The first text tap opens the group list; any tap while panels are open opens the style
     * editors for the tapped part.
     */
    TWiwTextCenterView.TextClickListener textCenterListener = new TWiwTextCenterView.TextClickListener() {
        @Override
        public void onTextClicked(String clickedText, boolean isBigText) {

            if (isGroupListShown == false) {
                isGroupListShown = true;

                // Measured before the layout changes, so the comparison in updateEditorLayout uses
                // the text's resting position.
                curTextBottom = computeTextBottom();

                // The first stage makes room for the group list's height.
                updateEditorLayout(textGroupList.getHeight(), 300, false);

                textGroupList.setVisibility(View.VISIBLE);
                startFadeAnimation(textGroupList, R.anim.view_tag_list_push_in, 300, true);


            } else {

                // The second stage makes room for the color panel plus the button row.
                updateEditorLayout(colorContainer.getHeight() + buttonFrame.getHeight(), 300, false);
                textGroupList.setVisibility(View.INVISIBLE);
                textCenterView.setTextViewSelected(isBigText);

                keyboardBottomContainer.setVisibility(View.VISIBLE);

                customTextInput.setVisibility(View.VISIBLE);
                buttonFrame.setVisibility(View.VISIBLE);
                colorContainer.setVisibility(View.VISIBLE);

                fontView.setVisibility(View.INVISIBLE);

                editColorButton.setSelected(true);
                editFontButton.setSelected(false);
                // This must be set before setProgress below, because that triggers the seek bar
                // listener, which uses this flag to choose the text part.
                isBigTextSelected = isBigText;

                if (isBigText) {
                    // The big text accepts up to 4 characters and the small text up to 20.
                    customTextInput.setMaxLength(4);
                    alphaSeekBar.setProgress(textCenterView.getBigTextItem().alpha);
                } else {
                    customTextInput.setMaxLength(20);
                    alphaSeekBar.setProgress(textCenterView.getSmallTextItem().alpha);
                }

                customTextInput.setDisplayText(clickedText);

                // Once the keyboard height is known, the layout can be placed at once; otherwise
                // textEditor opens the keyboard so that it can be measured.
                if (keyboardHeight > 0) {
                    // has checked keyboard height
                    layoutForKeyboard(keyboardHeight);

                    textEditor.clearFocus();
                    showSoftKeyboard(customTextInput.getEditText());

                } else {
                    showSoftKeyboard(textEditor);
                }
            }
        }

        @Override
        public void onBackgroundClicked() {
            // A tap outside the text closes the panels, but only while they are open.
            if (isGroupListShown == true) {
                hideEditors();
            }
        }
    };

    TMultyColorView.OnColorSelectListener colorSelectListener = new TMultyColorView.OnColorSelectListener() {
        @Override
        public void onSelectStart() {
        }

        @Override
        public void onSelectEnd() {
        }

        @Override
        public void onColorSelected(int color) {
            // A color goes to whichever part was last selected in the text tap flow.
            if (isBigTextSelected) {
                textCenterView.setBigTextColor(color);
            } else {
                textCenterView.setSmallTextColor(color);
            }
        }
    };

    FontTFontView.FontSelectCallback fontSelectListener = new FontTFontView.FontSelectCallback() {
        @Override
        public void onFontSelected(FontInfo fontInfo) {
            // Remote and external fonts need a download: if already downloaded, their typeface is
            // applied (a null typeface is skipped); if not, a preview dialog offers the download.
            // Other fonts apply their own typeface directly.
            selectedFontInfo = fontInfo;
            if (selectedFontInfo.isRemote || selectedFontInfo.isExternal)
            {
                if (FontManager.getInstance().isFontDownloaded(selectedFontInfo)) {
                    Typeface typeface = FontManager.getInstance().getTypeface(selectedFontInfo);
                    if (typeface != null) {
                        if (isBigTextSelected) {
                            textCenterView.setBigTextTypeface(typeface);
                        } else {
                            textCenterView.setSmallTextTypeface(typeface);
                        }
                    }
                } else {
                    // The null check allows only one preview dialog at a time; the preview
                    // listener clears the field when it closes.
                    if (fontPreviewDialog == null) {
                        fontPreviewDialog = FontPreViewDialog.newInstance();
                        fontPreviewDialog.setPreviewListener(previewListener);
                        fontPreviewDialog.setFontInfo(selectedFontInfo);
                        fontPreviewDialog.show(getSupportFragmentManager(),"preview");
                    }

                }
            }
            else
            {
                if (selectedFontInfo != null) {
                    if (isBigTextSelected) {
                        textCenterView.setBigTextTypeface(selectedFontInfo.getTypeface());
                    } else {
                        textCenterView.setSmallTextTypeface(selectedFontInfo.getTypeface());
                    }

                }
            }
        }
    };

    FontPreViewDialog.PreviewListener previewListener = new FontPreViewDialog.PreviewListener() {
        @Override
        public void onDownload(FontInfo info) {
            // The dialog is dismissed and released before the download begins.
            fontPreviewDialog.setPreviewListener(null);
            fontPreviewDialog.dismissAllowingStateLoss();
            fontPreviewDialog = null;
            // Download font and refresh list
            FontDownloader.getInstance(TWiwActivity.this).setCallback(new FontDownloader.DownloadCallback() {
                @Override
                public void onDownloadSuccess(Typeface typeFace) {
                    // isBigTextSelected is read when the download finishes, so the font goes to
                    // whichever part is selected at that moment.
                    if (isBigTextSelected) {
                        textCenterView.setBigTextTypeface(typeFace);
                    } else {
                        textCenterView.setSmallTextTypeface(typeFace);
                    }

                    // The font list is refreshed so the downloaded font shows as available.
                    fontView.refreshFontList();
                }

                @Override
                public void onDownloadFailed() {
                    Toast.makeText(VideoStickerCamApplication.appContext,VideoStickerCamApplication.appContext.getResources().getString(R.string.download_failed),
                            Toast.LENGTH_SHORT).show();
                }
            });
            FontDownloader.getInstance(TWiwActivity.this).downloadFont(info, true);

        }

        @Override
        public void onClose(Boolean isNeedToTry) {
            fontPreviewDialog.setPreviewListener(null);
            fontPreviewDialog.dismissAllowingStateLoss();
            fontPreviewDialog = null;
        }

        @Override
        public void onDismissed() {
            // Clearing the reference lets the next font tap open a new preview dialog.
            fontPreviewDialog = null;
        }
    };

    // re-checks the keyboard height whenever the input container is laid out while visible
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // When called on the UI thread, runOnUiThread runs the check immediately.
            if (keyboardBottomContainer.getVisibility() == View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkKeyboardVisibility();
                    }
                });
            }
        }
    };
}
