package aya.node;

import aya.Aya;
import aya.eval.Namespace;
import aya.eval.Value;

import java.util.Hashtable;
import java.util.Vector;

/**
 * "{ ... }": runs its statements in order and chooses what it gives among the values they give.
 * "--" closes a group; one value is chosen per group and the choices are joined.
 */
public class Block {

	Aya aya;
	Vector statements;
	/** "nonoverlap", "sequential" or null (random) */
	String option;
	/** Per group, the indices not chosen yet (nonoverlap) or the next index (sequential) */
	Hashtable memory;

	//-------------------------------------------------------------------
	// Constructor

	public Block(Aya aya) {
		this.aya = aya;
		statements = new Vector();
		option = null;
		memory = new Hashtable();
	}

	public Block add(Statement s) {
		statements.add(s);
		return this;
	}

	public Block setOption(String option) {
		this.option = option;
		return this;
	}

	//-------------------------------------------------------------------
	// Evaluation

	/**
	 * One group gives its chosen Value itself, several give the chosen strings joined. No
	 * candidate at all gives null.
	 */
	public Value eval(Namespace ns) throws Exception {
		Vector groups = collect(ns);
		// One group gives its Value unchanged, number or string; several are joined as strings.
		if( groups.size() == 1 )
			return choose(0, (Vector)groups.elementAt(0));

		StringBuffer buf = new StringBuffer();
		boolean chosen = false;
		for( int i=0; i < groups.size(); i++ ) {
			Value val = choose(i, (Vector)groups.elementAt(i));
			if( val != null ) {
				buf.append(val.getString());
				chosen = true;
			}
		}
		return chosen ? new Value(buf.toString()) : null;
	}

	/**
	 * For switch: candidate number index counted over all groups, or null.
	 */
	public Value eval(Namespace ns, int index) throws Exception {
		Vector all = new Vector();
		Vector groups = collect(ns);
		for( int i=0; i < groups.size(); i++ )
			all.addAll((Vector)groups.elementAt(i));
		if( index < 0 || index >= all.size() )
			return null;
		return (Value)all.elementAt(index);
	}

	/**
	 * Runs the statements and gives the candidates of each group. A Vector result, from a loop,
	 * gives each of its elements.
	 */
	Vector collect(Namespace ns) throws Exception {
		Vector groups = new Vector();
		Vector group = new Vector();
		groups.add(group);
		// Every statement of every group runs before any choice, so all side effects happen.
		for( int i=0; i < statements.size(); i++ ) {
			Statement s = (Statement)statements.elementAt(i);
			if( s.isSeparator() ) {
				group = new Vector();
				groups.add(group);
				continue;
			}
			// Candidates collected so far are dropped when break or continue is thrown.
			if( s.isBreak() )
				throw Statement.getFactory().newBreakOccurrence();
			if( s.isContinue() )
				throw Statement.getFactory().newContinueOccurrence();
			// Return stops collecting but keeps the candidates gathered so far.
			if( s.isReturn() )
				break;
			Object result = s.eval(ns);
			if( result instanceof Value )
				group.add(result);
			else if( result instanceof Vector )
				group.addAll((Vector)result);
		}
		return groups;
	}

	/**
	 * Chooses one candidate of group number n according to the option.
	 */
	Value choose(int n, Vector candidates) {
		int size = candidates.size();
		if( size == 0 )
			return null;
		int chosen;
		if( "nonoverlap".equals(option) ) {
			// none is repeated until all were used
			String key = n + "/" + size;
			Vector left = (Vector)memory.get(key);
			if( left == null || left.isEmpty() ) {
				left = new Vector();
				for( int i=0; i < size; i++ )
					left.add(Integer.valueOf(i));
				memory.put(key, left);
			}
			// The int cast picks remove(int index) rather than remove(Object).
			chosen = ((Integer)left.remove((int)(Math.random() * left.size()))).intValue();
		} else if( "sequential".equals(option) ) {
			Integer key = Integer.valueOf(n);
			Integer next = (Integer)memory.get(key);
			// The modulo keeps the index in range if the group shrinks: next 5 with size 3 gives
			// 2.
			chosen = (next == null ? 0 : next.intValue()) % size;
			memory.put(key, Integer.valueOf(chosen + 1));
		} else {
			// Math.random() is below 1, so the index is below size.
			chosen = (int)(Math.random() * size);
		}
		return (Value)candidates.elementAt(chosen);
	}
}
