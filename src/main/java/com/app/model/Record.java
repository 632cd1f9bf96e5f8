/*
 * Mutable holder of four strings and an active flag that starts false.
 */
package com.app.model;

public class Record {
	public String name; 
	
	public String value;
	
	public String type;
	
	public String extra;
	
	public boolean active = false;
}
