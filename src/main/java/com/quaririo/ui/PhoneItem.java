/*
 * Holds one phone number together with its type label; both are set by the constructor and read
 * directly through package-private fields.
 */
package com.quaririo.ui;

class PhoneItem {
	
	String PhoneType = null;
	String PhoneNumber = null;
	
	PhoneItem(String type, String number) {
		PhoneType = type;
		PhoneNumber = number;
	}
	
	
}
