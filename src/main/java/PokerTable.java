import java.util.Random;
import java.util.Stack;
import java.util.Vector;

/**
 * Runs the table on its own thread; state 4 is final and ends that thread.
 */
public final class PokerTable implements PlayerControl, Runnable
{
    /**
     * Simplified texas hold-em logic:
     * At showdown, the player with the best 5-card hand out of his hole cards and the
     * community cards wins.
     * Raise amounts are fixed: pre-flop&flop:$2, turn&river:$4.
     * Bots raise at most twice per betting round.
     *
     * Simplified poker AI logic:
     * Pre-flop:     Decide by whether the hole cards are a pair or suited.
     * Later rounds: Decide by strength of the best hand.
     */
    private static final int[][] preFlopOdds = { {60,98},{35,90} };
    /**
     * Rows per hand strength: 0 straight or better, 1 two pair or three of a kind, 2 at most one
     * pair. Each row is {raise below, call below} on a roll of 0 to 99.
     */
    private static final int[][] oddsMid       = { {75,80},{70,80},{60,70} };
    private static final int[][] oddsLoose     = { {80,90},{70,88},{50,70} };
    private static final int[][] oddsTight     = { {85,95},{40,90},{15,45} };
    /**
     * Indexed by profile: 0 mid, 1 loose, 2 tight.
     */
    private static final int[][][] oddsProfiles = new int[][][] { oddsMid, oddsLoose, oddsTight };

    /** Shared card deck. It is made smaller as the game progresses. */
    private static Stack deck;

    /** Global rng for the game */
    private static Random random = new Random();

    /** Time delay during various actions. By default normal, reduced in speedup mode. */
    public int delay = 1000;
    /** Total pot thus far. */
    private int pot = 0;
    /** Player whose turn it is */
    private int turn = 0;
    /** The cards are encoded into a byte as: SSSS RRRR where S is suit and R is rank. */
    private final byte[][] holeCards = new byte[4][2];
    /** Community cards. Only the first {@code round} of them are shown. */
    private final byte[] communityCards = new byte[5];
    /** Reference to the view presenting the game */
    private PokerTableCanvas view;
    /** The current dealer */
    private int dealer;
    /**
     * Current bet state of each player. Negative values are special states:
     * -1 folded, -2 called, -3 checked, -4 big blind, -5 small blind.
     */
    private int[] seatStates = new int[4];
    /** How many raises have occurred during the current round */
    private int raises = 0;
    /** The AI profile used for simulating opponents */
    private final int profile;
    /** Current betting round: 0, 3, 4 or 5, the number of shown community cards. */
    private int round;
    /** Main game state machine: 0 new hand, 1 players deciding, 3 waiting, 4 stopped. */
    private int state = 3;

    /** Stacks of each player */
    private int[] stacks = {100,100,100,100};

    /** Amount each player has put in during the current betting round. */
    private int[] roundStarts = new int[4];
    /** Total bet by each player during this hand, so far. */
    private int[] totalBets = new int[4];
    /** Best hand for each player, as encoded by evaluateHand. */
    private int[] handStrengths = new int[4];

    /** Player names */
    private String[] names = new String[] { "You", "Slick Rick", "Jinxy", "Tiny Tut" };
    /** The bet to match in the current betting round. */
    private int currentBet;

    /** Player's name */
    private String playerName;

    /** The game canvas, which shows an error and ends the game */
    private BadazGame midlet;

    /**
     * Start the game with a specific profile as opponent AI: 0: mid, 1: loose, 2: tight
     */
    public PokerTable(int profile, int startingStack, String playerName, BadazGame midlet)
    {
	this.profile = profile;
	// Only the human's stack is set here; the bots always start with 100.
	this.stacks[0] = startingStack;
	this.playerName = playerName;
	this.midlet = midlet;
    }

