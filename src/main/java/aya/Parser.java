/*
 * Recursive-descent parser that turns the token stream from the lexical analyzer into a tree of
 * node objects built with the shared Aya instance. Each parse method reads tokens. If the first
 * token does not fit its construct, it gives it back with rollback and returns null, so the caller
 * can try the next alternative. Once a construct is committed, a mismatch throws
 * IllegalTokenException. Where more than one token must be taken back, push marks a position,
 * popnback returns to it on failure and pop drops it on success. Expressions are sums of terms,
 * terms are products of factors, and factors are calls, variables, parenthesised expressions,
 * strings or numbers.
 */
package aya;

import aya.node.Block;
import aya.node.Case;
import aya.node.Condition;
import aya.node.Expression;
import aya.node.Function;
import aya.node.FunctionCall;
import aya.node.Statement;
import aya.node.Substitution;
import aya.node.VariableReference;

/**
 * Obtain a syntax tree.
 */
public class Parser {

	/** Keep the parent object */
	Aya aya;

	/** Token source */
	LexicalAnalyzer lex;

	public Parser(Aya aya, 
					LexicalAnalyzer lex) {
		this.aya = aya;
		this.lex = lex;
	}

	/**
	 * Expects an identifier, an optional ":" and option identifier, then a block; for example
	 * "main : opt { }" gives name main with option opt. Returns null with the token given back
	 * when the first token is not an identifier.
	 */
	public Function parseFunction() throws Exception {
		Token t = lex.nextToken();
		if (t.getType() == Token.IDENTIFER) {
			String name = t.getToken();
			String option = null;
			
			t = lex.nextToken();
			if (t.getType() == Token.OPERATOR
				&& t.getToken().equals(":")) {
				Token t_option = lex.nextToken();
				if (t_option.getType() != Token.IDENTIFER) {
					throw new IllegalTokenException(t_option);
				}
				option = t_option.getToken();
			}else{
				// No colon follows, so the token is handed back for parseBlock to read as "{".
				lex.rollback();
			}
			
			Block b = parseBlock();
			if (b == null) {
				throw new IllegalTokenException(lex.nextToken());
			}
			// The option is null when no colon was given.
			b.setOption(option);
			return new Function(aya, name, b);
		}
		lex.rollback();
		return null;
	}

	/**
	 * Parses "{", then statements until none parses, then requires "}". A bare ";" where no
	 * statement starts is skipped, so "{ a = 1; ; b = 2 }" holds two statements.
	 */
	public Block parseBlock() throws Exception {
		Token t = lex.nextToken();
		if (t.getType() == Token.OPERATOR
			&& t.getToken().equals("{")) {
			Block b = new Block(aya);
			while (true) {
				Statement s = parseStatement();
				if (s == null) {
					t = lex.nextToken();
					if (t.getType() == Token.OPERATOR
						&& t.getToken().equals(";")) {
						continue;
					}
					// Giving the token back and reading it again leaves in t the token that ended
					// the statement list, which must be "}".
					lex.rollback();
					t = lex.nextToken();
					break;
				}
				b.add(s);
			}
			if (t.getType() == Token.OPERATOR
				&& t.getToken().equals("}")) {
				return b;
			}
			throw new IllegalTokenException(t);
		}
		lex.rollback();
		return null;
	}

	/**
	 * The order of tries matters: substitution comes before expression because "x = 1" would
	 * otherwise parse x as an expression and leave "=" unread. Keywords such as if or while are
	 * operator tokens, which parseExpression rejects, so they reach the later branches.
	 */
	public Statement parseStatement() throws Exception {
		Substitution subs = parseSubstitution();
		if (subs != null) {
			return Statement.getFactory().newStatement(subs);
		}
		Expression expr = parseExpression(); 
		if (expr != null) {
			return Statement.getFactory().newStatement(expr);
		}
		Block block = parseBlock();
		if (block != null) {
			return Statement.getFactory().newStatement(block);
		}
		Statement.If s_if = parseIf();
		if (s_if != null) {
			return s_if;
		}
		Case s_case = parseCase();
		if (s_case != null) {
			return s_case;
		}
		Statement.Switch s_switch = parseSwitch();
		if (s_switch != null) {
			return s_switch;
		}
		Statement.While s_while = parseWhile();
		if (s_while != null) {
			return s_while;
		}
		Statement.For s_for = parseFor();
		if (s_for != null) {
			return s_for;
		}
		// Leftover single-token statements: "--" as a separator, break, continue and return; any
		// other token is given back.
		Token t = lex.nextToken();
		if (t.getType() == Token.OPERATOR) {
			// A "--" directly after a variable with no space was already taken as a decrement by
			// parseSubstitution.
			if (t.getToken().equals("--")) {
				return Statement.getFactory().newSeparate();
			}
			if (t.getToken().equals("break")) {
				return Statement.getFactory().newBreak();
			}
			if (t.getToken().equals("continue")) {
				return Statement.getFactory().newContinue();
			}
			if (t.getToken().equals("return")) {
				return Statement.getFactory().newReturn();
			}
			lex.rollback();
			return null;
		}
		lex.rollback();
		return null;
	}

