import com.apple.cocoa.foundation.NSBundle;

public class SCErrorStringServer
{
	static String getErrorMessage(String label)
	{
		// The label doubles as the default value, so a missing key yields the label itself.
		return NSBundle.mainBundle().localizedStringForKey(label, label, "ErrorDic");
	}
	
	static String getErrorMessage(String label, String[] params)
	{
		StringBuffer buf = new StringBuffer(NSBundle.mainBundle().localizedStringForKey(label, label, "ErrorDic"));
		int blockstart, blockend;

		// Every occurrence of "#1" is replaced by params[0], every "#2" by params[1], and so on.
		for(int i = 0; i < params.length; i++)
		{
			String meta = "#" + (i + 1);
			while((blockstart = buf.toString().indexOf(meta)) != -1)
			{
				blockend = blockstart + meta.length();
				
				buf.replace(blockstart, blockend, params[i]);
			}
		}

		return buf.toString();
	}

}
