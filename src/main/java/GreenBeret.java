/*
 * Starts the game once: the first startApp makes a GameScreen current and runs it on its own
 * thread, and later calls return at once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GreenBeret extends MIDlet {
    static GreenBeret midlet;

    protected void startApp() {
        if (midlet == this) {
            return;
        }
        midlet = this;
        GameScreen screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
        new Thread(screen).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
