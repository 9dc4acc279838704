/*
 * Plays a table started with the Public-Table attribute set, where chat lines go through the
 * game's server and back into the table's history and log, and the menu offers chat and the friend
 * list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A public table, set by the Public-Table attribute: chat and the friend list on the stand-in server */
public class PublicTableTest extends Phone
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
	start("public-table.jad");
    }

    @Test
    public void chatLineComesBackIntoTheHistory() throws Exception
    {
	PokerTableCanvas table = openTable();
	Display display = Display.getDisplay(GameMidlet.display);
	key('0');
	waitFor(() -> display.getCurrent() instanceof TextBox);
	TextBox box = (TextBox) display.getCurrent();
	box.setString("hello");
	// Fires the send command on the text box, as the phone would when the player confirms it.
	display().commandAction((Command) get(PokerTableCanvas.class, "sendCommand"), box);
	waitFor(() -> display.getCurrent() == BaseCanvas.manager);
	assertEquals("hello", ((Vector) get(table, "chatHistory")).elementAt(0));
	assertEquals("hello", ((Vector) get(table, "logLines")).lastElement());
	key('9');
	assertEquals("0:Chat", ((Vector) get(top(), "items")).elementAt(0));
	key(FIRE);
	assertEquals(41, top().id);
	assertEquals("hello", ((TextDialog) top()).text);
	// The second entry is not 0:Write, so the chat dialog closes.
	key(RIGHT);
	key(FIRE);
	assertSame(table, top());
    }

    @Test
    public void addToFriendlistHandsTheNameToTheServer() throws Exception
    {
	PokerTableCanvas table = openTable();
	key('9');
	key(DOWN);
	key(DOWN);
	// The third entry, Add to friendlist, lists the bots and Back; fire then adds the first name
	// through the server.
	key(FIRE);
	assertEquals(10, top().id);
	assertEquals("[Slick Rick, Jinxy, Tiny Tut, Back]", get(top(), "items").toString());
	key(FIRE);
	assertSame(table, top());
	assertEquals("Slick Rick added to your friendlist", ((Vector) get(table, "logLines")).lastElement());
    }
}
