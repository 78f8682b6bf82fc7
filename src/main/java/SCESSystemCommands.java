/*
 * Script commands that change shiori state: the random-sentence mode stack, the target ghost and
 * reference fields of an outgoing message, the random talk interval and an entry's selection
 * style. Every command returns null and so adds no text; GETGHOST is the one exception, returning
 * the ghost name when its flag is "1".
 */
import java.util.Vector;

public class SCESSystemCommands extends SCESCommands
{
	public SCESSystemCommands(SCEseShiori eseshiori)
	{
		super(eseshiori);
	}
	
	public String MODE(Vector args)
	throws Exception
	{
		// The '%' prefix is added to the name before it is pushed; REMODE pops back to the
		// previous mode.
		eseshiori.setRandomSentenceMode( '%' + eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(0)) );
		
		if(args.size() >= 2)
			eseshiori.putToReplaceDataArea(900, eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(1)));
		
		return null;
	}
	
	public String REMODE(Vector args)
	{
		eseshiori.restoreRandomSentenceMode();
		return null;
	}
	
	/**
	 * Chooses the target as a non-empty first argument, else the ghost that last talked to this
	 * one, else a random other ghost. If none is known it returns before any target or reference
	 * is set.
	 */
	public String REFLECT(Vector args)
	throws Exception
	{
		String target = null;
		int argc = args.size();
		
		if(argc >= 1)
		{
			String ghostname = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(0));
			if(ghostname.length() > 0)
				target = ghostname;
		}
		
		if(target == null)
		{
			String sender = eseshiori.getLastGhostNameWhoTalkedToThis();
			if(sender != null)
				target = sender;
			else
			{
				Vector others = eseshiori.getOtherGhostNames();
				if(others.size() == 0)
					return null;
				
				// E.g. 0.37 * 100000 = 37000, and 37000 % 3 = 1, so index 1 of three names.
				int sel = (int)((Math.random() * 100000) % others.size());
				target = (String)others.elementAt(sel);
			}
		}
		
		eseshiori.setGhostToSendMessage(target);

		if(argc > 1)
		{
			// Argument i fills reference slot i - 1; only slots 0 to 7 are sent in the reply.
			for(int i = 1; i < argc; i++) // set reference
			{
				String ref = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(i));
				if(ref.length() != 0)
					eseshiori.setReferenceOutput(i - 1, ref);
			}
		}
		
		return null;
	}
	
	/**
	 * A non-empty first argument yields that name if it is a known other ghost, else null; without
	 * one a random other ghost is picked. The result, null included, goes to slot n when n is
	 * given.
	 */
	public String GETGHOST(Vector args)
	throws Exception
	{
		Vector others = eseshiori.getOtherGhostNames();
		int argc = args.size();
		String result = null;
		boolean result_ok = false;
		
		if(argc >= 1)
		{
			String target = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(0));
			if(target.length() > 0)
			{
				result = others.contains(target) ? target : null;
				result_ok = true;
			}
		}

		if(!result_ok)
		{
			int n_others = others.size();
			if(n_others == 0)
			{
				result = null;
				result_ok = true;
			}
			else
			{
				int sel = (int)((Math.random() * 10000) % n_others);

				result = (String)others.elementAt(sel);
				result_ok = true;
			}
		}
		
		if(argc >= 2)
		{
			String n = (String)args.elementAt(1);
			if(n.length() > 0)
				eseshiori.putToUnivDataArea(Integer.parseInt(n), result);
		}
		
		if(argc >= 3)
		{
			String flag = (String)args.elementAt(2);
			if(flag.length() > 0)
			{
				return flag.equals("1") ? result : null;
			}
		}
		
		return null;
	}
	
	public String TALK_INTERVAL(Vector args)
	throws Exception
	{
		String n = (String)args.elementAt(0);
		String flag = (String)args.elementAt(1);
		
		int interval = Integer.parseInt(n);
		
		// Flag "1" also writes the value to the ini; the request handler reloads the interval from
		// there after each periodic talk.
		if(flag.equals("1"))
			eseshiori.getIni().setRandomTalkInterval(interval);

		eseshiori.setTalkInterval(interval);
		
		return null;
	}
	
	public String TAGSEL_STYLE(Vector args)
	throws Exception
	{
		String entry = eseshiori.getEvaluator().validateStringArgument((String)args.elementAt(0));
		String type = (String)args.elementAt(1);
		
		SCESNormalEntry ne = eseshiori.getDictionary().findNormalEntry(entry);

		// Type "1" selects mode 2; any other value selects mode 1.
		ne.setMode(type.equals("1") ? 2 : 1);
		
		if(args.size() >= 3) // 初期化フラグ
		{
			String flag = (String)args.elementAt(2);
			if(flag.equals("1"))
				ne.setPos(0);
		}

		return null;
	}
}
