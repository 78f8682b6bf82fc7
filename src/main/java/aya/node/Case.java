package aya.node;

import aya.eval.Namespace;
import aya.eval.Value;

import java.util.Vector;

/**
 * "case expr { when ... { } others { } }": runs the block of the first candidate whose condition
 * matches the value, else the block of "others".
 */
public class Case extends Statement {

	//-------------------------------------------------------------------
	// Factory

	protected static Case _case_factory = null;
	/**
	 * A shared prototype, used only as the outer instance for newCondition and newSubcondition.
	 */
	public static Case getCaseFactory() {
		// Made on first use and shared afterwards.
		if( _case_factory == null )
			_case_factory = new Case();
		return _case_factory;
	}

	protected Case() {
		// The prototype's fields stay null, so it cannot be evaluated.
		attention = null;
		candidates = null;
	}

	//-------------------------------------------------------------------
	// Fields

	Expression attention;
	/** Candidate objects in source order; the one of "others" has a null condition */
	Vector candidates;

	//-------------------------------------------------------------------
	// Constructor

	public Case(Expression attention) {
		this.attention = attention;
		candidates = new Vector();
	}

	public Case addCandidate(Candidate c) {
		candidates.add(c);
		return this;
	}

	//-------------------------------------------------------------------
	// Evaluation

	public Object eval(Namespace ns) throws Exception {
		Value val = attention.eval(ns);
		// A null value is matched as the empty string.
		if( val == null ) val = new Value("");
		Candidate others = null;
		for( int i=0; i < candidates.size(); i++ ) {
			Candidate c = (Candidate)candidates.elementAt(i);
			// "others" is used only if no "when" matches, wherever it stands; only the first one
			// counts.
			if( c.cond == null ) {
				if( others == null ) others = c;
			} else if( c.cond.matches(val) ) {
				// The chosen block runs in a new Namespace built on ns.
				return c.block.eval(new Namespace(ns));
			}
		}
		if( others != null )
			return others.block.eval(new Namespace(ns));
		return null;
	}

	//-------------------------------------------------------------------
	// Dynamic factory methods for inner classes

	public Candidate newCandidate(CaseCondition cond, Block block) { return new Candidate(cond, block); }
	public CaseCondition newCondition() { return new CaseCondition(); }
	/**
	 * A single value is a range whose bounds are equal, so it needs an exact match.
	 */
	public CaseSubcondition newSubcondition(double value) { return newSubcondition(value, value); }
	public CaseSubcondition newSubcondition(double lower, double higher) {
		return new CaseSubcondition(new Value(lower), new Value(higher));
	}
	public CaseSubcondition newSubcondition(String value) { return newSubcondition(value, value); }
	public CaseSubcondition newSubcondition(String lower, String higher) {
		return new CaseSubcondition(new Value(lower), new Value(higher));
	}


	//=====================================================================
	//=                       Inner classes                               =
	//=====================================================================

	public class Candidate {
		CaseCondition cond;
		Block block;

		/**
		 * A null cond marks the candidate of "others".
		 */
		public Candidate(CaseCondition cond, Block block) { this.cond = cond; this.block = block; }
	}

	/**
	 * The comma-separated items after "when"; one matching item is enough.
	 */
	public class CaseCondition {
		Vector subconditions = new Vector();

		public CaseCondition addSubcondition(CaseSubcondition sub) { subconditions.add(sub); return this; }

		public boolean matches(Value val) {
			// Items are tried in source order; the first match ends the search.
			for( int i=0; i < subconditions.size(); i++ ) {
				if( ((CaseSubcondition)subconditions.elementAt(i)).matches(val) )
					return true;
			}
			return false;
		}
	}

	/**
	 * A single value or an inclusive range. Numbers compare as numbers, anything else as strings.
	 */
	public class CaseSubcondition {
		Value lower;
		Value higher;

		public CaseSubcondition(Value lower, Value higher) { this.lower = lower; this.higher = higher; }

		public boolean matches(Value val) {
			// Both bounds are inclusive by Condition.compare; a range from 1 to 3 matches 1 and 3.
			return Condition.compare(lower, val) <= 0 && Condition.compare(val, higher) <= 0;
		}
	}
}
