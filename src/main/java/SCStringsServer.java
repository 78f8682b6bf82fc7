import com.apple.cocoa.foundation.NSBundle;

public class SCStringsServer {

	static String getStrFromMainDic(String label) {
		return NSBundle.mainBundle().localizedStringForKey(label,label,"MainStrDic");
	}
	/**
	 * Replaces every "#1", "#2", ... with params[0], params[1], and so on. The label itself is
	 * returned when no localized entry exists.
	 */
	static String getStrFromMainDic(String label, String[] params) {
		StringBuffer buf = new StringBuffer(NSBundle.mainBundle().localizedStringForKey(label,label,"MainStrDic"));
		for(int i=0; i<params.length; i++) {
			String meta = "#"+(i+1);
			while(true) {
				int blockstart = buf.toString().indexOf(meta), blockend = blockstart+meta.length();
				if(blockstart==-1) break;
				buf.replace(blockstart,blockend,params[i]);
			}
		}
		return buf.toString();
	}
}