	/**
	 * Collects terms joined by "+" or "-"; the operator's sign is stored on the following term, so
	 * "a - b + c" gives a (+1), b (-1), c (+1).
	 */
	public Expression parseExpression() throws Exception {
		Expression expr = new Expression(aya);
		boolean firsttime = true;
		while (true) {
			int signal = 1;
			if (firsttime) {
				firsttime = false;
			}else{
				Token t = lex.nextToken();
				// A non-operator token ends the expression and is given back.
				if (!t.isSymbol()) {
					lex.rollback();
					break;
				}
				if (t.getToken().equals("+")) {
					// do nothing
				}else if (t.getToken().equals("-")) {
					signal = -1;
				}else{
					lex.rollback();
					break;
				}
			}
			Expression.Term tm = parseTerm();
			if (tm == null) {
				break;
			}
			tm.setSignal(signal);
			expr.addTerm(tm);
		}
		// Returning null instead of an empty expression lets callers try other alternatives.
		if (expr.size() == 0) {
			return null;
		}
		return expr;
	}

	/**
	 * Collects factors joined by "*", "/" or "%"; the first factor gets the placeholder
	 * combination '?'. Each factor may carry a unary sign, so "2 * -x" gives 2 with '?' and x with
	 * '*' and signal -1. If any factor fails to parse, the whole term is null.
	 */
	public Expression.Term parseTerm() throws Exception {
		Expression.Term term = Expression.getFactory().newTerm();
		boolean firsttime = true;
		while (true) {
			char combination = '?';
			if (firsttime) {
				firsttime = false;
			}else{
				Token t = lex.nextToken();
				if (t.getType() != Token.OPERATOR) {
					lex.rollback();
					break;
				}
				if (t.getToken().equals("*")) {
					combination = '*';
				}else if (t.getToken().equals("/")) {
					combination = '/';
				}else if (t.getToken().equals("%")) {
					combination = '%';
				}else{
					lex.rollback();
					break;
				}
			}
			Token t = lex.nextToken();
			int signal = 1;
			// A leading "+" or "-" is consumed as the factor's sign; any other token is given back
			// for parseFactor.
			if (t.getType() == Token.OPERATOR) {
				if (t.getToken().equals("+")) {
					// do nothing
				}else if (t.getToken().equals("-")) {
					signal = -1;
				}else{
					lex.rollback();
				}
			}else{
				lex.rollback();
			}
			Expression.Factor factor = parseFactor();
			if (factor == null) {
				return null;
			}
			factor.setSignal(signal);
			term.addFactor(combination, factor);
		}
		return term;
	}

	public Expression.Factor parseFactor() throws Exception {
		// A call is tried first because parseFunctionCall also accepts a bare identifier and
		// returns it as a call. Only an identifier followed by "[" falls through to parseVariable.
		FunctionCall fcall = parseFunctionCall();
		if (fcall != null) {
			return Expression.getFactory().newFactor(aya, fcall);
		}
		VariableReference vref = parseVariable();
		if (vref != null) {
			return Expression.getFactory().newFactor(aya, vref);
		}
		Token t = lex.nextToken();
		if (t.getType() == Token.OPERATOR) {
			// "(" commits to a parenthesised expression: an expression and a closing ")" are both
			// required.
			if (t.getToken().equals("(")) {
				Expression expr = parseExpression();
				if (expr == null) {
					throw new IllegalTokenException(t);
				}
				t = lex.nextToken();
				if (t.getType() != Token.OPERATOR
					|| !t.getToken().equals(")")) {
					throw new IllegalTokenException(t);
				}
				return Expression.getFactory().newFactor(expr);
			}
			lex.rollback();
			return null;
		}
		if (t.getType() == Token.STRING) {
			return Expression.getFactory().newFactor(aya, t.getToken());
		}
		if (t.getType() == Token.NUMBER) {
			// Number tokens are converted to double here, so every numeric factor holds a double.
			return Expression.getFactory().newFactor(parseNumericConstant(t.getToken()));
		}
		lex.rollback();
		return null;
	}

