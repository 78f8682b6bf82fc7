/*
 * Converts strings between full-width and half-width forms of a fixed set of symbols, the ten
 * digits and the letters R, H and S, one character at a time through a switch. Each character maps
 * to exactly one character, so the output always has the same length as the input. Every other
 * character passes through unchanged. The two directions are not exact inverses: convZenToHan also
 * maps × and ÷ to * and /, while convHanToZen turns those back into ＊ and ／.
 */
package lansavio;

public class ZenHanTranslator {
	public static final char ZENKAKU_AST = '＊';
	public static final char ZENKAKU_COLON = '：';
	public static final char ZENKAKU_AT = '＠';
	public static final char ZENKAKU_SHARP = '＃';
	public static final char ZENKAKU_LT = '＜';
	public static final char ZENKAKU_GT = '＞';
	public static final char ZENKAKU_PARENTHESIS_OPEN = '（';
	public static final char ZENKAKU_PARENTHESIS_CLOSE = '）';
	public static final char ZENKAKU_PERCENT = '％';
	public static final char ZENKAKU_DOLLAR = '＄';
	public static final char ZENKAKU_R = 'Ｒ';
	public static final char ZENKAKU_H = 'Ｈ';
	public static final char ZENKAKU_S = 'Ｓ';
	public static final char ZENKAKU_UNDERSCORE = '＿';
	public static final char ZENKAKU_MINUS = '－';
	public static final char ZENKAKU_EXCLAM = '！';
	public static final char ZENKAKU_CARET = '＾';
	public static final char ZENKAKU_SLASH = '／';
	public static final char ZENKAKU_PLUS = '＋';
	public static final char ZENKAKU_EQUAL = '＝';
	public static final char ZENKAKU_AND = '＆';
	public static final char ZENKAKU_VERTBAR = '｜';
	public static final char ZENKAKU_NAMI = '〜';
	public static final char ZENKAKU_YEN = '￥';
	public static final char ZENKAKU_CLOSS = '×';
	public static final char ZENKAKU_DIV = '÷';


	/**
	 * Only element 0 is read in this class: the full-width digits are consecutive code points, so
	 * each digit converts by its offset from this one.
	 */
	public static final char[] ZENKAKU_NUM = {'０','１','２','３','４','５','６','７','８','９'};

	// 全角記号と半角記号が必要
	public static String convZenToHan(String src) {
		int len = src.length();
		StringBuffer buf = new StringBuffer(src);
		// len is read only once, which is sound because setCharAt never changes the buffer length.
		// Example: "＄Ａ＝３" becomes "$Ａ=3"; Ａ is kept because only Ｒ, Ｈ and Ｓ are handled among the
		// letters.
		for(int i=0;i<len;i++) {
			char c = buf.charAt(i);
			switch(c) {
					case ZENKAKU_AST:
							buf.setCharAt(i,'*');
							break;
					case ZENKAKU_AT:
							buf.setCharAt(i,'@');
							break;
					case ZENKAKU_SHARP:
							buf.setCharAt(i,'#');
							break;
					case ZENKAKU_LT:
							buf.setCharAt(i,'<');
							break;
					case ZENKAKU_GT:
							buf.setCharAt(i,'>');
							break;
					case ZENKAKU_PERCENT:
							buf.setCharAt(i,'%');
							break;
					case ZENKAKU_DOLLAR:
							buf.setCharAt(i,'$');
							break;
					case ZENKAKU_CARET:
							buf.setCharAt(i,'^');
							break;
					case ZENKAKU_R:
							buf.setCharAt(i,'R');
							break;
					case ZENKAKU_H:
							buf.setCharAt(i,'H');
							break;
					case ZENKAKU_S:
							buf.setCharAt(i,'S');
							break;
					case ZENKAKU_MINUS:
							buf.setCharAt(i,'-');
							break;
					case ZENKAKU_UNDERSCORE:
							buf.setCharAt(i,'_');
							break;
					case ZENKAKU_COLON:
							buf.setCharAt(i,':');
							break;
					case ZENKAKU_EXCLAM:
							buf.setCharAt(i,'!');
							break;
					case ZENKAKU_SLASH:
							buf.setCharAt(i,'/');
							break;
					case ZENKAKU_PLUS:
							buf.setCharAt(i,'+');
							break;
					case ZENKAKU_EQUAL:
							buf.setCharAt(i,'=');
							break;
					case ZENKAKU_AND:
							buf.setCharAt(i,'&');
							break;
					case ZENKAKU_VERTBAR:
							buf.setCharAt(i,'|');
							break;
					case ZENKAKU_NAMI:
							buf.setCharAt(i,'~');
							break;
					case ZENKAKU_YEN:
							// The target is U+00A5, the Latin-1 yen sign, not the ASCII backslash.
							buf.setCharAt(i,'\u00A5');
							break;
					case '０':
					case '１':
					case '２':
					case '３':
					case '４':
					case '５':
					case '６':
					case '７':
					case '８':
					case '９':
							// Example: '７' minus '０' is 7, and adding '0' gives '7'.
							buf.setCharAt(i,(char)(c-ZENKAKU_NUM[0]+'0'));
							break;
					// × and ÷ fold into the same ASCII operators as ＊ and ／, so this mapping is
					// lost in the reverse direction.
					case ZENKAKU_CLOSS:
							buf.setCharAt(i,'*');
							break;
					case ZENKAKU_DIV:
							buf.setCharAt(i,'/');
							break;
			}
		}
		return buf.toString();
	}

