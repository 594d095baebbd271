/*
 * Stand-in for the video codec's surface encoder (MediaCodec, not rebuilt here).
 * It keeps the renderer's EGL context and the texture that it is to record from.
 */
package unnamed;

import android.opengl.EGLContext;

public class VideoEncoder extends MediaEncoder {
    private EGLContext sharedContext;
    private int textureId;

    public synchronized void setEglContext(EGLContext sharedContext, int textureId) {
        this.sharedContext = sharedContext;
        this.textureId = textureId;
    }
}
