/*
 * Thrown by the lexer when only whitespace remains.
 */
package aya;

public class NoMoreTokensException extends Exception {
}
