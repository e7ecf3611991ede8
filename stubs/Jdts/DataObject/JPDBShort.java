/*
 * Stand-in for the Transaction Server client library (Jdts), which can't be had here: a short
 * output parameter of a procedure.
 */
package Jdts.DataObject;

public class JPDBShort {
	public short value;
}
