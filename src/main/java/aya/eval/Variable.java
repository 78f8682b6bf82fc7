package aya.eval;

import java.util.Vector;

/**
 * A variable. It holds one value, whose string form is split by the separator into elements, or,
 * for _argv, a vector whose elements are Values or VariablePointers.
 */
public class Variable {
    Value value;
    Vector array;
    String separator = ",";
    boolean locked = false;

    public Variable(Value value) {
        this.value = value;
        array = null;
    }

    public Variable(Vector array) {
        value = null;
        this.array = array;
    }

    /**
     * Returns a copy, because expressions change the values they compute with in place. A vector
     * gives its elements joined with the separator.
     */
    public Value getValue() {
        if (array == null) {
            // An array joined, e.g. elements "a", "b" with ",", gives "a,b".
            return (Value)value.clone();
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                buf.append(separator);
            }
            // Pointer elements are read from the caller's variable on each call.
            buf.append(getValue(i).getString());
        }
        return new Value(buf.toString());
    }

    /**
     * An element out of range is an empty string.
     */
    public Value getValue(int index) {
        if (array != null) {
            if (index < 0 || index >= array.size()) {
                return new Value("");
            }
            Object elem = array.elementAt(index);
            if (elem instanceof VariablePointer) {
                return ((VariablePointer)elem).fetch();
            }
            return (Value)((Value)elem).clone();
        }
        // The string form is split on each read: "a,b,c" at index 1 gives "b".
        Vector elems = split();
        if (index < 0 || index >= elems.size()) {
            return new Value("");
        }
        return new Value((String)elems.elementAt(index));
    }

    /**
     * A locked variable keeps its value.
     */
    public void setValue(Value value) {
        // Writes to a locked variable are ignored without notice.
        if (locked) {
            return;
        }
        this.value = value;
        // A whole-value write turns an array variable into a plain one.
        array = null;
    }

    /**
     * Missing elements up to the index are filled with empty strings. An element that points to
     * the caller's variable is written there.
     */
    public void setValue(int index, Value value) {
        // Negative indices are ignored.
        if (locked || index < 0) {
            return;
        }
        if (array != null) {
            while (array.size() <= index) {
                array.add(new Value(""));
            }
            Object elem = array.elementAt(index);
            if (elem instanceof VariablePointer) {
                ((VariablePointer)elem).store(value);
            } else {
                array.setElementAt(value, index);
            }
            return;
        }
        // Example: "a,b", index 3, value "x" gives "a,b,,x".
        Vector elems = split();
        while (elems.size() <= index) {
            elems.add("");
        }
        elems.setElementAt(value.getString(), index);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < elems.size(); i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append((String)elems.elementAt(i));
        }
        // The result is always a string Value, even when the old value was a number.
        this.value = new Value(buf.toString());
    }

    public Variable lock() {
        locked = true;
        return this;
    }

    public void unlock() {
        locked = false;
    }

    /**
     * A number has no elements; a string has one more than it has separators.
     */
    public int getArraySize() {
        if (array != null) {
            return array.size();
        }
        if (value.isNumeric()) {
            return 0;
        }
        return split().size();
    }

    public String getSeparator() { return separator; }

    public void setSeparator(String separator) { this.separator = separator; }

    /**
     * The elements of the string form, empty ones kept.
     */
    Vector split() {
        Vector elems = new Vector();
        String str = value.getString();
        int pos = 0;
        int found;
        // An empty separator gives the whole string as one element; "a,,b" gives "a", "", "b".
        while (separator.length() > 0 && (found = str.indexOf(separator, pos)) != -1) {
            elems.add(str.substring(pos, found));
            pos = found + separator.length();
        }
        elems.add(str.substring(pos));
        return elems;
    }
}
