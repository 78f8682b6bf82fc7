package aya.eval;

import aya.node.VariableReference;

/**
 * Points to a variable, or one element of it, in a given namespace, so a function argument can be
 * read and written where the caller keeps it.
 */
public class VariablePointer {
    Namespace ns;
    VariableReference vref;
    /** True when the caller passed a bare variable rather than an "&" reference */
    boolean remote;

    public VariablePointer(Namespace ns, VariableReference vref) {
        this(ns, vref, false);
    }

    public VariablePointer(Namespace ns, VariableReference vref, boolean remote) {
        this.ns = ns;
        this.vref = vref;
        this.remote = remote;
    }

    public VariableReference getVariableReference() { return vref; }

    /**
     * The variable is defined when missing.
     */
    public Variable getVariable() {
        // Fetching a missing variable therefore creates it in ns.
        return ns.define(vref.getName());
    }

    public Value fetch() {
        if (vref.getIndex() == null) {
            return getVariable().getValue();
        }
        return getVariable().getValue(index());
    }

    public void store(Value value) {
        if (vref.getIndex() == null) {
            getVariable().setValue(value);
        } else {
            getVariable().setValue(index(), value);
        }
    }

    /**
     * The index is evaluated in the namespace of the pointer.
     */
    int index() {
        try {
            // The index is evaluated again on every fetch and store, so a changed index variable
            // moves the element.
            return vref.evalIndex(ns);
        } catch (Exception e) {
            // Wrapped so that fetch and store need no throws clause.
            throw new RuntimeException("Couldn't evaluate index of " + vref.getName(), e);
        }
    }
}
