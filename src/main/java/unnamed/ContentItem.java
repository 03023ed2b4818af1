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
	public long timestamp;
	public int flags;
	public String title;
	public String qualifier;
	public String base64Data;
	public String url;
	public Ref thumbnail;
	public Ref preview;
	public Ref icon;
	public Ref banner;
	
	public Vector parts = new Vector(1);
	Vector extras;
	public Vector links = new Vector(0);
	Vector notes = new Vector(0);
	public String thumbnailData;
	public String thumbnailUrl;
	public String label;
	public String cachedText;

	public static volatile boolean cancelled;

	
	public ContentItem()
	{
		extras = new Vector(0);
		flags = 0;
	}
	
	
	public final void addPart(Artist tp)
	{
		parts.addElement(tp);
	}
	
	
	public final String joinParts()
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < parts.size(); i++)
		{
			if (i > 0) sb.append(" / ");
			Artist tp = (Artist)parts.elementAt(i);
			sb.append(tp.text);
		}
		
		return sb.toString();
	}
	
	
	public final void addLink(RefEntry le)
	{
		links.addElement(le);
	}

	
	public final void addNote(Product me)
	{
		notes.addElement(me);
	}
	
	
	public final void addAttribute(Link te)
	{
		extras.addElement(te);
	}
	

	public final String getSourceType()
	{
		if (base64Data != null)
		{
			return "base64";
		}
		else if (url != null)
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
		if (base64Data != null)
		{
			try
			{
				return Base64Decoder.decode(base64Data.getBytes());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				base64Data = null;
			}
		}

		return fetchBytes(url);
	}


	public final byte[] getThumbnailBytes()
	{
		if (thumbnailData != null)
		{
			try
			{
				return Base64Decoder.decode(thumbnailData.getBytes());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				thumbnailData = null;
			}
		}

		return fetchBytes(thumbnailUrl);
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
		
		return data;
	}
	
	
	public final String getDisplayName()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(title);

		if (qualifier != null)
		{
			if (qualifier.startsWith("(") || qualifier.startsWith("["))
			{
				sb.append(' ');
				sb.append(qualifier);
			}
			else
			{
				// Bracket the qualifier
				sb.append(" (");
				sb.append(qualifier);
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
		if (cachedText != null)
		{
			return cachedText;
		}
		else
		{
			StringBuffer sb = new StringBuffer();

			// Display name
			sb.append(getDisplayName());
			sb.append(" / ");
		
			// Parts
			for (int i = 0; i < parts.size(); i++)
			{
				if (i > 0) sb.append(" / ");
				Artist tp = (Artist)parts.elementAt(i);
				sb.append(tp.text);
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
