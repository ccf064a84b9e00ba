import javax.microedition.midlet.MIDlet;

/**
 * MIDlet main class
 */
public class cMIDlet extends MIDlet
{
    // static cMIDlet instance
    public static cMIDlet instance;
    // static GameCanvas instance
    public static GameCanvas game;

    /**
     * singleton constructor
     */
    public cMIDlet()
    {
        instance = this;
        game = new GameCanvas();
    }

    /**
     * Called when all resources have been exhausted and the MIDlet should be destroyed.
     *
     * @param unconditional unconditionally flag
     */
    public final void destroyApp(boolean unconditional)
    {
        GameCanvas.collectGarbage();
        notifyDestroyed();
    }

    /**
     * Called when the MIDlet should release its resources and enter into a
     * suspended state in which it can be resumed later.
     */
    public final void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    /**
     * Called when the MIDlet should start or resume execution.
     */
    public final void startApp()
    {
        // startApp may be called before the constructor has created the canvas on another thread,
        // so it waits for it.
        while (game == null)
        {
            Thread.yield();
        }
        game.resume();
    }
}
