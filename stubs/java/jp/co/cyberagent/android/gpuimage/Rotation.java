/*
 * Stand-in for GPUImage's Rotation (part of the GL image renderer, not served as a package):
 * the turns the camera view can give its preview.
 */
package jp.co.cyberagent.android.gpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
