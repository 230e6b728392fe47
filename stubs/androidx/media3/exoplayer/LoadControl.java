// Stand-in for androidx.media3.exoplayer.LoadControl: decides how far a player buffers ahead. The
// stand-in ExoPlayer buffers nothing ahead (it decodes nothing), so it asks its LoadControl nothing.
package androidx.media3.exoplayer;

public interface LoadControl {}
