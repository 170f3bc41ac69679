/*
 * Holds a set of integer fields and orders instances by streetNumber alone. For example, 3 sorts
 * before 7, and two items with the same streetNumber compare as 0 whatever their other fields
 * hold.
 */
package com.ralrovex.jni;

public class TVAddressExtraInfoItem implements Comparable<TVAddressExtraInfoItem> {
    public int countyNumber;
    public int fromLeft;
    public int fromRight;
    public int priority;
    public int streetNumber;
    public int toLeft;
    public int toRight;
    public int x;
    public int y;

    @Override
    public int compareTo(TVAddressExtraInfoItem another) {
        if (this.streetNumber < another.streetNumber) {
            return -1;
        } else {
            return this.streetNumber > another.streetNumber ? 1 : 0;
        }
    }
}
