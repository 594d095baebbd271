/*
 * Stand-in for the app's video recorder (GL renderer and video codec, not rebuilt here).
 * Only the callback that the sticker camera implements is kept.
 */
package unnamed;

public class VideoRecorder {

    public interface Callback {
        void k();
    }
}
