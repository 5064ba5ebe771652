/**
 * Reads settings from the "/lang" resource into static fields. load takes the language list, the
 * demo flag and the resolved URLs from key/value pairs. setLanguage then rereads the resource to
 * pick the demo message and buy URL for one language. load must run first, because setLanguage
 * indexes languages.
 */
public final class Config
{
	
	public static String[] languages;
	public static String demoMessage = null;
	public static String buyUrl = null;
	public static String gamesUrl;
	public static String extraUrl;
	public static boolean demo;
	
	public static final void load()
	{
		try
		{
			
			// Cleared first, so a missing resource leaves languages null rather than holding an
			// earlier value.
			languages = null;
			
			DataReader lang = ResourceLoader.open("/lang");
			if (lang == null)
				return;

			languages = TextUtil.readStrings(lang);
			
			// After the language list, the rest of the stream is UTF string pairs read until end
			// of stream.
			while (!lang.eof)
			{
				
				String key = lang.readUTF();
				String value = lang.readUTF();
				
				// This only ever sets demo to true; load never clears it, so a second call cannot
				// turn demo mode off.
				if (("demo".equals(key)) && ("true".equals(value)))
					demo = true;
				
				if ("portalURL".equals(key))
					gamesUrl = resolveUrl(value);
				else if ("visitDisneyURL".equals(key))
					extraUrl = resolveUrl(value);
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
	
	public static final void setLanguage(int index)
	{
		
		DataReader lang = ResourceLoader.open("/lang");
		
		try
		{
			
			// Skips the language list: a short count, then each entry as a short length followed
			// by that many bytes.
			for (int i = lang.readShort(); i > 0; i--)
				lang.skip(lang.readShort());
			
			// languages must already be loaded by load; index selects the entry used as the
			// label suffix.
			String demoMsgLabel = "demoMsg__" + languages[index].toLowerCase();
			String demoUrlLabel = "demoURL__" + languages[index].toLowerCase();
			
			while (!lang.eof)
			{

				String lbl = lang.readUTF();
				
				if (demoMsgLabel.equals(lbl))
					demoMessage = lang.readUTF();
				else if (demoUrlLabel.equals(lbl))
					buyUrl = lang.readUTF();
				
			}
			
			lang.close();
			
		}
		catch (Exception e)
		{
			System.out.println("error reading lang file");
		}
		
	}
	
	private static String resolveUrl(String url)
	{
		
		// Values without the "jad:" prefix are used exactly as given.
		if (!url.startsWith("jad:"))
			return url;
		
		url = url.substring("jad:".length());
		
		// The text has the form "property|prefix" and is split at the last bar, so a bar inside
		// the property name stays part of the name.
		int bar = url.lastIndexOf('|');
		if ((bar == -1) || (url.substring(bar + 1).trim().length() == 0))
		{

			// With no bar, or a blank prefix, the text (or the part before the bar) names an
			// application property, whose value is returned as is and may be null.
			String prop = bar == -1 ? url : url.substring(0, bar);
			
			return PlatformMIDlet.instance.getAppProperty(prop);
			
		}

		String prop = url.substring(0, bar);
		String prefix = url.substring(bar + 1);
		
		String value = PlatformMIDlet.instance.getAppProperty(prop);
		if (value == null)
			return null;
		
		// With prefix P and a property value of "a b", full becomes P + "&url=a+b"; if that passes
		// 128 characters, the plain property value is returned instead.
		String full = prefix + "&url=" + urlEncode(value);
		if (full.length() > 128)
			return value;
		
		return full;
		
	}
	
	private static String urlEncode(String text)
	{
		
		StringBuffer out = new StringBuffer();
		byte[] bytes;
		try
		{
			bytes = text.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// Falls back to the platform default encoding.
			bytes = text.getBytes();
		}
		
		for (int i = 0; i < bytes.length; i++)
		{
			
			// Masking maps bytes to 0..255, so non-ASCII UTF-8 bytes are escaped rather than
			// turning negative.
			char c = (char)(bytes[i] & 0xff);
			
			if (c == ' ')
				out.append("+");
			else if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')))
				out.append(c);
			else if ((c == '-') || (c == '_') || (c == '.'))
				out.append(c);
			else
			{
				// Each byte of the UTF-8 form is escaped as two hex digits.
				out.append(c < 16 ? "%0" : "%");
				out.append(TextUtil.toRadixString(c, 16));
			}
		}
		
		return out.toString();
	}

}
