// Stand-in for androidx.media3.ui.PlayerView: a plain FrameLayout that holds the player and tracks its
// playback controller's visibility: shown on request, hidden again after the show timeout. Nothing is
// decoded, so no video or controller bar is drawn.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private int controllerShowTimeoutMs = 5_000;
    private boolean controllerVisible;
    private final Runnable hideController = () -> controllerVisible = false;

    public PlayerView(Context context) { super(context); }

    public Player getPlayer() { return player; }

    public void setPlayer(Player player) { this.player = player; }

    /** There is no controller bar to hold the button. */
    public void setShowSubtitleButton(boolean show) {}

    public int getControllerShowTimeoutMs() { return controllerShowTimeoutMs; }

    public void setControllerShowTimeoutMs(int ms) { controllerShowTimeoutMs = ms; }

    public boolean isControllerFullyVisible() { return controllerVisible; }

    public void showController() {
        controllerVisible = true;
        removeCallbacks(hideController);
        if (controllerShowTimeoutMs > 0) postDelayed(hideController, controllerShowTimeoutMs);
    }
}
