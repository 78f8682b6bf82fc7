/*
 * Holds string variables in memory, keyed by name, and writes them to a Shift_JIS file when
 * synchronize() or close() runs. Keys ending with Lansavio.ZENKAKU_TIMER are timers: updateTimer()
 * decrements their integer values once per call and reports at most one timer that has run out.
 */
package lansavio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class Variable {

    File file;
    Hashtable vars;

    public Variable(File f) {
	this.file = f;
	vars = new Hashtable();
    }
    
    public void close() {
	synchronize();
    }
    
    public void put (String key, String val) {
	vars.put(key, val);		
    }

    public String get(String key) {
	return (String)vars.get(key);
    }

    /**
     * Returns 0 both for a missing key and for a value that is not a decimal integer.
     */
    public int getAsInteger(String key) {
	try {
	    return Integer.parseInt((String)vars.get(key)); 
	} catch (Exception e) {
	    return 0;
	}	
    }

    public boolean exists(String key) {
	return vars.get(key) != null;
    }
    
    public void remove (String key) {
	vars.remove(key);
    }

    /**
     * The file is deleted and rewritten in full: a header line, then one line per variable as ＄,
     * key, tab, value and CRLF, in Hashtable enumeration order rather than insertion order. On
     * failure the error is printed and the file may be left partial or missing.
     */
    public void synchronize() {
	try{
	    if (file.exists()) file.delete();
	    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), "SJIS");

	    String header = "＊セーブデータ\r\n";
	    osw.write(header, 0, header.length());
	    
	    for (Enumeration e = vars.keys(); e.hasMoreElements(); ) {
		String key = (String)e.nextElement();
		String val = (String)vars.get(key);    //その変数に相当するものの要素
		String line =  "＄" + key + "\t" + val + "\r\n";
		osw.write(line, 0, line.length());
	    }
	    
	    osw.flush();
	    osw.close();

	} catch(Exception e) {
	    System.out.println("Variable error : synchronize caused an exception.");
	    e.printStackTrace();
	}
    }
    
    /**
     * Per call, a value of 0 removes the timer, 2 or more decrements it, and 1 or a negative value
     * fires it: the key is removed and the name without the timer suffix is returned. Only the
     * first timer found this way fires; others wait for later calls. A value of "3" fires on the
     * third call. Non-numeric values are left alone.
     */
    public String updateTimer() {
	String timerToFire = null;
	int timer_value;
	for (Enumeration e = vars.keys(); e.hasMoreElements(); ) {
	    String key = (String)e.nextElement();
	    if (key.endsWith(Lansavio.ZENKAKU_TIMER)) {
		try {
		    timer_value = Integer.parseInt((String)vars.get(key)); 
		    
		    if (timer_value == 0) {
			vars.remove(key);
		    } else if (timer_value >= 2) {
			vars.put(key, ""+(timer_value - 1));
		    } else if (timerToFire == null) {
			timerToFire = key.substring(0, key.length() - Lansavio.ZENKAKU_TIMER.length());
			vars.remove(key);
		    }
		    
		} catch (NumberFormatException nfe) { }
	    }
	}
	
	return timerToFire;
    }
	
}
