package com.brinedor.fotobeauty;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;

/**
 * The camera screen under the name the editors return to after a direct save: the camera host.
 */
public class VideoStickerCamActivity extends ActivityCameraNew {
}