	public static String convHanToZen(String src) {
		int len = src.length();
		StringBuffer buf = new StringBuffer(src);
		// Mirrors convZenToHan over the same characters, except × and ÷, which no ASCII character
		// maps back to.
		for(int i=0;i<len;i++) {
			char c = buf.charAt(i);
			switch(c) {
					case '*':
							buf.setCharAt(i,ZENKAKU_AST);
							break;
					case '@':
							buf.setCharAt(i,ZENKAKU_AT);
							break;
					case '#':
							buf.setCharAt(i,ZENKAKU_SHARP);
							break;
					case '<':
							buf.setCharAt(i,ZENKAKU_LT);
							break;
					case '>':
							buf.setCharAt(i,ZENKAKU_GT);
							break;
					case '%':
							buf.setCharAt(i,ZENKAKU_PERCENT);
							break;
					case '$':
							buf.setCharAt(i,ZENKAKU_DOLLAR);
							break;
					case '^':
							buf.setCharAt(i,ZENKAKU_CARET);
							break;
					case 'R':
							buf.setCharAt(i,ZENKAKU_R);
							break;
					case 'H':
							buf.setCharAt(i,ZENKAKU_H);
							break;
					case 'S':
							buf.setCharAt(i,ZENKAKU_S);
							break;
					case '-':
							buf.setCharAt(i,ZENKAKU_MINUS);
							break;
					case '_':
							buf.setCharAt(i,ZENKAKU_UNDERSCORE);
							break;
					case ':':
							buf.setCharAt(i,ZENKAKU_COLON);
							break;
					case '!':
							buf.setCharAt(i,ZENKAKU_EXCLAM);
							break;
					case '/':
							buf.setCharAt(i,ZENKAKU_SLASH);
							break;
					case '+':
							buf.setCharAt(i,ZENKAKU_PLUS);
							break;
					case '=':
							buf.setCharAt(i,ZENKAKU_EQUAL);
							break;
					case '&':
							buf.setCharAt(i,ZENKAKU_AND);
							break;
					case '|':
							buf.setCharAt(i,ZENKAKU_VERTBAR);
							break;
					case '~':
							buf.setCharAt(i,ZENKAKU_NAMI);
							break;
					// Only U+00A5 becomes ￥; a backslash is left unchanged.
					case '\u00A5':
							buf.setCharAt(i,ZENKAKU_YEN);
							break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
							// Example: '4' minus '0' is 4, and adding '０' gives '４'.
							buf.setCharAt(i,(char)(c-'0'+ZENKAKU_NUM[0]));
							break;
			}
		}
		return buf.toString();
	}

}
