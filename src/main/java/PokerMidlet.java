import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone runs this MIDlet, which shows the game canvas with the table choice.
 */
public final class PokerMidlet extends MIDlet
{
    protected void startApp()
    {
	if (GameMidlet.display == this)
	    return; // resumed
	GameMidlet.display = this;
	GameMidlet game = new GameMidlet();
	game.setFullScreenMode(true);
	Display.getDisplay(this).setCurrent(game);
	game.showScreen(null, 8, true);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
