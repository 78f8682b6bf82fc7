/*
 * Turns a sentence into Sakura Script. It first encodes escaped characters, then applies the
 * pre-translator, then refreshes the system variables. After that it reads the text line by line.
 * Assignment lines store a value and print nothing, a colon-marker line switches speaker between
 * \0 and \1, and text lines in the same scope are joined with "\n". Parenthesised names are
 * replaced by resolve. Resolve may call evaluate again for a sentence block, so evaluation nests
 * through the shared Lansavio variables, references and dictionary.
 */
package lansavio;

import java.io.BufferedReader;
import java.io.StringReader;

/***************************************************************************
	Evaluator
	センテンスを評価してさくらスクリプトにする。
***************************************************************************/
public class Evaluator
{
	static final String WHAT_TO_LEARN_KEY = "***WHAT_TO_LEARN***";

	Lansavio lansavio;

	public Evaluator(Lansavio lansavio)
	{
		this.lansavio = lansavio;
	}

	/***********************************************************************
	    evaluate
		φのエスケープ、replace.txtによる置換の後、一行ずつ
		＄変数の代入、：のスコープ切り替え、（名前）の置換を行う。
		テキストの行は \n で繋がれる。
	***********************************************************************/
	public String evaluate(String sentence)
	{
		String src = lansavio.getPreTranslator().translate
							(Lansavio.encodeEscapedChars(sentence));
		if(lansavio.getSysVars() != null)
		{
			lansavio.getSysVars().update();
		}

		StringBuffer result = new StringBuffer();
		boolean text_in_scope = false;
		int scope = 0;
		BufferedReader br = new BufferedReader(new StringReader(src));
		while(true)
		{
			String line = null;
			try
			{
				line = br.readLine();
			}
			catch(Exception e)
			{
			}
			if(line == null) { break; }

			if(line.length() > 0 && line.charAt(0) == ZenHanTranslator.ZENKAKU_DOLLAR)
			{
				int pos_eq = line.indexOf(ZenHanTranslator.ZENKAKU_EQUAL);
				int pos_tab = line.indexOf('\t');
				// The separator is whichever comes first, the tab or the equals marker. Example:
				// in "$x=1\t2" with the equals marker at 2, pos is 2, the name is "x" and the
				// value is "1\t2".
				int pos = (pos_eq == -1 || (pos_tab != -1 && pos_tab < pos_eq)) ? pos_tab : pos_eq;
				// A dollar line with no separator is not an assignment and is printed as text.
				if(pos != -1)
				{
					String name = line.substring(1, pos);
					String value = substitute(line.substring(pos + 1));
					if(assign(name, value))
					{
						result.append("\\![open,teachbox]");
					}
					continue;
				}
			}

			if(line.length() > 0 && line.charAt(0) == ZenHanTranslator.ZENKAKU_COLON)
			{
				// Each colon line flips the scope. The first one switches to \1 and the next back
				// to \0. Resetting text_in_scope stops a "\n" from being placed before the first
				// line after the switch.
				scope = (scope == 0) ? 1 : 0;
				result.append((scope == 0) ? "\\0" : "\\1");
				line = line.substring(1);
				text_in_scope = false;
			}
			// "\n" here is the two-character script newline, not a line break. It is placed
			// between consecutive lines in the same scope, and empty lines count as lines.
			if(text_in_scope) { result.append("\\n"); }
			result.append(substitute(line));
			text_in_scope = true;
		}
		return result.toString();
	}

	/**
	 * Stores a variable, or acts for the variables that do. True when the teach box is to be
	 * opened.
	 */
	private boolean assign(String name, String value)
	{
		Variable variable = lansavio.getVariable();
		if(name.equals(Lansavio.ZENKAKU_WHAT_TO_LEARN))
		{
			variable.put(WHAT_TO_LEARN_KEY, value);
			return true;
		}
		if(name.equals(Lansavio.ZENKAKU_TUGI_NO_TALK))
		{
			lansavio.reserveTalk(0, value);
			return false;
		}
		if(name.startsWith(Lansavio.ZENKAKU_TUGIKARA) &&
								name.endsWith(Lansavio.ZENKAKU_KAIME_NO_TALK))
		{
			try
			{
				int n = Integer.parseInt(ZenHanTranslator.convZenToHan(name.substring
					(Lansavio.ZENKAKU_TUGIKARA.length(),
					 name.length() - Lansavio.ZENKAKU_KAIME_NO_TALK.length())));
				lansavio.reserveTalk(n - 1, value);
			}
			catch(Exception e)
			{
			}
			return false;
		}
		variable.put(name, value);
		if(name.equals(Lansavio.ZENKAKU_JIDOU_SAVE_KANKAKU))
		{
			lansavio.setAutosaveInterval(variable.getAsInteger(name));
		}
		return false;
	}

	/***********************************************************************
	    substitute
		（名前）を内側から順に置き換える。置き換えた値はもう一度は読まない。
	***********************************************************************/
	private String substitute(String line)
	{
		StringBuffer buf = new StringBuffer();
		// One slot per character is enough, because the depth can never exceed the number of open
		// marks.
		int[] opens = new int[line.length()];
		int depth = 0;
		for(int i = 0, len = line.length(); i < len; i++)
		{
			char c = line.charAt(i);
			if(c == ZenHanTranslator.ZENKAKU_PARENTHESIS_OPEN)
			{
				opens[depth++] = buf.length();
				buf.append(c);
			}
			else if(c == ZenHanTranslator.ZENKAKU_PARENTHESIS_CLOSE && depth > 0)
			{
				// Everything in buf after the matching open mark, with inner names already
				// resolved, becomes the name. Resolved text thus becomes part of an enclosing name
				// but is never scanned for parentheses itself. A close mark with nothing open, or
				// an open mark left unclosed, stays as literal text.
				int start = opens[--depth];
				String name = buf.substring(start + 1);
				buf.setLength(start);
				buf.append(resolve(name));
			}
			else
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}

	private String resolve(String name)
	{
		// "R" plus a number, after converting full-width to half-width, reads a request reference.
		// Example: "R2" gives reference 2, or "" when that reference is absent. Non-numeric forms
		// such as "Rx" fall through to the lookups that follow, and those use the unconverted
		// name.
		String han = ZenHanTranslator.convZenToHan(name);
		if(han.length() > 1 && han.charAt(0) == 'R')
		{
			try
			{
				String ref = lansavio.getReferences().getDataAt
									(Integer.parseInt(han.substring(1)));
				return (ref == null) ? "" : ref;
			}
			catch(NumberFormatException e)
			{
			}
		}
		if(lansavio.getSysVars() != null)
		{
			String sysvar = lansavio.getSysVars().getStrValue(name);
			if(sysvar != null) { return sysvar; }
		}
		String var = lansavio.getVariable().get(name);
		if(var != null) { return var; }

		// Lookups run in this order: system variables, variables, a random word, then a random
		// sentence, which is evaluated as well. If none of them matches, the result is "".
		Dictionary dic = lansavio.getDictionary();
		String word = dic.getWordList(name, true).get();
		if(word != null) { return word; }
		String sentence = dic.getSentenceBlock(name, true).get();
		if(sentence != null) { return evaluate(sentence); }
		return "";
	}
}
