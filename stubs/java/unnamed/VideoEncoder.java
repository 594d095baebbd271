/*
 * Stand-in for the video codec's surface encoder (MediaCodec, not rebuilt here).
 * It records nothing: the renderer only hands it its EGL context and preview texture.
 */
package unnamed;

import android.opengl.EGLContext;

public class VideoEncoder extends MediaEncoder {
    public synchronized void setEglContext(EGLContext sharedContext, int textureId) {
    }
}