    /**
     * The view must be ready when the game begins
     */
    public final void begin(PokerTableCanvas view)
    {
	this.view = view;
	this.view.recordStartStack(stacks[0]);
	this.view.seatPlayer(playerName, 0, Math.abs(random.nextInt()) % 30 + 1);
	for (int i = 0; i < 4; i++)
	    this.view.seatPlayer(names[i], i, Math.abs(random.nextInt()) % 30 + 1);

	// dealNewHand advances the button one seat before dealing.
	this.dealer = Math.abs(random.nextInt()) % 4;
	dealNewHand();

	Thread thread = new Thread(this);
	thread.start();
    }

    private static byte dealCard()
    {
	Byte card = (Byte)deck.pop();
	return card.byteValue();
    }

    private static Stack buildDeck()
    {
	Stack newDeck = new Stack();

	for(int suit=0; suit <= 3; suit++)
	    for(int rank=1; rank <=13; rank++) // ace is 1 !
	    {
		byte card = makeCard(suit, rank);
		newDeck.addElement(new Byte(card));
	    }

	// shuffle
	for (int i = 0; i < newDeck.size() * 2; i++)
	{
	    // Each pass moves a random card to a random place: 104 moves for 52 cards.
	    int current = Math.abs(random.nextInt()) % newDeck.size();
	    Object tmp = newDeck.elementAt(current);
	    newDeck.removeElementAt(current);
	    newDeck.insertElementAt(tmp, Math.abs(random.nextInt()) % newDeck.size());
	}

	return newDeck;
    }

    /**
     * Value of a 5-card hand: the hand category in the top byte, below it the ranks of the
     * cards in 5-bit groups, most significant first. If two hands have the same category,
     * the ranks decide.
     */
    private static int evaluateHand(byte[] hand)
    {
	// Expects exactly 5 cards: the flush test counts 5 of a suit, and the value packs 5 ranks.
	Vector sorted = new Vector();
	byte[] rankCount = new byte[15]; // ace counts as both 1 and 14
	byte[] suitCount = new byte[4];
	for (int i = 0; i < hand.length; i++)
	{
	    byte tmp = hand[i];
	    Byte current = new Byte(tmp);
	    int rank = rankOf(tmp);
	    rankCount[rank]++;
	    if (rank == 1)
	    {
		rank = 14;
		rankCount[rank]++;
	    }
	    suitCount[suitOf(tmp)]++;

	    // Insert sorted
	    boolean inserted = false;
	    // Keeps cards in descending rank, ace high. After an append, elementAt(j) is the card just
	    // added, which is not higher than itself, so it is not inserted twice.
	    for (int j = 0; inserted == false; j++)
	    {
		if (j >= sorted.size())
		{   // last
		    sorted.addElement(current);
		    inserted = true;
		}
		Byte sc = (Byte)sorted.elementAt(j);
		int targetRank = rankOf(sc.byteValue());
		if (targetRank == 1) targetRank = 14;
		if (rank > targetRank)
		{
		    sorted.insertElementAt(current, j);
		    inserted = true;
		}

	    }
	}
	boolean straight = false;
	// Needs five neighbouring counts of exactly 1; the ace sits at both 1 and 14, so both
	// A-2-3-4-5 and 10-J-Q-K-A are found.
	for (int i = 0; i < rankCount.length - 4 && straight == false; i++)
	    straight = rankCount[i] == 1 && rankCount[i+1] == 1 && rankCount[i+2] == 1 && rankCount[i+3] == 1 && rankCount[i+4] == 1;
	boolean flush = suitCount[0] == 5 || suitCount[1] == 5 || suitCount[2] == 5 || suitCount[3] == 5;

	// Count quadruplets, triplets, pairs
	int[] setCount = new int[5];
	int highestAmount = 0;
	// Starts at 2 so an ace is counted once, as 14.
	for (int i = 2; i < rankCount.length; i++)
	{
	    setCount[rankCount[i]]++;
	    highestAmount = Math.max(rankCount[i],highestAmount);
	}

	// For low straights, Ace is actually low. Move it to the end.
	if (straight && rankCount[1] == 1 && rankCount[5] == 1)
	{
	    sorted.addElement(sorted.elementAt(0));
	    sorted.removeElementAt(0);
	}

	// if there are pairs or higher, move them to the front
	if (highestAmount > 1)
	{
	    Vector sorted2 = new Vector();	
	    Vector rest = new Vector();	
	    for (int i = 0; i < sorted.size(); i++)
	    {
		Byte cbyte = (Byte)sorted.elementAt(i);
		int rank = rankOf(cbyte.byteValue());
		if (rank == 1) rank = 14;
		if (rankCount[rank] == highestAmount)
		    sorted2.addElement(cbyte);
		else
		    rest.addElement(cbyte);
	    }
	    for (int i = 0; i < rest.size(); i++)
		sorted2.addElement(rest.elementAt(i));
	    sorted = sorted2;
	}

	// E.g. pair K K 9 5 2: 13<<20 + 13<<15 + 9<<10 + 5<<5 + 2, plus 0x02000000. The rank part
	// stays below 0x01000000.
	int value = 0;
	for (int i = 0; i < sorted.size(); i++)
	{
	    byte card = ((Byte)sorted.elementAt(i)).byteValue();
	    int rank = rankOf(card);
	    if (rank == 1) rank = 14;
	    value += rank << (5 * (4-i));

	}

	// After sorting, only 10-J-Q-K-A has a 10 as fifth card; a wheel has its ace last.
	if (straight && flush && rankOf(((Byte)sorted.elementAt(4)).byteValue()) == 10) // royal flush
	    value += 0x12000000;
	else if (straight && flush) // straight flush
	    value += 0x10000000;
	else if (setCount[4] == 1) // 4-card set/quads
	    value += 0x0e000000;
	else if (setCount[3] == 1 && setCount[2] == 1) // full house
	    value += 0x0c000000;
	else if (flush) // flush
	    value += 0x0a000000;
	else if (straight) // straight
	    value += 0x08000000;
	else if (setCount[3] == 1) // 3-card set/triple
	    value += 0x06000000;
	else if (setCount[2] == 2) // 2-pair
	    value += 0x04000000;
	else if (setCount[2] == 1) // pair
	    value += 0x02000000;
	return value;
    }
    private static int handCategory(int value) { return value & 0xFF000000; }

