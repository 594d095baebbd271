/*
 * Stand-in for the GL camera renderer (not rebuilt here). Each renderer owns one preview
 * texture name, given out in order as GL would, and the encoder that records its frames.
 */
package unnamed;

public class CameraRender {
    private static int lastTextureId = 0;
    private final int textureId;
    public VideoEncoder videoEncoder;

    public CameraRender() {
        synchronized (CameraRender.class) {
            textureId = ++lastTextureId;
        }
    }

    public int getTextureId() {
        return textureId;
    }
}
