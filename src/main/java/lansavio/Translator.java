/*
 * Loads a tab-separated Shift_JIS replacement table and rewrites strings by scanning them left to
 * right, replacing whichever table key matches at each position.
 */
package lansavio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class Translator {
	Hashtable dic = new Hashtable();
	
	public Translator(File file) {
		if(file.exists()) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file),"SJIS"));
				
				while(true) {	
					String line = br.readLine();
					if(line==null)break;

					// Only the first tab splits the line, so a replacement may itself contain
					// tabs. Lines without a tab are skipped, and a repeated key keeps its last
					// value.
					int tab_pos = line.indexOf('\t');
					if(tab_pos==-1)continue;
					String from = line.substring(0,tab_pos);
					String to = line.substring(tab_pos+1);

					dic.put(from,to);
				}
				br.close();
			}catch(Exception e) {
				System.err.println("Translator : exception occuered while loading "+file.getName());
				e.printStackTrace();
			}
		}
	}
	
	public String translate(String src) {
		StringBuffer buf = new StringBuffer(src);
		int pos = 0;
		while (pos < buf.length()) {
			boolean replaced = false;
			// 優先順位とか一切ないけど速度優先
			for (Enumeration e = dic.keys(); e.hasMoreElements(); ) {
				String before = (String) e.nextElement();
				if (!buf.toString().startsWith(before, pos))
					continue;
				String after = (String) dic.get(before);
				buf.replace(pos, pos + before.length(), after);
				// Jumping past the inserted text means replacements are never rescanned, so
				// chained entries apply only once.
				pos += after.length();
				replaced = true;
				break;
			}
			if (!replaced)
				pos++; // 次の文字へ
		}
		return buf.toString();
	}
}
