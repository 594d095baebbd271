/*
 * Lets the user lay caption overlays over a photo and export the composite at the photo's full
 * resolution. onCreate wires the views and reads launch extras, then obtains the image in one of
 * two ways: it decodes a passed URI through ImageLoadTask when directSave is set, or otherwise
 * calls getSourceBitmap on a worker thread. Either way the image ends in layoutImage, which sizes
 * glContainer to the bitmap's aspect ratio and stacks a preview ImageView under a
 * TZiMuComposeView. The caption library comes from the JSON cache or an HTTP request, is parsed
 * into zimuItems and is shown in libraryView. Text editing measures the soft keyboard through a
 * global-layout listener and shifts glContainer so the edited caption stays visible. onAccept
 * renders sourceBitmap plus the overlay on a worker thread and then shares it, saves it, or hands
 * it to the camera activity.
 */
package com.brinedor.fotoproedit.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.ad.FotoAdFactory;
import com.brinedor.comlib.util.ImageCache;
import com.brinedor.fotobeauty.FullscreenActivity;
import com.brinedor.fotobeauty.NewPhotoShareActivity;
import com.brinedor.fotobeauty.VideoStickerCamActivity;
import com.brinedor.fotoproedit.activity.zimu.TZiMuComposeView;
import com.brinedor.fotoproedit.activity.zimu.TZiMuMainLibraryView;
import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;
import com.brinedor.fotoproedit.activity.zimu.TZiMuViewCell;
import com.brinedor.fotoproedit.view.ui.ProEidtActionBarView;
import com.brinedor.global.TCustomFontDownloadTipView;
import com.brinedor.global.TCustomTextInputView;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.BitmapFileWriter;
import unnamed.BitmapSaver;
import unnamed.DataCache;
import unnamed.DensityUtil;
import unnamed.EventLogger;
import unnamed.FontDownloader;
import unnamed.FontInfo;
import unnamed.ImageLoadTask;
import unnamed.ImageSizeUtil;
import unnamed.ImageWorker;
import unnamed.JsonHttpClient;
import unnamed.JsonResponseHandler;
import unnamed.JsonUtil;
import unnamed.LoadingDialog;
import unnamed.PageTracker;
import unnamed.PhotoSaver;
import unnamed.ShareReporter;
import unnamed.StoragePaths;
import unnamed.ZiMuResourceManager;
import unnamed.ZiMuType;
import unnamed.ZiMuTypeParser;

public class ProEditZongYiActivity extends FullscreenActivity{
	/**
	 * Tag used by the keyboard show and hide log lines.
	 */
	private String logTag = "ProEditZongYiActivity";
	
	/**
	 * Launch-extra key; when its boolean is true, onAccept takes the share path instead of either
	 * save path.
	 */
	public static String directShareExtraKey = "DIRECT_SHARE";
	/**
	 * Zero until checkKeyboardHeight first sees the visible frame shrink by more than 100 px; it
	 * is only ever assigned that measured value, so once positive it stays positive.
	 */
	int keyboardHeight = 0;
	
	/**
	 * Kept so onDestroy can detach the callback from a decode that is still running.
	 */
	ImageLoadTask cropTask;
    View maskView;
    
    FrameLayout glContainer;
    RelativeLayout bannerContainer;
    ProEidtActionBarView actionBarView;
    FrameLayout indicatorMask;
	ProgressBar progressBar;
	TextView progressLabel;
	TCustomFontDownloadTipView fontTipView;
	TCustomTextInputView textInputView;
	private RelativeLayout keyboardContainer;
	private EditText textEditor;
	TZiMuMainLibraryView libraryView;
	ImageView addButton;
	TZiMuComposeView composeView;
	private ImageView previewImageView;
	
	/**
	 * The photo being edited; onAccept renders the export at this bitmap's width and height, and
	 * it is set by the crop callback or loadDefaultImage.
	 */
	private Bitmap sourceBitmap;
	ImageWorker imageCache = null;
	private DataCache jsonCache;
	/**
	 * Library categories parsed from the server JSON, with the local item always appended last by
	 * parseLibraryResponse.
	 */
	private List<ZiMuType> zimuItems = new ArrayList<ZiMuType>();
	/**
	 * False only while an HTTP library request is in flight; onRefresh and showZimuLibrary check
	 * it before starting another request.
	 */
	boolean canRequestLibrary = true;
	/**
	 * Set from a launch extra; it chooses between loading a passed URI and the default image, the
	 * export path, and the closing transition.
	 */
	boolean directSave = false;
	
	/**
	 * True during the 300 ms library slide-out so that animateLibraryOut is not restarted in the
	 * meantime.
	 */
	boolean libraryAnimating = false;
	/**
	 * Set when the compose view asks for text entry and cleared by closeTextEditor; taps on
	 * maskView close the editor only while it is true.
	 */
	boolean inputVisible = false;
	
	private LoadingDialog loadingDialog;
	
	/**
	 * Source pixels per on-screen pixel, computed in layoutImage; a 3000 px wide photo shown 1080
	 * px wide gives about 2.78, and the overlay is rendered at this factor so it lines up with the
	 * full-size image.
	 */
	float scaleFactor = 1.0f;
	/**
	 * Width divided by height for the bitmap and for the available display area; layoutImage
	 * compares the two to choose which side fills.
	 */
	float bitmapAspect = 1.0f;
	float viewAspect = 1.0f;
	
