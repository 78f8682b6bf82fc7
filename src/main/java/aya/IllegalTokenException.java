package aya;

/**
 * Thrown by the parser when a token does not fit the grammar at its place.
 */
public class IllegalTokenException extends Exception {

	public IllegalTokenException(Token t) {
		// The message names the token and its position.
		super("Illegal token " + t + " at " + t.getPosition());
	}
}
