package com.quaririo.ui;

/**
 * Position of one search hit in the sectioned contact list: the section key and the index of the
 * contact inside that section's list.
 */
public class SearchContactsInfo {

	public String section;
	public int index;

	public SearchContactsInfo(String section, int index) {
		this.section = section;
		this.index = index;
	}
}
