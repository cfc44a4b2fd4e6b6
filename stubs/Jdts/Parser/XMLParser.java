/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: its parser of tagged text
   such as IS.ini. Tag names match case-insensitively; a missing tag gives "" (or the given default). */
package Jdts.Parser;

import java.util.HashMap;
import java.util.Map;

public class XMLParser
{
	private final String xml;
	/** Where getNextValueOf goes on, per tag. */
	private final Map<String, Integer> next = new HashMap<>();

	public XMLParser(String xml)
	{
		this.xml = xml == null ? "" : xml;
	}

	public XMLParser(String xml, boolean flag)
	{
		this(xml);
	}

	/** The inner text of the first <tag>...</tag>, or "". */
	public String getValueOf(String tag)
	{
		return getValueOf(tag, "");
	}

	public String getValueOf(String tag, boolean flag)
	{
		return getValueOf(tag, "");
	}

	/** The inner text of the first <tag>...</tag>, or defaultValue when there is none. */
	public String getValueOf(String tag, String defaultValue)
	{
		int[] r = find(tag, 0);
		return r == null ? defaultValue : xml.substring(r[0], r[1]);
	}

	public int getNoOfFields(String tag)
	{
		int n = 0;
		for (int[] r = find(tag, 0); r != null; r = find(tag, r[2]))
			n++;
		return n;
	}

	/** The inner text of the next <tag>...</tag>, starting with the first; "" after the last. */
	public String getNextValueOf(String tag)
	{
		String key = tag.toLowerCase();
		int[] r = find(tag, next.getOrDefault(key, 0));
		if (r == null)
			return "";
		next.put(key, r[2]);
		return xml.substring(r[0], r[1]);
	}

	/** Start and end of the inner text of the first element from position from, and the end of its closing tag. */
	private int[] find(String tag, int from)
	{
		String open = "<" + tag + ">", close = "</" + tag + ">";
		int s = indexOf(open, from);
		int e = s < 0 ? -1 : indexOf(close, s + open.length());
		return e < 0 ? null : new int[] {s + open.length(), e, e + close.length()};
	}

	private int indexOf(String s, int from)
	{
		for (int i = from; i <= xml.length() - s.length(); i++)
			if (xml.regionMatches(true, i, s, 0, s.length()))
				return i;
		return -1;
	}
}
