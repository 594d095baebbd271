/*
 * Stand-in for the video codec's encoder base class (MediaCodec, not rebuilt here).
 * Only the listener that tells a camera screen an encoder is ready or stopped is kept.
 */
package unnamed;

public abstract class MediaEncoder {

    public interface Listener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }
}