	private BroadcastReceiver shareReceiver = null;
	/**
	 * Caption resource id from the launch intent; -1 means none, in which case the add button is
	 * shaken to open the library instead.
	 */
	int initialResId = -1;
	
	private boolean directShare = false;
	/**
	 * glContainer margins right after layoutImage has centered the image; a reset in
	 * adjustLayoutForInput moves back to initialBottomMargin.
	 */
	int initialBottomMargin;
	int initialTopMargin;
	
	/**
	 * Font that the compose view reported as missing, kept until the user answers the download
	 * tip.
	 */
	FontInfo selectedFont = null;
	
	/**
	 * On OK with a pending font, it downloads the font and hands the Typeface to composeView; on
	 * OK with no font it just hides the tip; on cancel it hides the tip and the label line.
	 */
	TCustomFontDownloadTipView.FontDownloadTipListener fontTipListener = new TCustomFontDownloadTipView.FontDownloadTipListener() {
		
		@Override
		public void onTipButtonClicked(boolean isOkClicked) {
			if (isOkClicked) {
				
				if (selectedFont == null) {
					animateViewVisibility(fontTipView, R.anim.push_up_out, 300, false);
				}else {
					// The callback is set before startDownload so that the result of this download
					// is delivered here.
					FontDownloader.getInstance(ProEditZongYiActivity.this).setCallback(new FontDownloader.DownloadCallback() {
						
						@Override
						public void onDownloadSuccess(Typeface typeFace) {
							animateViewVisibility(fontTipView, R.anim.push_up_out, 300, false);
							composeView.setFontDownloadFinished(typeFace);
						}
						
						@Override
						public void onDownloadFailed() {
							// On failure only a toast is shown and the tip stays up, so the user
							// can press OK again.
							Toast.makeText(VideoStickerCamApplication.appContext,VideoStickerCamApplication.appContext.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
						}
					});
					
					FontDownloader.getInstance(ProEditZongYiActivity.this).downloadFont(selectedFont, true);
				}
				
			}else {
				animateViewVisibility(fontTipView, R.anim.push_up_out, 300, false);
				
				composeView.setLabelLineHidden();
			}
			
		}
	};
	
	/**
	 * Pushes the finished text into composeView, then hides the keyboard and both input
	 * containers.
	 */
	TCustomTextInputView.TextInputListener textInputListener = new TCustomTextInputView.TextInputListener() {
		
		@Override
		public void onTextInputFinished(String text) {
			composeView.setTextInputFinished(text);
            
            // Both branches end in forceHideSoftKeyboard, which ignores its argument, so the
            // choice only reflects which field held focus.
            if (keyboardHeight > 0) {
            	hideSoftKeyboard(textInputView.getEditText());
			}else {
				hideSoftKeyboard(textEditor);

			}
            keyboardContainer.setVisibility(View.INVISIBLE);
            textInputView.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Bridges the compose view's edit requests to the keyboard, the font tip and the container
	 * shifting.
	 */
	TZiMuComposeView.ComposeViewListener composeListener = new TZiMuComposeView.ComposeViewListener() {
		
		@Override
		public void onEditText(FontInfo fontInfo, boolean needDownload, String text, int maxLength) {
			inputVisible = true;
			
			// Font is available: show the input bar with the caption's current text and length
			// limit.
			if (!needDownload) {
				
				textInputView.setVisibility(View.VISIBLE);
				keyboardContainer.setVisibility(View.VISIBLE);
				
				textInputView.setMaxLength(maxLength);
				textInputView.setDisplayText(text);
				
				// When the keyboard height is already known, the bar is placed above it at once
				// and the keyboard is raised on textEditor 300 ms later; otherwise the keyboard is
				// raised now and checkKeyboardHeight measures it and positions the bar.
				if (keyboardHeight > 0) {
					setInputBottomMargin(keyboardHeight);
					textInputView.getEditText().clearFocus();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showSoftKeyboard(textEditor);
						}
					}, 300);
				}else {
					showSoftKeyboard(textEditor);
				}
	            
			}else {
				if (fontInfo != null) {
					// the font is missing: offer to download it
					selectedFont = fontInfo;
		               // Font must be downloaded first: show the tip with the font's name and
		               // size, and drop the keyboard so the tip is usable.
		               fontTipView.setDisplayName(selectedFont.displayName);
		               fontTipView.setSize(selectedFont.size);
		               animateViewVisibility(fontTipView, R.anim.push_up_in, 300, true);
		               forceHideSoftKeyboard();
	            }
			}
		}

		@Override
		public void onInputLayoutChanged(boolean isNeedChanged) {
			// True shifts the image so the caption clears both the keyboard and the input bar;
			// false returns to the centered margins.
			if (isNeedChanged) {
				adjustLayoutForInput(keyboardHeight + textInputView.getHeight(),300,false);
			}else {
				adjustLayoutForInput(0,300, true);
			}
		}

		@Override
		public void onCloseEditor() {
			closeTextEditor();
		}
	};
	
