/*
 * Draws a framed box on a 240x298 screen: an optional label strip, a tiled bar above and below,
 * and a body filled black or tiled with an image. setLabel and setMinWidth size and horizontally
 * centre the box, layout sizes and vertically centres the body, and render paints from those
 * fields, so the sizing calls must come before render. Both images load lazily into static fields
 * that every box shares.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageBox extends BaseCanvas
{
    /** By default, bars/boxes draw screen black behind them. */
    public boolean clearBackground = true;
    public int top, left, height, width, extraBottom;
    public final int labelHeight;
    public String label;
    private int areaStart, areaEnd;
    public static Image sharedImage;
    private static Image barTile;
    private static Image selectedTile   = null;
    private Image fillImage     = null;
    public boolean highlighted  = false;
    private int minWidth;
    public MessageBox(int id, String label)
    {
        super(id);
        this.label = label;
	// labelHeight is fixed here, so a box built with a null label never gets a label strip, even
	// if setLabel later gives it text.
	labelHeight = label != null ? BaseCanvas.fontHeight + 1 : 0;
    }

    public final void setMinWidth(int width)
    {
	this.minWidth = width;
	setLabel(this.label);
	// Only this method recentres; for example, width 100 gives left (240-100)>>1 = 70, and
	// anything wider than 240 clamps left to 0.
	left = Math.max(0, (240 - this.width) >> 1);
    }

    public final void setLabel(String label)
    {
	this.label = label;
	if (label != null) this.width = Math.max(minWidth, font.stringWidth(label) + 1);
	else this.width = minWidth;
    }

    public final void layout(int height, int bottomHeight)
    {
	// The extra pixel leaves room for the separator line that render draws at top+height.
	this.extraBottom = bottomHeight != 0 ? bottomHeight + 1 : 0;

	// Caps the body so the label, bottom area and 2 border pixels still fit in 298; for example,
	// with no label or bottom area, a request of 400 becomes 296.
	this.height = Math.min(298 - labelHeight - bottomHeight - 2, height);
	if (areaStart != 0)
	{
	    this.height = Math.min(this.height, areaEnd - areaStart - labelHeight - 2);
	    // Centres inside the areaStart..areaEnd band instead of the whole screen.
	    this.top = labelHeight + areaStart + ((areaEnd - areaStart - this.height - labelHeight) >> 1);
	}
	else
	    this.top = labelHeight + ((298 - this.height - labelHeight - bottomHeight) >> 1);
    }

    public final void render(Graphics graphics)
    {
	if (clearBackground)
	{
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 240, 298);
	}
	graphics.setFont(font);
	if (barTile == null) barTile = GameMidlet.loadImage(6);

	int pos = left;
	// The loop runs at least once, and the last tile is cut to the remaining width so both bars
	// end exactly at left+width.
	do
	{
	    int width = Math.min(barTile.getWidth(), this.width + left - pos);
	    graphics.drawRegion(barTile, 0, 0, width, barTile.getHeight(), 0, pos, top - labelHeight - 9, Graphics.LEFT | Graphics.TOP);
	    graphics.drawRegion(barTile, 0, 0, width, barTile.getHeight(), 0, pos, top + height + this.extraBottom, Graphics.LEFT | Graphics.TOP);
	    pos += barTile.getWidth();
	} while (pos < this.width + left);

	graphics.setClip(0, 0, 240, 298);
	graphics.setColor(0x405040);
	graphics.drawRect(left - 2, top - labelHeight - 1 - 9, width + 3, height + 1 + 9 + 9 + labelHeight + extraBottom);

	graphics.setColor(0x66813c);
	graphics.drawLine(left - 1, top - labelHeight - 9, left - 1, top + height + 9 + extraBottom - 1);
	graphics.drawLine(left + width, top - labelHeight - 9, left + width, top + height + 9 + extraBottom - 1);

	if (labelHeight > 0)
	{
	    graphics.setColor(0x5a693d);
	    graphics.fillRect(left, top - labelHeight, width, labelHeight);
	    graphics.setColor(0xffffff);
	    graphics.drawString(label, left + ((width - 1) >> 1) + 1, top - labelHeight, Graphics.TOP | Graphics.HCENTER);
	    graphics.setColor(0x66813c);
	    graphics.drawLine(left, top - 1, left + width, top - 1);
	}

	if (extraBottom > 0)
	{
	    graphics.setColor(0x66813c);
	    graphics.drawLine(left, top + height, left + width, top + height);
	}

	if (fillImage == null)
	{
	    graphics.setColor(0);
	    graphics.fillRect(left, top, width, height);
	}
	else
	    fillTiled(graphics, left, top, width, height);
    }

    private void fillTiled(Graphics graphics, int left, int top, int width, int height)
    {
	// Save current clip area
	int startingClip[] = new int[] 
	    {
		graphics.getClipX(),
		graphics.getClipY(),
		graphics.getClipHeight(),
		graphics.getClipWidth()
	    };
	graphics.setClip(left, top, width, height); // clip the tiles to the box
	// The <= bounds can start one tile past the box; the clip set above hides that overflow.
	for (int xPos = left; xPos <= left + width; xPos += 50)
	    for (int yPos = top; yPos <= top + height; yPos += 50)
	    {
		graphics.drawImage(fillImage, xPos, yPos, Graphics.LEFT | Graphics.TOP);
	    }
	
	// restore the original clip area
	graphics.setClip(startingClip[0], startingClip[1], startingClip[3], startingClip[2]);
    }

    /**
     * whether or not to draw the window filled with an image. Specify 0 for black fill style
     */
    public final void setFillMode(int type)
    {
	if (type == 0)
	    fillImage = null;
	else
	{
	    // Loaded once, then reused by every box that asks for image fill.
	    if (selectedTile == null)
		selectedTile = GameMidlet.loadImage(9);
	    fillImage = selectedTile;
	}
    }
}
