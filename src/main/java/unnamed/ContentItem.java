/*
 * Holds one content record and turns it into display strings and image bytes. Cover and thumbnail
 * art come from inline Base64 text when present, else from an HTTP download of the matching URL; a
 * failed decode clears the inline text, so later calls go straight to the URL. The static
 * readOptionalString and writeOptionalString pair stores a nullable string as a presence flag
 * followed by modified UTF-8.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ContentItem
{
	public long id;
	public int status;
	public String title;
	public String subtitle;
	public String coverArtData;
	public String coverArtUrl;
	public Ref label;
	public Ref parentGenre;
	public Ref product;
	public Ref subGenre;
	
	public Vector artists = new Vector(1);
	Vector links;
	public Vector addOns = new Vector(0);
	Vector products = new Vector(0);
	public String thumbArtData;
	public String thumbArtUrl;
	public String shareLanguage;
	public String shareMessage;

	/**
	 * Static, so it is shared by every download in progress; fetchBytes sets it, and clearing it
	 * from another thread stops all of their read loops.
	 */
	public static volatile boolean cancelled;

	
	public ContentItem()
	{
		links = new Vector(0);
		status = 0;
	}
	
	
	public final void addArtist(Artist tp)
	{
		artists.addElement(tp);
	}
	
	
	/**
	 * For example, artist names "A" and "B" give "A / B"; no artists give an empty string.
	 */
	public final String joinArtists()
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < artists.size(); i++)
		{
			if (i > 0) sb.append(" / ");
			Artist tp = (Artist)artists.elementAt(i);
			sb.append(tp.name);
		}
		
		return sb.toString();
	}
	
	
	public final void addAddOn(AddOn le)
	{
		addOns.addElement(le);
	}

	
	public final void addProduct(Product me)
	{
		products.addElement(me);
	}
	
	
	public final void addLink(Link te)
	{
		links.addElement(te);
	}
	

	/**
	 * Reports the source getBytes tries first; inline data wins even when a URL is also set.
	 */
	public final String getSourceType()
	{
		if (coverArtData != null)
		{
			return "base64";
		}
		else if (coverArtUrl != null)
		{
			return "url";
		}
		else
		{
			return "none";
		}
	}
	
	
	public final byte[] getBytes()
	{
		if (coverArtData != null)
		{
			try
			{
				return Base64Decoder.decode(coverArtData.getBytes());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				// Clearing the bad data makes this and later calls, and getSourceType, fall back
				// to the URL.
				coverArtData = null;
			}
		}

		return fetchBytes(coverArtUrl);
	}


	public final byte[] getThumbnailBytes()
	{
		if (thumbArtData != null)
		{
			try
			{
				return Base64Decoder.decode(thumbArtData.getBytes());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				thumbArtData = null;
			}
		}

		return fetchBytes(thumbArtUrl);
	}
	
	
	private static byte[] fetchBytes(String urlString)
	{
		byte[] data = null;

		if (urlString != null)
		{
			cancelled = true;

			HttpConnection hc = null;
			InputStream in = null;
			
			try
			{
				hc = (HttpConnection)Connector.open(urlString);

				if (hc.getResponseCode() == HttpConnection.HTTP_OK)
				{
					// A response marked with the "Is-Default" header is treated as having no
					// image, and null is returned.
					String defv = hc.getHeaderField("Is-Default");
					
					if (defv != null && defv.equalsIgnoreCase("true"))
					{
						return null;
					}
					
					hc.getLength();
					
					in = hc.openInputStream();
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
					byte[] buf = new byte[256];
					int len2 = 0;
					
					// Each pass writes the previous chunk, then reads the next; the first pass
					// writes zero bytes. A 300-byte body reads 256, then 44, then -1.
					for (;;)
					{
						// Abort as soon as the flag is cleared elsewhere
						if (!cancelled) return null;
						
						baos.write(buf, 0, len2);
						if ((len2 = in.read(buf)) == -1) break;
					}
					
					data = baos.toByteArray();
				}
			}
			catch (IOException e)
			{
				// Errors are logged and data stays null; the finally block still closes both
				// resources.
				Log.logError("<image> = IOE", e);
			}
			catch (Throwable e)
			{
				Log.logError("<image> = TH", e);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						// ignore
					}
				}

				if (hc != null)
				{
					try
					{
						hc.close();
					}
					catch (IOException e)
					{
						// ignore
					}
				}
			}
		}
		
		// Null when the URL is null, the response is not 200, or reading fails.
		return data;
	}
	
	
	public final String getDisplayName()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(title);

		if (subtitle != null)
		{
			// For example, "Song" with "Live" gives "Song (Live)", while "[Remix]" gives "Song
			// [Remix]".
			if (subtitle.startsWith("(") || subtitle.startsWith("["))
			{
				sb.append(' ');
				sb.append(subtitle);
			}
			else
			{
				// Bracket the subtitle
				sb.append(" (");
				sb.append(subtitle);
				sb.append(")");
			}
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Gets the cached text if set; otherwise the display name followed by the joined parts.
	 */
	public final String getFullText()
	{
		if (shareMessage != null)
		{
			return shareMessage;
		}
		else
		{
			StringBuffer sb = new StringBuffer();

			// Display name
			sb.append(getDisplayName());
			// Appended even with no artists, so the text then ends with " / ".
			sb.append(" / ");
		
			// Parts
			for (int i = 0; i < artists.size(); i++)
			{
				if (i > 0) sb.append(" / ");
				Artist tp = (Artist)artists.elementAt(i);
				sb.append(tp.name);
			}

			return sb.toString();
		}
	}


	/**
	 * Reads an optional string from the specified {@link DataInputStream}.
	 * 
	 * @param dis the {@link DataInputStream} to read from
	 * 
	 * @return the {@link String}, or <code>null</code> if not set
	 * 
	 * @throws IOException
	 */
	public static String readOptionalString(DataInputStream dis) throws IOException
	{
		// Reads the format written by writeOptionalString: a presence boolean, then the UTF string
		// only when it is true.
		if (dis.readBoolean())
		{
			return dis.readUTF();
		}

		return null;
	}


	/**
	 * Writes an optional string to the specified {@link DataOutputStream}.
	 * 
	 * @param s the {@link String}, or <code>null</code> if not set
	 * 
	 * @param dos the {@link DataOutputStream} to write to
	 * 
	 * @throws IOException
	 */
	public static void writeOptionalString(String s, DataOutputStream dos) throws IOException
	{
		if (s == null)
		{
			dos.writeBoolean(false);
		}
		else
		{
			dos.writeBoolean(true);
			dos.writeUTF(s);
		}
	}
}
