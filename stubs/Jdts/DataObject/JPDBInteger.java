/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: an int
 * output parameter of a procedure, with the error text of a status.
 */
package Jdts.DataObject;

public class JPDBInteger {
	public int value;
	public String errorMsg;
}
