/*
 * Draws a four-seat poker table on a phone screen and turns key presses into the local player's
 * actions. A PlayerControl pushes state in through startHand, onTableUpdate, showResults,
 * seatPlayer and playerLeft. The canvas keeps its own copies of stacks, bets, pot, phase and the
 * acting seat, and rebuilds its soft-key menu with updateMenu after each change. performAction
 * takes the local player's chips and passes an action code to controller.act. Phase is 0 until a
 * hand is dealt, 1 while betting, 2 after the local player folds and 3 once results are shown.
 * Chat goes through a TextBox handled by commandAction, and status lines scroll in a log that
 * paint shortens by one line every 3.5 seconds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements CommandListener only for the chat TextBox. Other input arrives through handleKey.
 */
public final class PokerTableCanvas extends BaseCanvas implements CommandListener {
    /**
     * Used for the pot amount and set at the start of paint before the other draw helpers switch
     * fonts.
     */
    private static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Indexed by a seat's avatar number. drawStatus and appendPlayerLine cast the entry to a char
     * and place it after the "\013" prefix in drawText markup.
     */
    public static final int[] avatarIcons = {
            -1, 0, 1, 2, 3, 4, 5, 6,
            8, 9, 10, 11, 12, 18, 19, 20,
            21, 22, 23, 24, 25, 28, 29, 30,
            31, 32, 33, 34, 35, 36, 37, 38};
    private Image tableImage;
    private byte[] avatarData;
    private Image avatarImage;
    private Image highlightImage;
    /**
     * Flipped each time drawMenu paints the highlighted item. drawPlayers reads it, so the acting
     * player's marker flashes at the repaint rate.
     */
    private boolean blink;
    // the four seats from yours round the table: bottom left, top left, top right, bottom right
    private static final int[][] cardOffsets = {{22, 140}, {22, 94}, {175, 94}, {175, 140}};
    /**
     * Indexed by screen position, like cardOffsets. Position 0 is always the local player's seat.
     */
    private static final int[][] avatarOffsets = {{22, 212}, {22, 20}, {186, 20}, {186, 212}};
    /**
     * Top-left corner of the 12x12 marker for the acting player or the dealer, per screen
     * position.
     */
    private static final int[][] highlightOffsets = {{56, 212}, {56, 20}, {172, 20}, {172, 212}};
    /**
     * Sized for the longest menu, the four-entry betting menu of phase 1. Each slot is read for
     * the menu entry at the same index.
     */
    private final boolean[] menuEnabled = {true, true, true, true};
    private String[] menuItems = new String[0];
    /**
     * Horizontal shift kept between paints, used only when the whole menu is wider than the
     * 230-pixel strip.
     */
    private int menuScroll;
    private int menuIndex = 0;
    private int menuWidth;
    /**
     * One font line plus four pixels for the border drawn around each menu entry.
     */
    private static final int menuHeight = fontHeight + 4;
    /**
     * Queue of log lines, oldest first. expireLogLine removes from index 0 and addLogMessage
     * appends at the end.
     */
    private Vector logLines = new Vector();
    /**
     * Time of the last expiry, or of the first line added to an empty log, so the oldest line
     * always gets its full 3.5 seconds.
     */
    private long logTime = System.currentTimeMillis();
    /**
     * Turn limit in milliseconds. checkTurnTimeout resets it to this starting value after an
     * automatic action so the timeout fires once per turn.
     */
    public int turnTimeout = 2097151;
    private static final int statusHeight = fontHeight + 2;
    private static final int lineHeight = fontHeight + 1;
    /**
     * Per-seat arrays here and below are indexed by absolute seat 0 to 3, not by screen position.
     */
    private final String[] playerNames = new String[4];
    private int[] playerAvatars = new int[4];
    private int communityCount = 0;
    /**
     * -1 means no dealer marker is drawn.
     */
    private int dealerSeat = -1;
    private byte[][] holeCards = new byte[4][];
    private byte[] boardCards;
    /**
     * Replaced wholesale by the arrays passed to onTableUpdate and showResults.
     */
    private int[] stacks = new int[4];
    private final String[] actionLabels = new String[4];
    private int[] bets = new int[4];
    /**
     * The local player's absolute seat, set by startHand.
     */
    private int seat = 0;
    private int pot;
    /**
     * -1 when nobody is to act. This hides the timer bar and makes the number keys do nothing.
     */
    private int actingSeat = -1;
    private int phase = 0;
    /**
     * When true, updateMenu leaves out the raise entry and keys 2 and 3 are remapped in handleKey.
     */
    private boolean raiseCapped;
    /**
     * Chips the local player has put in during the current betting round. It is set to the posted
     * blind in startHand and reset to 0 when new community cards arrive.
     */
    private int committed = 0;
    /**
     * Until this time drawPlayers shows chip stacks instead of action labels.
     */
    private long messageUntil = 0L;
    /**
     * Big blind, twice the little blind given to startHand.
     */
    private int blind;
    /**
     * -1 until recordStartStack's first call. netWinnings measures against it.
     */
    private int startStack = -1;
    private long turnStart = System.currentTimeMillis();
    private boolean showIntro = true;
    private BadazGame session;
    private PlayerControl controller;
    private TextBox chatBox;
    private Vector chatHistory = new Vector();
    private TextDialog chatList;
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private static final Command sendCommand = new Command("Send", Command.OK, 1);
    private Image cardImage;
    private byte[] cardData;
    /**
     * Amount to match in the current round, as reported by the controller.
     */
    private int currentBet;

