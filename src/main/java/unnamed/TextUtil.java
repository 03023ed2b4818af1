package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text handling and wrapping routines.
 */
public final class TextUtil
{
	/**
	 * If <code>true</code>, words that are too wide are not split to fit the width,
	 * and words starting with a character above U+00FF are broken one character
	 * at a time.
	 */
	static boolean strictWrap = false;


	/**
	 * Determines whether or not a bitset contains all of the flags set in the mask.
	 * 
	 * @param  flags  the flags to check
	 * @param  mask   a mask of all of the flags to look for
	 * @return <code>true</code> if every flag set in the mask is also set in flags;
	 *         <code>false</code> otherwise
	 */
	public static boolean hasFlag(int flags, int mask)
	{
		// A mask of 0 always gives true.
		if ((flags & mask) == mask)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Horizontally aligns an object inside the specified bounds.
	 * 
	 * @param  x      the left-most X-coordinate
	 * @param  a      the alignment (specified by the {@link Graphics} anchor flags)
	 * @param  w      the width of the object to be aligned
	 * @param  bw     the width of the bounds inside which to align
	 * @return the horizontally-aligned X-coordinate. 
	 */
	public static int alignHorizontal(int x, int a, int w, int bw)
	{
		if (hasFlag(a, Graphics.LEFT))
		{
			x += w;
		}
		else if (hasFlag(a, Graphics.RIGHT))
		{
			x += bw - w;
		}
		else
		{
			x += bw / 2;
		}
	
		return x;
	}	
	
	
	/**
	 * Vertically aligns an object inside the specified bounds.
	 * 
	 * @param  y      the top-most Y-coordinate
	 * @param  a      the alignment (specified by the {@link Graphics} anchor flags)
	 * @param  h      the height of the object to be aligned
	 * @param  bh     the height of the bounds inside which to align
	 * @return the vertically-aligned Y-coordinate. 
	 */
	public static int alignVertical(int y, int a, int h, int bh)
	{
		if (hasFlag(a, Graphics.TOP))
		{
			y += h;
		}
		else if (hasFlag(a, Graphics.BOTTOM))
		{
			y += bh - h;
		}
		else
		{
			y += bh / 2;
		}
	
		return y;
	}


	/**
	 * Gets a property from the set, verifying that it is present and has the
	 * specified type.
	 * 
	 * @param  properties the properties to query within (as backed by {@link Hashtable})
	 * @param  key        the {@link Short} key to read from properties
	 * @param  type       the type of object to match to
	 * @return <code>null</code> if the object is not present or did not have the specified type
	 * @throws AppError if the properties are <code>null</code>
	 */
	public static Object getProperty(Hashtable properties, short key, Class type)
	{
		if (properties == null)
		{
			throw new AppError("getProperty (key 0x" + Integer.toHexString(key) + ", class " + type.getName() + ") no properties provided");
		}
		else
		{
			Object o = properties.get(new Short(key));
			if (o == null) return null;

			// The class must match exactly. A subclass instance gives null.
			if (o.getClass() != type) return null;

			return o;
		}
	}


	/**
	 * Wraps lines of text to the specified length.
	 *
	 * <p>Explicit newline characters (0x0A) and &quot;<code>\n</code>&quot; strings
	 * are respected.</p>
	 * 
	 * @param  lines the {@link Vector} of {@link String}s into which to append the text
	 * @param  line  the {@link String} to be wrapped
	 * @param  font  the {@link Font} to wrap
	 * @param  width the width to wrap to, or {@link Integer#MIN_VALUE} for no wrapping
	 * @return the width of the widest line in <code>lines</code>
	 */
	public static int wrapLines(Vector lines, String line, Font font, int width)
	{
		// Loop until we've found all of the lines
		for (int offset = 0, skip; offset <= line.length();)
		{
			int nlx = line.indexOf(10, offset);
			int nly = line.indexOf("\\n", offset);

			// The first newline of either kind ends the segment. skip is its length in characters.
			if (nly > -1 && (nly < nlx || nlx == -1))
			{
				// Found an escaped newline
				nlx = nly;
				skip = 2;
			}
			else
			{
				// Native newline, or none
				skip = 1;
			}

			if (nlx == -1) nlx = line.length();

			String segment = line.substring(offset, nlx);

			if (width != Integer.MIN_VALUE)
			{
				// A whitespace-only segment becomes one empty line.
				if (segment.trim().length() == 0)
				{
					// Blank line
					lines.addElement("");
				}
				else
				{
					int wl = 0;
					int lw = 0;
					int tw = 0;
					int sw = font.charWidth(' ');

					StringBuffer sb = new StringBuffer(segment.length());

					for (int i = 0, l = segment.length(); i < l;)
					{
						//
						// Look for next word
						//
						boolean found = true;

						int ni = segment.indexOf(' ', i);

						if (ni < 0)
						{
							ni = l;
							found = false;
						}

						//
						// Word starts at index i, ends at index ni
						//
						String word = segment.substring(i, ni);
						
						wl = font.stringWidth(word);

						//
						// Will word fit on the current line?
						//
						if (wl + lw <= width)
						{
							lw += wl;

							sb.append(word);

							// Move past the word
							i = ni;

							// Append white space
							if (found)
							{
								sb.append(' ');
								lw += sw;
								i++;
							}
						}
						//
						// No, so must wrap onto next line
						//
						else
						{
							// Fills the current line one character at a time. At the first
							// character that overflows, the line is emitted and a new one starts
							// with that character. i has advanced past it, so the rest of the word
							// is handled on the next pass.
							if ((width > 0) && !strictWrap && word.length() > 0 && wl > width)
							{
								// Word is longer than width, so wrap it one character at a time
								int wwlen = word.length();
								int cwidth;

								for (int w = 0; w < wwlen; w++)
								{
									char c = word.charAt(w);
									i++;
									cwidth = font.charWidth(c);

									if (cwidth + lw > width)
									{
										// Add line to the list (without padding white space)
										lines.addElement(sb.toString().trim());
										sb.setLength(0);
										sb.append(c);
										lw = cwidth;
										break;
									}
									else
									{
										lw += cwidth;
										sb.append(c);
									}
								}
							}
							else if ((width != 0 && (word.length() <= 0 || word.charAt(0) >= 256) && strictWrap) ||
									(!strictWrap && wl > width))
							{
								// Take a single character
								String ch = segment.substring(i, i+1);
								i++;

								// Get character width
								tw = font.stringWidth(ch);

								if (tw + lw <= width)
								{
									// Yes, character fits on line
									lw += tw;
								}
								else
								{
									// No, character doesn't fit on line... wrap it
									lines.addElement(sb.toString().trim());
									sb.setLength(0);
									lw = tw;
								}
								
								sb.append(ch);
							}
							else
							{
								// Wrap to next line
								lines.addElement(sb.toString().trim());
								sb.setLength(0);
								sb.append(word);
								lw = wl;

								// Move past the word
								i = ni;
								
								if (found)
								{
									sb.append(' ');
									lw += sw;
									i++;
								}
							}
						}
					}

					//
					// Add any remaining text as the last line of the segment
					//
					String rest = sb.toString().trim();

					if (rest.length() > 0)
					{
						lines.addElement(rest);
					}
				}
			}
			else
			{
				// With no wrapping, each segment is added unchanged.
				lines.addElement(segment);
			}

			offset = nlx + skip;
	   }

		// Now compute required panel width
		String[] ts = new String[lines.size()];
		lines.copyInto(ts);

		int textWidth = 0;

		for (int i = 0; i < ts.length; i++)
		{
			int w = font.stringWidth(ts[i]);
			if (w > textWidth) textWidth = w;
		}

		return textWidth;
	}


	/**
	 * Searches the string and replaces token strings with the specified property
	 * values.
	 * 
	 * <p>For example, passing a {@link String} of &quot;{a} {b} {c}&quot; and an
	 * {@link Hashtable} with values &quot;{a}=first&quot;, &quot;{b}=second&quot;
	 * and &quot;{c}=third&quot; would result in &quot;first second third&quot;
	 * being returned.</p>
	 * 
	 * @param template  the {@link String} within which to search
	 * @param values the {@link Hashtable} of keys to be replaced
	 * @return the result of {@link String} with keys replaced by values
	 */
	public static String substitute(String template, Hashtable values)
	{
		// Quick check
		if (values == null) return template;
		// Without a '{' nothing is replaced, even keys that contain no brace.
		if (template.indexOf('{') < 0) return template;
		
		String value = template;
		
		for (Enumeration i = values.keys(); i.hasMoreElements();)
		{
			Object o = i.nextElement();
			
			// Only String keys are used. Keys are applied in Hashtable order, so a value that
			// contains another key may or may not be expanded.
			if (o instanceof String)
			{
				String key = (String)o;
				Object oldValue = values.get(key);
				
				// The search resumes after the inserted value, so a value containing its own key
				// is not expanded again. Example: "{a}" mapped to "x{a}" gives "x{a}".
				for (int index = value.indexOf(key); index >= 0; index = value.indexOf(key, index + String.valueOf(oldValue).length()))
				{
					String pre = value.substring(0, index);
					String post = value.substring(index + key.length());
					
					String newValue = new StringBuffer()
						.append(pre)
						.append(String.valueOf(oldValue))
						.append(post)
						.toString();
					
					value = newValue;
				}
			}
		}
		
		// Return value
		return value;
	}
}
