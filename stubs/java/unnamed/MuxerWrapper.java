/*
 * Stand-in for the wrapper around the video codec's muxer (MediaMuxer, not rebuilt here).
 * The sticker camera only holds a reference to one.
 */
package unnamed;

public class MuxerWrapper {
}
