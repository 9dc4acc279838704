/**
 * What the table screen calls on its controller.
 */
public interface PlayerControl
{
    /** The view is ready: seat the players and deal */
    void begin(PokerTableCanvas view);

    /** The player's action: 2 fold, 3 call, 4 raise */
    void act(int action);

    /** Deal the next hand */
    void startHand();
}
