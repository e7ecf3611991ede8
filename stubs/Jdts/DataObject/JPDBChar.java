/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: a char
 * output parameter of a procedure.
 */
package Jdts.DataObject;

public class JPDBChar {
	public char value;
}
