package aya.node;

import aya.eval.Namespace;
import aya.eval.Value;

import java.util.Vector;

/**
 * Subconditions joined by "&&" or "||", evaluated left to right.
 */
public class Condition {

	//-------------------------------------------------------------------
	// Factory

	protected static Condition _factory = null;
	/**
	 * A shared prototype, used only as the outer instance for newSubcondition.
	 */
	public static Condition getFactory() {
		// Created on the first call and reused by every later call.
		if( _factory == null )
			_factory = new Condition();
		return _factory;
	}

	/**
	 * Leaves both vectors null, so add and eval cannot run on this instance; it only serves as the
	 * outer object for the inner classes.
	 */
	protected Condition() {
		subconditions = null;
		opers = null;
	}

	//-------------------------------------------------------------------
	// Fields

	/** opers.elementAt(i-1) joins subcondition i to those before it */
	Vector subconditions;
	/**
	 * Always one element shorter than subconditions. Only "&&" is tested; any other string joins
	 * as "||".
	 */
	Vector opers;

	//-------------------------------------------------------------------
	// Constructor

	public Condition(Subcondition head) {
		subconditions = new Vector();
		opers = new Vector();
		subconditions.add(head);
	}

	public Condition add(String oper, Subcondition sub) {
		opers.add(oper);
		subconditions.add(sub);
		return this;
	}

	//-------------------------------------------------------------------
	// Evaluation

	public boolean eval(Namespace ns) throws Exception {
		// There is no precedence: "a || b && c" is (a || b) && c. Java's && and || skip sub.eval
		// once the result is settled, so later subconditions are not evaluated.
		boolean result = ((Subcondition)subconditions.elementAt(0)).eval(ns);
		for( int i=1; i < subconditions.size(); i++ ) {
			Subcondition sub = (Subcondition)subconditions.elementAt(i);
			if( opers.elementAt(i-1).equals("&&") )
				result = result && sub.eval(ns);
			else
				result = result || sub.eval(ns);
		}
		return result;
	}

	/**
	 * Two numbers compare as numbers, anything else as strings.
	 */
	static int compare(Value l, Value r) {
		if( l.isNumeric() && r.isNumeric() ) {
			double a = l.getReal(), b = r.getReal();
			// Uses comparisons, not subtraction. A NaN on either side gives 0, so it counts as
			// equal.
			return (a < b) ? -1 : ((a > b) ? 1 : 0);
		}
		// String.compareTo orders by UTF-16 code unit, not by number.
		return l.getString().compareTo(r.getString());
	}

	//-------------------------------------------------------------------
	// Dynamic factory methods for inner classes

	public Subcondition newSubcondition(Condition cond) {
		// Inner classes need an outer instance; this is called on the shared getFactory()
		// prototype.
		return new NestedSubcondition(cond);
	}
	public Subcondition newSubcondition(Expression left, String cmp, Expression right) {
		return new Comparison(left, cmp, right);
	}


	//=====================================================================
	//=                          Subcondition                             =
	//=====================================================================

	public class Subcondition {
		// abstract method
		public boolean eval(Namespace ns) throws Exception {
			throw(new Exception("Abstract method \"eval\" of Condition.Subcondition has been called directory."));
		}
	}

	/**
	 * A parenthesised condition.
	 */
	public class NestedSubcondition extends Subcondition {
		Condition cond;

		public NestedSubcondition(Condition cond) { this.cond = cond; }

		public boolean eval(Namespace ns) throws Exception {
			return cond.eval(ns);
		}
	}

	/**
	 * Two numbers compare as numbers, anything else as strings. "_in_" holds when the left string
	 * occurs in the right one.
	 */
	public class Comparison extends Subcondition {
		Expression left;
		String cmp;
		Expression right;

		public Comparison(Expression left, String cmp, Expression right) {
			this.left = left;
			this.cmp = cmp;
			this.right = right;
		}

		public boolean eval(Namespace ns) throws Exception {
			Value l = left.eval(ns);
			Value r = right.eval(ns);
			// a function that gives nothing compares as an empty string
			if( l == null ) l = new Value("");
			if( r == null ) r = new Value("");

			// The in-tests run before compare and always use strings. An empty left side is in
			// every string, because indexOf("") is 0.
			if( cmp.equals("_in_") )
				return r.getString().indexOf(l.getString()) != -1;
			if( cmp.equals("!_in_") )
				return r.getString().indexOf(l.getString()) == -1;

			int order = compare(l, r);
			if( cmp.equals("==") ) return order == 0;
			if( cmp.equals("!=") ) return order != 0;
			if( cmp.equals("<") ) return order < 0;
			if( cmp.equals("<=") ) return order <= 0;
			if( cmp.equals(">") ) return order > 0;
			if( cmp.equals(">=") ) return order >= 0;
			// An unknown operator is only found here, after both sides have been evaluated.
			throw(new Exception("Unsupported comparison operator '"+cmp+"'."));
		}
	}
}
