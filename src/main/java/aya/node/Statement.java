/*
 * Defines the statement kinds of the interpreter, each with an eval that takes the current
 * Namespace and returns a result object or null. The Blocks, Conditions and Substitutions they
 * hold do the actual work. Compound statements run their bodies in a new Namespace built on the
 * current one. break and continue travel as BreakOccurrence and ContinueOccurrence exceptions,
 * which While and For catch and which Function.eval turns into errors. As in Expression, the inner
 * classes are created through an instance such as the one from getFactory.
 */
package aya.node;

import aya.eval.Namespace;
import aya.eval.Value;

import java.util.Vector;

public class Statement {
	
	//-------------------------------------------------------------------
	// Factory

	protected static Statement _factory = null;
	/**
	 * A shared instance used to reach the inner-class factory methods.
	 */
	public static Statement getFactory() {
		if( _factory == null )
			_factory = new Statement();
		return _factory;
	}
	
	protected Statement(){}

	//-------------------------------------------------------------------
	// Evaluation
	
	public Object eval(Namespace ns) throws Exception {
		// The marker kinds Separate, Break, Continue and Return do not override eval, so
		// evaluating one of them throws here.
		throw(new Exception("Abstract method \"eval\" of Statement has called directory."));
	}

	//-------------------------------------------------------------------
	// Dynamic factory methods for inner classes

	public Statement newStatement(Expression expr) { return new ExpressionalStatement(expr); }
	public Statement newStatement(Substitution subs) { return new SubstitutionalStatement(subs); }
	public Statement newStatement(Block block) { return new BlockStatement(block); }
	public If newIf(Condition cond, Block block) { return new If(cond,block); }
	public Switch newSwitch(Expression expr, Block block) { return new Switch(expr,block); }
	public While newWhile(Condition cond, Block block) { return new While(cond,block); }
	public For newFor(Substitution init, Condition cond, Substitution alter, Block block) {
		return new For(init,cond,alter,block);
	}
	public Statement.Separate newSeparate() { return new Separate(); }
	public Statement.Break newBreak() { return new Break(); }
	public Statement.Continue newContinue() { return new Continue(); }
	public Statement.Return newReturn() { return new Return(); }


	//=====================================================================
	//=====================================================================
	//=                  ExpressionalStatement                            =
	//=====================================================================
	//=====================================================================

	public class ExpressionalStatement extends Statement {
		Expression expr;
		
		public ExpressionalStatement(Expression expr) { this.expr = expr; }

	  public Object eval(Namespace ns) throws Exception {
			// Returns the expression's Value, which is null when every term gave nothing.
			return expr.eval(ns);
		}
	}

	//=====================================================================
	//=====================================================================
	//=                  SubstitutionalStatement                          =
	//=====================================================================
	//=====================================================================

	public class SubstitutionalStatement extends Statement {
		Substitution subs;

		public SubstitutionalStatement(Substitution subs) { this.subs = subs; }

	  public Object eval(Namespace ns) throws Exception {
			subs.eval(ns);
			// An assignment produces no result.
			return null;
		}
	}

	//=====================================================================
	//=====================================================================
	//=                        BlockStatement                             =
	//=====================================================================
	//=====================================================================

	public class BlockStatement extends Statement {
		Block block;

		public BlockStatement(Block block) { this.block = block; }

	  public Object eval(Namespace ns) throws Exception {
			// The nested block gets its own Namespace built on ns.
			return block.eval(new Namespace(ns));
		}
	}

	//=====================================================================
	//=====================================================================
	//=                            If                                     =
	//=====================================================================
	//=====================================================================

	public class If extends Statement {
		Condition cond;
		Block block_if;
		/**
		 * Parallel lists in which the i-th condition guards the i-th block; both stay null until
		 * the first else-if is added.
		 */
		Vector elseif_conds;
		Vector elseif_blocks;
		Block block_else;

		public If(Condition cond, Block block_if) {
			this.cond = cond;
			this.block_if = block_if;
			elseif_conds = null;
			elseif_blocks = null;
			block_else = null;
		}

	  public If addElseIf(Condition cond, Block block) {
			if( elseif_conds == null ) {
				elseif_conds = new Vector();
				elseif_blocks = new Vector();
			}
			elseif_conds.add(cond);
			elseif_blocks.add(block);
			return this;
		}

	  public If setElse(Block block) { block_else = block; return this; }

