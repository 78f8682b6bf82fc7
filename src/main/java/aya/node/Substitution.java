package aya.node;

import aya.Aya;
import aya.eval.Namespace;
import aya.eval.Value;

/**
 * "x = expr", "x += expr" and the other assignments, "x++" and "x--". The ":" forms ("x := 1.0")
 * store the result as a number.
 */
public class Substitution {

	Aya aya;
	VariableReference vref;
	/** Computes the value to store; for "+=" and the like it reads the variable itself */
	Expression expr;
	/** True for the ":" forms */
	boolean numeric;

	//-------------------------------------------------------------------
	// Constructor

	public Substitution(Aya aya, VariableReference vref) {
		this.aya = aya;
		this.vref = vref;
		expr = null;
		numeric = false;
	}

	/**
	 * "x++" is "x += 1" and "x--" is "x -= 1".
	 */
	public Substitution setIncrementalOper(String oper) {
		Expression one = new Expression(aya);
		Expression.Term term = one.newTerm();
		term.addFactor('?', one.newFactor(1.0));
		one.addTerm(term);
		return setSubstitutionalOper(oper.equals("++") ? "+=" : "-=", one);
	}

	/**
	 * "x op= e" is built as the expression "x op (e)", so it computes exactly as Expression and
	 * Term do.
	 */
	public Substitution setSubstitutionalOper(String oper, Expression expr) {
		// Any ':' in the operator sets the number form; only the first character picks the
		// arithmetic.
		numeric = (oper.indexOf(':') != -1);
		char op = oper.charAt(0);
		if( op == '=' || op == ':' ) {
			this.expr = expr;
			return this;
		}
		Expression e = new Expression(aya);
		Expression.Term term = e.newTerm();
		term.addFactor('?', e.newFactor(aya, vref));
		if( op == '+' || op == '-' ) {
			Expression.Term right = e.newTerm();
			right.addFactor('?', e.newFactor(expr));
			// "x -= e" becomes x + (-1)(e). Because e is a single factor, "x -= a + b" subtracts
			// the whole of a + b.
			right.setSignal(op == '-' ? -1 : 1);
			e.addTerm(term).addTerm(right);
		} else {
			// '*', '/' or '%'
			term.addFactor(op, e.newFactor(expr));
			e.addTerm(term);
		}
		this.expr = e;
		return this;
	}

	//-------------------------------------------------------------------
	// Evaluation

	public Value eval(Namespace ns) throws Exception {
		// One of the set...Oper methods must have run first; until then expr is null.
		Value val = expr.eval(ns);
		// a function that gives nothing stores an empty string
		if( val == null )
			val = new Value("");
		if( numeric )
			val.setReal();

		// Only the variable is placed by its name; the index is always evaluated in the local ns.
		Namespace space = ( vref.isGlobal() ) ?
			aya.getGlobalNamespace() : ns ;
		if( vref.getIndex() != null )
			space.define(vref.getName()).setValue(vref.evalIndex(ns), val);
		else
			space.define(vref.getName()).setValue(val);
		return val;
	}
}
