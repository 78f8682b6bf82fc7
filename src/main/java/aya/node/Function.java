/*
 * Holds a named function body and runs it in a new Namespace seeded with its arguments as _argv
 * and their count as _argc. Stray break or continue signals, and any other failure, become an
 * Exception naming the function.
 */
package aya.node;

import aya.Aya;
import aya.eval.Namespace;
import aya.eval.Value;
import aya.eval.Variable;

import java.util.Vector;

public class Function {

	Aya aya;
	String name;
	Block block;

	//-------------------------------------------------------------------
	// Constructor

	public Function(Aya aya, String name, Block block) {
		this.aya = aya;
		this.name = name;
		this.block = block;
	}

	public Aya getAya() { return aya; }

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }

	//-------------------------------------------------------------------
	// Evaluation
	
	public Value eval(Vector args) throws Exception {

		// create namespace of this function
		Namespace ns = new Namespace();

		// prepare _argv and _argc
		if( args != null ) {
			ns.put("_argv", new Variable(args));
			ns.put("_argc", new Variable(new Value(args.size())).lock());
		} else {
			// With no argument list, only _argc is set, to 0, and it is locked as in the other
			// case.
			ns.put("_argc", new Variable(new Value(0L)).lock());
		}

		// block evaluation
		try {
			return block.eval(ns);
		} catch( Statement.BreakOccurrence b ) {
				throw(new Exception("'break' used in function."));
		} catch( Statement.ContinueOccurrence b ) {
				throw(new Exception("'continue' used in function."));
		} catch( Exception e ) {
			throw(new Exception("Couldn't evaluate function "+name, e));
		}

	}
}
