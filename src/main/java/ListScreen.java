import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box with a list: up and down move, fire or the left soft key chooses, the right soft key closes.
 */
public class ListScreen extends MessageBox
{
    /** Whether moving past either end goes round to the other */
    public boolean cyclic = true;
    private final Vector items;
    private int selected;

    public ListScreen(int id, String title, Vector items)
    {
	super(id, title);
	this.items = items;
	int width = 0;
	for (int i = 0; i < items.size(); i++)
	    width = Math.max(width, font.stringWidth((String) items.elementAt(i)));
	// The widest item plus a 12 px margin.
	setWidth(width + 12);
    }

    public final void setWidth(int width)
    {
	setMinWidth(width);
	// Each row is fontHeight + 2 high, plus 2 for the box. With 4 items and fontHeight 12 this is
	// 58.
	layout(items.size() * (fontHeight + 2) + 2, 0);
    }

    public void paint(Graphics g, boolean focused)
    {
	render(g);
	for (int i = 0; i < items.size(); i++)
	{
	    // Rows start 1 px below the top and use the same pitch as the height given to layout.
	    int y = top + 1 + i * (fontHeight + 2);
	    g.setColor(i == selected ? 0x759649 : 0x163e16);
	    g.fillRect(left + 2, y, width - 4, fontHeight + 1);
	    g.setColor(i == selected ? 0xc5e3b7 : 0x9fc575);
	    // The leading code 3 centres each item.
	    drawText(g, "\003" + items.elementAt(i), left, y + 1, width, fontHeight);
	}
    }

    public boolean handleKey(int keyCode, int keyAction)
    {
	switch (keyAction)
	{
	    case 1: // up
	    case 6: // down
		int next = selected + (keyAction == 1 ? -1 : 1);
		if (cyclic)
		    next = (next + items.size()) % items.size();
		// Without wrapping, the selection stops at either end.
		selected = Math.max(0, Math.min(items.size() - 1, next));
		break;
	    case 8: // fire
	    case 3: // left soft key
		manager.optionChosen(this, selected, (String) items.elementAt(selected));
		break;
	    case 4: // right soft key
		manager.hideDialog(this);
		break;
	    default:
		return false;
	}
	return true;
    }

    /**
     * Draw one line with TextDialog's format codes: 1, 2, 3 align left, right, centre;
     * 6 and three chars set the colour; 7 the colour on entry; 11 and one char an inline icon.
     */
    public static void drawText(Graphics g, String s, int x, int y, int width, int height)
    {
	int colour = g.getColor(), align = 1, textWidth = 0;
	// measure, then draw
	for (int pass = 0; pass < 2; pass++)
	{
	    // Pass 0 runs with align 1 and textWidth 0. Pass 1 uses the last align code met in pass 0
	    // for the whole line. For example, centring 40 px of text in a width of 100 starts it at x
	    // + 30.
	    int pos = align == 2 ? x + width - textWidth : align == 3 ? x + (width - textWidth) / 2 : x;
	    for (int i = 0; i < s.length(); i++)
	    {
		char c = s.charAt(i);
		if (c >= 1 && c <= 3)
		    align = c;
		else if (c == 6)
		{
		    if (pass == 1)
			g.setColor((s.charAt(i + 1) & 0xff) << 16 | (s.charAt(i + 2) & 0xff) << 8 | (s.charAt(i + 3) & 0xff));
		    // A colour code needs three more chars, each giving 8 bits: red, green and blue. A
		    // string that ends sooner throws.
		    i += 3;
		}
		else if (c == 7)
		    g.setColor(colour);
		else if (c == 11)
		{
		    if (pass == 1)
			TextDialog.drawIcon(g, pos, y + (height - 9 >> 1), 0, s.charAt(i + 1));
		    i++;
		    // Each icon takes 10 px.
		    pos += 10;
		}
		else
		{
		    if (pass == 1)
			g.drawChar(c, pos, y, Graphics.TOP | Graphics.LEFT);
		    pos += g.getFont().charWidth(c);
		}
	    }
	    textWidth = pos - x;
	}
    }
}
