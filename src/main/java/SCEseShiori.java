/*
 * Answers SHIORI text requests by matching them against dictionaries loaded from eseai*.txt files.
 * request parses the header and "Label: value" lines, builds the input string that dictionary
 * entries match, and evaluates the chosen item up to ten times until it yields non-empty text.
 * Script commands share its numbered data slots, the mode stack, the reply target and reference
 * fields; the last two are cleared at the start of each request and read by generateResponce200.
 * Periodic random talk is counted over OnSecondChange events.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class SCEseShiori
{
	SCESDictionary dictionary;
	SCESEvaluator evaluator;
	SCESIni ini;
	Hashtable universalDataArea;
	Hashtable replaceDataArea;
	/**
	 * Name of the entry random sentences are drawn from; MODE pushes the old name onto modeStack.
	 */
	String currentSentenceEntryName = "sr1**";
	Vector modeStack;
	String latestInputString;
	String ghostToSendMessage = null;
	String lastGhostWhoTalkedToThis = null;
	Hashtable referenceOut;
	String ownerGhostName;
	Vector otherGhostNames;
	
	/**
	 * Number of OnSecondChange events between periodic talks; zero or less turns periodic talk
	 * off.
	 */
	int talkInterval;
	int talkCount = 0;

	/**
	 * Each file in the ghost root whose name starts with "eseai" and ends with ".txt" is loaded
	 * into the same dictionary.
	 */
	public SCEseShiori(File ghost_root)
	{
		ini = new SCESIni(new File(ghost_root, "eseai.ini"));
		otherGhostNames = new Vector();
		dictionary = new SCESDictionary(this);
		evaluator = new SCESEvaluator(this);
		universalDataArea = new Hashtable();
		replaceDataArea = new Hashtable();
		modeStack = new Vector();
		referenceOut = new Hashtable();
		
		talkInterval = ini.getRandomTalkInterval();
		
		File[] items = ghost_root.listFiles();
		int n_items = items.length;
		
		for(int i = 0; i < n_items; i++)
		{
			String fname = items[i].getName();
			if(
				fname.startsWith("eseai") &&
				fname.endsWith(".txt")
			)
			{
				dictionary.loadDict(items[i]);
			}
		}
	}
	
	public static boolean checkIfUsable(File ghost_dir)
	{
		File[] items = ghost_dir.listFiles();
		// listFiles gives null for a non-directory or a read failure.
		if(items == null)
			return false;
		
		int n_items = items.length;
		for(int i = 0; i < n_items; i++)
		{
			String fname = items[i].getName();
			if(
				fname.startsWith("eseai") &&
				fname.endsWith(".txt")
			)
				return true;
		}
		return false;
	}
	
	public void terminate()
	{
	}
	
	public static String getModuleName()
	{
		return "似非SHIORI";
	}
	
	public SCESDictionary getDictionary()
	{
		return dictionary;
	}
	
	public SCESEvaluator getEvaluator()
	{
		return evaluator;
	}
	
	public void putToUnivDataArea(int index, String data)
	{
		// null, such as GETGHOST finding no ghost, empties the slot
		if(data == null)
			universalDataArea.remove(new Integer(index));
		else
			universalDataArea.put(new Integer(index), data);
	}
	
	public String getFromUnivDataArea(int index)
	{
		return (String)universalDataArea.get(new Integer(index));
	}
	
	public void putToReplaceDataArea(int index, String data)
	{
		replaceDataArea.put(new Integer(index), data);
	}
	
	public String getFromReplaceDataArea(int index)
	{
		return (String)replaceDataArea.get(new Integer(index));
	}
	
	public String getCurrentRandomSentenceMode()
	{
		return currentSentenceEntryName;
	}
	
	public void setRandomSentenceMode(String mode)
	{
		modeStack.add(currentSentenceEntryName);
		currentSentenceEntryName = mode;
	}
	
	/**
	 * An empty stack falls back to a default entry name rather than failing.
	 */
	public void restoreRandomSentenceMode()
	{
		if(modeStack.size() == 0)
			currentSentenceEntryName = "%sr1**";
		else
		{
			currentSentenceEntryName = (String)modeStack.elementAt(modeStack.size() - 1);
			modeStack.removeElementAt(modeStack.size() - 1);
		}
	}
	
	public String getLatestInputString()
	{
		return latestInputString;
	}
	
	public String getLastGhostNameWhoTalkedToThis()
	{
		return lastGhostWhoTalkedToThis;
	}
	
	public Vector getOtherGhostNames()
	{
		return otherGhostNames;
	}
	
	public void setGhostToSendMessage(String ghostname)
	{
		ghostToSendMessage = ghostname;
	}
	
	public void setReferenceOutput(int index, String ref)
	{
		referenceOut.put(new Integer(index), ref);
	}
	
	public SCESIni getIni()
	{
		return ini;
	}
	
	public void setTalkInterval(int n)
	{
		talkInterval = n;
	}
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, since Sunday is 1.
	 */
	protected static String[] TABLE_WEEK = {
		"Sunday",
		"Monday",
		"Tuesday",
		"Wednesday",
		"Thursday",
		"Friday",
		"Saturday"
	};
	
	public String request(String req)
	{
		StringBuffer flat_request_string = new StringBuffer();
		BufferedReader br = new BufferedReader(new StringReader(req));
		String header = null;
		ghostToSendMessage = null;
		lastGhostWhoTalkedToThis = null;
		referenceOut.clear();
		
		try {
			header = br.readLine();
		} catch (Exception e) {}
		
		// Lines are joined with the literal marker "[13][10]" so entry conditions can match line
		// breaks.
		flat_request_string.append(header + "[13][10]");
		
		if(header.startsWith("NOTIFY OtherGhostName"))
		{
			otherGhostNames.clear();
			// Each "Ghost: " line replaces the list of other ghosts; the list is rebuilt from
			// scratch.
			for(String line = null; ; )
			{
				try {
					line = br.readLine();
				} catch (Exception e) {}
				
				if(line == null)
					break;
				
				if(line.startsWith("Ghost: "))
				{
					otherGhostNames.add(line.substring(line.indexOf(':') + 2));
				}
			}
			
			try {
				br.close();
			} catch (IOException e) {}
			
			return "SHIORI/2.3 204 No Content\r\n\r\n";
		}
		
		Hashtable hash = new Hashtable();
		for(String line = null; ; )
		{
			try {
				line = br.readLine();
			} catch (Exception e) {}
			
			if(line == null)
				break;
			
			flat_request_string.append(line + "[13][10]");
			
			if(line.indexOf(':') == -1)
				continue;
				
			String label = line.substring(0, line.indexOf(':'));
			// Skips a colon plus one character, so values are taken as written after ": ".
			String data = line.substring(line.indexOf(':') + 2);
			
			hash.put(label, data);
		}
		
		try {
			br.close();
		} catch (IOException e) {}
		
		if(header.startsWith("GET Sentence"))
		{
			if(hash.get("Event") != null)
			{
				String eventType = (String)hash.get("Event");

				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.SUNDAY);
				flat_request_string.append("西暦=" + cal.get(Calendar.YEAR) + ",");
				// Calendar months start at 0, so March gives 2 + 1 = 3, padded to "03"; the other
				// fields are padded the same way.
				flat_request_string.append("月=" + (cal.get(Calendar.MONTH) + 1 < 10 ? "0" + (cal.get(Calendar.MONTH) + 1) : "" + (cal.get(Calendar.MONTH) + 1)) + ",");
				flat_request_string.append("日=" + (cal.get(Calendar.DATE) < 10 ? "0" + cal.get(Calendar.DATE) : "" + cal.get(Calendar.DATE)) + ",");
				flat_request_string.append("時=" + (cal.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + cal.get(Calendar.HOUR_OF_DAY) : "" + cal.get(Calendar.HOUR_OF_DAY)) + ",");
				flat_request_string.append("分=" + (cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : "" + cal.get(Calendar.MINUTE)) + ",");
				flat_request_string.append("秒=" + (cal.get(Calendar.SECOND) < 10 ? "0" + cal.get(Calendar.SECOND) : "" + cal.get(Calendar.SECOND)) + ",");
				flat_request_string.append("曜日=" + TABLE_WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1]);
				
				// The date fields and this marker end the input string that EVNT entries match
				// against.
				flat_request_string.append("---TIMEEND");
				latestInputString = flat_request_string.toString();
				
				if(eventType.equals("OnSecondChange") && talkInterval > 0)
				{
					// 定期発話チェック
					talkCount += 1;
					
					// When the count reaches the interval, the EseRandomTalk event item is
					// evaluated for its side effects and a fixed reply is returned; count and
					// interval are then reset from the ini.
					if(talkCount >= talkInterval)
					{
						// 定期発話イベントの通知
						
						String internal_event = dictionary.getItemMatches("EseRandomTalk", "EVNT");
						if(internal_event != null)
						{
							evaluator.evaluate(internal_event);
						}
						
						// 定期発話完了
						
						talkCount = 0;
						talkInterval = ini.getRandomTalkInterval();
						
						return "SHIORI/2.0 200 OK\r\nSentence: \\a\r\n\r\n";
					}
				}
				
				String result = dictionary.getItemMatches(latestInputString, "EVNT");
				if(result != null)
				{
					// Evaluation can yield empty text, so up to ten tries are made before giving
					// up with 204.
					for(int i = 0; i < 10; i++)
					{
						String evaluated = SCESDictionary.unescape(evaluator.evaluate(result));
						if(evaluated.length() > 0)
							return generateResponce200(evaluated, hash);
					}
				}
				if(eventType.equals("OnChoiceSelect"))
				{
					String ref0 = (String)hash.get("Reference0");
					// A Reference0 starting with '#' names an entry to draw from, cut to five
					// characters.
					if(ref0.charAt(0) == '#')
					{
						String entryname = ref0.substring(1);
						if(entryname.length() > 5)
							entryname = entryname.substring(0, 5);
						
						String s = dictionary.getAnyItem(entryname);
						for(int i = 0; i < 10; i++)
						{
							String evaluated = SCESDictionary.unescape(evaluator.evaluate(s));
							if(evaluated.length() > 0)
								return generateResponce200(evaluated, hash);
						}
					}
				}
				return "SHIORI/2.0 204 No Content\r\n\r\n";
			}
			else if(hash.get("Sentence") != null)
			{
				// A request with Age comes from another ghost, so its Sender is kept for REFLECT.
				if(hash.get("Age") != null)
					lastGhostWhoTalkedToThis = (String)hash.get("Sender");
				latestInputString = (String)hash.get("Sentence");
				String result = dictionary.getItemMatches(latestInputString, "RESP");
				if(result != null)
				{
					for(int i = 0; i < 10; i++)
					{
						String evaluated = SCESDictionary.unescape(evaluator.evaluate(result));
						if(evaluated.length() > 0)
							return generateResponce200(evaluated, hash);
					}
				}
				return "SHIORI/2.0 204 No Content\r\n\r\n";
			}
			else
			{
				String s = dictionary.getAnyItem(currentSentenceEntryName);
				for(int i = 0; i < 10; i++)
				{
					String evaluated = SCESDictionary.unescape(evaluator.evaluate(s));
					if(evaluated.length() > 0)
						return generateResponce200(evaluated, hash);
				}
				return "SHIORI/2.0 204 No Content\r\n\r\n";
			}
		}

		if(header.startsWith("NOTIFY OwnerGhostName"))
		{
			ownerGhostName = (String)hash.get("Ghost");
			return "SHIORI/2.3 204 No Content\r\n\r\n";
		}

		return "SHIORI/2.0 400 Bad Request\r\n\r\n";
	}
	
	/**
	 * Any real reply resets the periodic talk count. With Age and a target set, the reply goes
	 * back to the request's Sender with Age plus one; a non-numeric Age gives 400. Without Age it
	 * starts a new exchange to the chosen ghost at Age 0. Only reference slots 0 to 7 are written.
	 */
	private String generateResponce200(String sentence, Hashtable requestTable)
	{
		talkCount = 0;
		
		if(requestTable.get("Age") != null)
		{
			if(ghostToSendMessage == null)
				return "SHIORI/2.0 200 OK\r\nSentence: " + sentence + "\r\n\r\n";
			
			try {
				int oldAge = Integer.parseInt((String)requestTable.get("Age"));
				
				StringBuffer resp = new StringBuffer("SHIORI/2.3 200 OK\r\n");
				resp.append("Sender: " + ownerGhostName + "\r\n");
				
				resp.append("To: " + (String)requestTable.get("Sender") + "\r\n");
				resp.append("Age: " + Integer.toString(oldAge + 1) + "\r\n");
				resp.append("Sentence: " + sentence + "\r\n");
				
				for(int i = 0; i <= 7; i++)
				{
					String ref = (String)referenceOut.get(new Integer(i));
					if(ref == null)
						continue;
					
					resp.append("Reference" + i + ": " + ref + "\r\n");
				}
				
				resp.append("\r\n");
				
				return resp.toString();
			} catch (Exception e) {
				return "SHIORI/2.3 400 Bad Request\r\n\r\n";
			}
		}
		else
		{
			if(ghostToSendMessage == null)
				return "SHIORI/2.0 200 OK\r\nSentence: " + sentence + "\r\n\r\n";

			// 他のゴーストに送信する
			
			StringBuffer resp = new StringBuffer("SHIORI/2.3 200 OK\r\n");
			resp.append("Sender: " + ownerGhostName + "\r\n");
			resp.append("To: " + ghostToSendMessage + "\r\n");
			resp.append("Age: 0\r\n");
			resp.append("Sentence: " + sentence + "\r\n");

			for(int i = 0; i <= 7; i++)
			{
				String ref = (String)referenceOut.get(new Integer(i));
				if(ref == null)
					continue;
				
				resp.append("Reference" + i + ": " + ref + "\r\n");
			}

			resp.append("\r\n");

			return resp.toString();
		}
	}
}
