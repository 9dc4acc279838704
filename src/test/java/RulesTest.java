import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the hands rest on: hand values, the pot at the showdown, the end of a betting round and of a hand */
public class RulesTest extends Phone
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
	start(null);
    }

    /** Cards as rank and suit letters: "As Td 9h 2c" */
    private static byte[] cards(String text)
    {
	String[] names = text.split(" ");
	byte[] cards = new byte[names.length];
	for (int i = 0; i < names.length; i++)
	    cards[i] = (byte) ("cdhs".indexOf(names[i].charAt(1)) << 4 | " A23456789TJQK".indexOf(names[i].charAt(0)));
	return cards;
    }

    private static int value(String hand) throws Exception
    {
	// A Class as the object means a static call with a null receiver.
	return (int) call(PokerTable.class, "evaluateHand", new Class[] {byte[].class}, cards(hand));
    }

    private static String name(String hand) throws Exception
    {
	return PokerTable.handName(value(hand));
    }

    @Test
    public void handCategories() throws Exception
    {
	assertEquals("Royal flush", name("Ts Js Qs Ks As"));
	assertEquals("Straight flush", name("9h Th Jh Qh Kh"));
	assertEquals("Straight flush", name("Ad 2d 3d 4d 5d"));
	assertEquals("Four of a kind", name("7c 7d 7h 7s 2c"));
	assertEquals("Full house", name("7c 7d 7h 2s 2c"));
	assertEquals("Flush", name("2c 7c 9c Jc Kc"));
	assertEquals("Straight", name("Ac 2d 3h 4s 5c"));
	assertEquals("Straight", name("Tc Jd Qh Ks Ac"));
	assertEquals("Three of a kind", name("7c 7d 7h Ks 2c"));
	assertEquals("Two pair", name("7c 7d Kh Ks 2c"));
	assertEquals("A pair", name("7c 7d Kh Qs 2c"));
	assertEquals("Nothing", name("7c 9d Kh Qs 2c"));
	// the best five of seven
	byte[] seven = cards("Ah Kh Qh Jh Th 2c 2d");
	// Two hole cards and five board cards. The pair of twos is not part of the best five.
	int best = (int) call(PokerTable.class, "bestHandRank", new Class[] {byte[].class, byte[].class},
		new byte[] {seven[5], seven[6]}, new byte[] {seven[0], seven[1], seven[2], seven[3], seven[4]});
	assertEquals("Royal flush", PokerTable.handName(best));
    }

    @Test
    public void tiesAndKickers() throws Exception
    {
	// the ace-low straight is the lowest
	assertTrue(value("Ac 2d 3h 4s 5c") < value("2c 3d 4h 5s 6c"));
	// The same pair is decided by the kickers: king over queen.
	assertTrue(value("Ac Ad Kh 7s 2c") > value("Ac Ad Qh Js Tc"));
	assertTrue(value("Kc Kd 3h 3s 2c") > value("Qc Qd Jh Js Ac"));
	assertTrue(value("Kc Kd 3h 3s 5c") > value("Kc Kd 3h 3s 4c"));
	// In a full house the three of a kind count before the pair.
	assertTrue(value("7c 7d 7h 2s 2c") > value("6c 6d 6h As Ac"));
	// same ranks in other suits tie
	assertEquals(value("Ac Ad Kh 7s 2c"), value("Ah As Kd 7c 2d"));
    }

    /**
     * A controller that only seats you, so nothing deals or acts behind the test.
     */
    private static final PlayerControl none = new PlayerControl()
    {
	public void begin(PokerTableCanvas view)
	{
	    view.seatPlayer("You", 0, 1);
	}
	public void act(int action) {}
	public void startHand() {}
    };

    /** A showdown with these bets and strengths; returns the stacks after it */
    private static int[] showdown(int[] stacks, int[] totalBets, int[] strengths, int[] states) throws Exception
    {
	// The stacks array is handed to the table and changed in place, so the same array comes back.
	PokerTable table = new PokerTable(0, stacks[0], "You", BaseCanvas.manager);
	set(table, "view", new PokerTableCanvas(60, BaseCanvas.manager, none));
	set(table, "stacks", stacks);
	set(table, "totalBets", totalBets);
	set(table, "handStrengths", strengths);
	set(table, "seatStates", states);
	int pot = 0;
	for (int i = 0; i < 4; i++)
	    pot += totalBets[i];
	set(table, "pot", pot);
	call(table, "showdown", new Class[0]);
	return stacks;
    }

    @Test
    public void potAtTheShowdown() throws Exception
    {
	// one winner takes it all; a folded better hand does not count
	assertArrayEquals(new int[] {130, 90, 90, 90}, showdown(new int[] {90, 90, 90, 90}, new int[] {10, 10, 10, 10},
		new int[] {5, 3, 1, 9}, new int[] {0, 0, 0, -1}));
	// side pot: the winner who bet less takes the same from each, the rest goes back
	assertArrayEquals(new int[] {30, 90, 90, 100}, showdown(new int[] {0, 70, 70, 100}, new int[] {10, 30, 30, 0},
		new int[] {5, 3, 1, 0}, new int[] {0, 0, 0, -1}));
	// split between equal hands
	assertArrayEquals(new int[] {105, 105, 90, 90}, showdown(new int[] {90, 90, 90, 90}, new int[] {10, 10, 10, 0},
		new int[] {5, 5, 1, 0}, new int[] {0, 0, 0, -1}));
    }

    private static boolean roundOver(int turn, int[] states) throws Exception
    {
	PokerTable table = new PokerTable(0, 100, "You", BaseCanvas.manager);
	set(table, "turn", turn);
	set(table, "seatStates", states);
	return (boolean) call(table, "isRoundOver", new Class[0]);
    }

    @Test
    public void bettingRoundEnds() throws Exception
    {
	// the big blind still has the option
	assertFalse(roundOver(2, new int[] {-2, -2, -4, -2}));
	assertTrue(roundOver(3, new int[] {-2, -2, -3, -2}));
	// a raise is answered by everyone before the round ends
	assertFalse(roundOver(3, new int[] {4, -2, -2, 0}));
	assertFalse(roundOver(2, new int[] {4, -2, 0, -2}));
	assertTrue(roundOver(0, new int[] {4, -2, -2, -2}));
	// folded seats do not hold it up
	assertTrue(roundOver(1, new int[] {-1, 4, -2, -1}));
    }

    /** A hand on the flop, nothing bet in it yet: the seats and their stacks */
    private static PokerTable flop(String[] names, int[] stacks) throws Exception
    {
	PokerTable table = new PokerTable(0, stacks[0], "You", BaseCanvas.manager);
	PokerTableCanvas view = new PokerTableCanvas(60, BaseCanvas.manager, none);
	set(view, "controller", table);
	set(table, "view", view);
	set(table, "names", names);
	set(table, "stacks", stacks);
	set(table, "round", 3);
	set(table, "state", 1);
	// Keeps applyAction's pauses short.
	table.delay = 1;
	return table;
    }

    /** A player's action (2 fold, 3 call, 4 raise) on a thread of its own, as the table's thread takes it */
    private static void act(PokerTable table, int player, int action) throws Exception
    {
	// Carries an exception from the action's thread back to the test.
	Exception[] failed = new Exception[1];
	Thread thread = new Thread(() ->
	{
	    try
	    {
		call(table, "applyAction", new Class[] {int.class, int.class}, action, player);
	    }
	    catch (Exception e)
	    {
		failed[0] = e;
	    }
	});
	// A daemon thread, so a hung action cannot keep the JVM alive. The join gives it 5 s.
	thread.setDaemon(true);
	thread.start();
	thread.join(5000);
	assertFalse("the action does not end", thread.isAlive());
	if (failed[0] != null)
	    throw failed[0];
    }

    @Test
    public void allIn() throws Exception
    {
	// heads-up, the bot goes all-in: you still answer it, and calling goes on to the showdown
	PokerTable table = flop(new String[] {"You", "Slick Rick", null, null}, new int[] {50, 1, 0, 0});
	act(table, 1, 4);
	assertEquals(1, get(table, "state"));
	assertEquals(0, get(table, "turn"));
	act(table, 0, 3);
	assertEquals(3, get(table, "state"));
	// everyone folds to a bot that is all-in: it takes the pot
	table = flop(new String[] {"You", "Slick Rick", "Jinxy", "Tiny Tut"}, new int[] {50, 1, 50, 50});
	act(table, 1, 4);
	act(table, 2, 2);
	act(table, 3, 2);
	act(table, 0, 2);
	assertEquals(3, get(table, "state"));
	// The pot holds only the bot's own chip, so its stack comes back to 1.
	assertEquals(1, ((int[]) get(table, "stacks"))[1]);
    }
}
