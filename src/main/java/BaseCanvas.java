import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen. GameMidlet paints the screen on show and the dialogs over it,
 * hands the keys to the top one and calls each one every {@code timeout} ms.
 * A plain BaseCanvas is a blank screen.
 */
public class BaseCanvas
{
    public static final Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font font = defaultFont;
    /**
     * Read once when the class loads, so the phone's display must already be running by then.
     */
    public static final int fontHeight = font.getHeight();

    /** Shows the screens and takes the options chosen on them */
    public static GameMidlet manager;
    /** Time of the periodic call in progress */
    public static long currentTime;

    public final int id;
    /** Milliseconds between periodic calls */
    public int timeout;
    /** When the next periodic call is due */
    long nextCall;

    public BaseCanvas(int id)
    {
	this(id, 0);
    }

    public BaseCanvas(int id, int timeout)
    {
	this.id = id;
	this.timeout = timeout;
    }

    public void paint(Graphics g, boolean focused)
    {
	g.setColor(0);
	// Clears a fixed 240 by 298 area, whatever the size of the real screen.
	g.fillRect(0, 0, 240, 298);
    }

    /** keyAction: MIDP's game action, 3 the left and 4 the right soft key */
    public boolean handleKey(int keyCode, int keyAction)
    {
	return false;
    }

    /** Alert the player */
    public void vibrate(Display display, int millis)
    {
	display.vibrate(millis);
    }

    /**
     * Draw one frame of an image. The frame data holds 4 bytes a frame: x, y, width, height.
     */
    public static void drawSprite(Graphics g, Image image, byte[] frames, int frame, int x, int y, int transform, int anchor)
    {
	// Four bytes a frame, so frame 3 starts at byte 12.
	int i = frame << 2;
	// Masked to read each byte unsigned: the byte -56 gives 200, so coordinates and sizes run from
	// 0 to 255.
	g.drawRegion(image, frames[i] & 0xff, frames[i + 1] & 0xff, frames[i + 2] & 0xff, frames[i + 3] & 0xff, transform, x, y, anchor);
    }

    /**
     * Vertical scroll bar: offset and visible are parts of total, as the bar is of height.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int height, int offset, int visible, int total, int trackColour, int thumbColour)
    {
	g.setColor(trackColour);
	g.fillRect(x, y, 4, height);
	g.setColor(thumbColour);
	// The offset is capped at total - visible so the thumb never runs past the track. With height
	// 100, total 50, visible 10 and offset 45, the thumb starts 80 down and is 20 high. A total of
	// 0 divides by zero.
	g.fillRect(x, y + Math.min(offset, total - visible) * height / total, 4, visible * height / total);
    }
}
