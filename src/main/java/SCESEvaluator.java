/*
 * Expands the text of a dictionary item. Each outermost brace block is either an integer, read
 * from the module's replace data area, or a command call. A command's arguments are split by
 * SCESArgumentsTokenizer and expanded recursively, then passed as one Vector to the first command
 * object with a public method of that name. Backslash escapes and double quotes are honoured when
 * finding the matching brace.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

// 項目の評価（{NAME(args)} のコマンド、{n} の置換）
public class SCESEvaluator
{
	SCEseShiori eseshiori;
	/**
	 * Searched in this order, so a name defined in two command classes runs the first class's
	 * method.
	 */
	SCESCommands[] commands;
	
	public SCESEvaluator(SCEseShiori eseshiori)
	{
		this.eseshiori = eseshiori;
		commands = new SCESCommands[] {
			new SCESStringCommands(eseshiori),
			new SCESSystemCommands(eseshiori),
			new SCESVariableCommands(eseshiori)
		};
	}
	
	/**
	 * "{NAME(arg,...)}" is replaced by the command's result (null: nothing), "{n}" by slot n of
	 * the replace data area. "\{" and "\}" are kept as they are for SCESDictionary.unescape.
	 */
	public String evaluate(String text)
	{
		if(text == null)
			return "";
		
		StringBuffer buf = new StringBuffer();
		int len = text.length();
		for(int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			if(c == '\\' && i + 1 < len)
			{
				buf.append(c);
				buf.append(text.charAt(++i));
				continue;
			}
			if(c != '{')
			{
				buf.append(c);
				continue;
			}
			
			// Example: in "a{x(1)}b" the brace at 1 matches the one at 6, so the block is "x(1)"
			// and i jumps to 6.
			int end = findClosingBrace(text, i);
			if(end == -1)
			{
				// An unclosed brace and everything after it are copied unchanged.
				buf.append(text.substring(i));
				break;
			}
			String result = evaluateBlock(text.substring(i + 1, end));
			if(result != null)
				buf.append(result);
			i = end;
		}
		return buf.toString();
	}
	
	/**
	 * The text inside surrounding double quotes, else the text itself.
	 */
	public String validateStringArgument(String arg)
	{
		if(arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\""))
			return arg.substring(1, arg.length() - 1);
		return arg;
	}
	
	protected int findClosingBrace(String text, int open)
	{
		int depth = 0;
		boolean in_quoted = false;
		int len = text.length();
		for(int i = open; i < len; i++)
		{
			char c = text.charAt(i);
			// A backslash skips the next character, so escaped braces and quotes neither count nor
			// toggle.
			if(c == '\\')
				i++;
			else if(c == '"')
				in_quoted = !in_quoted;
			else if(!in_quoted && c == '{')
				depth++;
			else if(!in_quoted && c == '}' && --depth == 0)
				return i;
		}
		return -1;
	}
	
	protected String evaluateBlock(String block)
	{
		String inner = block.trim();
		try {
			// A block that is only an integer, like "{2}", reads that slot; anything else falls
			// through to command parsing.
			return eseshiori.getFromReplaceDataArea(Integer.parseInt(inner));
		} catch (NumberFormatException e) {}
		
		int open = inner.indexOf('(');
		// Taking the last parenthesis lets arguments hold nested calls such as "x(a(b))".
		int close = inner.lastIndexOf(')');
		if(open == -1 || close < open)
		{
			System.err.println("The EseShiori Clone : not a command : {" + block + "}");
			return null;
		}
		String name = inner.substring(0, open).trim();
		
		// 引数は呼び出しの前に評価する
		Vector args = new Vector();
		SCESArgumentsTokenizer at = new SCESArgumentsTokenizer(inner.substring(open + 1, close), ",");
		while(at.hasMoreTokens())
			args.add(evaluate(at.nextToken()));
		
		for(int i = 0; i < commands.length; i++)
		{
			Method m;
			try {
				// Only public methods taking a single Vector qualify; when none matches, the next
				// class is tried.
				m = commands[i].getClass().getMethod(name, new Class[] { Vector.class });
			} catch (NoSuchMethodException e) {
				continue;
			}
			
			try {
				return (String)m.invoke(commands[i], new Object[] { args });
			} catch (InvocationTargetException e) {
				System.err.println("The EseShiori Clone : exception has occured in command {" + block + "} : " + e.getCause());
			} catch (Exception e) {
				System.err.println("The EseShiori Clone : exception has occured in command {" + block + "} : " + e);
			}
			// A failing command ends the search rather than trying later classes.
			return null;
		}
		
		System.err.println("The EseShiori Clone : unknown command : {" + block + "}");
		return null;
	}
}