	/**
	 * Runs on every layout pass of keyboardContainer's tree, which includes the keyboard appearing
	 * or disappearing.
	 */
	ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener=new ViewTreeObserver.OnGlobalLayoutListener(){

		@Override
		public void onGlobalLayout() {
           // Measures only while keyboardContainer is visible, which means only while editing.
           if (keyboardContainer.getVisibility() == View.VISIBLE) {
        	   runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					checkKeyboardHeight();
				}
			});
           }
		}};
	
	/**
	 * Cleared when adjustLayoutForInput starts and set when a lift animation ends or no lift is
	 * needed; checkKeyboardHeight closes the editor on a keyboard drop only when it is true, so
	 * readings taken before the lift has finished just hide the input bar.
	 */
	private boolean animationDone = false;
	
	/**
	 * Cancel abandons the edit; accept exports through one of three paths chosen by directShare
	 * and directSave.
	 */
	ProEidtActionBarView.OnAcceptListener actionBarListener = new ProEidtActionBarView.OnAcceptListener() {
		
		@Override
		public void onCancel() {
			finishEditing();
		}

		@Override
		public void onAccept() {
			// Accept is ignored while the loading mask is up, while the library covers the image,
			// or when there is no usable bitmap.
			if (indicatorMask.getVisibility() == View.VISIBLE) {
        		
        		return;
        	}
			
			if (libraryView != null && libraryView.getVisibility() == View.VISIBLE) {
				return;
			}
			
            if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                return;
            }
            
            if (directShare) {
            	// handle sharing...
            	showLoading(true, "");
        		// Rendering runs off the UI thread because the ARGB_8888 output has full source
        		// size; for example, 3000x4000 is 48,000,000 bytes.
        		new Thread(new Runnable() {

        			@Override
        			public void run() {
        				try {
        					
        					Bitmap bmp = renderComposedBitmap(sourceBitmap.getWidth(),sourceBitmap.getHeight());
        					
        					File file = BitmapSaver.saveToFile(bmp);

        					// If the file cannot be written, a toast is shown and the activity
        					// stays open.
        					if (file == null) {
        						runOnUiThread(new Runnable() {
        							@Override
        							public void run() {

        								Toast.makeText(ProEditZongYiActivity.this, R.string.photo_share_save_fail, Toast.LENGTH_SHORT).show();

        								showLoading(false, "");
        							}
        						});
        					} else {

        						// The saved path is passed to BitmapSaver.scanMedia, and then the
        						// share screen opens with the file URI as a string extra.
        						BitmapSaver.scanMedia(file.getAbsolutePath(), ProEditZongYiActivity.this);

        						final Uri fileUri = Uri.fromFile(file);

        						runOnUiThread(new Runnable() {
        							@Override
        							public void run() {
        								showLoading(false, "");

        								Intent intent = new Intent(ProEditZongYiActivity.this, NewPhotoShareActivity.class);
        								intent.putExtra("PhotoShareActivity_ToShareImageUri", fileUri.toString());

        								startActivity(intent);
        							}
        						});

        					}
        					
        				} catch (Exception e) {
        					// Any exception on this path hides the loading mask and closes the
        					// activity with a fade.
        					runOnUiThread(new Runnable() {
        						@Override
        						public void run() {
        							showLoading(false, "");
        							finish();
        							overridePendingTransition(0, R.anim.alpha_opaque_transparent);
        						}
        					});
        				}
        			}
        		}).start();
            	
            }else if (!directSave) {
            	// Default path: PhotoSaver stores the image, and success returns RESULT_OK to the
            	// caller.
            	EventLogger.logEvent("zimu");
                showLoading(true,"");
                
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final Bitmap bmp = renderComposedBitmap(sourceBitmap.getWidth(),sourceBitmap.getHeight());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // renderComposedBitmap returns null when rendering failed; in that
                                // case the mask is simply hidden.
                                if (bmp != null) {
                                    PhotoSaver.getInstance().saveBitmap(bmp, new PhotoSaver.ImageSessionListener() {

                                        @Override
                                        public void onSuccess() {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    dismissLoading();
                                                    setResult(Activity.RESULT_OK);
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
                                                    showLoading(false, "");
                                                    Toast.makeText(VideoStickerCamApplication.appContext, getString(R.string.save_image_fail_tip), Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        }
                                    });
                                }else {
                                    showLoading(false,"");
                                }
                            }
                        });
                    }
                }).start();
           }else {
        	   // directSave path: write the file into StoragePaths.SAVE_DIR and reopen the camera
        	   // activity with that file name and the ProEditTemp flag.
        	   FlurryAgent.logEvent("PhotoSave_Zongyi");
        	   showLoading(true, "");
        	   new Thread(new Runnable() {
				
				@Override
				public void run() {
					 final Bitmap bmp = renderComposedBitmap(sourceBitmap.getWidth(),sourceBitmap.getHeight());
					 if (bmp != null) {
						 try {
							 // A write exception is printed, and the mask is hidden so the user
							 // can try again.
							 final String filename = BitmapFileWriter.writeBitmap(StoragePaths.SAVE_DIR, bmp);
							 runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									Intent it = new Intent(ProEditZongYiActivity.this, VideoStickerCamActivity.class);
				                    it.putExtra("FileName", filename);
				                    it.putExtra("ProEditTemp", true);
				                    startActivity(it);
				                    finish();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									 showLoading(false, "");
								}
							});
						}
					 }else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showLoading(false, "");
							}
						});
					}
				}
			}).start();
           }
      
            
		}
	};
	
	/**
	 * Receives the decoded image started by cropImages.
	 */
	ImageLoadTask.LoadCallback cropListener = new ImageLoadTask.LoadCallback() {

        @Override
        public void StartProcessing(int index) {

        }

        @Override
        public void DidProcessed(ArrayList<Bitmap> bitmaps,
                                 int count) {
        	showLoading(false,"");
            // cropImages passes a single URI, so only the first result is used.
            Bitmap bmp = bitmaps.get(0);

            // A failed decode ends editing and shows a toast; a success replaces sourceBitmap and
            // builds the layout.
            if (bmp == null) {
                finishEditing();
                Toast.makeText(getApplicationContext(), R.string.error_crop_image, Toast.LENGTH_SHORT).show();
            } else {
                sourceBitmap = bmp;
                layoutImage();
            }
        }
    };
	
	/**
	 * Handles events from library cells: loading feedback, selection, refresh and close.
	 */
	TZiMuViewCell.ZiMuCellListener zimuItemListener = new TZiMuViewCell.ZiMuCellListener() {

		@Override
		public void onLoadStart() {
            showLoading(true,"");
		}

		// A selection closes the library and adds the caption with its animation flag set to true.
		@Override
		public void onZiMuSelected(TZiMuResInfo info, boolean isNew) {
			showLoading(false,"");
			if (info != null && composeView != null) {
				animateLibraryOut(true);

                composeView.addZiMuWithInfo(info,true);
			}
		}

		@Override
		public void onLoadFinished(boolean isSuccess) {
            showLoading(false,"");
		}

		// needRequest asks for a network refresh, which is skipped while a request is already
		// running; otherwise the view reloads its current data.
		@Override
		public void onRefresh(boolean needRequest) {
			if (needRequest) {
				if (canRequestLibrary) {
					requestZimuLibrary();
				}	
			}else {
				libraryView.reload();
			}
			
		}

		@Override
		public void onCloseLibrary() {
			animateLibraryOut(true);
		}
		
	};
	
    /**
     * Views are found first because the intent handling and the library setup below use them; the
     * library must be set up before requestZimuLibrary, since parsing writes into libraryView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pro_edit_zongyi);

        maskView = findViewById(R.id.maskview);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputVisible) {
                    closeTextEditor();
                }
            }
        });

        glContainer = findViewById(R.id.gl_container);
        bannerContainer = findViewById(R.id.bannerContainerID);

        FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams)glContainer.getLayoutParams();
        // On screens that are not large, the banner is hidden and a 5 dp top margin is used;
        // layoutImage later adds its centering offsets to these margins.
        if (!ImageSizeUtil.shouldShowAd(this)) {
            rlp.topMargin = DensityUtil.dip2px(this, 5);
            bannerContainer.setVisibility(View.GONE);
        }

        actionBarView = findViewById(R.id.proEidtActionBarView);
        actionBarView.setActionBarTitle("");

        indicatorMask = findViewById(R.id.indicate_mask);
        progressBar = findViewById(R.id.progressBar);
        progressLabel = findViewById(R.id.progressLabel);
        fontTipView = findViewById(R.id.custom_fontdownloadview);
        fontTipView.setListener(fontTipListener);

        libraryView = findViewById(R.id.mainlibraryview);
        showLoading(false,"");

        addButton = findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showZimuLibrary();
            }
        });

        keyboardContainer = findViewById(R.id.keyboard_bottom_contianer);
        textEditor = findViewById(R.id.textEditor);
        textInputView = findViewById(R.id.custom_text_input_view);
        textInputView.setTCustomTextInputListener(textInputListener);
        // Registered once; the listener itself filters on keyboardContainer's visibility.
        keyboardContainer.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        textInputView.clearFocus();

        actionBarView.setOnAcceptListener(actionBarListener);

        // Reads the share flag, the save flag, the image URI and the optional caption id to
        // preload.
        if (getIntent() != null){
            Intent it = getIntent();
            this.directShare = it.getBooleanExtra(directShareExtraKey, false);

            directSave = it.getBooleanExtra("KISDERECTEDTOSAVE_STRING", false);

            String uriString = it.getStringExtra("KIMAGEURI");
            initialResId = it.getIntExtra("KDOWNLOADRESID", -1);

           // With directSave and a URI, the image is decoded from that URI instead of being loaded
           // as the default image.
           if (directSave && uriString != null) {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse(uriString));

				cropImages(uris);
            }
        }

        this.jsonCache = VideoStickerCamApplication.dataCache;
        setupLibraryView();
        requestZimuLibrary();

        // Outside directSave, the image comes from getSourceBitmap on a worker thread.
        if (!directSave) {
            loadDefaultImage();
        }

        // After a successful share broadcast, a style id that is non-empty and not "0" is
        // reported, and the library is reloaded.
        shareReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equalsIgnoreCase("ACTION_MAG_MATERIAL_SHARETOWECHAT")) {
                    boolean success = intent.getBooleanExtra("sharesucceed", false);
                    if (success) {
                        String infoShareStyleId = intent.getStringExtra("shareInfoStyleId");
                        if (infoShareStyleId != null && infoShareStyleId.length() > 0 && !infoShareStyleId.equalsIgnoreCase("0")) {
                            ShareReporter.reportShare(infoShareStyleId);
                        }
                        libraryView.reload();
                    }
                }
            }
        };

        registerShareReceiver();
    }
  
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    protected void registerShareReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MAG_MATERIAL_SHARETOWECHAT");
        registerReceiver(shareReceiver, filter);
    }
    
    /**
     * Lifts textInputView by the given number of pixels above the bottom of its parent, so it sits
     * on top of the keyboard.
     */
    public void setInputBottomMargin(int keyboardHeight){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)textInputView.getLayoutParams();
        lp.bottomMargin = keyboardHeight;
        textInputView.requestLayout();
    }
    
    /**
     * Hides the font tip, the keyboard and both input containers, then hides the caption's label
     * line.
     */
    public void closeTextEditor(){
    	inputVisible = false;
        animateViewVisibility(fontTipView, R.anim.push_up_out, 300, false);
        
        if (keyboardHeight > 0) {
        	hideSoftKeyboard(textInputView.getEditText());
		}else {
			hideSoftKeyboard(textEditor);
		}
        
        keyboardContainer.setVisibility(View.INVISIBLE);
        textInputView.setVisibility(View.INVISIBLE);
        composeView.setLabelLineHidden();
    }
    
	/**
	 * Treats the gap between the screen height and the visible window frame as the keyboard
	 * height.
	 */
	private void checkKeyboardHeight() {
		Rect visibleFrame = new Rect();
		keyboardContainer.getWindowVisibleDisplayFrame(visibleFrame);
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// For example, a 1920 px screen whose visible frame spans 0..1100 gives 820, which is over
		// 100 and so counts as a keyboard; gaps of 100 px or less are treated as no keyboard.
		int heightDifference = screenHeight - (visibleFrame.bottom - visibleFrame.top);
		Log.e("ZongYiActivity","keyboardheight "+ heightDifference);

		if (heightDifference > 100) {
			
			// True only on the first measurement, when the layout has not yet been lifted for the
			// keyboard.
			boolean isNeedSetView = keyboardHeight == 0;
			
			keyboardHeight = heightDifference;
			setInputBottomMargin(keyboardHeight);
			textInputView.setVisibility(View.VISIBLE);
			// The first time, while the hidden textEditor still holds focus, the image is lifted
			// and focus moves to the bar's EditText 10 ms later; on later passes focus moves at
			// once.
			if (isNeedSetView && textEditor.isFocused()) {
				adjustLayoutForInput(keyboardHeight+textInputView.getHeight(),300,false);
				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						textInputView.getEditText().requestFocus();
					}
				}, 10);
				
			}else {
				textInputView.getEditText().requestFocus();
			}
			
		}else {
			
			// With no keyboard, the bar is hidden right away, but the editor is closed only after
			// a lift animation has finished.
			textInputView.setVisibility(View.INVISIBLE);
			
			if (animationDone) {
				if (keyboardHeight > 0) {
					hideSoftKeyboard(textInputView.getEditText());
				}else {
					hideSoftKeyboard(textEditor);
				}
	            
	            keyboardContainer.setVisibility(View.INVISIBLE);
	            textInputView.setVisibility(View.INVISIBLE);
	            composeView.setLabelLineHidden();
			}
			
		}

	}
	
	/**
	 * The keyboard is requested only if the view actually takes focus.
	 */
	private void showSoftKeyboard(View view) {
		view.setFocusableInTouchMode(true);
		if (view.requestFocus()) {
			Log.e(logTag, "showSoftKeyboard");
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**
	 * The argument is not used; every hide goes through forceHideSoftKeyboard.
	 */
	private void hideSoftKeyboard(View v) {
		forceHideSoftKeyboard();
	}
	
	/**
	 * Clears focus on both editors, then hides the keyboard using the window's token.
	 */
	private void forceHideSoftKeyboard() {
		try{

			textEditor.clearFocus();
			textInputView.clearFocus();
			
			Log.e(logTag, "forceHideSoftKeyBoard");
			InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			// Any exception here is printed and then ignored.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

		}catch(Exception e){
            e.printStackTrace();
		}
		
	}
	
	/**
	 * Decodes the given URIs asynchronously, capped at ImageSizeUtil's maximum resolution, and
	 * delivers the result to cropListener.
	 */
	private void cropImages(ArrayList<Uri> uris) {
		 try {
            cropTask = new ImageLoadTask();
            cropTask.setCallback(cropListener);
            cropTask.setImageUris(uris);
            
            cropTask.setMaxResolution(ImageSizeUtil.getMaxImageSize(-1));
            cropTask.execute(uris);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * The library starts hidden with the bundled default list, so it has content before any
     * network response arrives.
     */
    private void setupLibraryView() {
        libraryView.setItemClickListener(zimuItemListener);
        libraryView.initWithImageWorker(getImageCache());
        libraryView.setIsFinishLoad(false);
        
        libraryView.handleData(ZiMuResourceManager.getInstance().getDefaultList());
        libraryView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * The loading label stays up until the bitmap is fetched and layoutImage runs on the UI
     * thread.
     */
    private void loadDefaultImage() {
        showLoading(true, VideoStickerCamApplication.appContext.getString(R.string.loading));

        new Thread(new Runnable(){
            @Override
            public void run() {
                sourceBitmap = getSourceBitmap();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showLoading(false,"");
                        layoutImage();
                    }
                });
            }
        }).start();
    }
    
    /**
     * Fits glContainer to the bitmap inside the area left by its margins, stacks the preview and
     * compose views in it, then either preloads the requested caption or prompts for one.
     */
    @SuppressLint("ShowToast")
	private void layoutImage(){
    	// With no bitmap, editing ends.
    	if (sourceBitmap == null) {
    		
    		Log.e("configView", "The bitmap is null");
    		finishEditing();
    		Toast.makeText(getApplicationContext(), "The bitmap is null", Toast.LENGTH_SHORT).show();
		}else {
			// Example: an area of 1080x1600 (aspect 0.675) and a 3000x2000 photo (aspect 1.5) make
			// width fill; height is 720, dH is 880, so the top and bottom margins each grow by
			// 440.
			bitmapAspect = (float)sourceBitmap.getWidth()/sourceBitmap.getHeight();
			FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams)glContainer.getLayoutParams();
			// Top gravity makes the margins alone position the container, so the added half-gaps
			// center it.
			rlp.gravity=Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			DisplayMetrics metric = getResources().getDisplayMetrics();
			float displayWidth = metric.widthPixels-(rlp.leftMargin+rlp.rightMargin);
			float displayHeight = metric.heightPixels-(rlp.topMargin+rlp.bottomMargin);
			viewAspect = displayWidth/displayHeight;

			float width,height;
			if (bitmapAspect > viewAspect) {
				width=displayWidth;
				height = width/bitmapAspect;
			} else {
				height=displayHeight;
				width=height*bitmapAspect;
			}
			scaleFactor = sourceBitmap.getWidth()/width;


			float dW = displayWidth - width;
			float dH = displayHeight - height;
			rlp.width=(int) width;
			rlp.height=(int) height;
			rlp.topMargin+=dH/2.0f;
			rlp.leftMargin+=dW/2.0f;
			rlp.bottomMargin+=dH/2.0f;
			rlp.rightMargin+=dW/2.0f;
			glContainer.setLayoutParams(rlp);
			
			// Saved after centering, so a reset in adjustLayoutForInput returns to this position.
			initialBottomMargin = rlp.bottomMargin;
			initialTopMargin = rlp.topMargin;
			
			// The preview and the compose view share the same size and center, with the compose
			// view added last so that it lies on top.
			FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(rlp.width,rlp.height);
			dlp.gravity=Gravity.CENTER;
			
			previewImageView = new ImageView(this);
			glContainer.addView(previewImageView, dlp);
			previewImageView.setImageBitmap(sourceBitmap);
			
			composeView = new TZiMuComposeView(this);
			composeView.setComposeViewListener(composeListener);
			glContainer.addView(composeView,dlp);

            // A valid preloaded id adds that caption after 10 ms without animation; an unknown id
            // or no id shakes the add button instead.
            if (initialResId != -1) {
            	final TZiMuResInfo webResInfo = ZiMuResourceManager.getInstance().findById(this.initialResId);
                if (webResInfo != null && composeView != null) {
                	new Handler().postDelayed(new Runnable() {
        				
        				@Override
        				public void run() {
        					composeView.addZiMuWithInfo(webResInfo, false);
        				}
        			}, 10);
                }else {
                	shakeAddButton();
                }
            }else {
                shakeAddButton();
            }
           
		}
    }
    
    /**
     * Falls back to PhotoSaver's current bitmap when there is no live sourceBitmap.
     */
    public Bitmap getSourceBitmap(){
        return sourceBitmap != null && !sourceBitmap.isRecycled() ? sourceBitmap : PhotoSaver.getInstance().getCurrentBitmap();
    }
    
    /**
     * Only the animated form does anything; every caller here passes true.
     */
    private void animateLibraryOut(boolean isAnimation){
        if (libraryView.getVisibility() != View.INVISIBLE
                && !libraryAnimating) {

            if (isAnimation) {
                try {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
                    libraryView.startAnimation(animation);

                    libraryAnimating = true;

                    // The view is hidden after 300 ms, and the libraryAnimating flag blocks repeat
                    // calls until then.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            libraryView.setVisibility(View.INVISIBLE);
                            libraryAnimating = false;
                        }
                    }, 300);
                }catch (Exception e){

                }
            }
        }
    }
    
    /**
     * The ad banner is created only on large screens, where onCreate left its container visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (ImageSizeUtil.shouldShowAd(this)) {
            FotoAdFactory.createAdBanner(this, this.bannerContainer);
        }

        PageTracker.getInstance().logPageView(VideoStickerCamApplication.appContext,"综艺字幕页面");
    }
    
	@Override
	protected void onDestroy() {

        this.unregisterReceiver(this.shareReceiver);

		super.onDestroy();
		
		// The callback is detached so that a decode finishing after destruction does not reach
		// this activity.
		if (cropTask != null) {
			cropTask.setCallback(null);
		}
	}
	
	/**
	 * Back closes, in order, the library, then the input bar (also undoing the lift), and only
	 * then the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (libraryView.getVisibility() == View.VISIBLE) {
				animateLibraryOut(true);
			}else if (this.textInputView != null && this.textInputView.getVisibility() == View.VISIBLE) {
                this.textInputView.setVisibility(View.INVISIBLE);
                this.adjustLayoutForInput(0,300,true);
            }else {
				finishEditing();
				ret = super.onKeyDown(keyCode, event);
			}
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
    
    /**
     * Returns RESULT_CANCELED; the fade transition is used only when the screen was not opened for
     * directSave.
     */
    private void finishEditing(){
        setResult(RESULT_CANCELED);
        finish();
        
        if (!directSave) {
        	overridePendingTransition(0, R.anim.alpha_opaque_transparent);
		}
    }
    
    /**
     * The mask visibility set here is also what onAccept checks to ignore taps while busy.
     */
    private void showLoading(boolean isShow,String tip){
        if (isShow) {
            indicatorMask.setVisibility(View.VISIBLE);
            progressLabel.setText(tip);
        } else {
            indicatorMask.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Created lazily on first use and then shared by the library view, with a PNG disk cache and
     * 5% of memory for the memory cache.
     */
    private ImageWorker getImageCache(){
        if (this.imageCache==null){
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, ImageCache.DEFAULT_CACHE_DIR);
            cacheParams.diskCacheEnabled = true;
            cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
            cacheParams.setMemCacheSizePercent(0.05f);
            this.imageCache = new ImageWorker(this,200);
            this.imageCache.init(getSupportFragmentManager(), cacheParams);
        }
        return  this.imageCache;
    }

    /**
     * Makes the library visible before animating it, so the slide-in is drawn.
     */
    private void showLibrary(boolean isAnimation){
        if (libraryView.getVisibility() != View.VISIBLE) {
            try {
            	
            	libraryView.setVisibility(View.VISIBLE);
            	
            	if (isAnimation) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
                    libraryView.startAnimation(animation);
                }
            }catch(Exception e){

            }
        }
    }
    
    /**
     * Reuses parsed items when there are any, and otherwise requests them; while a request is in
     * flight the view is told loading has not finished.
     */
    private void showZimuLibrary(){
        showLibrary(true);
        if (canRequestLibrary) {
        	if (zimuItems.size() > 0) {
        		libraryView.setIsFinishLoad(canRequestLibrary);
        		libraryView.handleData(zimuItems);
			}else {
				requestZimuLibrary();
			}
		}else {
			libraryView.setIsFinishLoad(false);	
		}
    }
    
    /**
     * Shakes the add button and, 1100 ms later, opens the library if it is still hidden.
     */
    private void shakeAddButton(){
        try {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake_y);
            addButton.startAnimation(animation);
            
            new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (libraryView.getVisibility() != View.VISIBLE) {
                        showZimuLibrary();
                    }
				}
			}, 1100);
        }catch (Exception e){

        }
    }
    
    /**
     * Loads the caption library from the JSON cache, and goes to the network only when the cache
     * is empty or fails to parse.
     */
    @SuppressLint("ShowToast")
	private void requestZimuLibrary(){
     
        // Without a network, the view is marked as finished so that it stops waiting, and it keeps
        // its current data.
        if (!DensityUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
        	canRequestLibrary = true;
            libraryView.setIsFinishLoad(canRequestLibrary);
        } else {
        	
        	boolean isNeedRequest;

            JSONObject jsonObject = jsonCache.getJsonObject("json_zimuLibrary");
            if (jsonObject != null) {
                isNeedRequest = !parseLibraryResponse(jsonObject);
            }else {
                isNeedRequest = true;
            }
        	
            if (isNeedRequest) {
                String requestURL = ImageSizeUtil.getZimuLibraryUrl();
                JsonHttpClient client = new JsonHttpClient();
                client.setTimeout(20 * 1000);

                // Cleared for the length of the request; both response handlers set it again.
                canRequestLibrary = false;
                
                FlurryAgent.logEvent("ZiMuRequestStart");

                client.get(VideoStickerCamApplication.appContext, requestURL, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        // Any response, even a non-200 one, allows a new request.
                        canRequestLibrary = true;

                        if (statusCode == 200 && response != null) {
                            boolean isSuccess = parseLibraryResponse(response);

                            // Only data that parses successfully replaces the cached copy, which
                            // is stored with a lifetime of 300 in DataCache's units.
                            if (isSuccess) {
                                jsonCache.remove("json_zimuLibrary");
                                jsonCache.putJson("json_zimuLibrary", response, 300);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorResponse) {
                        // On failure the view is marked as finished and the status code is logged
                        // as an event.
                        canRequestLibrary = true;
                        libraryView.setIsFinishLoad(canRequestLibrary);

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("errorcode", "" + statusCode);
                        FlurryAgent.logEvent("ZiMuRequestFailed", map);

                        if (errorResponse != null) {
                            Log.v("tag", "tagonFailure errorResponse:" + errorResponse);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Returns true only when the data array has entries, and rebuilds zimuItems from them plus the
     * local item. For example, three entries with one that cannot be parsed give two items plus
     * the local one. An empty array shows the default list and returns false, and any exception
     * also returns false.
     */
    private boolean parseLibraryResponse(JSONObject response) {
        boolean isSuccess = false;
        try {
            canRequestLibrary = true;
            isSuccess = false;

            // An object with no keys returns false without touching the view.
            if (!(response instanceof JSONObject && response.length() > 0)) {
                return isSuccess;
            }

            JSONArray dataArray = JsonUtil.getJsonArray(response, "data");
            if (dataArray == null || dataArray.length() <= 0) {
                libraryView.setIsFinishLoad(canRequestLibrary);
  
                libraryView.handleData(ZiMuResourceManager.getInstance().getDefaultList());
                return isSuccess;
            }

            // The list is cleared only after non-empty data is confirmed, so a bad response keeps
            // the old items.
            zimuItems.clear();
            if (dataArray != null && dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject jsonObject = JsonUtil.getJsonObject(dataArray, i);
                    if (jsonObject != null && jsonObject instanceof JSONObject) {
                        ZiMuType typeInfo = ZiMuTypeParser.parse(jsonObject);
                        if (typeInfo != null) {
                            zimuItems.add(typeInfo);
                        }
                    }
                }
            }
            zimuItems.add(ZiMuResourceManager.getInstance().getLocalItem());

            // The view is updated only while it is visible; otherwise showZimuLibrary pushes
            // zimuItems when it next opens.
            if (libraryView.getVisibility() == View.VISIBLE && zimuItems.size() > 0) {
                libraryView.setIsFinishLoad(canRequestLibrary);
                libraryView.handleData(zimuItems);
            }
            
            isSuccess = true;

        } catch (Exception e) {
        }

        return isSuccess;
    }
    
    /**
     * bottom is the height in pixels that must stay clear at the bottom of the container's parent;
     * reset ignores it and animates back to initialBottomMargin.
     */
    private void adjustLayoutForInput(int bottom, int duration, boolean reset) {
    	if (this.composeView != null) {
    		FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams)glContainer.getLayoutParams();
			
			// Position of the caption's bottom measured in the same frame as bottom: the
			// container's bottom margin plus the value the compose view reports.
			int textBottomToView = clp.bottomMargin+composeView.getCurZiMuViewBottom();
	    	

            animationDone = false;
	    	if (reset) {
	    		
	    		// Example: a current bottom margin of 400 and an initial one of 200 give dH of
	    		// -200, so the top margin grows by 200, the bottom margin shrinks by 200, and the
	    		// animation starts 200 px higher and slides down into place.
	    		int dH = (initialBottomMargin-clp.bottomMargin);
	    		clp.topMargin-=dH;
	    		clp.bottomMargin+=dH;
		    	
	    		glContainer.requestLayout();
	    		
	    		Animation ani = new TranslateAnimation(0f, 0f, dH, 0f);
	    		ani.setDuration(duration);
	    		glContainer.startAnimation(ani);
	    	}else {
	    		// Moves only when the caption would be covered; when it already clears bottom,
	    		// nothing moves and the editor may close at once.
	    		if (bottom >= textBottomToView) {
		    		// Example: bottom 900 (keyboard 800 plus bar 100) against 700 (margin 200 plus
		    		// caption 500) lifts the container by 200 px, and the animation starts it 200
		    		// px lower so it glides up.
		    		int dH = (bottom-textBottomToView);
		    		clp.topMargin-=dH;
		    		clp.bottomMargin+=dH;
			    	
		    		glContainer.requestLayout();
		    		
		    		Animation ani = new TranslateAnimation(0f, 0f, dH, 0f);
		    		ani.setDuration(duration);
		    		glContainer.startAnimation(ani);

                    ani.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animationDone = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
				} else {
					animationDone = true;
				}
			}
		}
	}
    
    /**
     * Animates a view in or out, and sets its final visibility when the animation ends.
     */
    private void animateViewVisibility(final View view, int anim, long animTime, final boolean isShowView){
 
        try {
            // Does nothing when the view is already in the requested state, so repeated hide calls
            // do not replay the animation.
            if ( view == null || (view.getVisibility() == View.VISIBLE && isShowView) || (view.getVisibility() == View.INVISIBLE && !isShowView)) {
                return;
            }

            // The view is made visible before a show animation starts, otherwise the animation
            // would not be drawn.
            if (view.getVisibility() == View.INVISIBLE && isShowView) {
                view.setVisibility(View.VISIBLE);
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
                    }else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animation);
        }catch (Exception e){

        }
    }
	
	/**
	 * Composes the export on a worker thread: the source at its own size, with the overlay
	 * rendered at scaleFactor drawn over it at the origin.
	 */
	private Bitmap renderComposedBitmap(int width, int height){
		Bitmap bmp = null;
		try {

			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(4);

			// The source is drawn unscaled, so the output matches sourceBitmap's pixels, given
			// that the caller passes its width and height.
			canvas.drawBitmap(sourceBitmap, 0, 0, paint);

			// The compose view renders its decorations scaled by scaleFactor, so screen positions
			// map onto full-resolution coordinates.
			Bitmap composeBmp = composeView.saveDecorationViewAsBmp(scaleFactor);

			canvas.drawBitmap(composeBmp, 0, 0, paint);
		} catch (Exception e) {
			// Exceptions and OutOfMemoryError are both logged, and the result is null.
			Crashlytics.logException(e);
			bmp = null;
		} catch (OutOfMemoryError e) {
			Crashlytics.logException(e);
			bmp = null;
		}

		return bmp;
	}
	
	/**
	 * Dismisses loadingDialog when there is one and drops the reference, so a second call does
	 * nothing.
	 */
	private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
	
	
	
}
