package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Help screen.
 */
public class HelpScreen extends BaseScreen
{
	/**
	 * 0 means unset. refresh() throws if it is still 0, so setHelpTextId() must be called first.
	 */
	private short helpTextId = 0;
	private LayoutNode helpText;
	private LayoutNode pageCounter;
	private int pageIndex;
	private int pageCount;
	
	/**
	 * Positions within the key sequence and the tap sequence. A mismatch resets each one to 0.
	 */
	private int keySequenceIndex;
	private int tapSequenceIndex;

	/**
	 * Key codes that, typed in order, open the hidden screen.
	 */
	public static final int[] secretSequence = {42, 35, 57, 35, 42};

	
	public final void refresh()
	{
		super.showScreen((short) 17165);
		// Both sequences restart whenever the screen is shown again.
		if (this.helpTextId == 0) throw new Error("NO HELP TEXT");
		this.keySequenceIndex = 0;
		this.tapSequenceIndex = 0;
		this.helpText = ((BaseCanvas)display).getResource(this.helpTextId);
		this.pageCounter = ((BaseCanvas)display).getResource((short) 5381);
		this.pageCount = countPages(this.helpText);
		this.pageIndex = 0;
		showPage(this.pageIndex, this.pageCount);
	}
	
	
	public final void paint(Graphics g)
	{
		listItem.paintWith(g, ((BaseCanvas)display).attributes);
		pageItem.paintWith(g, ((BaseCanvas)display).attributes);
		this.helpText.paintWith(g, ((BaseCanvas)display).attributes);

		// The counter and arrows appear only with more than one page. Each arrow shows only if a
		// page exists in that direction.
		if (this.pageCount > 1)
		{
			this.pageCounter.paintWith(g, ((BaseCanvas)display).attributes);
			drawOverlayIcons(g, (this.pageIndex > 0), (this.pageIndex < this.pageCount-1));
		}
	}
	
	
	public final boolean onKeyPressed(int keyCode, int gameAction)
	{
		// The 5 key is swallowed
		if (keyCode == 53)
		{
			return true;
		}

		// Any key that matches the next step is consumed, even mid-sequence, so it never reaches
		// paging or the superclass. A mismatching key resets to 0 without being tested as a first
		// step.
		if (keyCode == secretSequence[this.keySequenceIndex])
		{
			if (++this.keySequenceIndex >= secretSequence.length)
			{
				this.keySequenceIndex = 0;
				app.openHiddenScreen();
				return true;
			}

			return true;
		}
		else
		{
			this.keySequenceIndex = 0;

			if (keyCode == ((BaseCanvas)display).softRightKey || keyCode == ((BaseCanvas)display).backKey)
			{
				// Activate menu item
				this.handleCommand(0, 0, (short) 16641);
				return true;
			}
			else if (gameAction == Canvas.UP)
			{
				// On the first or last page the key falls through to the superclass.
				if (this.pageIndex > 0)
				{
					this.pageIndex--;
					showPage(this.pageIndex, this.pageCount);
					display.requestRepaint();
					return true;
				}
			}
			else if (gameAction == Canvas.DOWN)
			{
				if (this.pageIndex < this.pageCount-1)
				{
					this.pageIndex++;
					showPage(this.pageIndex, this.pageCount);
					display.requestRepaint();
					return true;
				}
			}

			return super.onKeyPressed(keyCode, gameAction);
		}
	}

	
	/**
	 * Carries out the specified command. 
	 * 
	 * @param  x          the X coordinate on the screen (may be <code>0</code> for non-GUI commands)
	 * @param  y          the Y coordinate on the screen (may be <code>0</code> for non-GUI commands)
	 * @param  commandId  the ID of the command to perform
	 * @return <code>true</code> if the command was handled; <code>false</code> otherwise
	 */
	public final boolean handleCommand(int x, int y, short commandId)
	{
		switch (commandId)
		{
		case 16641:
			((BaseCanvas)display).flashAttribute((short) 16641);
			app.goBack();
			return true;
		default:
			// Taps near the screen border, in a fixed order of regions, also open the hidden screen
			if ((x < 50 || x >= ((Displayable)display).getWidth()-50) || (y < 50 || y >= ((Displayable)display).getHeight()-50))
			{
				int edge = 0;

				if (x >= ((Displayable)display).getWidth()-50)
				{
					edge |= 1;
				}

				if (y >= ((Displayable)display).getHeight()-50)
				{
					edge |= 2;
				}

				if (edge == this.tapSequenceIndex)
				{
					if (++this.tapSequenceIndex < 4)
					{
						// Do nothing
					}
					else
					{
						this.tapSequenceIndex = 0;
						app.openHiddenScreen();
						return true;
					}
				}
				else
				{
					this.tapSequenceIndex = 0;
				}
			}
			else
			{
				this.tapSequenceIndex = 0;
			}
			
			// Taps that don't complete the sequence are still passed to the superclass.
			return super.handleCommand(x, y, commandId);
		}
	}
	
	
	/**
	 * Sets the ID of the help text to display.
	 * @param id the item ID to display
	 */
	public final void setHelpTextId(short id)
	{
		this.helpTextId = id;
	}
}