    /**
     * Create a new card
     */
    private static byte makeCard(int suit, int rank)
    {
	// Suit in the high nibble, rank in the low: suit 2, rank 12 gives 0x2C.
	return (byte)((suit << 4) + rank);
    }

    public static int rankOf(byte card)
    {
	return card & 0x0F;
    }

    public static int suitOf(byte card)
    {
	return card >> 4;
    }

    /** The human player's action: 2 fold, 3 call, 4 raise */
    public final void act(int bet)
    {
	applyAction(bet, 0);
    }

    /** Fold, call or raise */
    private void applyAction(int action, int player)
    {
	switch (action)
	{
	    case 2: // fold
		seatStates[player] = -1;
		break;
	    case 3: // call, or check when nothing was bet
		seatStates[player] = currentBet == 0 ? -3 : -2;
		break;
	    case 4: // raise
		raises++;
		// The raise is 2 in the pre-flop (round 0) and flop (round 3), 4 later.
		currentBet += round != 0 && round != 3 ? 4 : 2;
		seatStates[player] = currentBet;
		// A raise beyond the stack becomes all-in and lowers the bet to match: put in 2, stack 3,
		// bet 6 becomes 5.
		if (currentBet - roundStarts[player] > stacks[player])
		{
		    currentBet = roundStarts[player] + stacks[player];
		    seatStates[player] = currentBet;
		}
		break;
	}

	// charge player
	if (currentBet > roundStarts[player] && action != 2)
	{
	    int input = Math.min(currentBet - roundStarts[player], stacks[player]);
	    pot       += input;
	    stacks[player] -= input;
	    totalBets[player] += input;
	    roundStarts[player] = currentBet;
	}

	// isRoundOver checks from the next seat to act, so the turn moves first.
	nextSeat();

	if (isRoundOver())
	{
	    // Turn -1 makes the run loop skip the bots during the pause.
	    turn = -1;
	    updateView();
	    pause((long)delay * 2);

	    switch (round)
	    {
		case 0: // pre-flop is followed by the flop
		    round = 3;
		    break;
		case 5: // river
		    showdown();
		    return;
		default:
		    round++;
		    break;
	    }

	    for (int i = 0; i < seatStates.length; i++)
	    {
		// Folded seats stay folded; all others go back to 0, not yet acted.
		if (seatStates[i] != -1) seatStates[i] = 0;
		roundStarts[i] = 0;
	    }

	    raises      = 0;
	    currentBet  = 0;
	    turn = dealer;
	    nextSeat();

	}

	// The hand ends once at most one seat can still bet and that seat has matched the bet.
	if (countActive() <= 1 && roundStarts[turn] >= currentBet)
	    showdown();
	else
	    updateView();
    }

