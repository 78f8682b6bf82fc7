// Stand-in for Cocoa-Java's NSBundle (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The main bundle's string tables are the classpath resources "table.properties", read as UTF-8.
 */
public class NSBundle {

	private static final NSBundle mainBundle = new NSBundle();
	Hashtable tables = new Hashtable();

	public static NSBundle mainBundle() {
		return mainBundle;
	}

	public synchronized String localizedStringForKey(String key, String value, String table) {
		Properties strings = (Properties)tables.get(table);
		if(strings==null) {
			strings = new Properties();
			try(InputStream in = NSBundle.class.getResourceAsStream("/"+table+".properties")) {
				if(in!=null) strings.load(new InputStreamReader(in,"UTF-8"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			tables.put(table,strings);
		}
		// A missing key with a null value gives null; Cocoa returns the key.
		return strings.getProperty(key,value);
	}
}
