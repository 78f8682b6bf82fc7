import com.apple.cocoa.foundation.NSBundle;

public class SCStringsServer {

	static String getStrFromMainDic(String label) {
		return NSBundle.mainBundle().localizedStringForKey(label,label,"MainStrDic");
	}
	/**
	 * Replaces each "#1", "#2", ... of the string once with params[0], params[1], and so on; the
	 * inserted text is not searched again. The label itself is returned when no localized entry
	 * exists.
	 */
	static String getStrFromMainDic(String label, String[] params) {
		return replaceMetas(NSBundle.mainBundle().localizedStringForKey(label,label,"MainStrDic"),params);
	}
	static String replaceMetas(String str, String[] params) {
		StringBuffer buf = new StringBuffer(str);
		for(int blockstart=buf.indexOf("#"); blockstart!=-1; ) {
			int i = 0;
			while(i<params.length && !buf.toString().startsWith("#"+(i+1),blockstart)) i++;
			if(i==params.length) { blockstart = buf.indexOf("#",blockstart+1); continue; }
			buf.replace(blockstart,blockstart+("#"+(i+1)).length(),params[i]);
			blockstart = buf.indexOf("#",blockstart+params[i].length());
		}
		return buf.toString();
	}
}
