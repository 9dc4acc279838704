import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** PokerTable.run's error path; the MIDlet ends, so this runs in a JVM of its own */
public class ErrorPathTest extends Phone
{
    @Test
    public void anErrorInTheGameShowsOnABlankScreenAndEndsTheGame() throws Exception
    {
	start(null);
	openTable();
	GameMidlet game = BaseCanvas.manager;
	set(game.game, "view", null);
	game.game.startHand();
	waitFor(() -> !(boolean) get(game, "running"));
	// The error is shown over a screen with id 200 at the bottom of the stack.
	assertEquals(200, ((BaseCanvas) game.screens.elementAt(0)).id);
	assertTrue(((TextDialog) top()).text.indexOf("NullPointerException") >= 0);
	waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof PokerMidlet));
    }
}
