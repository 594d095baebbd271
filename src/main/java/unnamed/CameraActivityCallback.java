package unnamed;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.tiezhicam.VideoStickerCaptureFragment.EnumTakePhotoState;

/**
 * What the selfie and photo capture fragments ask of the activity hosting them.
 */
public interface CameraActivityCallback {

    void selectCamPhoto(ActivityCameraNew.SELECT_CAM_PHOTO_USE use);

    void onCorrectClick();

    void onSwitchCamera();

    void onTouchFocus();

    void onPreviewSizeChanged(int width, int height);

    void onPhotoReady(EnumTakePhotoState state, String filterName, float softenLevel, String uri, boolean isFrontFacing, boolean isFromCamera);

    void onPhotoReady(String uri);
}
