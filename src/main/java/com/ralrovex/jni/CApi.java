/*
 * Declares the static native entry points into the app's native library and loads that library
 * once, the first time the class is initialized. There is no Java-side state: every call goes
 * straight to native code with only its arguments. The package and class name are part of each
 * binding as well, so moving or renaming the class breaks every method at once.
 */
package com.ralrovex.jni;

import java.util.ArrayList;

/**
 * JNI bindings, all static native. Each Java name, parameter list and return type must match its
 * native counterpart in the ralrovex library. Renaming a method or changing a parameter type is
 * not caught at compile time. It throws UnsatisfiedLinkError when the method is called.
 */
public class CApi {

    /**
     * Generic types are erased at runtime, so the native side is not checked to return only
     * TVAddressItem elements. A wrong element type only shows up as a ClassCastException when a
     * caller reads it.
     */
    public static native ArrayList<TVAddressItem> aa(int intValue, byte[] bytes, int intValue2, byte[] bytes2);

    /**
     * Parameters are matched by position alone, so swapping two arguments of the same type, such
     * as two float[] or two byte[], compiles and links without error.
     */
    public static native void aaa(float[] floats, float[] floats2, float[] floats3, int[] ints, int[] ints2, byte[] bytes, float floatValue, float floatValue2,
            byte[] bytes2, byte[] bytes3);

    public static native void aab();

    public static native void aac(float floatValue);

    public static native void aad(int intValue, int intValue2);

    public static native void aae();

    public static native void aaf(double doubleValue, double doubleValue2, float floatValue, float[] floats);

    public static native void aag(float floatValue);

    public static native void aah();

    public static native ArrayList<TVAddressItem> ab(int intValue, byte[] bytes, int intValue2, int intValue3);

    public static native void ac(float floatValue);

    public static native void ad(boolean flag);

    public static native void ae(double doubleValue, double doubleValue2, double doubleValue3);

    public static native void af(long longValue, int intValue, float[] floats, int[] ints, byte[] bytes);

    public static native void ag(int intValue);

    public static native void ah(int intValue);

    public static native void ai(int intValue);

    public static native void aj();

    public static native void ak(double doubleValue, double doubleValue2, double doubleValue3, float floatValue);

    public static native void al(double doubleValue, double doubleValue2, float floatValue, float floatValue2, boolean flag);

    public static native void am();

    public static native void an(int intValue);

    public static native void ao(byte[] bytes, int intValue, int intValue2);

    public static native void ap();

    public static native void aq(int intValue);

    public static native boolean ar(int intValue, String text);

    public static native int[] as(int intValue, int intValue2, double doubleValue, double doubleValue2, double doubleValue3, double doubleValue4, int intValue3, int intValue4);

    public static native float[] at(int intValue, int intValue2, int intValue3, int[] ints, double[] doubles);

    public static native int au(int intValue, int intValue2, int intValue3);

    public static native void av(int[] ints, int[] ints2, float[] floats, boolean flag);

    public static native boolean ax(int intValue);

    public static native int ay(int intValue, int intValue2, int intValue3);

    public static native void az(int intValue, int intValue2, float[] floats, boolean flag);

    public static native void c();

    public static native void d(int intValue);

    public static native boolean e(String text);

    public static native void f(String text);

    public static native boolean g(String text);

    public static native void h(int intValue, int intValue2);

    public static native void i(double doubleValue);

    public static native void j(double doubleValue, double doubleValue2);

    public static native void k();

    public static native void l(double doubleValue, double doubleValue2, float floatValue, float floatValue2, float floatValue3, boolean flag);

    public static native void m(boolean flag);

    public static native void n();

    public static native void o();

    public static native void p(long longValue, float floatValue, float floatValue2, byte[] bytes, int intValue);

    public static native void q(long longValue);

    public static native void r(byte[] bytes, int intValue, int intValue2, int intValue3);

    public static native void s(float[] floats);

    public static native void v(int intValue, String text);

    public static native byte[] w(int intValue, int intValue2);

    public static native int x(int intValue, byte[] bytes);

    static {
        // gnustl_shared is loaded first so its symbols are already present when ralrovex is
        // loaded. A failure here propagates as UnsatisfiedLinkError from class initialization, and
        // any later use of CApi fails with NoClassDefFoundError.
        System.loadLibrary("gnustl_shared");
        // Loaded last because its native methods can only be bound once this library is in the
        // process.
        System.loadLibrary("ralrovex");
    }
}
