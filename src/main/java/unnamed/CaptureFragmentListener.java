package unnamed;

/**
 * What the sticker capture fragment asks of the activity hosting it. The capture state is the
 * fragment's EnumTakePhotoState.
 */
public interface CaptureFragmentListener {

    void onOpenAlbum();

    void onSwitchCamera();

    void onTouchFocus();

    void onPreviewSizeChanged(int width, int height);

    void onImagePicked(Enum<?> state, String filterName, float softenLevel, String uri, boolean isFrontFacing, boolean isFromCamera, int requestCode);
}
