import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

// 辞書（eseai*.txt）
public class SCESDictionary
{
	SCEseShiori eseshiori;
	Vector specialEntries;
	Vector normalEntries;
	
	public SCESDictionary(SCEseShiori eseshiori)
	{
		this.eseshiori = eseshiori;
		specialEntries = new Vector();
		normalEntries = new Vector();
	}
	
	/**
	 * "$TYPE(cond)..." starts a special entry, "%name" a normal one (joined with an earlier entry
	 * of that name); any other non-empty line is an item of the current entry, "N<TAB>text" with
	 * weight N, else weight 1.
	 */
	public void loadDict(File file)
	{
		SCESSpecialEntry special = null;
		SCESNormalEntry normal = null;
		
		try {
			// Dictionary files are read as Shift_JIS.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "SJIS"));
			for(String line = br.readLine(); line != null; line = br.readLine())
			{
				if(line.trim().length() == 0)
					continue;
				
				if(line.startsWith("$"))
				{
					special = new SCESSpecialEntry(eseshiori, line);
					specialEntries.add(special);
					// A special entry header ends the current normal entry, so the items after it
					// go only to the special entry.
					normal = null;
					continue;
				}
				
				if(line.startsWith("%"))
				{
					// A name seen before reopens its entry and appends to it, so items of one name
					// may come from several places or files.
					normal = findNormalEntry(line.trim());
					if(normal == null)
					{
						// The entry name is stored without the '%'.
						normal = new SCESNormalEntry(line.trim().substring(1));
						normalEntries.add(normal);
					}
					special = null;
					continue;
				}
				
				int prob = 1;
				String data = line;
				int tab = line.indexOf('\t');
				if(tab != -1)
				{
					// When the text before the tab is not an integer, the whole line stays as data
					// with weight 1.
					try {
						prob = Integer.parseInt(line.substring(0, tab).trim());
						data = line.substring(tab + 1);
					} catch (NumberFormatException e) {}
				}
				
				// Item lines before any header belong to no entry and are dropped.
				if(special != null)
					special.add(prob, data);
				else if(normal != null)
					normal.add(prob, data);
			}
			br.close();
		} catch (Exception e) {
			// Entries added before a read error stay loaded.
			System.err.println("The EseShiori Clone : could not read " + file + " : " + e);
		}
	}
	
	/**
	 * An item of the first entry of the type, in load order, whose conditions hold; else null.
	 */
	public String getItemMatches(String input, String type)
	{
		// Load order decides which matching entry answers.
		for(Enumeration e = specialEntries.elements(); e.hasMoreElements();)
		{
			SCESSpecialEntry entry = (SCESSpecialEntry)e.nextElement();
			if(entry.type.equals(type) && entry.doMatchingWith(input))
				return entry.getNextItem();
		}
		return null;
	}
	
	/**
	 * The next item of the normal entry, or null when there is no such entry.
	 */
	public String getAnyItem(String name)
	{
		SCESNormalEntry entry = findNormalEntry(name);
		if(entry == null)
			return null;
		return entry.getNextItem();
	}
	
	/**
	 * A leading '%' is dropped, so "sr1**" and "%sr1**" name one entry.
	 */
	public SCESNormalEntry findNormalEntry(String name)
	{
		if(name.startsWith("%"))
			name = name.substring(1);
		
		for(Enumeration e = normalEntries.elements(); e.hasMoreElements();)
		{
			SCESNormalEntry entry = (SCESNormalEntry)e.nextElement();
			if(entry.getName().equals(name))
				return entry;
		}
		return null;
	}
	
	/**
	 * "\{" and "\}" become braces; other backslash pairs stay as they are.
	 */
	public static String unescape(String str)
	{
		StringBuffer buf = new StringBuffer();
		int len = str.length();
		for(int i = 0; i < len; i++)
		{
			char c = str.charAt(i);
			// A trailing lone backslash is copied as it is. Example: "a\{b\n" gives "a{b\n".
			if(c == '\\' && i + 1 < len)
			{
				char next = str.charAt(++i);
				if(next != '{' && next != '}')
					buf.append(c);
				buf.append(next);
			}
			else
				buf.append(c);
		}
		return buf.toString();
	}
}
