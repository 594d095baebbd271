package com.brinedor.beautyui.gpuimage.sample.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.brinedor.beautyui.newui.FotoMakeUpActivity;
import com.brinedor.beautyui.newui.SelfieCaptureFragment;
import com.brinedor.tiezhicam.VideoStickerCaptureFragment.EnumTakePhotoState;

import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.AppSettings;
import unnamed.CameraActivityCallback;
import unnamed.CaptureFragmentListener;

/**
 * The start of the camera screens: shows a capture fragment, SelfieCaptureFragment unless
 * EXTRA_CAPTURE_FRAGMENT names another, and does what the fragment asks of its host. The selfie
 * camera's photo opens the makeup editor above it; a photo from the other fragments finishes it
 * with RESULT_OK and the photo's URI as the result's data.
 */
public class ActivityCameraNew extends FragmentActivity implements CameraActivityCallback, CaptureFragmentListener {

    /** The capture fragment's simple or full class name. */
    public static final String EXTRA_CAPTURE_FRAGMENT = "capture_fragment";

    private static final String[] CAPTURE_FRAGMENTS = {
            "com.brinedor.beautyui.newui.SelfieCaptureFragment",
            "com.brinedor.beautyui.newui.CaptureForPhotoFragment",
            "com.brinedor.tiezhicam.VideoStickerCaptureFragment"};

    /** What a photo is picked for; the request code is the ordinal. */
    public enum SELECT_CAM_PHOTO_USE {
        STICKER_SWIPEFACE, FACESWAP_NEW
    }

    private BeautyCameraGLSurfaceView cameraView;
    private Fragment captureFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(EXTRA_CAPTURE_FRAGMENT);
            if (name == null) {
                name = CAPTURE_FRAGMENTS[0];
            }
            for (String fragmentName : CAPTURE_FRAGMENTS) {
                if (fragmentName.endsWith("." + name)) {
                    name = fragmentName;
                }
            }
            captureFragment = Fragment.instantiate(this, name);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, captureFragment).commit();
        } else {
            captureFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    public void setCameraView(BeautyCameraGLSurfaceView cameraView) {
        this.cameraView = cameraView;
    }

    /** Volume keys go to the selfie camera's onVolumeKey. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && captureFragment instanceof SelfieCaptureFragment) {
            ((SelfieCaptureFragment) captureFragment).onVolumeKey(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Starts an image pick whose result goes to the capture fragment's onActivityResult. */
    @Override
    public void selectCamPhoto(SELECT_CAM_PHOTO_USE use) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        captureFragment.startActivityForResult(intent, use.ordinal());
    }

    @Override
    public void onOpenAlbum() {
        selectCamPhoto(SELECT_CAM_PHOTO_USE.STICKER_SWIPEFACE);
    }

    /** Turns the stored rotation of the current camera a quarter further; the fragment applies it on resume. */
    @Override
    public void onCorrectClick() {
        String key = cameraView.isFrontFacing() ? AppSettings.KEY_FRONT_CAMERA_ROTATION : AppSettings.KEY_BACK_CAMERA_ROTATION;
        AppSettings.putInt(key, this, (AppSettings.getInt(key, this, 0) + 90) % 360);
    }

    @Override
    public void onSwitchCamera() {
        cameraView.switchCamera();
        if (captureFragment instanceof SelfieCaptureFragment) {
            // the other camera previews: the selfie camera's switch cover comes down and its opening animation plays
            ((SelfieCaptureFragment) captureFragment).setSwitchCamVisibility(View.GONE);
            ((SelfieCaptureFragment) captureFragment).restartBeginAnim();
        } else {
            findViewById(R.id.view_switchcam_use).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTouchFocus() {
        cameraView.autoFocus();
    }

    /** The fragment sizes the preview itself; the host has nothing around it to fit. */
    @Override
    public void onPreviewSizeChanged(int width, int height) {
    }

    @Override
    public void onPhotoReady(EnumTakePhotoState state, String filterName, float softenLevel, String uri, boolean isFrontFacing, boolean isFromCamera) {
        // source 1 is the photo that PhotoSaver keeps from the camera, source 2 the picked URI
        startActivity(new Intent(this, FotoMakeUpActivity.class)
                .putExtra(FotoMakeUpActivity.sourceFromKey, isFromCamera ? 1 : 2)
                .putExtra(FotoMakeUpActivity.selectedImageUriKey, uri));
    }

    @Override
    public void onPhotoReady(String uri) {
        setResult(RESULT_OK, new Intent().setData(Uri.parse(uri)));
        finish();
    }

    @Override
    public void onImagePicked(EnumTakePhotoState state, String filterName, float softenLevel, String uri, boolean isFrontFacing, boolean isFromCamera, int requestCode) {
        onPhotoReady(uri);
    }
}