    private int countActive()
    {
	int count = 0;
	for (int i = 0; i< seatStates.length; i++)
	    if (names[i] != null && seatStates[i] != -1 && stacks[i] > 0) count++;
	return count;
    }

    /**
     * Open states are 0 (not acted), -4 (big blind's option) and, at another seat, a positive
     * raise not yet answered. A raise by the seat to act means everyone since has answered it.
     */
    private boolean isRoundOver()
    {
	boolean active = true;
	for (int i = 1; i <= 3; i++)
	{
	    int idx = (turn + i) % 4;
	    if (names[idx] == null) continue;
	    if (seatStates[idx] > 0 || seatStates[idx] == -4 || seatStates[idx] == 0) active = false;
	}
	if (seatStates[turn] == -4 || seatStates[turn] == 0) active = false;
	return active;
    }

    private void setState(int state)
    {
	// Stopped is final.
	if (this.state != 4) this.state = state;
    }

    private void showdown()
    {
	setState(3);
	delay = 1000;
	Vector winners = new Vector();

	int top = 0;
	int winner = 0;

	for (int i = 0; i < 4; i++)
	{ // Collect the players with the strongest hand
	    // handStrengths were computed at the deal from all five community cards.
	    if (seatStates[i] == -1 || names[i] == null) continue;
	    if (handStrengths[i] > top)
		winners.setSize(0);
	    if (handStrengths[i] >= top)
	    {
		winners.addElement(new Integer(i));
		top = handStrengths[i];
		winner = i;
	    }
	}
	int tempPot = pot;

	// With one winner:
	if (winners.size() == 1)
	{
	    // Calculate his side pot from those that preceded him.
	    int myPot = totalBets[winner];

	    // Other players return what is extra, and feed winner
	    for (int i = 0; i < 4; i++)
	    {
		if (i == winner) continue;
		// The winner takes at most his own total from each player; the rest goes back. Winner bet
		// 10, other 30: 10 won, 20 returned.
		myPot += Math.min(totalBets[winner], totalBets[i]);
		stacks[i] += Math.max(totalBets[i] - totalBets[winner], 0);
	    }
	    stacks[winner] += myPot;
	    seatStates[winner] = myPot; // record winnings
	    pot = 0; // empty!
	}
	else
	{ // split the pot evenly between the winners
	    // Integer division: a remainder stays in pot, and dealNewHand does not clear it.
	    int mypot = winners.size() > 0 ? pot/winners.size() : 0;
	    for (int i = 0; i < 4; i++)
	    {
		if (winners.contains(new Integer(i)))
		{
		    stacks[i] += mypot;
		    seatStates[i] = mypot;
		    pot -= mypot;
		}
	    }
	}

	// Reset the state of all non-winners who did not fold.
	for (int i = 0; i < 4; i++)
	    if (winners.contains(new Integer(i)) == false && seatStates[i] != -1) seatStates[i] = 0;

	byte[][] shown = new byte[4][2];
	for (int i = 0; i < shown.length; i++)
	    for (int j = 0; j < shown[i].length; j++)
		shown[i][j] = holeCards[i][j];
	int numOfNames = 0;
	for (int i = 0; i<4; i++)
	    if (names[i] != null && seatStates[i] != -1)
		numOfNames++;
	// When a bot wins because everyone else folded, no cards are shown; 0x14000000 is above every
	// category, so handName gives "".
	if (numOfNames == 1 && winner != 0)
	{ // show no cards on non-showdown
	    top = 0x14000000;
	    shown = new byte[4][2];
	}
	view.showResults(shown,communityCards,stacks, tempPot, seatStates, top);
    }

