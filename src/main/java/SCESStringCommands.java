/*
 * Script commands that cut a substring out of the latest input or out of a numbered data slot.
 * Each command can store the cut into a slot, and it returns the text only when its flag argument
 * is "1", so by default nothing is inserted into the output.
 */
import java.util.Vector;

public class SCESStringCommands extends SCESCommands
{
	public SCESStringCommands(SCEseShiori eseshiori)
	{
		super(eseshiori);
	}
	
	/**
	 * Returns the text between the first str1 and the next str2 after it: for "ab[x]cd" with "["
	 * and "]" the result is "x". Either delimiter missing gives null and stores nothing.
	 */
	public String GETSENTRES(Vector args)
	throws Exception
	{
		String str1 = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(0));
		String str2 = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(1));
		String world = eseshiori.getLatestInputString();
		
		int str1_pos = world.indexOf(str1);
		if(str1_pos == -1)
			return null;
		int str2_pos = world.indexOf(str2, str1_pos + str1.length());
		if(str2_pos == -1)
			return null;
		
		String result = world.substring(str1_pos + str1.length(), str2_pos);
		
		if(args.size() >= 3)
		{
			// An empty slot number skips storing but still lets a flag follow in the fourth
			// position.
			String n = (String)args.elementAt(2);
			if(n.length() > 0)
				eseshiori.putToUnivDataArea(Integer.parseInt(n), result);
		}
		
		if(args.size() >= 4)
		{
			String flag = (String)args.elementAt(3);
			return flag.equals("1") ? result : null;
		}
		else
			return null;
	}
	
	/**
	 * Works like GETSENTRES, but the searched text is the content of slot pop_no, and the optional
	 * store slot and flag sit one position later.
	 */
	public String GETPOP(Vector args)
	throws Exception
	{
		String pop_no = (String)args.elementAt(0);
		String str1 = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(1));
		String str2 = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(2));
		String world = eseshiori.getFromUnivDataArea(Integer.parseInt(pop_no));
		
		int str1_pos = world.indexOf(str1);
		if(str1_pos == -1)
			return null;
		int str2_pos = world.indexOf(str2, str1_pos + str1.length());
		if(str2_pos == -1)
			return null;
		
		String result = world.substring(str1_pos + str1.length(), str2_pos);
		
		if(args.size() >= 4)
		{
			String push_no = (String)args.elementAt(3);
			if(push_no.length() > 0)
				eseshiori.putToUnivDataArea(Integer.parseInt(push_no), result);
		}
		
		if(args.size() >= 5)
		{
			String flag = (String)args.elementAt(4);
			return flag.equals("1") ? result : null;
		}
		else
			return null;
	}
}