	/**
	 * Text starting with "0x" is read as hexadecimal and "0b" as binary through Long, then widened
	 * to double. Everything else goes to Double.parseDouble. For example "0x1F" gives 31.0,
	 * "0b101" gives 5.0 and "1.5e2" gives 150.0. Malformed digits throw NumberFormatException.
	 */
	public static double parseNumericConstant(String num) throws Exception {
		double n;
		if (num.startsWith("0x")) {
			n = Long.parseLong(num.substring(2), 16);
		}else if (num.startsWith("0b")) {
			n = Long.parseLong(num.substring(2), 2);
		}else{
			n = Double.parseDouble(num);
		}
		return n;
	}

	/**
	 * An identifier followed by "(" starts an argument list: either ")" at once, or arguments
	 * separated by "," and closed by ")". An identifier with neither "(" nor "[" after it is
	 * returned as a call with no argument list.
	 */
	public FunctionCall parseFunctionCall() throws Exception {
		Token t;

		t = lex.nextToken();
		if (t.getType() == Token.IDENTIFER) {
			String name = t.getToken();
			FunctionCall fcall = new FunctionCall(name);

			t = lex.nextToken();
			if (t.getType() == Token.OPERATOR
				&& t.getToken().equals("(")) {
				// prepareArgs is called only when parentheses follow, so a bare name never gets
				// it.
				fcall.prepareArgs();
				boolean firsttime = true;
				while (true) {
					if (firsttime) {
						firsttime = false;
						// On the first pass an immediate ")" means an empty list; otherwise the
						// token is given back so it is read as the first argument.
						t = lex.nextToken();
						if (t.isSymbol()
							&& t.getToken().equals(")")) {
							return fcall;
						}
						lex.rollback();
					}else{
						// After each argument the next token must be "," to continue or ")" to
						// finish; anything else is an error.
						t = lex.nextToken();
						if (t.getType() != Token.OPERATOR
							|| !t.getToken().equals(",")) {
							if (t.getType() == Token.OPERATOR
								&& t.getToken().equals(")")) {
								return fcall;
							}
							throw new IllegalTokenException(t);
						}
					}
					FunctionCall.Argument arg = parseArgument();
					if (arg == null) {
						throw new IllegalTokenException(lex.nextToken());
					}
					fcall.addArg(arg);
				}
			}else if (t.getType() == Token.OPERATOR
						&& t.getToken().equals("[")) {
				// Two rollbacks give back both "[" and the identifier, so parseVariable can reread
				// "name[...]" from the start.
				lex.rollback();
				lex.rollback();
				return null;
			}else{
				lex.rollback();
			}
			return fcall;
		}
		lex.rollback();
		return null;
	}

	/**
	 * An argument is either an expression or "&" followed by a variable reference. Trying the
	 * expression first is harmless, because "&" cannot start an expression.
	 */
	public FunctionCall.Argument parseArgument() throws Exception {
		Expression expr = parseExpression();
		if (expr != null) {
			return FunctionCall.getFactory().newArg(expr);
		}
		Token t = lex.nextToken();
		if (t.getType() == Token.OPERATOR
			&& t.getToken().equals("&")) {
			VariableReference vref = parseVariable();
			if (vref == null) {
				throw new IllegalTokenException(lex.nextToken());
			}
			return FunctionCall.getFactory().newArg(vref);
		}
		lex.rollback();
		return null;
	}

	/**
	 * Reads an identifier with an optional "[expr]" index, which must be closed by "]".
	 */
	public VariableReference parseVariable() throws Exception {
		Token t = lex.nextToken();
		if (t.getType() == Token.IDENTIFER) {
			String name = t.getToken();
			VariableReference vref = new VariableReference(name);

			t = lex.nextToken();
			if (t.getType() == Token.OPERATOR
				&& t.getToken().equals("[")) {
				Expression expr = parseExpression();
				if (expr == null) {
					return null;
				}
				vref.setIndex(expr);
				t = lex.nextToken();
				if (t.getType() != Token.OPERATOR
					|| !t.getToken().equals("]")) {
					throw new IllegalTokenException(t);
				}
			}else{
				lex.rollback();
			}
			return vref;
		}
		lex.rollback();
		return null;
	}

