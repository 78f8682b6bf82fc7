// 特殊エントリーの条件一つ
public class SCESMatchingSentence
{
	String str;
	int startpos;
	int endpos;
	
	public SCESMatchingSentence(String str, int startpos, int endpos)
	{
		this.str = str;
		this.startpos = startpos;
		this.endpos = endpos;
	}
	
	public String getString()
	{
		return str;
	}
	
	/**
	 * str must occur in the input. A position of -1 is not checked; otherwise the first occurrence
	 * must start at or after startpos and at or before endpos.
	 */
	public boolean doMatchingWith(String input)
	{
		// Only the first occurrence is checked. Example: str "a", input "bab", endpos 0: "a" is
		// first at 1, past 0, so no match.
		int pos = input.indexOf(str);
		if(pos == -1)
			return false;
		if(startpos >= 0 && pos < startpos)
			return false;
		if(endpos >= 0 && pos > endpos)
			return false;
		return true;
	}
}
