import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The game's main canvas, as the table sees it. GameMidlet is the one in use.
 */
public abstract class BadazGame extends Canvas
{
    /** Sound volume in percent */
    public int volume = 100;
    /** A public table offers chat and the friend list through the game's server */
    public boolean publicTable;
    /** This program has no log-in: always false */
    public boolean loggedIn;

    public abstract void showSnakeMenu();

    /** Send a chat line to the table */
    public abstract void sendText(String text);

    /** Keep the player's chip count */
    public abstract void setScore(int score);

    public abstract void showScreen(BaseCanvas parent, int id, boolean replace);

    public abstract void showError(String title, String message, String source, Throwable error, boolean retry);

    public static Vector toVector(Object[] items)
    {
	Vector vector = new Vector(items.length);
	for (int i = 0; i < items.length; i++)
	    vector.addElement(items[i]);
	return vector;
    }
}
