/*
 * Splits source text into identifier, symbol, number and string tokens by matching regular
 * expressions at the head of a buffer and deleting each consumed match. Backslashes are first
 * replaced with U+00A5. Every token handed out is recorded in the top frame of a stack, so a
 * caller can push before a tentative parse. It can then pop to commit, or call rollback or
 * popnback to queue the tokens for replay. Line numbers come from counting newlines in skipped
 * whitespace and block comments.
 */
package aya;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LexicalAnalyzer {
	static Pattern space_of_head = Pattern.compile("^\\s*");

	static Pattern comment_line = Pattern.compile("^(?m://.*$)");
	static Pattern comment_block = Pattern.compile("^(?s:/\\*.*?\\*/)");

	static Pattern identifier;
	static Pattern symbol;
	static {
		// Any character except operators, brackets, quotes and whitespace, so digits and '.' count
		// too and numbers are lexed through the identifier branch.
		final String ident_chars = "[^\\-+*/=:!;{}%&#\"()\\[\\]<>,?\\|\\s]";
		identifier = Pattern.compile("^" + ident_chars + "+");

		final String symbol_plus_starting = "\\+\\+|\\+:=|\\+=|\\+";
		final String symbol_minus_starting = "--|-:=|-=|-";
		final String symbol_star_starting = "\\*:=|\\*=|\\*";
		final String symbol_slash_starting = "/:=|/=|/";
		final String symbol_equal_string = "==|=";
		final String symbol_colon_starting = ":=|:";
		final String symbol_excl_starting = "!_in_|!=";
		final String symbol_parcent_starting = "%:=|%=|%";
		final String symbol_lt_starting = "<=|<";
		final String symbol_gt_starting = ">=|>";

		// The lookahead keeps "ifx" an identifier instead of "if" followed by "x".
		final String symbol_reserved = "(?:if|elseif|else|case|switch|when|others|while|for|break|continue|return)(?!" + ident_chars + ")";

		// Within each group longer spellings come first, so "+:=" wins over "+=" and "+".
		symbol = Pattern.compile("^(?:"+symbol_colon_starting+'|'+
			symbol_plus_starting+'|'+ symbol_minus_starting+'|'+
			symbol_star_starting+'|'+ symbol_slash_starting+'|'+
			symbol_equal_string+'|'+ symbol_colon_starting+'|'+
			symbol_excl_starting+'|'+ symbol_parcent_starting+'|'+
			symbol_lt_starting+'|'+symbol_gt_starting+'|'+
			symbol_reserved +'|'+
			"_in_|&&|\\|\\||[&,;{}()\\[\\]])");
	}

	/**
	 * Lazy match without DOTALL, so a string ends at the next quote, has no escapes, and an
	 * unclosed string on its line is a syntax error.
	 */
	static Pattern const_string = Pattern.compile("^\"(.*?)\"");

	static Pattern const_number;
	static {
		final String hex_num = "0x[0-9a-fA-F]+";
		final String bin_num = "0b[01]+";
		// Accepts ".5" and "1.5", but "1." matches only "1".
		final String dec_num = "[0-9]*\\.[0-9]+|[0-9]+";
		const_number = Pattern.compile("^(?:" + hex_num + "|" + bin_num + "|" + dec_num + ")");
	}

	public final static int TYPE_IDENTIFIER = 0;
	public final static int TYPE_SYMBOL = 1;
	public final static int TYPE_NUMBER = 2;
	public final static int TYPE_STRING = 3;

	/**
	 * Input not yet consumed.
	 */
	StringBuffer buf;

	/**
	 * Stack of frames, each holding tokens returned since the matching push.
	 */
	Vector rollback_stack;
	/**
	 * Queue of tokens that nextToken returns again before reading the buffer.
	 */
	Vector rollbacked;

	boolean space_was_before_last_token;
	int lineNumber;

	public LexicalAnalyzer(String src) {
		buf = new StringBuffer(convertBackslashToYen(src));
		rollback_stack = new Vector();
		rollbacked = new Vector();
		space_was_before_last_token = false;
		lineNumber = 1;
		// Base frame, so nextToken always has a frame to record into.
		push();
	}

	public String toString() {
		String first;
		first = buf.substring(0, buf.length() >= 100 ? 100 : buf.length());
		return "<rollbacked: " + rollbacked + " remaining(first 50): \"" + first + "\">";
	}

	public void push() {
		rollback_stack.add(new Vector());
	}

	public void pop() {
		rollback_stack.removeElementAt(rollback_stack.size() - 1);
	}

	public void popnback() {
		// Prepends the whole frame in order: frame [a,b] with queue [c] gives [a,b,c].
		rollbacked.addAll(0, (Vector) rollback_stack.elementAt(rollback_stack.size() - 1));
		pop();
	}

	public void rollback() {
		Vector v = (Vector) rollback_stack.elementAt(rollback_stack.size() - 1);
		// Moves only the newest token of the top frame back to the front of the queue.
		rollbacked.add(0, v.elementAt(v.size() - 1));
		v.removeElementAt(v.size() - 1);
	}

	public Token nextToken() throws Exception {
		Token ret = null;
		Matcher res;
		// Replayed tokens keep their original line and spacing flag, and are recorded again in the
		// current top frame.
		if (rollbacked.size() > 0) {
			ret = (Token) rollbacked.elementAt(0);
			rollbacked.removeElementAt(0);
		} else {
			while (true) {
				// remove white characters
				if ((res = space_of_head.matcher(buf)).find()) {
					// A zero-length match resets the flag to false.
					space_was_before_last_token = res.group().length() > 0;
					// count the line breaks in the skipped whitespace
					for (int pos = res.group().indexOf('\n'); pos != -1; lineNumber++)
						pos = res.group().indexOf('\n', pos + 1);
					buf.delete(0, res.group().length());
				}

				// End of input is signalled by exception, not by a token.
				if (buf.length() == 0) {
					throw new NoMoreTokensException();
				}

				// Checked before comments, so "//" inside a string stays text; group 1 drops the
				// quotes.
				if ((res = const_string.matcher(buf)).find()) {
					ret = new Token(TYPE_STRING, res.group(1), space_was_before_last_token, lineNumber);
					buf.delete(0, res.group().length());
					break;
				}

				// Checked before symbols so "//" is not read as two slashes; continue skips
				// whitespace after the comment.
				if ((res = comment_line.matcher(buf)).find()) {
					buf.delete(0, res.group().length());
					continue;
				}
				if ((res = comment_block.matcher(buf)).find()) {
					for (int pos = res.group().indexOf('\n'); pos != -1; lineNumber++)
						pos = res.group().indexOf('\n', pos + 1);
					buf.delete(0, res.group().length());
					continue;
				}

				// Symbols precede identifiers so reserved words become symbols.
				if ((res = symbol.matcher(buf)).find()) {
					ret = new Token(TYPE_SYMBOL, res.group(), space_was_before_last_token, lineNumber);
					buf.delete(0, res.group().length());
					break;
				}
				if ((res = identifier.matcher(buf)).find()) {
					final String group = res.group();
					Matcher res2;
					// Number only if the pattern covers the whole word: "0x1F" and "1.5" are
					// numbers, "12abc" is an identifier.
					if ((res2 = const_number.matcher(group)).find() && res2.group().length() == group.length()) {
						ret = new Token(TYPE_NUMBER, group, space_was_before_last_token, lineNumber);
					} else {
						ret = new Token(TYPE_IDENTIFIER, group, space_was_before_last_token, lineNumber);
					}
					buf.delete(0, group.length());
					break;
				}
				if ((res = const_number.matcher(buf)).find()) {
					ret = new Token(TYPE_NUMBER, res.group(), space_was_before_last_token, lineNumber);
					buf.delete(0, res.group().length());
					break;
				}
				// The error shows at most 15 characters of the remaining input.
				int max_len = buf.length() >= 15 ? 15 : buf.length();
				throw new Exception("Syntax error occured near \"" + buf.substring(0, max_len) + "\" at line " + lineNumber);
			}
		}
		if (ret != null) {
			Vector v = (Vector) rollback_stack.elementAt(rollback_stack.size() - 1);
			v.add(ret);
		}
		return ret;
	}

	public static String convertBackslashToYen(String src) {
		StringBuffer buf = new StringBuffer();
		int len = src.length();
		for (int i = 0; i < len; i++) {
			char c = src.charAt(i);
			buf.append(c == '\\' ? '\u00a5' : c);
		}
		return buf.toString();
	}
}