	/**
	 * push marks the start because up to several tokens (name, index, operator) must be returned
	 * when the text is not a substitution. Every failing path calls popnback and the success path
	 * calls pop. This accepts "x++", "x--" and an assignment operator followed by an expression.
	 */
	public Substitution parseSubstitution() throws Exception {
		lex.push();
		VariableReference vref = parseVariable();
		if (vref == null) {
			lex.popnback();
			return null;
		}
		Substitution subs = new Substitution(aya, vref);
		Token t = lex.nextToken();
		if (t.getType() == Token.OPERATOR) {
			String oper = t.getToken();
			if (oper.equals("++")
				|| oper.equals("--")) {
				// A "--" preceded by a space is not a decrement. For "x --" everything is rewound,
				// so x becomes an expression statement and "--" a separator.
				if (oper.equals("--")
					&& t.wasSpaceBefore()) {
					lex.popnback();
					return null;
				}
				subs.setIncrementalOper(oper);
			}else if (oper.equals("=")
				|| oper.equals("+=")
				|| oper.equals("-=")
				|| oper.equals("*=")
				|| oper.equals("/=")
				|| oper.equals("%=")
				|| oper.equals(":=")
				|| oper.equals("+:=")
				|| oper.equals("-:=")
				|| oper.equals("*:=")
				|| oper.equals("/:=")
				|| oper.equals("%:=") ) {
				// Once an assignment operator has been read, a missing right-hand expression is an
				// error, not a rewind.
				Expression expr = parseExpression();
				if (expr == null) {
					throw new IllegalTokenException(lex.nextToken());
				}
				subs.setSubstitutionalOper(oper, expr);
			}else{
				lex.popnback();
				return null;
			}
		}else{
			lex.popnback();
			return null;
		}
		lex.pop();
		return subs;
	}

	/**
	 * Grammar: "if" condition block, any number of "elseif" condition block pairs, then an
	 * optional "else" block.
	 */
	public Statement.If parseIf() throws Exception {
		Token t = lex.nextToken();
		if (t.getType() != Token.OPERATOR
			|| !t.getToken().equals("if")) {
			lex.rollback();
			return null;
		}
		Condition head_cond = parseCondition();
		if (head_cond == null) {
			throw new IllegalTokenException(lex.nextToken());
		}
		Block head_block = parseBlock();
		if (head_block == null) {
			throw new IllegalTokenException(lex.nextToken());
		}
		Statement.If stat_if = Statement.getFactory().newIf(head_cond, head_block);
		while (true) {
			t = lex.nextToken();
			if (t.getType() != Token.OPERATOR
				|| !t.getToken().equals("elseif")) {
				break;
			}
			Condition cond = parseCondition();
			if (cond == null) {
				throw new IllegalTokenException(lex.nextToken());
			}
			Block block = parseBlock();
			if (block == null) {
				throw new IllegalTokenException(lex.nextToken());
			}
			stat_if.addElseIf(cond, block);
		}
		// The token that ended the elseif loop is given back and read again to test for "else".
		lex.rollback();
		t = lex.nextToken();
		if (t.getType() == Token.OPERATOR
			&& t.getToken().equals("else")) {
			Block block = parseBlock();
			if (block == null) {
				throw new IllegalTokenException(lex.nextToken());
			}
			stat_if.setElse(block);
		}else{
			lex.rollback();
		}
		return stat_if;
	}

	/**
	 * Reads subconditions joined by "||" or "&&"; each connector string is passed to add with its
	 * right operand, in source order.
	 */
	public Condition parseCondition() throws Exception {
		Condition.Subcondition head = parseSubcondition();
		if (head == null) {
			return null;
		}
		Condition cond = new Condition(head);
		while (true) {
			Token t = lex.nextToken();
			if (t.getType() != Token.OPERATOR
					|| (!t.getToken().equals("||")
					&&  !t.getToken().equals("&&"))) {
				break;
			}
			Condition.Subcondition sub = parseSubcondition();
			if (sub == null) {
				throw new IllegalTokenException(lex.nextToken());
			}
			cond.add(t.getToken(), sub);
		}
		// The token that ended the chain is given back to the caller.
		lex.rollback();
		return cond;
	}

