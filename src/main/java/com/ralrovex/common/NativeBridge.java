package com.ralrovex.common;

import com.ralrovex.jni.CApi;
import com.ralrovex.jni.TVAddressItem;

import java.util.ArrayList;

/**
 * Static facade over CApi. Each method passes its arguments unchanged to one CApi call and returns
 * that call's result as is. It adds no checks, locking or state of its own, so valid ranges, null
 * handling and call order are whatever CApi accepts.
 */
public class NativeBridge {

    public static void pause() {
        CApi.aab();
    }

    public static void resume() {
        CApi.aae();
    }

    public static void shutdown() {
        CApi.aah();
    }

    /**
     * The list comes straight from CApi. This method does not replace null or wrap the list, so
     * callers get exactly what CApi returned.
     */
    public static ArrayList<TVAddressItem> searchAddresses(int i, byte[] bArr, int i2, int i3) {
        return CApi.ab(i, bArr, i2, i3);
    }

    /**
     * These are plain mutable statics, not constants. Any class can reassign them, and readers see
     * the current value, which starts as the number written here.
     */
    public static int firstSetFive = 5;
    public static int firstSetFour = 4;
    public static int firstSetThree = 3;
    public static int firstSetTwo = 2;
    public static int firstSetOne = 1;
    public static int secondSetOne = 1;
    public static int secondSetTwo = 2;
    public static int thirdSetZero = 0;
    public static int thirdSetOne = 1;
    public static int thirdSetTwo = 2;
    public static int fourthSetZero = 0;
    public static int fourthSetOne = 1;

    // Address search types, in the order SearchDialog queries them.
    public static final int TYPE_STREET = 0;
    public static final int TYPE_CADASTRAL = 1;
    public static final int TYPE_ADDRESS = 2;

    // Map layers: setFlag hides one, selectItem shows it again.
    public static final int TRACK_LAYER = 1;
    public static final int COMPASS_LAYER = 2;
    public static final int NAV_LAYER = 3;
    public static final int GRID_LAYER = 4;
    public static final int ROUTE_LAYER = 5;

    public static ArrayList<TVAddressItem> searchAddressesByKey(int i, byte[] bArr, int i2, byte[] bArr2) {
        return CApi.aa(i, bArr, i2, bArr2);
    }


    public static void release() {
        CApi.c();
    }

    public static void setLocation(double d, double d2, double d3, float f) {
        CApi.ak(d, d2, d3, f);
    }

    public static void setViewport(double d, double d2, float f, float f2, float f3, boolean z) {
        CApi.l(d, d2, f, f2, f3, z);
    }

    public static void setViewport(double d, double d2, float f, float f2, boolean z) {
        CApi.al(d, d2, f, f2, z);
    }

    public static void setPath(double d, double d2, float f, float[] fArr) {
        CApi.aaf(d, d2, f, fArr);
    }

    public static void setZoom(float f) {
        CApi.ac(f);
    }

    public static void setMode(int i) {
        CApi.d(i);
    }

    public static void setRange(int i, int i2) {
        CApi.h(i, i2);
    }

    public static void setLayerData(int i, int i2, float[] fArr, boolean z) {
        CApi.az(i, i2, fArr, z);
    }

    public static void setNamedText(int i, String str) {
        CApi.v(i, str);
    }

    public static void setHandle(long j) {
        CApi.q(j);
    }

    public static void drawAt(long j, float f, float f2, byte[] bArr, int i) {
        CApi.p(j, f, f2, bArr, i);
    }

    public static void updateGeometry(long j, int i, float[] fArr, int[] iArr, byte[] bArr) {
        CApi.af(j, i, fArr, iArr, bArr);
    }

    public static void setEnabled(boolean z) {
        CApi.ad(z);
    }

    public static void writeBuffer(byte[] bArr, int i, int i2) {
        CApi.ao(bArr, i, i2);
    }

    public static void processBuffer(byte[] bArr, int i, int i2, int i3) {
        CApi.r(bArr, i, i2, i3);
    }

    public static void setBuffer(float[] fArr) {
        CApi.s(fArr);
    }

    public static void updateTrack(float[] fArr, float[] fArr2, float[] fArr3, int[] iArr, int[] iArr2, byte[] bArr, float f, float f2, byte[] bArr2, byte[] bArr3) {
        CApi.aaa(fArr, fArr2, fArr3, iArr, iArr2, bArr, f, f2, bArr2, bArr3);
    }

    public static void setIndexedData(int[] iArr, int[] iArr2, float[] fArr, boolean z) {
        CApi.av(iArr, iArr2, fArr, z);
    }

    /**
     * This class keeps no cache, so every call goes through to CApi again.
     */
    public static boolean isValidKey(String str) {
        return CApi.e(str);
    }

    public static float[] calculateCoordinates(int i, int i2, int i3, int[] iArr, double[] dArr) {
        return CApi.at(i, i2, i3, iArr, dArr);
    }

    public static int[] calculateTiles(int i, int i2, double d, double d2, double d3, double d4, int i3, int i4) {
        return CApi.as(i, i2, d, d2, d3, d4, i3, i4);
    }

    public static void clear() {
        CApi.k();
    }

    public static void setAngle(float f) {
        CApi.aac(f);
    }

    public static void selectItem(int i) {
        CApi.ah(i);
    }

    public static boolean checkNamedValue(int i, String str) {
        return CApi.ar(i, str);
    }

    public static boolean isSupported(String str) {
        return CApi.g(str);
    }

    /**
     * The array comes back from CApi unchecked, so a null result reaches the caller unchanged.
     */
    public static byte[] readTile(int i, int i2) {
        return CApi.w(i, i2);
    }

    public static void startNative() {
        CApi.n();
    }

    public static void setScale(float f) {
        CApi.aag(f);
    }

    public static void setFlag(int i) {
        CApi.ai(i);
    }

    public static void setSize(int i, int i2) {
        CApi.aad(i, i2);
    }

    public static void setViewSize(int i, int i2) {
        setSize(i, i2);
    }

    public static void setMapBounds(float f, float f2, float f3, float f4) {
        CApi.s(new float[] {f, f2, f3, f4});
    }

    public static void stopNative() {
        CApi.o();
    }

    public static void setQuality(int i) {
        CApi.an(i);
    }

    public static void initialize() {
        CApi.aj();
    }

    public static boolean isEnabledFor(int i) {
        return CApi.ax(i);
    }

    public static void flush() {
        CApi.am();
    }

    public static void reset() {
        CApi.ap();
    }



}
