/*
 * Lays out and draws a scrolling message dialog whose text holds embedded control characters for
 * font, color, alignment, line breaks, dot leaders, horizontal rules and inline icons, with an
 * optional row of selectable option tabs below it. The constructors derive the wrap width, height
 * cap and tab-row width, then call setText. setText parses the string into a Vector of per-line
 * int arrays through layoutRange, addSegment and endLine, which all share the line under
 * construction and the current font, color and alignment fields. paint replays those arrays
 * against the stored text at the scroll position that handleKey sets, and dismiss hides the dialog
 * once its deadline has passed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextDialog extends MessageBox {
	
	/*
	 * This component supports a set of format characters below in the text string.
	 */
	
	private final String[] options; // option labels, null if no buttons
	/**
	 * Toggled each time the selected tab is drawn, so its top and right border alternates between
	 * white and black from one paint to the next.
	 */
	private boolean flipped;
	/**
	 * Scroll position in steps of 10 pixels.
	 */
	private int scroll;
	private int selected;
	/**
	 * Horizontal shift of the tab row when the tabs are wider than the dialog; it is kept between
	 * paints, so the row only moves when the selected tab nears an edge.
	 */
	private int tabOffset;
	/**
	 * Absolute time in milliseconds after which dismiss hides the dialog; the default
	 * Integer.MAX_VALUE timeout puts it about 24 days ahead.
	 */
	private final long deadline;
	private final int wrapWidth, maxHeight, optionsWidth;
	
	public TextDialog(int id, String title, String s)
	{
		this(id, title, s, null);
	}
	
	public TextDialog(int id, String title, String s, String[] options)
	{
		this(id, title, s, options, Integer.MAX_VALUE);
	}
	
	public TextDialog(int id, String title, String s, String[] options, int timeout)
	{
		this(id, 220, 278, title, s, options, timeout);
	}
	
	public TextDialog(int id, int minWidth, int maxHeight, String title, String s, String[] options, int timeout)
	{
		super(id, title);
		setMinWidth(minWidth);
		deadline = System.currentTimeMillis() + timeout;
		this.options = options;
		// With the default minimum width of 220, text wraps at 212 pixels.
		wrapWidth = minWidth - 6 - 2;
		setMinWidth(minWidth);
		// The text area never exceeds 280 pixels minus labelHeight, extraBottom and 2, whatever
		// the caller asks for.
		this.maxHeight = Math.min(280 -  labelHeight - extraBottom - 2, maxHeight);
		if (options != null)
		{
			// Each label gets 4 pixels of spacing, which matches paint's step of ww + 3 with its
			// 1-pixel padding; labels of 30 and 40 pixels give 78.
			int width = options.length << 2;
			for (int i = 0; i < options.length; ++i)
			{
				width += BaseCanvas.defaultFont.stringWidth(options[i]);
			}
			optionsWidth = width;
			// When options are present, the inherited timeout is fixed at 300, while deadline
			// still uses the caller's value.
			this.timeout = 300;
		}
		else
		{
			optionsWidth = 0;
			this.timeout = timeout;
		}
		setText(s);
	}
	
	/* format of a line
		0 width
		1 align
		2 maxHeight
		repeat {
			width
			font
			color
			start offset in text, or -11 for an icon
			length, or icon index
		}
	 */
	private Vector lines;
	/**
	 * Sum of all line heights in pixels; it is compared with the visible height to decide on the
	 * scroll bar and the scroll range.
	 */
	private int textHeight;
	/**
	 * Raw string including its control characters; segments store offsets into it, so it must stay
	 * paired with lines.
	 */
	public String text;

	private char align = 1; // left
	private int color = 0x9fc575; // default text color
	private Font font = BaseCanvas.defaultFont;
	/**
	 * Stays -1 until a font code appears. paint starts with lastFontStyle -1, so segments still at
	 * -1 keep the current Graphics font.
	 */
	private int fontStyle = -1;
	private boolean pendingBreak;
	/**
	 * The line under construction: a width, align and height header, then five ints per segment.
	 * This first line starts at height 0, while endLine starts later lines at the font height.
	 */
	private int[] segment = {0, align, 0};
	
	public void setText(String s)
	{
		// Shares the lock with paint's snapshot, so a repaint never sees the lines of one string
		// with the text of another.
		synchronized (this)
		{
			lines = new Vector();
			text = s;
			textHeight = 0;
			int pos = 0, start = 0;
			pendingBreak = false;
			// Each control character first flushes the plain run before it through layoutRange,
			// then changes state; plain characters only advance pos.
			while (pos < s.length())
			{
				char c;
				switch (c = s.charAt(pos++))
				{
					case 9: // custom font style
						layoutRange(start, pos - 1);
						fontStyle = s.charAt(pos);
						// The next char packs face (0x60), style (low 3 bits) and size (0x18), and
						// is skipped.
						font = Font.getFont(fontStyle & 0x60, fontStyle & 7, fontStyle & 0x18);
						start = ++pos;
						break;
					case 6: // font color
						// use the next 3 8-bit char to set the color
						layoutRange(start, pos - 1);
						// Only the low byte of each of the three chars is used; 0x12, 0x34 and
						// 0x56 give 0x123456.
						color = (s.charAt(pos) & 0xff) << 16 | (s.charAt(pos + 1) & 0xff) << 8 | (s.charAt(pos + 2) & 0xff);
						start = pos += 3;
						break;
					case 7: // color to default
						layoutRange(start, pos - 1);
						start = pos;
						color = 0x9fc575; // default text color
						break;
					case 1: // left
					case 2: // right
					case 3: // center
						layoutRange(start, pos - 1);
						align = c;
						start = pos;
						break;
					case 10: // line break
						layoutRange(start, pos - 1);
						start = pos;
						endLine();
						break;
					case 4: // dot leader filling the rest of the line
						layoutRange(start, pos - 1);
						start = pos;
						// Zero width and zero length mark a dot leader; endLine widens it and
						// paint draws it as dots.
						addSegment(0, 0, 0, 0); // placeholder segment
						pendingBreak = true;
						break;
					case 12: // horizontal rule
						layoutRange(start, pos - 1);
						start = pos;
						// A line that already holds segments is ended so the rule gets its own
						// row. That row stores 12 in the align slot, which paint draws as a rule,
						// and has height 5.
						if (segment.length > 3)
						{
							endLine();
						}
						lines.addElement(new int[]{0, 12/*type*/, 5/*height*/});
						break;
					case 11: // inline icon
						layoutRange(start, pos - 1);
						// An icon takes a 10-pixel-wide slot that is 9 pixels tall; start -11
						// flags it, and the following char becomes its index.
						if (10 + segment[0] > wrapWidth)
						{
							endLine();
						}
						addSegment(10, 9, -11, s.charAt(pos));
						start = ++pos;
						break;
				}
			}
			layoutRange(start, pos);
			endLine();
			int cw = 0;
			int ch = 0;
			for (int i = 0; i < lines.size(); ++i)
			{
				int[] segment = (int[]) lines.elementAt(i);
				this.textHeight += segment[2];
				cw = Math.max(cw, segment[0]);
				// ch keeps the tallest run of whole lines that fits maxHeight; heights 12, 12, 12
				// with maxHeight 30 give textHeight 36 and ch 24.
				if (this.textHeight <= maxHeight)
				{
					ch = this.textHeight;
				}
			}
			// The tab row gets a font height plus 4 only when there are options.
			layout(Math.min(this.textHeight, ch) + 4, options != null ? BaseCanvas.fontHeight + 4 : 0);
			// Widest line plus 8 pixels when the text must scroll (room for the bar) or 2
			// otherwise, but at least the tab width capped at the current width.
			setMinWidth(Math.max(cw + (height - 2 < this.textHeight ? 8 : 2), Math.min(optionsWidth, this.width)));
		}
	}
	
	/**
	 * Places text[start, end) into lines, breaking after spaces and hyphens. A word that overflows
	 * moves to the next line, unless it is the first word of the range on an empty line, in which
	 * case it is cut character by character.
	 */
	private void layoutRange(int start, int end)
	{
		if (start == end)
		{
			return;
		}
		char c;
		int w = 0, pos = start;
		while (w <= wrapWidth - segment[0] && pos < end)
		{
			int start1 = pos;
			while (pos < end && (c = text.charAt(pos++)) != ' ' && c != '-');
			int w2 = font.substringWidth(text, start1, pos - start1);
			if (w + w2 > wrapWidth - segment[0])
			{
				if (start != start1 || segment.length != 3)
				{
					pos = start1;
				}
				else
				{
					w += w2;
					// On a 212-pixel line, a 250-pixel word loses chars from its end until it
					// fits; that part is emitted and the rest starts the next line.
					while (w > wrapWidth - segment[0])
					{
						w -= font.charWidth(text.charAt(--pos));
					}
				}
				if (w > 0)
				{
					addSegment(w, BaseCanvas.fontHeight, start, pos - start);
				}
				endLine();
				start = start1 = pos;
				w = 0;
			}
			else
			{
				w += w2;
			}
		}
		// Adds whatever remains after the last wrap as one segment in the current font and color.
		addSegment(w, BaseCanvas.fontHeight, start, pos - start);
	}
	
	/**
	 * Lines are fixed-size int arrays, so each segment copies the line into one five slots longer.
	 * The current align is stamped each time, and the height grows to the tallest segment.
	 */
	private void addSegment(int w, int lineHeight, int start, int length)
	{
		int[] newSegment = new int[segment.length + 5];
		System.arraycopy(segment, 0, newSegment, 0, segment.length);
		newSegment[segment.length + 0] = w;
		newSegment[segment.length + 1] = fontStyle;
		newSegment[segment.length + 2] = color;
		newSegment[segment.length + 3] = start;
		newSegment[segment.length + 4] = length;
		newSegment[0] += w; //width
		newSegment[1] = align;
		newSegment[2] = Math.max(newSegment[2] /*maxHeight*/, lineHeight);
		segment = newSegment;
	}
	
	private void endLine()
	{
		if (pendingBreak)
		{
			pendingBreak = false;
			// Gives the first zero-width segment, the dot-leader placeholder, the rest of the
			// line; with 150 of 212 pixels used, the leader is 62 wide.
			for (int index = 3; index < segment.length; index += 5)
			{
				if (segment[index + 0] == 0)
				{
					segment[index + 0] = wrapWidth - segment[0];
					segment[0] = wrapWidth;
					segment[index + 2] = 0x606060; // gray dots
					break;
				}
			}
		}
		lines.addElement(segment);
		// The new line inherits the current alignment.
		segment = new int[] { 0, align, BaseCanvas.fontHeight };
	}
	
	public void paint(Graphics g, boolean focused)
	{
		int lastFontStyle = -1;
		String text;
		Vector lines;
		synchronized (this)
		{
			text = this.text;
			lines = this.lines;
		}
		render(g);
		if (height - 2 < textHeight)
		{
			BaseCanvas.drawScrollBar(g, left + width - 6, top + 1, height - 2, scroll * 10, height - 2, textHeight, 0x66813c, 0x9fc575);
		}
		// Clamped so the last line never rises above the bottom; scroll 6, textHeight 150 and
		// height 100 give max(-59, -51) = -51.
		int y = Math.max(-scroll * 10 + 1, -textHeight + height - 1);
		int startLeft = left + 1;
		g.setClip(left + 1, top + 1, width - 2, height - 2);
		// Stops below the box; lines above it are skipped but still advance y.
		for (int i = 0; i < lines.size() && y <= height; ++i)
		{
			int[] segment = (int[]) lines.elementAt(i);
			if (y + segment[2]/*maxHeight*/ > 0)
			{
				int x = startLeft;
				int lineWidth = segment[0];
				switch (segment[1])
				{
					case 2: // right
						x = left + width - 7 - lineWidth;
						break;
					case 3: // center
						x += width - 7 - lineWidth >> 1;
						break;
					case 12: // horizontal rule
						g.drawLine(left + 5, top + 2 + y, left + width - (height - 2 < textHeight ? 12 : 6), top + 2 + y);
						break;
				}
				for (int j = 3; j < segment.length; j += 5)
				{
					if (segment[j + 3] == -11)
					{
						// inline icon
						if (sharedImage == null) {
							sharedImage = GameMidlet.loadImage(4);
						}
						// Centers the 9-pixel icon in the line height.
						drawIcon(g, x, top + y + (segment[2] - 9 >> 1), 0, segment[j + 4]);
						x += segment[j + 0];
						continue;
					}
					g.setColor(segment[j + 2]);
					// Length 0 marks a dot leader: a dot every char width of the layout font
					// across the segment's width.
					if (segment[j + 4] == 0)
					{
						// dot leader
						char c = '.';
						int width = font.charWidth(c);
						for (int k = 0; k < segment[j + 0]; k += width)
						{
							g.drawChar(c, x + k, top + y, Graphics.TOP | Graphics.LEFT);
						}
						x += segment[j + 0];
						continue;
					}
					// Font.getFont is called only when the style differs from the previous
					// segment.
					if (lastFontStyle != segment[j + 1])
					{
						lastFontStyle = segment[j + 1];
						g.setFont(Font.getFont(lastFontStyle & 0x60, lastFontStyle & 7, lastFontStyle & 0x18));
					}
					g.drawSubstring(text, segment[j + 3], segment[j + 4], x, top + y, Graphics.TOP | Graphics.LEFT);
					x += segment[j + 0];
				}
			}
			y += segment[2];
		}
		if (options == null)
		{
			return;
		}
		g.setClip(left, top + height + 1, width, extraBottom - 1);
		g.setColor(0x404040);
		g.fillRect(left, top + height, width, extraBottom);
		g.setFont(BaseCanvas.defaultFont);
		g.setClip(left + 1, top + height, width - 2, extraBottom);
		int x = 0;
		if (optionsWidth < width)
		{
			x = left + (width - optionsWidth >> 1);
		}
		else if (selected != 0)
		{
			int x2 = 0;
			for (int k = 0; k < selected; ++k)
			{
				x2 += BaseCanvas.defaultFont.stringWidth(options[k]) + 4;
			}
			// Shifts the row only when the selected tab comes within 10 pixels of an edge;
			// otherwise the previous offset is reused.
			if (tabOffset + x2 < left + 10)
			{
				tabOffset = 12 - x2;
			}
			else if (tabOffset + x2 + BaseCanvas.defaultFont.stringWidth(options[selected]) > left + width - 10)
			{
				tabOffset = width - 12 - x2 - BaseCanvas.defaultFont.stringWidth(options[selected]);
			}
			x = left + 3 + tabOffset;
		}
		else
		{
			x = left + 3;
		}
		for (int i = 0; i < options.length; ++i)
		{
			int selectedLine = 0, borderTop, borderLeft, borderRight, ww = BaseCanvas.defaultFont.stringWidth(options[i]) + 1;
			if (selected == i)
			{
				selectedLine = 0x759649;
				// Each paint flips the selected tab's top and right border color, making it blink.
				borderTop = borderRight = (flipped = !flipped) ? 0xffffff : 0;
				borderLeft = 0xc5e3b7;
			}
			else
			{
				selectedLine = 0x163e16;
				borderTop = 0x12802b;
				borderRight = 0x113315;
				borderLeft = 0x9fc575;
			}
			g.setColor(selectedLine);
			g.fillRect(x - 1, top + height + 3, ww, BaseCanvas.fontHeight);
			g.setColor(borderTop);
			g.drawLine(x - 2, top + height + 2, x + ww - 1, top + height + 2);
			g.drawLine(x - 2, top + height + 2, x - 2, top + height + extraBottom - 2);
			g.setColor(borderRight);
			g.drawLine(x - 2, top + height + extraBottom - 2, x + ww - 1, top + height + extraBottom - 2);
			g.drawLine(x + ww - 1, top + height + 2, x + ww - 1, top + height + extraBottom - 2);
			g.setColor(borderLeft);
			g.drawString(options[i], x, top + height + 3, Graphics.TOP | Graphics.LEFT);
			x += ww + 3;
		}
	}
	
	/**
	 * Cuts a 9x9 tile from the shared sheet, which holds 21 tiles per 189-pixel row, loading the
	 * sheet on first use.
	 */
	public static void drawIcon(Graphics g, int x, int y, int transform, int icon)
	{
		Image img = sharedImage;
		if (img == null)
		{
			img = sharedImage = GameMidlet.loadImage(4);
		}
		// fill single tile
		int iconY = icon * 9 / 189 * 9 /* * tile height*/; // 9 pixel / tile
		int iconX = icon * 9 % 189; // width = 189 (21 tiles / line)
		
		g.drawRegion(img, iconX, iconY, 9, 9, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public void dismiss()
	{
		// The dialog is hidden only after its deadline, but refresh runs either way.
		if (deadline < currentTime)
		{
			BaseCanvas.manager.hideDialog(this);
			BaseCanvas.manager.refresh();
		}
		BaseCanvas.manager.refresh();
	}
	
	/**
	 * Returns true when the key is consumed; unknown codes, and option moves when there are no
	 * options, return false to the caller.
	 */
	public boolean handleKey(int key, int special)
	{
		switch (special)
		{
			case 1:
			case 6:
				// Clamped to 0..(textHeight - height + 11) / 10; textHeight 150 and height 100
				// allow 6 steps.
				scroll = Math.max(0, Math.min(scroll + (special == 1 ? -1 : 1), (textHeight - height + 1 + 10) / 10));
				break;
			case 5:
				if (options == null)
				{
					return false;
				}
				selected = (selected + options.length + 1) % options.length;
				break;
			case 2:
				if (options == null)
				{
					return false;
				}
				// Adding options.length keeps the index non-negative: from 0 with 3 options, (0 +
				// 3 - 1) % 3 = 2.
				selected = (selected + options.length - 1) % options.length;
				break;
			case 8:
			case 3:
			case 4:
				// Code 4 never chooses an option; like 3 and 8 without options, it hides the
				// dialog unless highlighted is set.
				if (options != null && special != 4)
				{
					BaseCanvas.manager.optionChosen(this, selected, options[selected]);
				}
				else if (!highlighted)
				{
					BaseCanvas.manager.hideDialog(this);
				}
				break;
			default:
				return false;
		}
		return true;
	}
}