	/**
	 * First tries "(" condition ")". If no condition follows "(", the "(" is given back and the
	 * text is tried as a comparison. For "(a+b) < c", the inner attempt fails at ")" and the outer
	 * retry parses "(a+b)" as the left expression.
	 */
	public Condition.Subcondition parseSubcondition() throws Exception {
		Token t = lex.nextToken();
		if (t.getType() == Token.OPERATOR
			&& t.getToken().equals("(")) {
			Condition cond = parseCondition();
			if (cond != null) {
				t = lex.nextToken();
				if (t.getType() == Token.OPERATOR
					&& t.getToken().equals(")")) {
					return Condition.getFactory().newSubcondition(cond);
				}
				throw new IllegalTokenException(t);
			}
			lex.rollback();
		}else{
			lex.rollback();
		}
		lex.push();
		Expression left = parseExpression();
		if (left == null) {
			lex.popnback();
			return null;
		}
		t = lex.nextToken();
		if (t.getType() == Token.OPERATOR) {
			String cmp = t.getToken();
			// A single "=" is accepted as equality and normalised, so "x = 1" in a condition is
			// stored as "x == 1".
			if (cmp.equals("=")) {
				cmp = "==";
			}
			if (cmp.equals("==")
				|| cmp.equals("!=")
				|| cmp.equals("<")
				|| cmp.equals("<=")
				|| cmp.equals(">")
				|| cmp.equals(">=")
				|| cmp.equals("_in_")
				|| cmp.equals("!_in_")) {
				Expression right = parseExpression();
				if (right == null) {
					throw new IllegalTokenException(lex.nextToken());
				}
				lex.pop();
				return Condition.getFactory().newSubcondition(left, cmp, right);
			}
		}
		// Without a comparison operator, everything read since push, including the left
		// expression, is restored before returning null.
		lex.popnback();
		return null;
	}
	
	/**
	 * Grammar: "case" expression "{", then any number of "when" conditions block or "others"
	 * block, then "}". An "others" branch is stored with a null condition.
	 */
	public Case parseCase() throws Exception{
		Token t = lex.nextToken();
		if (!t.isSymbol() ||
				!t.getToken().equals("case")) {
			lex.rollback();
			return null;
		}
		
		Expression attention = parseExpression();
		if (attention == null){
			throw new IllegalTokenException(lex.nextToken());
		}
		
		Case stat_case = new Case(attention);
		
		t = lex.nextToken();
		if (t.isSymbol()) {
			if (t.getToken().equals("{")) {
				// ok
			}else{
				throw new IllegalTokenException(t);
			}
		}else{
			throw new IllegalTokenException(t);
		}
		
		while (true) {
			t = lex.nextToken();
			if (!t.isSymbol()) {
				break;
			}else if (t.getToken().equals("when")) {
				Case.CaseCondition cond = parseConditionOfCase();
				if (cond == null) {
					throw new IllegalTokenException(lex.nextToken());
				}
				Block block = parseBlock();
				if (block == null) {
					throw new IllegalTokenException(lex.nextToken());
				}
				stat_case.addCandidate(stat_case.newCandidate(cond, block));
			}else if (t.getToken().equals("others")) {
				Block block = parseBlock();
				if (block == null) {
					throw new IllegalTokenException(lex.nextToken());
				}
				stat_case.addCandidate(stat_case.newCandidate(null, block));
			}else{
				break;
			}
		}
		// The token that ended the branch loop is given back and read again, and it must be "}".
		lex.rollback();
		t = lex.nextToken();
		if (t.isSymbol()) {
			if (t.getToken().equals("}")) {
				// ok
			}else{
				throw new IllegalTokenException(t);
			}
		}else{
			throw new IllegalTokenException(t);
		}
		
		return stat_case;
	}
	
