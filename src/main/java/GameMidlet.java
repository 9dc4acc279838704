import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas. It keeps the screen on show and the dialogs over it, paints them in that
 * order, hands each key to the top one, and every {@code timeout} ms makes their periodic call.
 */
public final class GameMidlet extends BadazGame implements Runnable
{
    /** The running MIDlet */
    public static MIDlet display;

    /** The screen on show, then the dialogs over it */
    final Vector screens = new Vector();
    /** The table being played, and its game */
    PokerTableCanvas table;
    PokerTable game;
    /** The player's chips, 0 for none */
    int score;
    private final GameServer server = new GameServer();
    private boolean running = true;

    public GameMidlet()
    {
	BaseCanvas.manager = this;
	publicTable = "true".equals(display.getAppProperty("Public-Table"));
	new Thread(this).start();
    }

    public static Image loadImage(int id)
    {
	try
	{
	    return Image.createImage("/" + id + ".png");
	}
	catch (IOException e)
	{
	    return null;
	}
    }

    public final byte[] loadData(int id)
    {
	InputStream in = getClass().getResourceAsStream("/" + id + ".dat");
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	try
	{
	    for (int b = in.read(); b != -1; b = in.read())
		out.write(b);
	    in.close();
	}
	catch (IOException e)
	{
	    return null;
	}
	return out.toByteArray();
    }

    /** Show a screen, or with replace false a dialog over the one on show */
    public final void show(BaseCanvas parent, BaseCanvas screen, boolean replace)
    {
	synchronized (screens)
	{
	    if (replace)
		screens.removeAllElements();
	    screens.removeElement(screen);
	    screens.addElement(screen);
	}
	refresh();
    }

    /** Close a dialog, by default the top one */
    public final void hideDialog(BaseCanvas dialog)
    {
	synchronized (screens)
	{
	    if (dialog == null && screens.size() > 1)
		dialog = (BaseCanvas) screens.lastElement();
	    if (dialog != screens.firstElement())
		screens.removeElement(dialog);
	}
	refresh();
    }

    public final void refresh()
    {
	repaint();
    }

    private BaseCanvas[] layers()
    {
	synchronized (screens)
	{
	    BaseCanvas[] layers = new BaseCanvas[screens.size()];
	    screens.copyInto(layers);
	    return layers;
	}
    }

    protected final void paint(Graphics g)
    {
	BaseCanvas[] layers = layers();
	g.setColor(0);
	g.fillRect(0, 0, getWidth(), getHeight());
	for (int i = 0; i < layers.length; i++)
	{
	    g.setClip(0, 0, getWidth(), getHeight());
	    layers[i].paint(g, i == layers.length - 1);
	}
    }

    protected final void keyPressed(int keyCode)
    {
	BaseCanvas[] layers = layers();
	if (layers.length == 0)
	    return;
	// the soft keys are 3 (choose) and 4 (back)
	int keyAction = keyCode == -6 ? 3 : keyCode == -7 ? 4 : getGameAction(keyCode);
	layers[layers.length - 1].handleKey(keyCode, keyAction);
	refresh();
    }

    /** The periodic calls */
    public final void run()
    {
	while (running)
	{
	    BaseCanvas.currentTime = System.currentTimeMillis();
	    BaseCanvas[] layers = layers();
	    for (int i = 0; i < layers.length; i++)
	    {
		if (layers[i].nextCall > BaseCanvas.currentTime)
		    continue;
		layers[i].nextCall = BaseCanvas.currentTime + layers[i].timeout;
		if (layers[i] instanceof TextDialog)
		    ((TextDialog) layers[i]).dismiss();
		else if (layers[i] instanceof PokerTableCanvas)
		    ((PokerTableCanvas) layers[i]).checkTurnTimeout();
	    }
	    try
	    {
		Thread.sleep(50);
	    }
	    catch (InterruptedException e)
	    {
	    }
	}
    }

    /** Screen 8: choose a table */
    public final void showScreen(BaseCanvas parent, int id, boolean replace)
    {
	show(parent, new ListScreen(id, "Choose a table", toVector(new Object[] {"Mid players", "Loose players", "Tight players", "Exit"})), replace);
    }

    public final void optionChosen(BaseCanvas screen, int index, String label)
    {
	switch (screen.id)
	{
	    case 8: // table choice: the index is the opponents' profile
		if (label.equals("Exit"))
		{
		    exitGame();
		    return;
		}
		game = new PokerTable(index, score != 0 ? score : 100, "You", this);
		table = new PokerTableCanvas(60, this, game);
		setActive(true);
		show(null, table, true);
		return;
	    case 62: // table menu
		hideDialog(screen);
		if (label.equals("7:Gold status"))
		    table.flashMessage();
		else if (label.endsWith("%"))
		    volume = (volume + 25) % 125;
		else if (label.equals("Leave table"))
		    table.showLeaveDialog();
		else if (label.equals("0:Chat"))
		    table.openChat();
		else if (label.equals("Add to friendlist"))
		    table.showFriendList(table);
		return;
	    case 59: // your results
		if (label.equals("Leave table"))
		    game.requestStop();
		break;
	    case 41: // chat
		if (label.equals("0:Write"))
		    table.showChatBox();
		else
		    table.closeChat();
		return;
	    case 10: // add to friendlist
		if (!label.equals("Back"))
		    server.addFriend(label, table);
		break;
	}
	hideDialog(screen);
    }

    public final void showSnakeMenu()
    {
	show(table, new SnakeMenu(), false);
    }

    public final void sendText(String text)
    {
	server.sendText(text, table);
    }

    public final void setScore(int score)
    {
	this.score = score;
    }

    public final void showError(String title, String message, String source, Throwable error, boolean retry)
    {
	error.printStackTrace();
	show(null, new TextDialog(201, title, (message != null ? message : source) + ": " + error), false);
    }

    /** Keep the screen lit while a table is played */
    public static void setActive(boolean active)
    {
	Display.getDisplay(display).flashBacklight(active ? Integer.MAX_VALUE : 0);
    }

    public final void exitGame()
    {
	running = false;
	display.notifyDestroyed();
    }
}
