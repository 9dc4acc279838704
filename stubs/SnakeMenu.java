/**
 * Stand-in for Play Snake: the snake game is another game, not part of this program.
 * This box says so, and Back leads to the table.
 */
public class SnakeMenu extends TextDialog
{
    public SnakeMenu()
    {
	super(70, "Snake", "Snake is another game, not part of this program.", new String[] {"Back"});
    }
}