    /**
     * Calls controller.begin before any image is loaded. drawBackground and drawPlayers return
     * early while their images are still null.
     */
    public PokerTableCanvas(int screenId, BadazGame midlet, PlayerControl controller) {
        super(screenId);
        session = midlet;
        this.controller = controller;
        controller.begin(this);
        tableImage = GameMidlet.loadImage(1);
        cardImage = GameMidlet.loadImage(0);
        cardData = ((GameMidlet) midlet).loadData(0);
        avatarImage = GameMidlet.loadImage(7);
        avatarData = ((GameMidlet) midlet).loadData(3);
        highlightImage = GameMidlet.loadImage(8);
        // timeout is passed on to the dialog built for "9:Menu".
        timeout = 300;
        // Builds the initial phase 0 menu so menuItems is never empty when handleKey takes its
        // modulo.
        updateMenu();
    }

    /**
     * Only the first call has an effect, so later hands don't move the baseline used by
     * netWinnings.
     */
    public final void recordStartStack(int stack) {
        if (startStack == -1) {
            startStack = stack;
        }
    }

    /**
     * Runs under the canvas lock, which it shares with handleKey's number keys and commandAction.
     * Fixed labels are matched with == because updateMenu stores these same literals; labels that
     * carry an amount are matched with startsWith.
     */
    private void performAction(String action) {
        synchronized (this) {
            int actionCode = 0, betDelta = 0;
            // Captured before actingSeat is cleared further down, so the label still goes to the
            // seat that acted.
            int actor = actingSeat;
            if (phase == 1) {
                if (action == "1:Check" || action.startsWith("1:Call")) {
                    actionLabels[actor] = (action == "1:Check") ? "Check" : "Call";
                    actionCode = 3;
                    // Example: currentBet 40, committed 10, stack 100 gives 30 chips. With a stack
                    // of 20 it gives 20, the stack drops to 0 and the label becomes "All in".
                    betDelta = Math.min(currentBet - committed, stacks[seat]);
                } else if (action.startsWith("2:Bet") || action.startsWith("2:Raise")) {
                    // The highest bet at the table, with the blind counted before the flop. It is
                    // used only for the label text below.
                    int maxBet = Math.max(communityCount == 0 ? blind : 0, bets[0]);
                    maxBet = Math.max(maxBet, bets[1]);
                    maxBet = Math.max(maxBet, bets[2]);
                    maxBet = Math.max(maxBet, bets[3]);
                    // Raise increment is one blind up to the flop and two blinds after it.
                    // Example: blind 20, currentBet 40: 60 on the flop, 80 on the turn.
                    int raiseTo = currentBet + (communityCount <= 3 ? blind : blind * 2);
                    actionLabels[actor] = action.startsWith("2:Bet") ? "Bet" : "Raise to";
                    actionLabels[actor] = (new StringBuffer()).append(actionLabels[actor]).append(" ").append(maxBet + (communityCount <= 3 ? blind : blind * 2)).toString();
                    actionCode = 4;
                    betDelta = Math.min(raiseTo - committed, stacks[seat]);
                } else if (action == "3:Fold") {
                    actionLabels[actor] = "Folded";
                    actionCode = 2;
                    // Moving to phase 2 swaps in the post-fold menu when updateMenu runs at the
                    // end.
                    phase = 2;
                    menuIndex = 0;
                }
            }
            // These entries are handled in any phase. They leave betDelta at 0, so the chip
            // updates below change nothing.
            if (action == "New hand") {
                phase = 0;
                addLogMessage("Shuffling cards", true);
                controller.startHand();
            } else if (action == "Leave table") {
                showLeaveDialog();
            } else if (action == "Play Snake") {
                session.showSnakeMenu();
            } else if (action == "Skip") {
                ((PokerTable) controller).speedUp();
            } else if (action == "9:Menu") {
                // With a public table, "0:Chat" goes in at 0 first, so "Add to friendlist" lands
                // after "7:Gold status": Chat, Gold status, friendlist, volume, Leave table, Back.
                Vector menu = BadazGame.toVector(
                        new Object[]
                                {"7:Gold status",
                                        ((new StringBuffer()).append("").append(session.volume).append("%").toString()),
                                        "Leave table",
                                        "Back"});
                if (session.publicTable) {
                    menu.insertElementAt("0:Chat", 0);
                    menu.insertElementAt("Add to friendlist", 2);
                }
                ListScreen dialog = new ListScreen(62, "3:Menu", menu);
                dialog.cyclic = false;
                dialog.setWidth(150);
                dialog.timeout = timeout;
                ((GameMidlet) session).show(this, dialog, false);
                ((GameMidlet) session).refresh();
            }
            committed += betDelta;
            pot += betDelta;
            stacks[seat] -= betDelta;
            // Only phase 1 check, call, bet, raise or fold set a code. Clearing actingSeat stops
            // the timer and blocks repeat key presses until the controller's next onTableUpdate.
            if (actionCode != 0) {
                if (stacks[seat] == 0)
                    actionLabels[actor] = "All in";
                actingSeat = -1;
                controller.act(actionCode);
            }
            updateMenu();
        }
    }

