/*
 * Holds one special dictionary entry with an ordered list of match conditions, parsed once from
 * its definition text, and a list of weighted response items. A caller checks an input with
 * doMatchingWith, then draws a response with getNextItem. Condition text is evaluated through the
 * evaluator of the SCEseShiori passed in.
 */
import java.util.Enumeration;
import java.util.Vector;

// 特殊エントリーを記憶するクラス
public class SCESSpecialEntry
{
	SCEseShiori eseshiori;
	String definition;
	String type;
	Vector conditions;
	Vector items;
	
	public SCESSpecialEntry(SCEseShiori eseshiori, String definition)
	{
		this.eseshiori = eseshiori;
		this.definition = definition;
		conditions = new Vector();
		items = new Vector();
		// Takes the four characters after the first, so the definition must be at least five
		// characters long.
		type = definition.substring(1, 5);
		
		// 条件の登録
		int len = definition.length();
		boolean in_quoted = false;
		// Each '(' outside double quotes opens a condition that ends at the next ')' outside double
		// quotes; an unclosed one is dropped. Quote characters inside a block still flip the quoted
		// state.
		for(int pos = 0; pos < len; pos++)
		{
			if(definition.charAt(pos) == '"')
				in_quoted = !in_quoted;

			if(definition.charAt(pos) == '(' && !in_quoted)
			{
				int blockstart = pos;
				int blockend = pos + 1;
				for(boolean quoted = false; blockend < len && (quoted || definition.charAt(blockend) != ')'); blockend++)
					if(definition.charAt(blockend) == '"')
						quoted = !quoted;
				if(blockend == len)
					break;
				addCondition(definition.substring(blockstart + 1, blockend));
			}
		}
		
	}
	
	/**
	 * The first part is evaluated into the match text; the next two, if present, become start and
	 * end positions, and each stays -1 when it is not given or cannot be parsed.
	 */
	protected void addCondition(String cond)
	{
		// (17,5,6) -> "17",5,6
		SCESArgumentsTokenizer at = new SCESArgumentsTokenizer(cond, ",");
		String str = eseshiori.getEvaluator().validateStringArgument(eseshiori.getEvaluator().evaluate(at.nextToken()));
		
		int startpos = -1;
		int endpos = -1;
		
		if(at.hasMoreTokens())
		{
			try {
				startpos = Integer.parseInt(at.nextToken());
				endpos = Integer.parseInt(at.nextToken());
			} catch (Exception e) {
				System.err.println("The EseShiori Clone : exception has occured in evaluating condition of special entries : " + cond);
			}
		}
		
		conditions.add(new SCESMatchingSentence(str, startpos, endpos));
	}
	
	public String getDefinition()
	{
		return definition;
	}
	
	public void add(SCESItem item)
	{
		items.add(item);
	}
	
	public void add(int prob, String data)
	{
		items.add(new SCESItem(prob, data));
	}
	
	/**
	 * No conditions means every input matches. After each success the buffer is cut through the
	 * first occurrence of the matched text, so a later condition is tested only on what follows
	 * it: with conditions A then B, input "xAyB" leaves "yB" for B.
	 */
	public boolean doMatchingWith(String str)
	{
		if(conditions.size() == 0)
			return true;
		
		// 順にマッチさせる
		StringBuffer buf = new StringBuffer(str);
		
		for(Enumeration e = conditions.elements(); e.hasMoreElements();)
		{
			SCESMatchingSentence esms = (SCESMatchingSentence)e.nextElement();
			
			if(esms.doMatchingWith(buf.toString()) == false)
				return false;
			
			// 最初にマッチしたところから再びマッチングを行う
			String matchingSentence = esms.getString();
			buf.delete(0, buf.toString().indexOf(matchingSentence) + matchingSentence.length());
		}
		
		return true;
	}
	
	public String getNextItem()
	{
		return getWeightedItem(items);
	}
	
	/**
	 * Draws r in [0, sum) and returns the item whose cumulative range holds it: weights 3, 5, 2
	 * give [0,3), [3,8), [8,10), so r = 4 picks the second. An empty list gives null; with all
	 * weights zero the remainder is NaN, which casts to 0, and no range holds it, so null again.
	 */
	static String getWeightedItem(Vector items)
	{
		int n_items = items.size();
		if(n_items == 0)
			return null;
		
		int sum = 0;
		for(int i = 0; i < n_items; i++)
			sum += ((SCESItem)items.elementAt(i)).getProb();
		
		int randnum = (int)((Math.random() * 1000000) % sum);
		
		int floor = 0;

		for(int i = 0; i < n_items; i++)
		{
			SCESItem item = (SCESItem)items.elementAt(i);
			
			if(floor <= randnum && floor + item.getProb() > randnum)
				return item.getData();
			
			floor += item.getProb();
		}
		
		return null;
	}
	
}
