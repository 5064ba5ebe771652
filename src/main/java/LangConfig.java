import javax.microedition.midlet.MIDlet;

public final class LangConfig
{
	
	public static String[] strings;
	public static String demoMessage = null;
	public static String demoUrl = null;
	public static String portalUrl;
	public static String visitUrl;
	public static boolean demo;
	
	public static final void loadLang()
	{
		try
		{
			
			strings = null;
			
			DataReader lang = ResourceLoader.open("/lang");
			if (lang == null)
				return;

			strings = TextUtil.readStrings(lang);
			
			// After the string table come key/value string pairs until end of file.
			while (!lang.eof)
			{
				
				String key = lang.readString();
				String value = lang.readString();
				
				if (("demo".equals(key)) && ("true".equals(value)))
					demo = true;
				
				if ("portalURL".equals(key))
					portalUrl = resolveUrl(value);
				else if ("visitDisneyURL".equals(key))
					visitUrl = resolveUrl(value);
				else if ("communityURL".equals(key))
				{
					// resolved, but the result is not kept
					resolveUrl(value);
				}
				
			}
			
			lang.close();
			
		}
		catch (Exception e)
		{
		}
	}
	
	public static final void loadDemoText(int index)
	{
		
		DataReader lang = ResourceLoader.open("/lang");
		
		try
		{
			
			// Skips the length-prefixed string table to reach the key/value pairs.
			for (int i = lang.readShort(); i > 0; i--)
				lang.skip(lang.readShort());
			
			// strings must already be loaded by loadLang; index selects the entry used as the
			// label suffix.
			String demoMsgLabel = "demoMsg__" + strings[index].toLowerCase();
			String demoUrlLabel = "demoURL__" + strings[index].toLowerCase();
			
			while (!lang.eof)
			{

				String lbl = lang.readString();
				
				if (demoMsgLabel.equals(lbl))
					demoMessage = lang.readString();
				else if (demoUrlLabel.equals(lbl))
					demoUrl = lang.readString();
				
			}
			
			lang.close();
			
		}
		catch (Exception e)
		{
			System.out.println("error reading lang file");
		}
		
	}
	
	/**
	 * A "jad:" value names an application property; text after the last '|' is a prefix joined
	 * with the encoded property value.
	 */
	private static String resolveUrl(String url)
	{
		
		if (!url.startsWith("jad:"))
			return url;
		
		url = url.substring("jad:".length());
		
		int i = url.lastIndexOf('|');
		if ((i == -1) || (url.substring(i + 1).trim().length() == 0))
		{

			String prop = i == -1 ? url : url.substring(0, i);
			
			return ((MIDlet) PlatformMIDlet.instance).getAppProperty(prop);
			
		}

		String prop = url.substring(0, i);
		String param = url.substring(i + 1);
		
		String s = ((MIDlet) PlatformMIDlet.instance).getAppProperty(prop);
		if (s == null)
			return null;
		
		String full = param + "&url=" + urlEncode(s);
		// A result over 128 characters falls back to the bare property value.
		if (full.length() > 128)
			return s;
		
		return full;
		
	}
	
	private static String urlEncode(String u)
	{
		
		StringBuffer s = new StringBuffer();
		
		for (int i = 0; i < u.length(); i++)
		{
			
			char c = u.charAt(i);
			
			if (c == ' ')
				s.append("+");
			else if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')))
				s.append(c);
			else if ((c == '-') || (c == '_') || (c == '.'))
				s.append(c);
			else
			{
				s.append("%");
				// The hex form has no zero padding, so characters below 16 become a single digit.
				s.append(TextUtil.toRadixString(c, 16));
			}
		}
		
		return s.toString();
	}

}