    /**
     * Two switches run one after the other, one on the game action and one on the raw key code, so
     * a single press can trigger both. Any key also hides the intro bubble.
     */
    public final boolean handleKey(int keyCode, int keyAction) {
        int choice = 0;
        showIntro = false;
        switch (keyAction) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // Adding the menu length keeps the sum positive before the modulo. Example: 4
                // entries, index 0, LEFT gives (0+4-1)%4 = 3.
                menuIndex = (menuIndex + menuItems.length + (keyAction == Canvas.RIGHT ? 1 : -1)) % menuItems.length;
                break;

            case Canvas.FIRE:
            case 3: // left soft key
                if (menuIndex < menuItems.length && menuEnabled[menuIndex])
                    performAction(menuItems[menuIndex]);
                break;

            case 4: // right soft key
            default:
                // Key 0 or the right soft key opens the chat box, but only at a public table.
                if (Canvas.KEY_NUM0 == keyCode || keyAction == 4)
                    if (session.publicTable)
                        showChatBox();
                break;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM9:
                performAction("9:Menu");
                break;

            case Canvas.KEY_NUM7:
                flashMessage();
                break;

            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                synchronized (this) {
                    // Keys 1, 2 and 3 become menu indices 0, 1 and 2, which match the entry order
                    // updateMenu builds while it is the local player's turn.
                    choice = keyCode - Canvas.KEY_NUM1;
                    // without a raise option, key 3 maps to the second menu entry
                    if (raiseCapped && keyCode >= Canvas.KEY_NUM2)
                        if (keyCode == Canvas.KEY_NUM2)
                            return false;
                        else
                            choice--;
                    // Only acts on the local player's turn, when the phase 1 menu holds the action
                    // entries.
                    if (actingSeat == seat)
                        performAction(menuItems[choice]);
                }
                break;
            case Canvas.KEY_NUM8:
            default:
                break;
        }
        return true;
    }

    public final void flashMessage() {
        // drawPlayers shows chip stacks instead of action labels for the next 2.5 seconds.
        messageUntil = System.currentTimeMillis() + 2500L;
    }

    /**
     * Drawing order matters: the background first, then the timer, players, pot, status line, menu
     * and log on top. The intro bubble comes last so it covers everything.
     */
    public final void paint(Graphics g, boolean flag) {
        expireLogLine();
        g.setFont(boldFont);
        drawBackground(g);
        g.setClip(0, 0, 240, 298);
        drawTimer(g);
        // Stacks are shown during the flash window and for the whole of phase 0.
        drawPlayers(g, System.currentTimeMillis() < messageUntil || phase == 0);
        drawPot(g);
        drawStatus(g);
        drawMenu(g, flag);
        drawLog(g);
        if (showIntro) {
            g.setClip(0, 0, 240, 298);
            g.setColor(0xffffff);
            g.fillRoundRect(53, 103, 133, 67, 4, 4);
            // Fans lines from one point out to a 20-pixel span, forming a filled tail under the
            // bubble toward the bottom-left seat.
            for (int i = 75; i <= 95; i++) g.drawLine(50, 184, i, 169);

            g.setColor(0);
            g.drawString("You", 120, 136 + fontHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Removes at most one line per paint. Lines expire one at a time, each at least 3.5 seconds
     * after the previous one.
     */
    private void expireLogLine() {
        if (logLines.size() <= 0) return;
        if (System.currentTimeMillis() - logTime > 3500L) {
            logLines.removeElementAt(0);
            logTime = System.currentTimeMillis();
        }
    }

    private void drawPlayers(Graphics g, boolean showStacks) {
        Image avatars = avatarImage;
        Image highlight = highlightImage;
        if (avatars == null || highlight == null) return;
        g.setFont(font);
        g.setColor(0xffffff);
        // Rotates seats so the local player is always at position 0. Example: seat 2 puts seats 2,
        // 3, 0, 1 at positions 0 to 3. Empty seats are skipped.
        for (int position = 0, p = seat; position < playerAvatars.length; position++, p = (p + 1) % 4) {
            if (playerNames[p] == null) continue;
            int iconCol = avatarOffsets[position][0],
                    iconRow = avatarOffsets[position][1],
                    iconTransform = (position < 2 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR),
                    playerIcon = playerAvatars[p];
            drawSprite(g, avatars, avatarData, playerIcon, iconCol, iconRow, iconTransform, Graphics.TOP | Graphics.LEFT);
            int col = highlightOffsets[position][0];
            int row = highlightOffsets[position][1];
            int animCol = -1;
            if (p == actingSeat) {
                if (blink)
                    animCol = (position + 1) % 4 < 2 ? 0 : 1;
            } else if (p == dealerSeat) {
                // The dealer marker, frame 2, shows only when the dealer is not the seat to act.
                animCol = 2;
            }
            if (animCol != -1)
                g.drawRegion(highlight, animCol * 12, 0, 12, 12, 0, col, row, Graphics.TOP | Graphics.LEFT);
            col = cardOffsets[position][0];
            row = cardOffsets[position][1];
            // Hole cards are hidden for folded and waiting seats and during phase 0.
            if (actionLabels[p] != "Folded" && phase != 0 && actionLabels[p] != "Waiting")
                drawHoleCards(g, holeCards[p], col, row, true);
            // Bottom positions 0 and 3 put the name at row 183, top positions 1 and 2 just above
            // row 92. stackOffset below puts the second line under the name at the bottom and
            // above it at the top.
            int nameRow = position % 3 == 0 ? 183 : 92 - fontHeight;
            // Left and right positions use different leading control codes for drawText.
            String align = position < 2 ? "\001" : "\002";
            ListScreen.drawText(g, (new StringBuffer()).append(align).append("").append('\006').append("\377\314\000").append(playerNames[p]).toString(), 22, nameRow, 196, fontHeight);
            String s = null;
            if (showStacks)
                s = formatChips(stacks[p], false);
            else if (actionLabels[p] != null)
                s = actionLabels[p];
            int stackOffset = (position + 1) % 4 < 2 ? fontHeight : -fontHeight;
            if (s != null) {
                g.setColor(0xffffff);
                ListScreen.drawText(g, (new StringBuffer()).append(align).append('\007').append(s).toString(), 22, nameRow + stackOffset, 196, fontHeight);
            }
        }

    }

    /**
     * Splits the amount into its tens and its last digit around two icon codes. Example: 1234
     * gives "123", the icons, then "4". With wantsSpace each part is padded with spaces.
     */
    public static String formatChips(int chips, boolean wantsSpace) {
        String space = wantsSpace ? " " : "";
        char iconCode = '\013',
                chipIcon = '\032';
        return (new StringBuffer()).append("").append(space).append(String.valueOf(chips / 10)).append(space).append(iconCode).append(chipIcon).append(space).append(String.valueOf(chips % 10)).toString();
    }

    private void drawPot(Graphics g) {
        // With flag false the board cards stack downward, 20 pixels apart, from (104, 80).
        drawHoleCards(g, boardCards, 104, 80, false);
        g.setFont(boldFont);
        // onTableUpdate can store the pot as a negative number, so only its magnitude is printed.
        String s = String.valueOf(Math.abs(pot));
        int textWidth = boldFont.stringWidth(s);
        int textOffset = 12;
        int iconWidth = 9;
        int x = 120 - (iconWidth + textWidth >> 2);
        int y = 80 - 12 - boldFont.getHeight();
        x -= iconWidth;
        TextDialog.drawIcon(g, x, y, 0, 27);
        // outlined pot amount
        g.setColor(0);
        g.drawString(s, x + textOffset - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + textOffset, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + textOffset + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + textOffset, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(s, x + textOffset, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBackground(Graphics g) {
        Image table = tableImage;
        if (table == null) return;
        g.setClip(0, 0, 240, 298);
        g.drawImage(table, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        // Black strip behind the menu row at the bottom of the screen.
        g.fillRect(0, 275, 240, 23);
    }

    private void drawStatus(Graphics g) {
        g.setClip(0, 0, 240, 298);
        g.setColor(0xffffff);
        g.setFont(font);
        // Sits one line above the newest log row. drawLog runs later in paint, so once the log
        // holds two or more lines it covers this row.
        int row = 298 - statusHeight - lineHeight - 1 * lineHeight;
        String name = (new StringBuffer()).append("\013").append((char) avatarIcons[playerAvatars[seat]]).append(" ").append(playerNames[seat]).append(":").toString();
        ListScreen.drawText(g, (new StringBuffer()).append(name).append(formatChips(Math.abs(stacks[seat]), true)).toString(), 6, row + 1, 228, fontHeight);
    }

    private void updateMenu() {
        int maxBet;
        switch (phase) {
            case 1:
                // Raise target: currentBet plus one blind up to the flop, two after it.
                maxBet = currentBet + (communityCount <= 3 ? blind : blind * 2);
                boolean myTurn = actingSeat == seat;
                int oldSize = menuItems.length;
                if (!myTurn) {
                    menuItems = new String[]{"9:Menu"};
                    menuIndex = 0;
                    menuEnabled[0] = true;
                    break;
                }
                if (currentBet == 0)
                    menuItems = new String[]{"1:Check", (new StringBuffer()).append("2:Bet ").append(maxBet).toString(), "3:Fold", "9:Menu"};
                else if (raiseCapped)
                    menuItems = new String[]{(new StringBuffer()).append("1:Call +").append(currentBet - committed).toString(), "3:Fold", "9:Menu"};
                else
                    menuItems = new String[]{(new StringBuffer()).append("1:Call +").append(currentBet - committed).toString(), (new StringBuffer()).append("2:Raise +").append(maxBet - committed).toString(), "3:Fold", "9:Menu"};
                // A one-entry menu was the lone "9:Menu", so the highlight moves to the last
                // entry, which is "9:Menu" again.
                if (oldSize == 1)
                    menuIndex = menuItems.length - 1;
                menuEnabled[3] = true;
                // myTurn is always true at this point, so all four slots end up enabled.
                menuEnabled[2] = myTurn;
                menuEnabled[1] = myTurn;
                menuEnabled[0] = myTurn;
                break;

            case 2:
                // Logged-in play has no "Skip" entry.
                if (session.loggedIn)
                    menuItems = new String[]{"Play Snake", "9:Menu"};
                else
                    menuItems = new String[]{"Play Snake", "Skip", "9:Menu"};
                menuEnabled[0] = true;
                menuEnabled[1] = true;
                break;

            case 3:
                menuItems = new String[]{"New hand", "Leave table"};
                // "New hand" is disabled with an empty stack unless the player is logged in.
                menuEnabled[0] = stacks[seat] != 0 || session.loggedIn;
                menuEnabled[1] = true;
                break;

            case 0:
                menuItems = new String[]{"9:Menu"};
                menuEnabled[0] = true;
                break;
        }
        // Four pixels of spacing per entry plus the text widths. drawMenu compares this to 230 to
        // choose between centring and scrolling.
        int w = menuItems.length << 2;
        for (int i = 0; i < menuItems.length; i++)
            w += font.stringWidth(menuItems[i]);

        menuWidth = w;
    }

    private void drawTimer(Graphics g) {
        g.setClip(0, 0, 240, 298);
        // Drawn only during betting while some seat is to act.
        if (phase != 1 || actingSeat == -1) return;
        // bar grows as the turn time runs out
        int millis = (int) (System.currentTimeMillis() - turnStart);
        if (millis > turnTimeout) millis = turnTimeout;
        // Bar grows leftward from x 185 up to 118 pixels. Example: turnTimeout 10240 and 5120 ms
        // elapsed gives 59.
        int width = millis * 118 / turnTimeout;
        g.setColor(0);
        g.fillRect(185 - width, 6, width, 4);
    }

    private void drawMenu(Graphics g, boolean flag) {
        int row = 298 - menuHeight;
        String[] menu = menuItems;
        if (menu == null) return;
        int highlight = Math.min(menuIndex, menu.length);
        g.setFont(font);
        g.setClip(6, row, 228, menuHeight);
        int x = 7;
        // A narrow menu is centred. Otherwise menuScroll is nudged so the highlighted entry stays
        // within about 15 to 225 pixels of the strip.
        if (menuWidth < 230)
            x = (230 - menuWidth >> 1) + 5;
        else if (highlight != 0) {
            int tail = 0;
            // tail is the x offset of the highlighted entry from the menu start.
            for (int i = 0; i < highlight; i++)
                tail += font.stringWidth(menu[i]) + 4;

            if (menuScroll + tail < 15)
                menuScroll = 12 - tail;
            else if (menuScroll + tail + font.stringWidth(menu[highlight]) > 225)
                menuScroll = 218 - tail - font.stringWidth(menu[highlight]);
            x = 7 + menuScroll;
        }
        for (int i = 0; i < menu.length; i++) {
            int w = font.stringWidth(menu[i]) + 1;
            int bottomColor;
            int topColor;
            int outlineColor;
            int textColor;
            if (highlight == i) {
                bottomColor = 0x759649;
                // Toggles blink on every paint of the highlighted entry. The white top border
                // shows only when the caller's flag is also set.
                topColor = (blink = !blink) && flag ? 0xffffff : 0;
                outlineColor = topColor;
                // Disabled entries get dark gray text whether highlighted or not.
                textColor = menuEnabled[i] ? 0xc5e3b7 : 0x202020;
            } else {
                bottomColor = 0x163e16;
                topColor = 0x12802b;
                outlineColor = 0x113315;
                textColor = menuEnabled[i] ? 0x9fc575 : 0x202020;
            }
            g.setColor(bottomColor);
            g.fillRect(x - 1, row + 3, w, fontHeight);
            g.setColor(topColor);
            g.drawLine(x - 2, row + 2, x + w - 1, row + 2);
            g.drawLine(x - 2, row + 2, x - 2, row + menuHeight - 2);
            g.setColor(outlineColor);
            g.drawLine(x - 2, row + menuHeight - 2, x + w - 1, row + menuHeight - 2);
            g.drawLine(x + w - 1, row + 2, x + w - 1, row + menuHeight - 2);
            g.setColor(textColor);
            g.drawString(menu[i], x, row + 3, Graphics.TOP | Graphics.LEFT);
            x += w + 3;
        }
    }

    /**
     * Writes one line per seat. Empty seats give blank lines.
     */
    public final String describePlayers() {
        StringBuffer sb = new StringBuffer();
        sb.append("Players:\n");
        for (int i = 0; i < 4; i++)
            appendPlayerLine(sb, i, true);

        return sb.toString();
    }

    private void drawLog(Graphics g) {
        g.setFont(font);
        try {
            for (int i = 0; i < logLines.size(); i++) {
                String line = (String) logLines.elementAt(i);
                // The newest line sits at the bottom row and older lines stack upward, each over
                // its own black band.
                int row = 298 - statusHeight - lineHeight - (logLines.size() - i - 1) * lineHeight;
                g.setColor(0);
                g.setClip(5, row + 1, 230, lineHeight);
                g.fillRect(5, row, 230, lineHeight);
                g.setColor(0xffffff);
                ListScreen.drawText(g, line, 5, row + 1, 230, fontHeight);
                g.setClip(0, 0, 240, 298);
            }

        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * When the local player's time runs out, checks if there is nothing to call and folds
     * otherwise. Refreshes the screen every time, timed out or not.
     */
    public final void checkTurnTimeout() {
        if (phase == 1 && seat == actingSeat) {
            int millis = (int) (System.currentTimeMillis() - turnStart);
            if (millis > turnTimeout) {
                turnTimeout = 2097151;
                performAction(currentBet == 0 ? "1:Check" : "3:Fold");
            }
        }
        manager.refresh();
    }

    public final void playerLeft(int seat) {
        if (playerNames[seat] != null) {
            // A departure is logged only in the middle of a hand. Clearing the name makes
            // drawPlayers skip the seat and makes a repeat call do nothing.
            if (phase == 1)
                addLogMessage((new StringBuffer()).append(playerNames[seat]).append(" ").append("left").toString(), true);
            playerNames[seat] = null;
        }
    }

    public final void seatPlayer(String playerName, int playerSeat, int playerAvatar) {
        // The same name in the same seat is ignored, so the stored avatar is kept. playerName must
        // not be null.
        if (playerName.equals(playerNames[playerSeat])) return;
        playerNames[playerSeat] = playerName;
        playerAvatars[playerSeat] = playerAvatar;
    }

    public final void addLogMessage(String message, boolean isStatus) {
        // Chat messages are also kept newest first, capped at five, and pushed into the chat
        // dialog if it is open. Chat and status lines both go into the log.
        if (!isStatus) {
            TextDialog dialog = chatList;
            chatHistory.insertElementAt(message, 0);
            if (chatHistory.size() > 5)
                chatHistory.setSize(5);
            if (dialog != null)
                dialog.setText(chatHistoryText());
            message = (new StringBuffer()).append("").append(message).toString();
        } else {
            message = (new StringBuffer()).append("").append(message).toString();
        }
        // Starts the expiry clock when the first line enters an empty log.
        if (logLines.size() == 0)
            logTime = System.currentTimeMillis();
        logLines.addElement(message);
        manager.refresh();
    }

    /**
     * Returns the whole buffer so far, not just this seat's line. describePlayers ignores the
     * return value.
     */
    private String appendPlayerLine(StringBuffer sb, int seat, boolean newline) {
        if (playerNames[seat] != null)
            sb.append((new StringBuffer()).append("\013").append((char) avatarIcons[playerAvatars[seat]]).append(" ").append(playerNames[seat]).toString());
        if (newline)
            sb.append("\n");
        return sb.toString();
    }

    public final void openChat() {
        String[] menu = {"0:Write", "Back"};
        // Keeping chatList set lets addLogMessage refresh this dialog as new messages arrive.
        chatList = new TextDialog(41, "Chat", "", menu);
        chatList.setText(chatHistoryText());
        ((GameMidlet) session).show(null, chatList, false);
        ((GameMidlet) session).refresh();
    }

    public final void closeChat() {
        ((GameMidlet) session).hideDialog(null);
        chatList = null;
    }

    private String chatHistoryText() {
        StringBuffer sb = new StringBuffer();
        // Lists messages newest first, or a placeholder when there are none.
        if (chatHistory.size() == 0)
            sb.append("No messages!");
        for (int i = 0; i < chatHistory.size(); i++) {
            sb.append((String) chatHistory.elementAt(i));
            if (i + 1 < chatHistory.size())
                sb.append('\n');
        }

        return sb.toString();
    }

    public final void showChatBox() {
        // Input is limited to 120 characters. The TextBox replaces the canvas on screen until
        // commandAction puts the game back.
        chatBox = new TextBox("Chat", null, 120, TextField.ANY);
        chatBox.addCommand(sendCommand);
        chatBox.addCommand(cancelCommand);
        chatBox.setCommandListener(this);
        Display.getDisplay(GameMidlet.display).setCurrent(chatBox);
    }

    public final void commandAction(Command c, Displayable d) {
        synchronized (this) {
            // Ignores commands once the box has been closed.
            if (chatBox == null)
                return;
            // Send posts the text and closes the chat dialog. Cancel only restores the game
            // screen.
            if (c == sendCommand) {
                String text = chatBox.getString();
                session.sendText(text);
                ((GameMidlet) session).hideDialog(chatList);
                ((GameMidlet) session).refresh();
                chatList = null;
            }
            chatBox = null;
            Display.getDisplay(GameMidlet.display).setCurrent(session);
            manager.refresh();
        }
    }

    private void drawCard(Graphics g, byte card, int x, int y) {
        int value = 0;
        int rank = PokerTable.rankOf(card);
        int suit = PokerTable.suitOf(card);
        // Rank 12 picks frames 14 to 17 by suit. Other ranks pick frames 18 to 21, except suit 0
        // with rank 0, which picks frame 0.
        if (rank == 12) {
            switch (suit) {
                case 0:
                    value = 14;
                    break;

                case 1:
                    value = 15;
                    break;

                case 2:
                    value = 16;
                    break;

                case 3:
                    value = 17;
                    break;
            }
        } else {
            switch (suit) {
                case 0:
                    value = rank != 0 ? 18 : 0;
                    break;

                case 1:
                    value = 19;
                    break;

                case 2:
                    value = 20;
                    break;

                case 3:
                    value = 21;
                    break;
            }
        }
        drawSprite(g, cardImage, cardData, value, x, y, 0, Graphics.TOP | Graphics.LEFT);
        // Ranks 0 and 12 use the base frame alone. Any other rank also draws its rank frame at the
        // top-left corner and, right-aligned, at the bottom-right corner.
        if (rank == 0 || rank == 12) return;
        drawSprite(g, cardImage, cardData, rank, 3 + x, 4 + y, 0, Graphics.TOP | Graphics.LEFT);
        drawSprite(g, cardImage, cardData, rank, 29 + x, 25 + y, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * With flag true cards overlap sideways 13 pixels apart, otherwise they stack downward 20
     * apart. A null array draws nothing.
     */
    private void drawHoleCards(Graphics g, byte[] cards, int x, int y, boolean flag) {
        if (cards == null) return;
        for (int i = 0; i < cards.length; i++) {
            g.setClip(0, 0, 240, 298);
            drawCard(g, cards[i], x, y);
            if (flag)
                x += 13;
            else
                y += 20;
        }

    }

    /**
     * Offers every other seated player by name, followed by "Back".
     */
    public final void showFriendList(BaseCanvas parent) {
        Vector names = new Vector();
        for (int i = 0; i < playerNames.length; i++) {
            if (i == seat || playerNames[i] == null) continue;
            names.addElement(playerNames[i]);
        }

        names.addElement("Back");
        ((GameMidlet) session).show(parent, new ListScreen(10, "Add to friendlist", names), false);
    }

    public final void startHand(int mySeat, int buttonSeat, byte[] cards, int littleBlind) {
        pot = 0;
        seat = mySeat;
        dealerSeat = buttonSeat;
        // Every other seat shares this one new two-element array in place of real hole cards.
        byte[] backs = new byte[2];
        boardCards = new byte[0];
        for (int i = 0; i < holeCards.length; i++) {
            if (i != seat)
                holeCards[i] = backs;
            else
                holeCards[i] = cards;
        }

        blind = littleBlind * 2;
        committed = 0;
        int blindCount = 0;
        // the two occupied seats after the button post the blinds
        for (int i = 1; i < 4 && blindCount < 2; i++) {
            int currSeat = (buttonSeat + i) % 4;
            if (playerNames[currSeat] != null) {
                blindCount++;
                if (seat == currSeat)
                    committed = littleBlind * blindCount;
            }
        }

        phase = 1;
        communityCount = 0;
        addLogMessage("New Game started", true);
    }

    private void updateActionLabels(int[] states) {
        // Walks all four seats starting after the acting seat. An empty stack shows "All in" ahead
        // of every state code except -10.
        for (int i = 1; i <= 4; i++) {
            int player = (actingSeat + i) % 4;
            if (states[player] == -10)
                actionLabels[player] = "Waiting";
            else if (playerNames[player] == null)
                actionLabels[player] = null;
            else if (stacks[player] == 0)
                actionLabels[player] = "All in";
            else if (states[player] == -5)
                actionLabels[player] = (new StringBuffer()).append("Blind ").append(blind / 2).toString();
            else if (states[player] == -4)
                actionLabels[player] = (new StringBuffer()).append("Blind ").append(blind).toString();
            else if (states[player] == -3)
                actionLabels[player] = "Check";
            else if (states[player] == 0)
                actionLabels[player] = null;
            else if (states[player] == -1)
                actionLabels[player] = "Folded";
            else if (states[player] == -2) {
                actionLabels[player] = "Call";
            } else {
                // A positive state is a bet amount. It counts as a plain bet when it equals one
                // blind up to the flop, or two after it; otherwise the label reads "Raise to" plus
                // the amount.
                boolean isBet = communityCount > 3 ? states[player] == blind * 2 : states[player] == blind;
                actionLabels[player] = (new StringBuffer()).append(isBet ? "" : "Raise to").append(" ").append(states[player]).toString();
            }
        }

    }

    public final void onTableUpdate(int[] bet, byte[] communityCards, int timeLimit, int actingSeat, int pot, int currentBet, int[] stacks, boolean raiseCapped) {
        // When logged in, updates are dropped outside betting or when the pot would shrink. A
        // shrinking pot negates the stored value, which drawPot prints as its magnitude.
        if (session.loggedIn && (phase == 3 || phase == 0 || this.pot > pot)) {
            if (this.pot > pot)
                this.pot = -this.pot;
            return;
        }
        this.bets = bet;
        int nextCommunityCount = communityCards.length;
        // Status messages are suppressed offline when the controller's delay equals 100.
        if (actingSeat == -1 && nextCommunityCount != 5 && (session.loggedIn || ((PokerTable) controller).delay != 100))
            addLogMessage("New cards", true);
        this.pot = pot;
        boolean foundNewCard;
        if (foundNewCard = nextCommunityCount > communityCount) {
            communityCount = nextCommunityCount;
            if (session.loggedIn || ((PokerTable) controller).delay != 100)
                if (communityCount == 3)
                    addLogMessage("Flop", true);
                else if (communityCount == 4)
                    addLogMessage("4th street", true);
                else if (communityCount == 5)
                    addLogMessage("5th street", true);
            // A new street starts a new betting round, so the local player's committed chips start
            // again from 0.
            committed = 0;
        }
        if (foundNewCard || actingSeat != this.actingSeat) {
            // The turn clock restarts on a new card or a new actor. Example: a timeLimit of 15
            // gives 15360 ms.
            turnTimeout = timeLimit * 1024;
            turnStart = System.currentTimeMillis();
        }
        this.currentBet = currentBet;
        boardCards = communityCards;
        communityCount = communityCards.length;
        // Vibrates only when the turn newly passes to the local player.
        if (this.actingSeat != actingSeat && actingSeat == seat)
            vibrate(Display.getDisplay(GameMidlet.display), 300);
        this.actingSeat = actingSeat;
        this.stacks = stacks;
        this.raiseCapped = raiseCapped;
        // Runs after actingSeat and stacks are updated, because it orders seats from the acting
        // seat and checks stacks for "All in".
        updateActionLabels(bet);
        updateMenu();
        reportStack();
    }

    private void reportStack() {
        // The score is reported only when not logged in.
        if (!session.loggedIn)
            session.setScore(stacks[seat]);
    }

    /**
     * Replaces the board, hole cards and stacks with the final values. Positive results show the
     * amount won, 0 clears the label and -1 marks a fold.
     */
    public final void showResults(byte[][] shownCards, byte[] flop, int[] plStacks, int pot, int[] results, int winningHandCode) {
        addLogMessage("", true);
        menuIndex = 0;
        this.pot = pot;
        boardCards = flop;
        holeCards = shownCards;
        stacks = plStacks;
        actingSeat = -1;
        for (int i = 0; i < results.length; i++)
            if (results[i] > 0) {
                actionLabels[i] = (new StringBuffer()).append("").append(results[i]).toString();
                if (i == actingSeat)
                    addLogMessage("", true);
            } else if (results[i] == 0)
                actionLabels[i] = null;
            else if (results[i] == -1)
                actionLabels[i] = "Folded";

        addLogMessage(PokerTable.handName(winningHandCode), true);
        // Phase 3 brings up "New hand" and "Leave table", with the highlight on "New hand".
        phase = 3;
        updateMenu();
        ((GameMidlet) session).show(null, this, true);
        ((GameMidlet) session).refresh();
        reportStack();
        // Puts the game back on screen if, for example, the chat TextBox is showing, then
        // vibrates.
        if (Display.getDisplay(GameMidlet.display).getCurrent() != session)
            Display.getDisplay(GameMidlet.display).setCurrent(session);
        vibrate(Display.getDisplay(GameMidlet.display), 300);
    }

    public final int netWinnings() {
        return stacks[seat] - startStack;
    }

    public final void showLeaveDialog() {
        int diff = netWinnings();
        // Shows the absolute difference, with "Lost" appended when it is negative.
        String message = (new StringBuffer()).append("Your results:\n").append(formatChips(Math.abs(diff), true)).append(" ").toString();
        if (diff < 0)
            message = (new StringBuffer()).append(message).append("Lost").toString();
        else
            message = (new StringBuffer()).append(message).append("").toString();
        TextDialog dialog = new TextDialog(59, "Leave table", message, new String[]{"Leave table", "Back"});
        ((GameMidlet) session).show(this, dialog, false);
        ((GameMidlet) session).refresh();
    }

    /**
     * Drops the image and controller references, then asks the session to show screen 8.
     */
    public final void release() {
        tableImage = null;
        avatarImage = null;
        highlightImage = null;
        controller = null;
        GameMidlet.setActive(false);
        session.showScreen(null, 8, true);
    }

}
