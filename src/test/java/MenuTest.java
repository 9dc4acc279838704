/*
 * Drives the table menu of a running table by key presses, reading the top screen through
 * reflection after each one, since optionChosen closes the menu before it acts.
 */
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The table menu, leaving the table, Skip and Play Snake, through the running MIDlet */
public class MenuTest extends Phone
{
    /**
     * One MIDlet serves every case in the class; openTable stops a table left running by an
     * earlier one.
     */
    @BeforeClass
    public static void startPhone() throws Exception
    {
	start(null);
    }

    private static Vector items()
    {
	return (Vector) get(top(), "items");
    }

    @Test
    public void menuShowsGoldStatusStepsTheVolumeAndGoesBack() throws Exception
    {
	PokerTableCanvas table = openTable();
	key('9');
	assertEquals(62, top().id);
	assertEquals("7:Gold status", items().elementAt(0));
	key(FIRE);
	assertSame(table, top());
	assertTrue((long) get(table, "messageUntil") > System.currentTimeMillis() + 2000);
	key('9');
	// The second entry shows the volume; choosing it steps it by (volume + 25) % 125, so 100
	// becomes 0.
	assertEquals("100%", items().elementAt(1));
	key(DOWN);
	key(FIRE);
	key('9');
	assertEquals("0%", items().elementAt(1));
	// Steps down to the Back entry, which matches no option of screen 62, so the menu just closes.
	while (!"Back".equals(items().elementAt((int) get(top(), "selected"))))
	    key(DOWN);
	key(FIRE);
	assertSame(table, top());
    }

    @Test
    public void leaveTableShowsYourResultsThenScreen8() throws Exception
    {
	PokerTableCanvas table = openTable();
	for (int leave = 0; leave < 2; leave++)
	{
	    key('9');
	    key(DOWN);
	    key(DOWN);
	    assertEquals("Leave table", items().elementAt(2));
	    key(FIRE);
	    assertEquals(59, top().id);
	    assertTrue(((TextDialog) top()).text.startsWith("Your results:\n"));
	    if (leave == 0)
	    {   // Back
		key(RIGHT);
		key(FIRE);
		assertSame(table, top());
	    }
	}
	// Fire now takes Leave table, which stops the game; the table choice returns and the game
	// drops its view.
	key(FIRE);
	waitFor(() -> top().id == 8);
	assertEquals(null, get(BaseCanvas.manager.game, "view"));
    }

    @Test
    public void afterYouFoldPlaySnakeAndSkip() throws Exception
    {
	PokerTableCanvas table = openTable();
	do
	{   // a fold that leaves the hand going on
	    waitForTurn(table);
	    // Slow bots keep the hand going while the fold is checked.
	    BaseCanvas.manager.game.delay = 1000;
	    key('3');
	}
	while ((int) get(table, "phase") != 2);
	assertEquals("Play Snake", ((String[]) get(table, "menuItems"))[(int) get(table, "menuIndex")]);
	key(FIRE);
	assertTrue(top() instanceof SnakeMenu);
	key(FIRE);
	assertSame(table, top());
	key(RIGHT);
	key(FIRE);
	assertEquals(100, BaseCanvas.manager.game.delay);
    }
}
