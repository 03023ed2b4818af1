package unnamed;

/**
 * Description of the current locale.
 */
public final class LocaleInfo
{
	/**
	 * Language code
	 */
	private String language = "en";

	/**
	 * Country code
	 */
	private String country = "GB";

	
	/**
	 * Runs on class load. `current` has no initializer, so the value set here is not overwritten.
	 */
	static
	{
		initFromSystemLocale();
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param imported the locale to copy, in the format specified by {@link #toString()}.
	 */
	public LocaleInfo(String imported)
	{
		if (imported != null)
		{
			// Examples: "en-US" gives en/US, "pt_BR" gives pt/BR, "de" gives de/"". null keeps
			// en/GB.
			int si = imported.indexOf('-'), ui = imported.indexOf('_');
			if (si == -1 || (ui != -1 && ui < si)) si = ui; // the first separator ends the language

			if (si != -1)
			{
				language = imported.substring(0, si);
				String rest = imported.substring(si + 1);
				// Takes the later separator when both are present. "zh-Hant_TW" gives country
				// "Hant".
				si = Math.max(rest.indexOf('-'), rest.indexOf('_'));
				country = (si == -1) ? rest : rest.substring(0, si);
			}
			else
			{
				language = imported;
				country = "";
			}
		}
	}
	

	private static LocaleInfo current;


	/**
	 * Sets the current locale.
	 * @param locale the locale
	 * @return <code>true</code> if the new locale equals the previous one
	 */
	public static boolean setCurrent(LocaleInfo locale)
	{
		// Returns true only when the new locale equals the previous one. The first call always
		// returns false.
		boolean resetActiveTitle = false;

		if (current != null)
		{
			resetActiveTitle = current.equals(locale);
		}

		// Set the current locale
		current = locale;
		
		return resetActiveTitle;
	}


	/**
	 * Reads the newest system locale into the current locale.
	 *
	 * @return the result of {@link #setCurrent(LocaleInfo)}
	 */
	public static boolean initFromSystemLocale()
	{
		String systemLocale = System.getProperty("microedition.locale");
		
		// Set the current locale
		return LocaleInfo.setCurrent(new LocaleInfo(systemLocale));
	}


	/**
	 * Gets the current canonical locale object.
	 *
	 * <p>Set first to the system locale, but it may be changed dynamically.</p>
	 *
	 * @return the current locale
	 */
	public static LocaleInfo getCurrent()
	{
		return current;
	}


	/**
	 * Converts into string format which conforms to the {@link java.util.Locale}
	 * <code>xx&#95;yy</code> format (language, underscore, then country).
	 */
	public final String toString()
	{
	    return language + (country.length() == 0 ? "" : "_" + country);
	}


	public final boolean equals(Object other)
	{
		if (other == null)
		{
			return false;
		}
		else if (!(other instanceof LocaleInfo))
		{
			return false;
		}
		else
		{
			LocaleInfo oli = (LocaleInfo)other;

			// Comparison ignores case. The constant hashCode() stays consistent with that.
			if (country != null && !country.equalsIgnoreCase(oli.country))
			{
				return false;
			}
			else if (language != null && !language.equalsIgnoreCase(oli.language))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}


	public final int hashCode()
	{
		return 42;
	}
}