	  public Object eval(Namespace ns) throws Exception {
			// Conditions are tested in ns in order, and only the first true branch runs, each
			// branch in a new Namespace on ns. The else block runs only when no condition holds;
			// with no else, the result is null.
			if( cond.eval(ns) ) {
				return block_if.eval(new Namespace(ns));
			} else {
				if( elseif_conds != null ) {
					for( int i=0; i < elseif_conds.size(); i++ ) {
						Condition elseif_cond = (Condition)elseif_conds.elementAt(i);
						Block elseif_block = (Block)elseif_blocks.elementAt(i);
						if( elseif_cond.eval(ns) ) {
							return elseif_block.eval(new Namespace(ns));
						}
					}
				}
				if( block_else != null ) {
					return block_else.eval(new Namespace(ns));
				}
			}
			return null;
		}
	}

	//=====================================================================
	//=====================================================================
	//=                           Switch                                  =
	//=====================================================================
	//=====================================================================

	public class Switch extends Statement {
		Expression expr;
		Block block;

		public Switch(Expression expr, Block block) { this.expr=expr; this.block=block; }

	  public Object eval(Namespace ns) throws Exception {
			// The selector is evaluated in ns, and its integer value, narrowed to int, is passed
			// to the block together with a new Namespace.
			return block.eval(new Namespace(ns), (int)expr.eval(ns).getInteger());
		}
	}

	//=====================================================================
	//=====================================================================
	//=                         While                                     =
	//=====================================================================
	//=====================================================================

	public class While extends Statement {
		Condition cond;
		Block block;

		public While(Condition cond, Block block) {
			this.cond = cond;
			this.block = block;
		}

	  public Object eval(Namespace ns) throws Exception {
			Vector result = null;
			// One Namespace is made for the whole loop and is shared by every condition test and
			// every run of the body.
			Namespace ns_for_loop = new Namespace(ns);
			while( cond.eval(ns_for_loop) ) {
				try {
					// Each non-null body value is collected in order, and the loop returns the
					// list, or null if no value was produced. For example, three iterations giving
					// 1, null and 2 return [1, 2].
					Value val = block.eval(ns_for_loop);
					if( val != null ) {
						if( result == null )
							result = new Vector();
						result.add(val);
					}
				} catch( BreakOccurrence b ) {
					// A BreakOccurrence ends the loop. A ContinueOccurrence goes straight back to
					// the condition, so that iteration contributes no value.
					break;
				} catch( ContinueOccurrence c ) {
					continue;
				}
			}
			return result;
		}
	}

	//=====================================================================
	//=====================================================================
	//=                           For                                     =
	//=====================================================================
	//=====================================================================

	public class For extends Statement {
		Substitution init;
		Condition cond;
		Substitution alter;
		Block block;

		public For(Substitution init, Condition cond, Substitution alter, Block block) {
			this.init = init;
			this.cond = cond;
			this.alter = alter;
			this.block = block;
		}

	  public Object eval(Namespace ns) throws Exception {
			Vector result = null;
			Namespace ns_for_loop = new Namespace(ns);
			// init runs once in the loop namespace before the first test, so the condition, body
			// and alter all work in that namespace.
			init.eval(ns_for_loop);
			while( cond.eval(ns_for_loop) ) {
				try {
					Value val = block.eval(ns_for_loop);
					if( val != null ) {
						if( result == null )
							result = new Vector();
						result.add(val);
					}
				} catch( BreakOccurrence b ) {
					break;
				} catch( ContinueOccurrence c ) {
					// A continue falls through to alter below, so the step still runs; only break
					// skips it.
					;
				}
				alter.eval(ns_for_loop);
			}
			return result;
		}
	}

	//=====================================================================
	//=====================================================================
	//=                       Control statements                          =
	//=====================================================================
	//=====================================================================

	public class Separate extends Statement {}
	/**
	 * Marker statements with no behavior of their own; the tests below recognize them by runtime
	 * class.
	 */
	public class Break extends Statement {}
	public class Continue extends Statement {}
	public class Return extends Statement {}

	/**
	 * Uses instanceof on this, so each test works through any Statement reference.
	 */
	public boolean isSeparator() { return (this instanceof Separate); }
	public boolean isBreak() { return (this instanceof Break); }
	public boolean isContinue() { return (this instanceof Continue); }
	public boolean isReturn() { return (this instanceof Return); }

	public BreakOccurrence newBreakOccurrence() { return new BreakOccurrence(); }
	/**
	 * Checked exceptions used as control signals. Because they are subclasses of Exception, the
	 * specific catch clauses in Function.eval must come before its general Exception catch.
	 */
	public class BreakOccurrence extends Exception {}

	public ContinueOccurrence newContinueOccurrence() { return new ContinueOccurrence(); }
	public class ContinueOccurrence extends Exception {}


}
