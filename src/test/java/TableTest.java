/*
 * Plays hands against the bots through key presses and reads the table and game state by
 * reflection. The cases share one MIDlet, and since their order is not fixed each opens a fresh
 * table, letting openTable or its own check end one left running.
 */
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, and playing hands against the three bots, through the running MIDlet */
public class TableTest extends Phone
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
	start(null);
    }

    /**
     * The game's own stacks array, so writing to it changes the game.
     */
    private static int[] stacks()
    {
	return (int[]) get(BaseCanvas.manager.game, "stacks");
    }

    private static int sum(int[] values)
    {
	int sum = 0;
	for (int i = 0; i < values.length; i++)
	    sum += values[i];
	return sum;
    }

    private static Vector log(PokerTableCanvas table)
    {
	return (Vector) get(table, "logLines");
    }

    @Test
    public void startsOnTheTableChoiceAndOpensATable() throws Exception
    {
	if (top().id != 8)
	    BaseCanvas.manager.game.requestStop();
	waitFor(() -> top().id == 8);
	// Three opponent profiles and Exit.
	assertEquals(4, ((Vector) get(top(), "items")).size());
	assertFalse(BaseCanvas.manager.publicTable);
	// Painting the table choice and then the table fails the case if either throws.
	paint();
	PokerTableCanvas table = openTable();
	paint();
	assertEquals(1, BaseCanvas.manager.screens.size());
    }

    @Test
    public void blindsArePostedAndYourCardsDealt() throws Exception
    {
	PokerTableCanvas table = openTable();
	assertTrue(log(table).contains("New Game started"));
	byte[] cards = ((byte[][]) get(table, "holeCards"))[0];
	assertEquals(2, cards.length);
	assertTrue(cards[0] != 0 && cards[1] != 0);
	// small and big blind
	assertEquals((int) get(table, "startStack") + 300, sum(stacks()) + (int) get(BaseCanvas.manager.game, "pot"));
	assertTrue(sum((int[]) get(BaseCanvas.manager.game, "totalBets")) >= 3);
    }

    @Test
    public void yourTurnTakesTheMenuOrKeys1To3() throws Exception
    {
	PokerTableCanvas table = openTable();
	// a turn with chips already in this round, as a blind
	waitForTurn(table);
	// Folds with key 3 until a turn comes with chips already committed this round; waitForTurn
	// deals on when a hand ends.
	while ((int) get(table, "committed") == 0)
	{
	    key('3');
	    waitForTurn(table);
	}
	String[] menu = (String[]) get(table, "menuItems");
	assertTrue(menu[0], menu[0].startsWith("1:Call +"));
	assertTrue(menu[1], menu[1].startsWith("2:Raise +"));
	assertEquals("3:Fold", menu[2]);
	// left to the second entry and fire: the raise, charged as the entry says
	BaseCanvas.manager.game.delay = 1000;
	int stack = stacks()[0];
	while ((int) get(table, "menuIndex") != 1)
	    key(LEFT);
	key(FIRE);
	// "2:Raise +" is 9 characters, so "2:Raise +20" would give 20 as the charge.
	assertEquals(stack - Integer.parseInt(menu[1].substring(9)), stacks()[0]);
	assertEquals(((int[]) get(BaseCanvas.manager.game, "roundStarts"))[0], (int) get(table, "committed"));
	// key 1 calls what "1:Call" says
	BaseCanvas.manager.game.delay = 5;
	waitForTurn(table);
	BaseCanvas.manager.game.delay = 1000;
	menu = (String[]) get(table, "menuItems");
	stack = stacks()[0];
	key('1');
	// Check costs nothing; otherwise the amount follows the 8 characters of "1:Call +".
	assertEquals(stack - (menu[0].equals("1:Check") ? 0 : Integer.parseInt(menu[0].substring(8))), stacks()[0]);
	// key 3 folds
	BaseCanvas.manager.game.delay = 5;
	waitForTurn(table);
	key('3');
	// A folded seat has state -1.
	assertEquals(-1, ((int[]) get(BaseCanvas.manager.game, "seatStates"))[0]);
	assertEquals("Folded", ((String[]) get(table, "actionLabels"))[0]);
    }

    @Test
    public void handGoesThroughTheStreetsToAShowdownThatPaysThePot() throws Exception
    {
	PokerTableCanvas table = openTable();
	PokerTable game = BaseCanvas.manager.game;
	int chips = (int) get(table, "startStack") + 300;
	for (int hand = 0; ; hand++)
	{
	    // call on each of your turns until the hand ends
	    while (true)
	    {
		waitFor(() -> (int) get(table, "phase") == 3 || (int) get(table, "phase") == 1 && (int) get(table, "actingSeat") == 0);
		if ((int) get(table, "phase") == 3)
		    break;
		key('1');
	    }
	    int[] states = (int[]) get(game, "seatStates");
	    // Counts seats still in the hand, occupied and not folded; with fewer than two there was
	    // no showdown.
	    int inHand = 0;
	    for (int i = 0; i < 4; i++)
		if (states[i] != -1 && ((String[]) get(game, "names"))[i] != null)
		    inHand++;
	    if (inHand < 2)
	    {   // everyone else folded: no showdown, try the next hand
		assertTrue(hand < 20);
		newHand(table);
		continue;
	    }
	    Vector lines = log(table);
	    // The log must hold Flop after the deal, then 4th and 5th street in order.
	    int flop = lines.lastIndexOf("Flop");
	    assertTrue(lines.toString(), flop > lines.lastIndexOf("New Game started") && lines.lastIndexOf("4th street") > flop
		&& lines.lastIndexOf("5th street") > lines.lastIndexOf("4th street"));
	    // the winning hand is named and every hand still in is shown
	    int best = 0;
	    byte[][] shown = (byte[][]) get(table, "holeCards");
	    for (int i = 0; i < 4; i++)
		if (states[i] != -1)
		{
		    best = Math.max(best, ((int[]) get(game, "handStrengths"))[i]);
		    assertTrue(shown[i][0] != 0 && shown[i][1] != 0);
		}
	    // The last log line names the strongest hand among the seats still in.
	    assertEquals(PokerTable.handName(best), lines.lastElement());
	    // the pot is paid out, an odd chip of a split aside, and your stack reported
	    assertEquals(chips, sum(stacks()) + (int) get(game, "pot"));
	    // Up to two chips of a split may stay in the pot.
	    assertTrue((int) get(game, "pot") < 3);
	    // Your stack is reported to GameMidlet as its score.
	    assertEquals(stacks()[0], BaseCanvas.manager.score);
	    return;
	}
    }

    @Test
    public void newHandDealsAgainWithTheNextDealerAndWithoutBustedPlayers() throws Exception
    {
	PokerTableCanvas table = openTable();
	waitForTurn(table);
	key('3');
	waitFor(() -> (int) get(table, "phase") == 3);
	// Busts seat 2; the expected dealer skips it, so dealer 1 would give 3 and dealer 3 would give
	// 0.
	stacks()[2] = 0;
	int dealer = (int) get(table, "dealerSeat");
	do
	    dealer = (dealer + 1) % 4;
	while (dealer == 2);
	newHand(table);
	assertTrue(log(table).contains("Shuffling cards"));
	assertEquals(dealer, (int) get(table, "dealerSeat"));
	assertNull(((String[]) get(table, "playerNames"))[2]);
	assertNotEquals(0, ((byte[][]) get(table, "holeCards"))[0][0]);
    }

    @Test
    public void firstKeyHidesTheIntroAndKey7ShowsTheStacks() throws Exception
    {
	PokerTableCanvas table = openTable();
	assertTrue((boolean) get(table, "showIntro"));
	key('7');
	assertFalse((boolean) get(table, "showIntro"));
	// The stacks message stays on screen for more than 2 and at most 2.5 seconds.
	long shown = (long) get(table, "messageUntil") - System.currentTimeMillis();
	assertTrue(shown > 2000 && shown <= 2500);
    }
}
