/*
 * Evaluates arithmetic and string expressions as a tree. An Expression sums signed Terms, each
 * Term combines Factors with *, / and %, and each Factor yields a Value from a number, a nested
 * Expression, an interpolated string, a function call or a variable. Evaluation runs top down:
 * eval calls each Term's eval, which calls each Factor's eval with the same Namespace. Several
 * lookups use the interpreter's global namespace for a name not starting with an underscore, and
 * the passed Namespace otherwise. Terms and factors are non-static inner classes, so they are
 * created through an Expression instance, such as the shared one from getFactory. Values are
 * combined by changing the left operand's Value in place.
 */
package aya.node;

import aya.Aya;
import aya.Parser;
import aya.eval.Namespace;
import aya.eval.Value;
import aya.eval.Variable;
import aya.eval.VariablePointer;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Expression class
 */

public class Expression {

	//-------------------------------------------------------------------
	// Factory

	protected static Expression _factory = null;
	/**
	 * Lazily creates one shared instance through the protected constructor, with a null
	 * interpreter and a null term list. It serves as the enclosing instance for the inner-class
	 * factory methods below and is not an evaluable expression itself.
	 */
	public static Expression getFactory() {
		if( _factory == null )
			_factory = new Expression();
		return _factory;
	}
	
	protected Expression() {
		aya = null;
		terms = null;
	}
		
	//-------------------------------------------------------------------
	// Fields
	
	Aya aya;
	/**
	 * Ordered Terms whose values are added together. Each Term carries its own sign, so
	 * subtraction is stored as a Term with signal -1.
	 */
	Vector terms;

	//-------------------------------------------------------------------
	// Constructor

	public Expression(Aya aya) {
		// The interpreter is kept for the dictionary lookup in isVariableOnly.
		this.aya = aya;
		terms = new Vector();
	}

	/**
	 * Returns this so calls can be chained. The order of addition is the order of evaluation and
	 * concatenation.
	 */
	public Expression addTerm(Term t) {
		terms.add(t);
		return this;
	}

	public int size() { return terms.size(); }

	//-------------------------------------------------------------------
	// Reflection
	
	public VariableReference isVariableOnly() {
		// Succeeds only for an expression that is exactly one positive term holding one positive
		// factor. Anything else, such as -x, x*2 or x+y, gives null.
		if( terms.size() != 1 )
			return null;
		Term term = (Term)terms.elementAt(0);
		if( term.getSignal() != 1 )
			return null;
		if( term.size() != 1 )
			return null;
		Factor factor = term.factorAt(0);
		if( factor.getSignal() != 1 )
			return null;
		// A plain variable factor hands back its own reference, index included.
		if( factor instanceof VariableFactor ) {
			return ((VariableFactor)factor).getVariableReference();
		}
		// A call whose argument list is null, and whose name the dictionary does not know as a
		// function, is read as a variable: a new unindexed reference is built from the name. A
		// call with an argument list, or one naming a defined function, gives null.
		if( factor instanceof FunctionCallFactor ) {
			FunctionCall fcall = ((FunctionCallFactor)factor).getFunctionCall();
			if( fcall.getArgs() == null ) {
				Function f = aya.getDictionary().getFunction(fcall.getName());
				if( f == null )
					return new VariableReference(fcall.getName());
			}
		}
		return null;
	}
	
	//-------------------------------------------------------------------
	// Evaluation

