/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: a string
 * output parameter of a procedure.
 */
package Jdts.DataObject;

public class JPDBString {
	public String value;
}
