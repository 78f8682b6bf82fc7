package aya;

import java.io.BufferedReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple preprocessor.
 */
public class Preprocessor {

	/** The globaly-defined identifer */
	protected static Hashtable global = new Hashtable();

	/** Source */
	BufferedReader br;

	/** The locally-defined identifer */
	Hashtable local;

	public Preprocessor(BufferedReader br) {
		this.br = br;
		local = new Hashtable();
	}

	public String doIt() throws Exception {
		StringBuffer result = new StringBuffer();

		Pattern define =
			Pattern.compile("^\\s*#define\\s+(.+?)\\s+(.+?)\\s*$");
		Pattern globaldefine =
			Pattern.compile("^\\s*#globaldefine\\s+(.+?)\\s+(.+?)\\s*$");
		Pattern broken_string_a =
			Pattern.compile("^\\s*\"([^\"]*?)\\s*$");
		Pattern broken_string_b =
			Pattern.compile("^\\s*([^\"]*?)\"\\s*$");

		while (true) {
			String line = br.readLine();
			if (line == null) {
				break;
			}
			
			// Multiple lines
			while (line.trim().endsWith("/")
				   && !(line.trim().endsWith("//") || line.trim().endsWith("*/"))) {

				line = line.substring(0, line.lastIndexOf('/'));
				String next = br.readLine();
				if(next == null) break;
				// an empty line for each joined line keeps the line count
				result.append('\n');
				for (int i = 0; i < next.length(); i++) {
					if (!Character.isWhitespace(next.charAt(i))) {
						line = 
							(new StringBuffer()).append(line).append(next.substring(i)).toString();
						break;
					}
				}
			}
			
			Matcher matcher;
			// A line holding only an opening quote, or only a closing quote, is rewritten as a
			// complete quoted string.
			if ((matcher = broken_string_a.matcher(line)).find()) {
				line = (new StringBuffer()).append('"').append(matcher.group(1)).append('"').toString();
			}else if ((matcher = broken_string_b.matcher(line)).find()) {
				line = (new StringBuffer()).append('"').append(matcher.group(1)).append('"').toString();
			}
		
			// The name ends at the first whitespace and the value is the rest, trimmed. The
			// definition line itself is left out of the output; an empty line keeps the line count.
			if ((matcher = define.matcher(line)).find()) {
				// locally define
				local.put(matcher.group(1), matcher.group(2));
				result.append('\n');
				continue;
			}else if ((matcher = globaldefine.matcher(line)).find()) {
				// globaly define
				global.put(matcher.group(1), matcher.group(2));
				result.append('\n');
				continue;
			}

			StringBuffer buf = new StringBuffer(line);

			// Local definitions are applied before global ones. Matching is by plain substring,
			// not whole words: with N defined as 10, "N+NN" becomes "10+1010".
			Hashtable[] tables = { local, global };
			for (int i=0; i<tables.length; i++) {
				Enumeration keys = tables[i].keys();
				while (keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					String value = (String)tables[i].get(key);
					for (int pos=0; pos < buf.length(); ) {
						int idx;
						idx = buf.indexOf(key, pos);
						if (idx == -1) break;
						buf.replace(idx, idx + key.length(), value);
						// Searching resumes after the inserted value, so a value that contains its
						// own key cannot loop forever.
						pos = idx + value.length();
					}
				}
			}
			result.append(buf.toString()).append('\n');
		}
		return result.toString();
	}

}