	public Value eval(Namespace ns) throws Exception {
		// Folds term values left to right into the first non-null one. Worked cases: "ab" then
		// "cd" gives "abcd"; 1 then 2.5 gives real 3.5; "" then 3 gives 3; 3 then "" stays 3; "x"
		// then 3 throws. With no terms, or when every term gives null, the result is null. The
		// first non-null Value is changed in place and returned.
		Value result = null;
		for( int i=0; i < terms.size(); i++ ) {
			Term t = (Term)terms.elementAt(i);
			Value val = t.eval(ns);
			// a term that gives nothing, such as a call to a function that chose nothing, is skipped
			if( val == null ) continue;

			if( result == null ) {
				// first element
				result = val;
			} else if( result.isString() && val.isString() ) {
				// concatenation of two strings
				result.setString(result.getString()+val.getString());
			} else if( (result.isNumeric()) && (val.isNumeric()) ) {
				// addition of two number values
				if( (result.isReal()) || (val.isReal()) )
					result.setReal(result.getReal() + val.getReal());
				else
					result.setInteger(result.getInteger() + val.getInteger());
			} else if( result.isString() && (result.getString().length() == 0) ) {
				// an empty string on the left gives way to the number
				result = val;
			} else if( ( (!result.isString()) || (result.getString().length() != 0) ) &&
							 ( (!val.isString()) || (val.getString().length() != 0) ) ) {
				// string and number mixed, neither being an empty string
				throw( new Exception("Type mismatch: add/sub with string and numeric: "+result+" , "+val) );
			}
			// otherwise val is an empty string and result is kept as is
		}
		return result;
	}


	//-------------------------------------------------------------------
	// Dynamic factory methods for inner classes

	public Term newTerm() {
		return new Term();
	}

	/**
	 * Each overload picks the Factor subclass from the argument type. The aya argument is the
	 * interpreter the factor later uses for dictionary and global lookups.
	 */
	public Factor newFactor(Expression expr) {
		return new ExpressionFactor(expr);
	}
	public Factor newFactor(double num) {
		return new NumericFactor(num);
	}
	public Factor newFactor(Aya aya, String str) {
		return new StringFactor(aya, str);
	}
	public Factor newFactor(Aya aya, FunctionCall fcall) {
		return new FunctionCallFactor(aya, fcall);
	}
	public Factor newFactor(Aya aya, VariableReference vref) {
		return new VariableFactor(aya, vref);
	}


	//=====================================================================
	//=====================================================================
	//=                             Term                                  =
	//=====================================================================
	//=====================================================================

	public class Term {

		/**
		 * Factors are kept in source order. combinations holds the operator between factor i-1 and
		 * factor i, so once any factor is added it is always one shorter than factors.
		 */
		Vector factors = new Vector();
		Vector combinations = new Vector(); // combinational operator of factors
		int signal = 1;  // 1 or -1


		//-------------------------------------------------------------------
		// Setter and getter
		
		public Term setSignal(int signal) {
			// A value other than 1 or -1 leaves the sign unchanged. The exception built here is
			// caught at once, so the caller sees no error.
			if( (signal == 1) || (signal == -1) )
				this.signal = signal;
			else {
				try {
					throw(new Exception("Signal must be 1 or -1. "+signal+" is invalid."));
				} catch( Exception e ){}
			}
			return this;
		}

		public int getSignal() { return signal; }


		//-------------------------------------------------------------------
		// Add factor

		// combination is one of *, / and %
		public void addFactor(char combination, Factor factor) {
			// The operator given with the first factor is dropped, since nothing lies to its left.
			// For example, adding (' ', a), ('*', b), ('/', c) stores factors a, b, c and
			// operators *, /.
			if( factors.size() != 0 )
				// except first addition
				combinations.add(new Character(combination));
			factors.add(factor);
		}

		
		//-------------------------------------------------------------------
		// Reflection
	
		public int size() { return factors.size(); }

		public Factor factorAt(int i) {
			return (Factor)factors.elementAt(i);
		}
		
		//-------------------------------------------------------------------
		// Evaluation
		