    private void updateView()
    {
	// Pass only the community cards shown in this round
	byte[] communityShared = new byte[round];
	int[] stackShared = new int[4];
	System.arraycopy(communityCards, 0, communityShared, 0, round);
	System.arraycopy(stacks, 0, stackShared, 0, 4);
	view.onTableUpdate(seatStates, communityShared, 0x001FFFFF, turn, pot, currentBet, stackShared,false);
    }

    private void decideAction(int player)
    {
	// An all-in bot only calls or checks; it has nothing left to be charged.
	if (stacks[player] == 0)
	{
	    applyAction(3, player);
	    return;
	}

	int[] odds = null;
	switch (round)
	{
	    case 0: // pre-flop
		// Also true for a pair.
		boolean suited = rankOf(holeCards[player][0]) == rankOf(holeCards[player][1]) || suitOf(holeCards[player][0]) == suitOf(holeCards[player][1]);
		odds = preFlopOdds[suited ? 0 : 1];
		break;
	    case 3: // flop
	    case 4: // turn
	    case 5: // river
		{
		    // Bots judge the final hand, including community cards not yet shown.
		    int strength = 2;
		    if (handStrengths[player] > 0x04000000) strength--;
		    if (handStrengths[player] > 0x08000000) strength--;
		    odds = oddsProfiles[profile][strength];
		}
		break;
	}
	// E.g. mid profile, weak hand {60,70}: 0-59 raise, 60-69 call, 70-99 fold. A bot never folds
	// when nothing is bet.
	int luck = Math.abs(random.nextInt()) % 100;
	if (luck < odds[0] && raises < 2) // raise chance
	    applyAction(4, player);
	else if (luck < odds[1] || currentBet == 0) // call chance
	    applyAction(3, player);
	else // fold
	    applyAction(2, player);
    }

    /**
     * Expects 2 hole and 5 community cards; tries all 21 ways to leave out 2 of the 7.
     */
    private static int bestHandRank(byte[] hand, byte[] community)
    {
	// two hole cards plus five community cards
	byte[] fullHand = new byte[7];
	System.arraycopy(hand, 0, fullHand, 0, 2);
	System.arraycopy(community, 0, fullHand, 2, 5);

	// try all possible 5-card combinations and return the rank of the highest score
	byte[] testHand = new byte[5];
	int highestScore = 0;
	for (int i = 0; i < fullHand.length - 1; i++)
	{
	    for (int j = i + 1; j < fullHand.length; j++)
	    {   // leave out the cards at positions i and j
		int cursor = 0;
		for (int k = 0; k < fullHand.length; k++)
		    if (k == i || k == j) continue;
		    else
		    {
			testHand[cursor] = fullHand[k];
			cursor++;
		    }
		int score = evaluateHand(testHand);
		highestScore = Math.max(highestScore, score);
	    }
	}
	return highestScore;
    }

    public final void requestStop()
    {
	setState(4);
	synchronized (this)
	{
	    // Wakes pause() so the run loop sees state 4 without waiting out the delay.
	    this.notifyAll();
	}
    }

    /**
     * Main logic executor
     */
    public final void run()
    {
	try
	{

	    while(true)
	    {
		switch (state)
		{
		    case 4: // stopped
			view.release();
			view = null;
			return;
		    case 0: // new hand
			dealNewHand(); // will push the state forward as well
			break;
		    case 1: // players deciding
			{
			    int player = turn;
			    // Seat 0 is the human, who acts through act(); -1 is the pause between rounds.
			    if (player == 0 || player == -1)
				break;
			    pause(delay);
			    decideAction(player);
			}
			break;
		}
		pause(delay);
	    }
	}
	catch (Throwable e)
	{
	    ((GameMidlet)midlet).show(null, new BaseCanvas(200, 1), true);
	    midlet.showError("PG", null, "PG", e, false);
	    ((GameMidlet)midlet).exitGame();
	    return;
	}
    }

