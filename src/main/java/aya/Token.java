package aya;

/**
 * A token.
 */
public class Token {
	
	/** Type of token */
	int type;
	
	/** Token */
	String token;
	
	/** True in case that a spece was before this token */
	boolean space_was_before_token;
	
	/** Lexical information of the token */
	Position position;
	
	/** Identifer */
	public final static int IDENTIFER = 0;
	
	/** Symbol and operator */
	public final static int OPERATOR = 1;
	
	/** Number */
	public final static int NUMBER = 2;
	
	/** Quoted string */
	public final static int STRING = 3;
	
	/**
	 * Constructor without lexical information.
	 * @param type a token type
	 * @param token the token
	 * @param space_was_before_token a boolean indicating that a space was before this token
	 */
	public Token(int type, 
				 String token, 
				 boolean space_was_before_token) {
		this.type = type;
		this.token = token;
		this.space_was_before_token = space_was_before_token;
		// Row 0 stands for "position unknown".
		this.position = new Position();
	}

	/**
	 * Constructor with lexical information.
	 * @param type a token type
	 * @param token the token
	 * @param space_was_before_token a boolean indicating that a space was before this token
	 * @param row the row in source code
	 */
	public Token(int type, 
				 String token, 
				 boolean space_was_before_token,
				 int row) {
		this(type, token, space_was_before_token);
		this.position = new Position(row);
	}
	
	public int getType() {
		return type;
	}

	public boolean isIdentifier() {
		return type == IDENTIFER;
	}

	public boolean isSymbol() {
		return type == OPERATOR;
	}

	public boolean isNumber() {
		return type == NUMBER;
	}

	public boolean isString() {
		return type == STRING;
	}

	public String getToken() {
		return token;
	}

	public boolean wasSpaceBefore() {
		return space_was_before_token;
	}

	/**
	 * Gives the type number and the text, for example "{1:+}".
	 */
	public String toString() {
		return (new StringBuffer()).append("{").append(type).append(":").append(token).append("}").toString();
	}

	public Position getPosition() {
		return position;
	}


    /**
     * Non-static inner class, so every instance is tied to an enclosing Token.
     */
    public class Position{
		/** Row */
    	private int row = 0;
    	
    	public Position(){
    	}

    	public int getRow() {
			return row;
		}

		public Position(int row){
    		this.row = row;
    	}
    	
    	public String toString(){
    		return (new StringBuffer()).append("line ").append(Integer.toString(row)).toString();
    	}
    }
}
