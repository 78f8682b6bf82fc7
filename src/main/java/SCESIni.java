/*
 * Reads key=value lines from an SJIS file into a table, skipping lines without '='. Both sides are
 * trimmed, so "RandomTalkInterval = 30" stores "30" under "RandomTalkInterval".
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

// eseai.ini（key=value の行）
public class SCESIni
{
	Hashtable values;
	
	public SCESIni(File file)
	{
		values = new Hashtable();
		// A missing file leaves the table empty, so the getter returns its default.
		if(!file.exists())
			return;
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "SJIS"));
			for(String line = br.readLine(); line != null; line = br.readLine())
			{
				int eq = line.indexOf('=');
				if(eq == -1)
					continue;
				// The split is at the first '=', so a value may contain '='; a repeated key keeps
				// the later line.
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			br.close();
		} catch (Exception e) {
			System.err.println("The EseShiori Clone : could not read " + file + " : " + e);
		}
	}
	
	/**
	 * 0 when the file or the key is missing.
	 */
	public int getRandomTalkInterval()
	{
		String value = (String)values.get("RandomTalkInterval");
		if(value == null)
			return 0;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public void setRandomTalkInterval(int n)
	{
		values.put("RandomTalkInterval", Integer.toString(n));
	}
}