    /** Deal the next hand: the run loop's state 0 */
    public final void startHand()
    {
	setState(0);
    }

    public final void speedUp()
    {
	// showdown sets the delay back to 1000.
	delay = 100;
    }

    /**
     * Deal a new hand to everyone from the shared deck.
     */
    private void dealNewHand()
    {
	// deck is static and null only before the first hand, which is dealt without a pause.
	if (deck != null)
	{
	    pause(2500);
	}
	deck = buildDeck();
	// First, send community cards
	for (int i = 0; i < communityCards.length; i++)
	    communityCards[i] = dealCard();
	// Then hole cards, process some state info
	for (int i = 0; i < holeCards.length; i++)
	{
	    totalBets[i] = 0;

	    for (int j = 0; j < holeCards[i].length; j++)
		holeCards[i][j] = dealCard();

	    handStrengths[i] = bestHandRank(holeCards[i], communityCards);

	    // Busted players leave the table for good.
	    if (stacks[i] == 0 && names[i] != null) // Kill dead players
	    {
		view.playerLeft(i);
		names[i] = null;
	    }
	}

	// Advance dealer button one seat
	do
	{
	    dealer = (dealer + 1) % 4;
	    turn = dealer;
	} while (names[dealer] == null || stacks[dealer] == 0);
	
	setState(1);

	view.startHand(0, dealer, holeCards[0], 1);

	for (int i = 0; i < 4; i++)
	{
	    if (stacks[i] == 0) names[i] = null;
	    seatStates[i] = 0;
	    roundStarts[i] = 0;
	    totalBets[i] = 0;
	}

	nextSeat();
	// small blind
	seatStates[turn] = -5;
	// Blinds are capped at the stack; the small blind sits after the dealer.
	roundStarts[turn] = Math.min(1, stacks[turn]);
	// totals
	totalBets[turn] = roundStarts[turn];
	stacks[turn] -= roundStarts[turn];
	pot += roundStarts[turn];

	nextSeat();
	// big blind
	seatStates[turn] = -4;
	roundStarts[turn] = Math.min(2, stacks[turn]);
	// totals
	totalBets[turn] = roundStarts[turn];
	stacks[turn] -= roundStarts[turn];
	pot += roundStarts[turn];

	nextSeat();

	// all initialized
	raises      = 0;
	// Matches the big blind.
	currentBet  = 2;
	round       = 0;
	updateView();
    }

    private void nextSeat()
    {
	// calculate next player: once round the table at most, as all who are left may be all-in
	int start = turn;
	// Skips empty, broke and folded seats; broke seats are marked checked so they never hold a
	// round open. Stops after one lap.
	do
	{
	    turn = (turn + 1) % 4; 
	    if (stacks[turn] == 0)
		seatStates[turn] = -3;
	} while ((names[turn] == null || stacks[turn] == 0 || seatStates[turn] == -1) && turn != start);
    }

    public static String handName(int value)
    {
	switch(handCategory(value))
	{
	    case 0: return "Nothing"; 
	    case 0x02000000: return "A pair"; 
	    case 0x04000000: return "Two pair"; 
	    case 0x06000000: return "Three of a kind"; 
	    case 0x08000000: return "Straight"; 
	    case 0x0a000000: return "Flush"; 
	    case 0x0c000000: return "Full house"; 
	    case 0x0e000000: return "Four of a kind"; 
	    case 0x10000000: return "Straight flush"; 
	    case 0x12000000: return "Royal flush"; 
	}
	return ""; 
    }


    /**
     * Force this thread to sleep for given amount of time
     */
    private void pause(long howLong)
    {
	synchronized (this)
	{
	    // Waits on this object so requestStop can cut it short; interrupts are ignored.
	    try {this.wait(howLong);}
	    catch (InterruptedException ie) {}
	}
    }
}
