/*
 * Public fields only, with no methods or checks: whoever builds a row sets them and readers use
 * them directly.
 */
package com.ralrovex.common;

/**
 * One row of the address search list: an address item's name with one of its extra-info entries.
 */
public class SearchResultItem {
	public int type;
	public String label;
	public String area;
	public int countyNumber;
	public int posX;
	public int posY;
	public boolean fullMatch;
	public int priority;
	public int streetNumber;
}
