import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the game's start. It creates the canvas once, whose constructor starts the game
 * thread, and shows it; its exit ends that thread's loop.
 */
public class cMIDlet extends MIDlet {
    static cMIDlet instance;
    static Game game;

    public cMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new Game();
        }
        game.show();
    }

    protected void pauseApp() {
    }

    /**
     * gameState -1 ends Game's loop. The loop's own exit calls this again, which only repeats the
     * state.
     */
    public void destroyApp(boolean unconditional) {
        if (Game.gameState != -1) {
            Game.gameState = -1;
            notifyDestroyed();
        }
    }
}