		public Value eval(Namespace ns) throws Exception {
			// Combines factors strictly left to right, with no precedence among *, / and %. For
			// example, 7/2*2 gives real 3.5, then real 7.0. The term's own sign is applied last.
			Value result = null;

			for( int i=0; i < factors.size(); i++ ) {
				Factor factor = (Factor)factors.elementAt(i);

				// check type compatibility
				if( (factor instanceof StringFactor) && (factor.getSignal() != 1) ) {
					throw(new Exception("Signal of string value must be positive."));
				}

				// calculate
				if( i == 0 ) {
					// The first factor's Value becomes the accumulator, and later operators change
					// it in place.
					result = factor.eval(ns);
				} else {

					// check string
					if( result.isString() ) {
						// A string must stand alone in its term. Any factor after a string is
						// rejected before that factor is evaluated.
						throw(new Exception("Only operator '+' can be used with strings."));
					}

					// calculate value
					Value val = factor.eval(ns);
					// The operator between this factor and the previous one.
					char comb = ((Character)combinations.elementAt(i-1)).charValue();

					// Multiplication stays integer only when both sides are integer: 3*4 gives
					// integer 12, while 3*1.5 gives real 4.5.
					if( comb == '*' ) {
						if( (result.isReal()) || (val.isReal()) )
							result.setReal(result.getReal()*val.getReal());
						else 
							result.setInteger(result.getInteger()*val.getInteger());
					} else if( comb == '/' ) {
						// Division always works in doubles and turns exact results back into
						// integers: 6/3 gives integer 2, while 7/2 gives real 3.5. A zero divisor is
						// an error, as it is for modulo.
						if( val.getReal() == 0 )
							throw(new Exception("Division by zero."));
						double d = result.getReal();
						d /= val.getReal();
						if( d == Math.floor(d) )
							result.setInteger((long)d);
						else
							result.setReal(d);
					} else if( comb == '%' ) {
						// Modulo works on the integer forms of both sides, e.g. 7%3 gives 1.
						result.setInteger(result.getInteger()%val.getInteger());
					} else {
						throw(new Exception("Unsupported combinational operator '"+comb+"'."));
					}
				}
			}

			// A term with no factors, or with a single factor that gave null, yields null, which
			// Expression.eval skips.
			if( result == null ) return null;

			// invert signal
			if( (result.isString()) && (signal == -1) ) {
				throw(new Exception("Signal of string value must be positive."));
			} else if( (result.isInteger()) && (signal == -1) ) {
				// Negation keeps an integer an integer: 5 becomes integer -5.
				result.setInteger(result.getInteger() * -1L);
			} else if( (result.isReal()) && (signal == -1) ) {
				result.setReal(result.getReal() * -1.0);
			}
			return result;
		}
		
	}


	//=====================================================================
	//=====================================================================
	//=                             Factor                                =
	//=====================================================================
	//=====================================================================

	public class Factor {
		/**
		 * Unary sign of this factor. Each subclass except StringFactor applies it in its own eval;
		 * for a StringFactor, Term.eval requires the sign to be positive.
		 */
		int signal = 1;  // 1 or -1
		
		public int getSignal() { return signal; }

		public Factor setSignal(int signal) {
			if( (signal == 1) || (signal == -1) )
				this.signal = signal;
			else {
				try {
					throw(new Exception("Signal must be 1 or -1. "+signal+" is invalid."));
				} catch( Exception e ){}
			}
			return this;
		}

		/**
		 * Applies the unary minus to a numeric value, keeping an integer an integer; a string or
		 * null is returned as it is.
		 */
		Value signed(Value val) {
			if( (val != null) && (val.isInteger()) && (signal == -1) )
				val.setInteger(val.getInteger() * -1L);
			else if( (val != null) && (val.isReal()) && (signal == -1) )
				val.setReal(val.getReal() * -1.0);
			return val;
		}

		// abstract method
		public Value eval(Namespace ns) throws Exception {
			// Factor is used as an abstract base, and every subclass overrides eval; this version
			// always throws.
			throw(new Exception("Abstract method \"eval\" of Expression.Factor has been called directory."));
		}
	}


	//=====================================================================
	//=====================================================================
	//=                       ExpressionFactor                            =
	//=====================================================================
	//=====================================================================

	public class ExpressionFactor extends Factor {
		Expression expr;

		public ExpressionFactor(Expression expr) {
			super();
			this.expr = expr;
		}

		public Value eval(Namespace ns) throws Exception {		
			// Evaluates the parenthesized sub-expression with the same namespace as the enclosing
			// one.
			Value val = expr.eval(ns);
			// Negation goes through setReal, so -(2) yields real -2.0 rather than an integer.
			if( (val.isNumeric()) && (signal == -1) )
				val.setReal(val.getReal() * -1.0);
			// if val is a string, signal is ignored.
			return val;
		}
		
	}


