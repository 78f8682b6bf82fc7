package aya.eval;

import java.util.Hashtable;

/**
 * The Namespace stores the variables
 */
public class Namespace {
    // The list of variables
    Hashtable hash;

    /**
     * Constructor.
     */
    public Namespace() {
	hash = new Hashtable();
    }

    /**
     * Constructor : Copy of a namespace.
     */
    public Namespace(Namespace parent) {
	// Only the entries are copied. Both namespaces share the same Variable objects, but a later
	// put or define in one does not add the name to the other.
	hash = new Hashtable(parent.getHashtable());
    }

    /**
     * (internal usage) Gets the hashtable.
     */
    protected Hashtable getHashtable() {
 	return hash;
    }

    /**
     * Associate a name with a variable.
     * If a variable that corresponds to the key already exists,
     * then overwrite it with the specified variable.
     */
    public Namespace put(String name, Variable v) {
	hash.put(name, v);
	// Returning this allows put calls to be chained.
	return this;
    }

    /**
     * Returns the variable object corresponds to the name.
     * If no variable name was found in the hashtable,
     * returns null.
     */
    public Variable get(String name) {
	return (Variable)hash.get(name);
    }

    /**
     * Returns the variable object corresponds to the name.
     * If no variable name was found in the hashtable,
     * define a new variable and register it.
     */
    public Variable define(String name) {
	Variable v = (Variable)hash.get(name);
	// A missing name gets a new variable holding an empty string.
	if (v == null) {
	    v = new Variable(new Value(""));
	    hash.put(name, v);
	}
	return v;
    }
}
