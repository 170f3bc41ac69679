/*
 * Public fields set directly with no checks; streetName stays raw bytes, so readers must decode it
 * themselves.
 */
package com.ralrovex.jni;

import java.util.ArrayList;

/**
 * One name found by the engine's address search, with one extra-info entry per county (or per
 * house number) where it lies. Built by the native side.
 */
public class TVAddressItem {
    public int type;
    public byte[] streetName;
    public boolean fullMatch;
    public int searchedStreetNumber;
    public ArrayList<TVAddressExtraInfoItem> extraInfo;
}