	//=====================================================================
	//=====================================================================
	//=                          NumericFactor                            =
	//=====================================================================
	//=====================================================================

	public class NumericFactor extends Factor {
		/**
		 * The literal, stored as a double.
		 */
		double num;

		public NumericFactor(double num) {
			super();
			this.num = num;
		}

		public Value eval(Namespace ns) throws Exception {
			// The sign is folded in before the whole-number test: 3 with signal -1 gives integer
			// -3, while 2.5 gives real 2.5. A new Value is built on each call, so later in-place
			// arithmetic never changes the stored literal.
			double n = num * signal;
			if( n == Math.floor(n) ) {
				return (new Value((long)n));
			} else {
				return (new Value(n));
			}
		}
		
	}


	//=====================================================================
	//=====================================================================
	//=                           StringFactor                            =
	//=====================================================================
	//=====================================================================

	static Pattern pat_history	= Pattern.compile("%\\[(\\d+)\\]");
	/**
	 * After a %, captures the longest run of characters outside the listed operator, bracket,
	 * quote, punctuation and whitespace set. StringFactor then shortens this run until it finds a
	 * defined name.
	 */
	static Pattern pat_ident		= Pattern.compile("%([^\\-+*/=:!;{}%&#\"()\\[\\]<>,?\\|\\s]+)");
	static Pattern pat_args;
	static Pattern pat_index;
	static {
		// Numeric constants allowed in %name(...) arguments and %name[...] indexes: hex with 0x,
		// binary with 0b, or decimal with an optional fraction, such as 12, 3.5 or .5.
		String hex_num = "0x[0-9a-fA-F]+";
		String bin_num = "0b[01]+";
		String dec_num = "[0-9]*\\.[0-9]+|[0-9]+";
		String num = "("+hex_num+"|"+bin_num+"|"+dec_num+")";
		// Matches empty parentheses or a comma-separated list of constants with optional spaces,
		// e.g. (1, 0x1F, .5).
		pat_args	= Pattern.compile("\\((?:\\s*"+num+"\\s*(?:,\\s*"+num+"\\s*)*)?\\)");
		// An index is one constant in square brackets, e.g. [2].
		pat_index = Pattern.compile("\\[\\s*"+num+"\\s*\\]");
	}

	/**
	 * A string literal whose % sequences are expanded on each evaluation; text itself is never
	 * changed.
	 */
	public class StringFactor extends Factor {
		Aya aya;
		String text;
		
		public StringFactor(Aya aya, String text) {
			super();
			this.aya = aya;
			this.text = text;
		}


