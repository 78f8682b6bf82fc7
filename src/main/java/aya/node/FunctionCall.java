/*
 * Describes one call site: a name plus an optional list of Arguments, each either an Expression to
 * evaluate or a VariableReference to pass by address. Expression's FunctionCallFactor reads these
 * to build the actual argument values.
 */
package aya.node;

import java.util.Vector;

public class FunctionCall {

	//-------------------------------------------------------------------
	// Factory
	
	protected static FunctionCall _factory = null;
	/**
	 * A shared instance with an empty name, used to create the inner Argument classes.
	 */
	public static FunctionCall getFactory() {
		if( _factory == null )
			_factory = new FunctionCall("");
		return _factory;
	}
	

	//-------------------------------------------------------------------
	// Fields

	String name;
	Vector args;  // null means no arguments

	//-------------------------------------------------------------------
	// Constructor

	public FunctionCall(String name) {
		this.name = name;
		args = null;
	}

	//-------------------------------------------------------------------
	// Reflection

	public String getName() { return name; }

	public Vector getArgs() { return args; }

	//-------------------------------------------------------------------
	// Adding arguments

	public FunctionCall prepareArgs() {
		// Sets an empty list, so a call written with empty parentheses differs from a bare name,
		// whose list stays null. Expression treats only the bare form as a possible variable.
		args = new Vector();
		return this;
	}

	/**
	 * Creates the list on first use, so addArg needs no earlier prepareArgs.
	 */
	public FunctionCall addArg(Argument arg) {
		if( args == null )
			args = new Vector();
		args.add(arg);
		return this;
	}


	//-------------------------------------------------------------------
	// Dynamic factory methods for inner classes

	public Argument newArg(Expression expr) {
		return new ExpressionArgument(expr);
	}

	public Argument newArg(VariableReference vref) {
		return new ReferenceArgument(vref);
	}


	
	//-------------------------------------------------------------------
	// Arguments

	//---------------------------
	// Base class

	public class Argument {
	}
	
	//---------------------------
	// Expression or variable

	public class ExpressionArgument extends Argument {
		Expression expr;

		public ExpressionArgument(Expression expr) {
			super();
			this.expr = expr;
		}

		public Expression getExpression() { return expr; }
	}
	
	//---------------------------
	// Reference (address)

	public class ReferenceArgument extends Argument {
		VariableReference vref;

		public ReferenceArgument(VariableReference vref) {
			super();
			this.vref = vref;
		}

		public VariableReference getReference() { return vref; }
	}

	
}
