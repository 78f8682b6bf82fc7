import java.util.Vector;

// 引数の切り分け
public class SCESArgumentsTokenizer
{
	Vector tokens;
	int pos = 0;
	
	/**
	 * Splits at delimiters outside double quotes and parentheses. Tokens are trimmed and keep their
	 * quotes; empty tokens stay, so "a,,b" gives three.
	 */
	public SCESArgumentsTokenizer(String text, String delimiters)
	{
		tokens = new Vector();
		if(text.trim().length() == 0)
			return;
		
		StringBuffer buf = new StringBuffer();
		boolean in_quoted = false;
		int depth = 0;
		int len = text.length();
		for(int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			// A quote is kept in the token and switches quoting; parentheses and delimiters inside
			// quotes do not count.
			if(c == '"')
				in_quoted = !in_quoted;
			else if(!in_quoted && c == '(')
				depth++;
			else if(!in_quoted && c == ')')
				depth--;
			else if(!in_quoted && depth <= 0 && delimiters.indexOf(c) != -1)
			{
				tokens.add(buf.toString().trim());
				buf = new StringBuffer();
				continue;
			}
			buf.append(c);
		}
		// The last token is always added, so a trailing delimiter gives an empty last token.
		tokens.add(buf.toString().trim());
	}
	
	public boolean hasMoreTokens()
	{
		return pos < tokens.size();
	}
	
	public String nextToken()
	{
		return (String)tokens.elementAt(pos++);
	}
}
