// Stand-in for Cocoa-Java's NSMutableAttributedString (Cocoa-Java cannot be had): only what this
// program calls, plus attributeAtIndex for the stand-in's own drawing.
package com.apple.cocoa.foundation;

import java.util.Vector;

/**
 * A string with attributes such as "NSFont" and "NSColor" over ranges of it.
 */
public class NSMutableAttributedString {

	String string;
	Vector attributes = new Vector(); // of Object[] {name, value, range}

	public NSMutableAttributedString(String string) {
		this.string = string;
	}

	public String string() {
		return string;
	}

	public int length() {
		return string.length();
	}

	public void addAttributeInRange(String name, Object value, NSRange range) {
		// No bounds check; Cocoa throws on a range past the end.
		attributes.add(new Object[] {name,value,range});
	}

	/**
	 * The value of the attribute at the index, the one added last winning; null when none covers it.
	 */
	public Object attributeAtIndex(String name, int index) {
		for(int i=attributes.size()-1; i>=0; i--) {
			Object[] attr = (Object[])attributes.elementAt(i);
			NSRange range = (NSRange)attr[2];
			if(attr[0].equals(name) && index>=range.location() && index<range.location()+range.length())
				return attr[1];
		}
		return null;
	}
}
