/*
 * Plain mutable holder of a contact's image id, name, phone number and sequence, with no checks on
 * any field.
 */
package com.selrevex.ui;

class Contact {
	public int ImageId;
	public String Name, PhoneNumber; 
	public int Sequence;
}
