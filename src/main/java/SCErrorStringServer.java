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
		// Each "#1" of the string is replaced by params[0], each "#2" by params[1], and so on.
		return SCStringsServer.replaceMetas(NSBundle.mainBundle().localizedStringForKey(label, label, "ErrorDic"), params);
	}

}
