import java.util.Vector;

/**
 * Stand-in for the game's server, which this program cannot reach. It relays a chat line back
 * to the table, as the server does for everyone at it, and keeps the player's friend list.
 */
public class GameServer
{
    private final Vector friends = new Vector();

    public void sendText(String text, PokerTableCanvas table)
    {
	table.addLogMessage(text, false);
    }

    public void addFriend(String name, PokerTableCanvas table)
    {
	if (friends.contains(name))
	{
	    table.addLogMessage(name + " is already on your friendlist", true);
	    return;
	}
	friends.addElement(name);
	table.addLogMessage(name + " added to your friendlist", true);
    }
}