		/**
		 * Copies text into a buffer and expands each %. %[n] repeats the n-th earlier substitution
		 * of this same evaluation, counting from 0. %name becomes a function result or a variable
		 * value. Anything else keeps the % literally. For example, in "%a-%[0]" the value of a
		 * appears twice.
		 */
		public Value eval(Namespace ns) throws Exception {

			StringBuffer result = new StringBuffer();
			Vector history = null;

			// main loop
			int pos = 0;     // position of source to get result
			// pos always points at the first character not yet copied or consumed.
			while( pos < text.length() ) {

				// search first percent character
				int perc_pos = text.indexOf('%',pos);
				// A lone % at the end of text is copied literally.
				if( (perc_pos == -1) || (perc_pos == text.length()-1) ) {
					// not found or percent on tail
					result.append(text.substring(pos));
					break;
				}

				// append characters before percent
				result.append(text.substring(pos,perc_pos));

				// % followed by [0-9]+
				Matcher mat = pat_history.matcher(text);
				// find(perc_pos) searches forward from perc_pos, so the start check makes a match
				// count only when it begins at this very %.
				if( (mat.find(perc_pos)) && (mat.start() == perc_pos) ) {
					// look for appearing result
					String hist;
					// An index that is out of range, too large for an int, or used before any
					// substitution (history still null) expands to an empty string.
					try {
						int idx = Integer.parseInt(mat.group(1));
						hist = (String) history.get(idx);
					} catch( Exception e ) {
						hist = "";
					}
					result.append(hist);
					pos = mat.start() + mat.group().length();
					continue;
				}

				// % followed by identifier
				mat = pat_ident.matcher(text);
				// The longest candidate is tried first and shortened one character at a time until
				// a function or a variable by that name exists. For "%abc!" with only variable ab
				// defined, abc fails, ab matches, and copying resumes at "c".
				if( (mat.find(perc_pos)) && (mat.start() == perc_pos) ) {
					// get maximum available substring of identifier
					StringBuffer current_ident = new StringBuffer(mat.group(1));

					boolean replaced = false;
					while( current_ident.length() > 0 ) {
						// search current identifier
						Function f = aya.getDictionary().getFunction(current_ident.toString());
						if( f != null ) {

							// get arguments
							Vector args = null;
							Matcher mat_args = pat_args.matcher(text);
							// The argument list must begin right after the name that matched, not
							// after the longer name pat_ident found.
							int args_pos = perc_pos + 1 + current_ident.length();
							// Arguments are taken only when the parentheses follow the matched
							// name directly. Without them the function gets null args, which
							// Function.eval turns into _argc 0 and no _argv.
							if( (mat_args.find(args_pos)) && (mat_args.start() == args_pos) ) {
								args = new Vector();
								// Each capture group that matched becomes a numeric Value
								// argument; a group left unmatched is skipped.
								for( int i=0; i<mat_args.groupCount(); i++ ) {
									String g = mat_args.group(i+1);
									if( g != null )
										args.add(new Value(Parser.parseNumericConstant(g)));
								}
								pos = mat_args.start() + mat_args.group().length();
							} else
								pos = perc_pos + current_ident.length() + 1;

							// function evaluation and append substitution
							Value result_val = f.eval(args);
							String result_str;
							// A function that returns nothing expands to an empty string, which is
							// still recorded in history.
							if( result_val == null )
								result_str = "";
							else
								result_str = result_val.getString();

							// append
							if( history == null )
								history = new Vector();
							history.add(result_str);
							result.append(result_str);
							replaced = true;
							break;
						}

						// search variable
						Namespace space = ( current_ident.charAt(0) != '_' ) ?
							aya.getGlobalNamespace() : ns ;
						// A missing variable gives null here, and the loop then shortens the name.
						Variable v = space.get(current_ident.toString());
						if( v != null ) {

							// search index
							Matcher mat_index = pat_index.matcher(text);
							int index_pos = perc_pos + 1 + current_ident.length();
							String result_str;
							// A bracketed constant right after the name selects an element through
							// getValue(int). A failing lookup or an unparsable index gives an
							// empty string.
							if( (mat_index.find(index_pos)) && (mat_index.start() == index_pos) ) {
								try {
									result_str = v.getValue(Integer.parseInt(mat_index.group(1))).getString();
								} catch( Exception e ) {
									result_str = "";
								}
								pos = mat_index.start() + mat_index.group().length();
							} else {
								result_str = v.getValue().getString();
								pos = perc_pos + current_ident.length() + 1;
							}

							// append
							if( history == null )
								history = new Vector();
							history.add(result_str);
							result.append(result_str);
							replaced = true;
							break;
						}

						// shorten
						current_ident.deleteCharAt(current_ident.length()-1);
					}

					// No prefix matched, so the % is kept and scanning resumes at the next
					// character. The identifier text is then copied as plain text on later passes.
					if( ! replaced ) {
						result.append('%');
						pos = perc_pos + 1;
					}
				} else {
					// no identifier right after the percent
					result.append('%');
					pos = perc_pos + 1;
				}
			}

			// A new string Value is built on each call.
			return new Value(result.toString());
		}

	}


	//=====================================================================
	//=====================================================================
	//=                     FunctionCallFactor                            =
	//=====================================================================
	//=====================================================================

	public class FunctionCallFactor extends Factor {
		Aya aya;
		FunctionCall fcall;