	/**
	 * Reads a comma-separated list of items. Each item is a number or a string, alone or as a
	 * range "low - high" whose ends are the same kind. "1, 3 - 5, \"a\"" gives 1.0, the range 3.0
	 * to 5.0, and "a".
	 */
	public Case.CaseCondition parseConditionOfCase() throws Exception {
		Case.CaseCondition cond = Case.getCaseFactory().newCondition();
		boolean firsttime = true;
		while (true) {
			String lower, higher;
			if (firsttime) {
				firsttime = false;
			}else{
				Token t = lex.nextToken();
				if (!t.isSymbol() ||
					!t.getToken().equals(",")) {
					break;
				}
			}
			Token t = lex.nextToken();
			if (t.isNumber()) {
				lower = t.getToken();
				t = lex.nextToken();
				if (t.isSymbol() && 
						t.getToken().equals("-")) {
					t = lex.nextToken();
					if (t.isNumber()) {
						higher = t.getToken();
						cond.addSubcondition(Case.getCaseFactory().newSubcondition(
								parseNumericConstant(lower), parseNumericConstant(higher)));	
					}else{
						throw new IllegalTokenException(t);
					}
				}else{
					lex.rollback();
					cond.addSubcondition(Case.getCaseFactory().newSubcondition(
							parseNumericConstant(lower)));	
				}
			}else if (t.isString()){
				lower = t.getToken();
				t = lex.nextToken();
				if (t.isSymbol() && 
						t.getToken().equals("-")) {
					t = lex.nextToken();
					if (t.isString()) {
						higher = t.getToken();
						cond.addSubcondition(Case.getCaseFactory().newSubcondition(
								lower, higher));	
					}else{
						throw new IllegalTokenException(t);
					}
				}else{
					lex.rollback();
					cond.addSubcondition(Case.getCaseFactory().newSubcondition(
							lower));	
				}
			}else{
				throw new IllegalTokenException(t);
			}
		}
		// The token that ended the list is given back, so the following parseBlock reads it as
		// "{".
		lex.rollback();
		return cond;
	}
	
	/**
	 * Grammar: "switch" expression block; both parts are required once the keyword is seen.
	 */
	public Statement.Switch parseSwitch() throws Exception {
		Token t = lex.nextToken();
		if (t.isSymbol()) {
			if (t.getToken().equals("switch")) {
				// ok
			}else{
				lex.rollback();
				return null;
			}
		}else{
			lex.rollback();
			return null;
		}
		Expression expr = parseExpression();
		if (expr == null) {
			throw new IllegalTokenException(lex.nextToken());
		}
		Block block = parseBlock();
		if (block == null) {
			throw new IllegalTokenException(lex.nextToken());
		}
		return Statement.getFactory().newSwitch(expr, block);
	}
	
	/**
	 * Grammar: "while" condition block; both parts are required once the keyword is seen.
	 */
	public Statement.While parseWhile() throws Exception {
		Token t = lex.nextToken();
		if (t.isSymbol()) {
			if (t.getToken().equals("while")) {
				// ok
			}else{
				lex.rollback();
				return null;
			}
		}else{
			lex.rollback();
			return null;
		}
		Condition cond = parseCondition();
		if (cond == null) {
			throw new IllegalTokenException(lex.nextToken());
		}
		Block block = parseBlock();
		if (block == null) {
			throw new IllegalTokenException(lex.nextToken());
		}
		
		return Statement.getFactory().newWhile(cond, block);
	}
	
	/**
	 * Grammar: "for" [init] ";" [condition] ";" [alteration] block, as in "for i = 0; i < 3; i++ {
	 * }". The three clauses may each be null, but both ";" and the block are required.
	 */
	public Statement.For parseFor() throws Exception {
		Token t = lex.nextToken();
		if (t.isSymbol()) {
			if (t.getToken().equals("for")) {
				// ok
			}else{
				lex.rollback();
				return null;
			}
		}else{
			lex.rollback();
			return null;
		}
		
		Substitution init = parseSubstitution();
		
		t = lex.nextToken();
		if (t.isSymbol()) {
			if (t.getToken().equals(";")) {
				// ok
			}else{
				throw new IllegalTokenException(t);
			}
		}else{
			throw new IllegalTokenException(t);
		}
		
		Condition cond = parseCondition();
		
		t = lex.nextToken();
		if (t.isSymbol()) {
			if (t.getToken().equals(";")) {
				// ok
			}else{
				throw new IllegalTokenException(t);
			}
		}else{
			throw new IllegalTokenException(t);
		}
		
		Substitution alteration = parseSubstitution();
		
		Block block = parseBlock();
		if (block == null) {
			throw new IllegalTokenException(lex.nextToken());
		}
		
		return Statement.getFactory().newFor(init, cond, alteration, block);
	}

}
