package unnamed;

import com.brinedor.tiezhicam.VideoStickerCaptureFragment.EnumTakePhotoState;

/**
 * What the sticker capture fragment asks of the activity hosting it.
 */
public interface CaptureFragmentListener {

    void onOpenAlbum();

    void onSwitchCamera();

    void onTouchFocus();

    void onPreviewSizeChanged(int width, int height);

    void onImagePicked(EnumTakePhotoState state, String filterName, float softenLevel, String uri, boolean isFrontFacing, boolean isFromCamera, int requestCode);
}
