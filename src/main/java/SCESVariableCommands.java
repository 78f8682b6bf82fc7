/*
 * Script commands that write to and read from the numbered data slots.
 */
import java.util.Vector;

public class SCESVariableCommands extends SCESCommands
{
	public SCESVariableCommands(SCEseShiori eseshiori)
	{
		super(eseshiori);
	}
	
	public String PUSH(Vector args)
	throws Exception
	{
		String string = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(0));
		String n = (String)args.elementAt(1);
		eseshiori.putToUnivDataArea(Integer.parseInt(n), string);
		
		if(args.size() >= 3)
		{
			String flag = (String)args.elementAt(2);
			return flag.equals("1") ? string : null;
		}
		else
			return null;
	}
	
	/**
	 * Returns null for a slot that was never filled or was emptied.
	 */
	public String POP(Vector args)
	throws Exception
	{
		String n = (String)args.elementAt(0);
		return eseshiori.getFromUnivDataArea(Integer.parseInt(n));
	}
}
