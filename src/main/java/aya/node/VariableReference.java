package aya.node;

import aya.eval.Namespace;

/**
 * A variable as written: a name and an optional index, as in "a[i]".
 */
public class VariableReference {

	String name;
	/** Null when no index was written */
	Expression index;

	public VariableReference(String name) {
		this.name = name;
		index = null;
	}

	public String getName() { return name; }

	/**
	 * Names that do not begin with an underscore live in the global namespace.
	 */
	public boolean isGlobal() { return name.charAt(0) != '_'; }

	public VariableReference setIndex(Expression index) { this.index = index; return this; }

	public Expression getIndex() { return index; }

	public int evalIndex(Namespace ns) throws Exception {
		// Call this only when getIndex() is not null.
		return (int)index.eval(ns).getInteger();
	}
}
