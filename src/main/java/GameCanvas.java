import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas {
    private final Main game;

    private long lastKeyTime = 0;

    GameCanvas(Main midlet) { this.game = midlet; }

    protected final void paint(Graphics g) {
        keepBacklightOn();
        game.paintFrame(g, getWidth(), getHeight());
    }

    protected final void showNotify() { game.resumeGame(); }

    protected final void hideNotify() { game.pauseGame(); }

    protected final void keyPressed(int key) {
        lastKeyTime = GameFlow.now();
        game.onKeyPressed(key);
    }

    protected final void keyReleased(int key) {
        game.onKeyReleased(key);
    }

    public final void requestRepaint() { repaint(); }

    /**
     * Keep display backlight on during active gameplay. The lights are
     * refreshed at most every five seconds, and no longer once a minute has
     * passed since the last input.
     */
    private final void keepBacklightOn() {
        // A key press resets the five-second refresh interval.
        long now = GameFlow.now();
        if (now - lastKeyTime < 5000) return;
        long t = game.getKeyTime();
        // t of 0 means no input was recorded yet, so the one-minute cutoff does not apply.
        if (t > 0 && now - t >= 60000) return;
        DeviceControl.setLights(0, 100);
        lastKeyTime = now;
    }
}