		public FunctionCallFactor(Aya aya, FunctionCall fcall) {
			super();
			this.aya = aya;
			this.fcall = fcall;
		}

		public FunctionCall getFunctionCall() { return fcall; }

		/**
		 * Dispatches on whether the dictionary knows the name. A function is called with arguments
		 * built from fcall; any other name is read as a variable.
		 */
		public Value eval(Namespace ns) throws Exception {
			Function f = aya.getDictionary().getFunction(fcall.getName());
			if( f != null ) {

				// found f as function, call it.
				Vector args = fcall.getArgs();

				Vector args_for_f = null;
				// A null argument list passes null to the function, while an empty list passes an
				// empty Vector. _argc is 0 either way, but _argv is defined only in the second
				// case.
				if( args != null ) {
					args_for_f = new Vector();
					for( int i=0; i < args.size(); i++ ) {
						FunctionCall.Argument arg = (FunctionCall.Argument)args.elementAt(i);
						if( arg instanceof FunctionCall.ExpressionArgument ) {
							Expression expr = ((FunctionCall.ExpressionArgument)arg).getExpression();

							// address of direct variable reference
							VariableReference vref = expr.isVariableOnly();
							// A bare unindexed variable argument is passed as a VariablePointer,
							// with remote set to true, instead of its value. An indexed variable
							// or any other expression is evaluated here and passed by value.
							if( (vref != null) && (vref.getIndex() == null)) {
								// isVariableOnly also returns a reference for a bare undefined
								// name, so such a name is passed as a pointer too.
								Namespace space = ( vref.isGlobal() ) ? 
									aya.getGlobalNamespace() : ns ;      // search in local ns
								args_for_f.add(new VariablePointer(space, vref, true)); // "remote" is "true"
							} else {
								// expression
								args_for_f.add(expr.eval(ns));
							}

						} else if( arg instanceof FunctionCall.ReferenceArgument ) {
							VariableReference vref = ((FunctionCall.ReferenceArgument)arg).getReference();
							// Reference arguments always resolve in the caller's namespace ns and
							// use the two-argument constructor, without the remote flag.
							args_for_f.add(new VariablePointer(ns, vref));

						} else {
							// unknown argument type
							throw(new Exception("Internal Error: an object of "+arg.getClass().getName()+" was in "+
																	"array part of Variable illegally."));
						}
					}
				}

				// The function's result, possibly null, receives this factor's sign.
				return signed(f.eval(args_for_f));

			} else {

				// not function, for conventional variable.
				Value val = new Value("");

				// Only a name written without an argument list falls back to a variable. name(...)
				// with an unknown name, or an unset variable, yields an empty string.
				if( fcall.getArgs() == null ) {
					// function call without parameter as variable
					Namespace space = ( fcall.getName().charAt(0) != '_' ) ?
						aya.getGlobalNamespace() : ns ;
					Variable v = space.get(fcall.getName());
					if( v != null ) {
						val = v.getValue();
					}
				}

				return signed(val);
			}

		}

	}


	//=====================================================================
	//=====================================================================
	//=                       VariableFactor                              =
	//=====================================================================
	//=====================================================================

	public class VariableFactor extends Factor {
		Aya aya;
		VariableReference vref;

		public VariableFactor(Aya aya, VariableReference vref) {
			super();
			this.aya = aya;
			this.vref = vref;
		}

		public VariableReference getVariableReference() { return vref; }

		/**
		 * Uses define rather than get on the chosen namespace. The index, if any, is evaluated in
		 * the caller's namespace ns even when the variable itself is global, and the factor's sign
		 * is applied to the value read.
		 */
		public Value eval(Namespace ns) throws Exception {

			// get name space
			Namespace space = ( vref.isGlobal() ) ?
				aya.getGlobalNamespace() : ns ;

			// create variable (if not exists)
			Variable v = space.define(vref.getName());

			// get value
			if( vref.getIndex() != null )
				return signed(v.getValue(vref.evalIndex(ns)));
			else
				return signed(v.getValue());

		}

	}

}
