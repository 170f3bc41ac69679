/*
 * Exposes the native library as static methods. Each method passes its arguments unchanged to one
 * CApi call and returns that call's result, if it has one. The class keeps no state apart from
 * public constants: layer numbers for showLayer and hideLayer, address search types for the two
 * search methods, and a set of plain mutable ints. Nothing here enforces an order among calls such
 * as initialize, startNative, stopNative, release or shutdown, so that order is up to the callers.
 */
package com.ralrovex.common;

import com.ralrovex.jni.CApi;
import com.ralrovex.jni.TVAddressItem;

import java.util.ArrayList;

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
     * Searches addresses within a county given by number. searchAddressesByKey takes a byte key in
     * place of the county. Both return the list exactly as the native call builds it.
     */
    public static ArrayList<TVAddressItem> searchAddresses(int type, byte[] name, int number, int county) {
        return CApi.ab(type, name, number, county);
    }

    /**
     * These ints are public and not final, so any caller can change them while the app runs.
     * Readers always get the current value rather than one fixed at compile time.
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

    // Map layers, for hideLayer and showLayer.
    public static final int TRACK_LAYER = 1;
    /**
     * Layer numbers run from 1 to 5 with no gap and no zero, so a new layer needs a value the
     * native side also knows.
     */
    public static final int COMPASS_LAYER = 2;
    public static final int NAV_LAYER = 3;
    public static final int GRID_LAYER = 4;
    public static final int ROUTE_LAYER = 5;

    public static ArrayList<TVAddressItem> searchAddressesByKey(int type, byte[] name, int number, byte[] extraKey) {
        return CApi.aa(type, name, number, extraKey);
    }


    public static void release() {
        CApi.c();
    }

    public static void setLocation(double centerX, double centerY, double centerZ, float rotation) {
        CApi.ak(centerX, centerY, centerZ, rotation);
    }

    /**
     * This overload also takes a pitch and goes to a different native entry than the five-argument
     * form. The two do not call each other.
     */
    public static void setViewport(double anchorX, double anchorY, float heading, float pitch, float tilt, boolean followLocation) {
        CApi.l(anchorX, anchorY, heading, pitch, tilt, followLocation);
    }

    public static void setViewport(double anchorX, double anchorY, float heading, float tilt, boolean followLocation) {
        CApi.al(anchorX, anchorY, heading, tilt, followLocation);
    }

    /**
     * The accuracy array is handed over as is, and its length is not checked here.
     */
    public static void setPath(double x, double y, float bearing, float[] accuracy) {
        CApi.aaf(x, y, bearing, accuracy);
    }

    public static void setZoom(float zoom) {
        CApi.ac(zoom);
    }

    public static void setScaledDpi(int scaledDpi) {
        CApi.d(scaledDpi);
    }

    public static void setRange(int i, int i2) {
        CApi.h(i, i2);
    }

    public static void setLayerData(int layer, int pointCount, float[] points, boolean z) {
        CApi.az(layer, pointCount, points, z);
    }

    public static void setNamedText(int id, String text) {
        CApi.v(id, text);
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

    public static void writeBuffer(byte[] pixels, int width, int height) {
        CApi.ao(pixels, width, height);
    }

    public static void processBuffer(byte[] pixels, int width, int height, int textureId) {
        CApi.r(pixels, width, height, textureId);
    }

    /**
     * setMapBounds reaches this same native call and only builds the array for it.
     */
    public static void setBuffer(float[] fArr) {
        CApi.s(fArr);
    }

    public static void updateTrack(float[] fArr, float[] fArr2, float[] fArr3, int[] iArr, int[] iArr2, byte[] bArr, float f, float f2, byte[] bArr2, byte[] bArr3) {
        CApi.aaa(fArr, fArr2, fArr3, iArr, iArr2, bArr, f, f2, bArr2, bArr3);
    }

    public static void setIndexedData(int[] iArr, int[] iArr2, float[] fArr, boolean z) {
        CApi.av(iArr, iArr2, fArr, z);
    }

    public static boolean isValidKey(String name) {
        return CApi.e(name);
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

    public static void setScale(float scale) {
        CApi.aac(scale);
    }

    public static void showLayer(int layer) {
        CApi.ah(layer);
    }

    public static boolean checkNamedValue(int id, String text) {
        return CApi.ar(id, text);
    }

    public static boolean addTexture(String name) {
        return CApi.g(name);
    }

    public static byte[] readCountyName(int type, int county) {
        return CApi.w(type, county);
    }

    public static void startNative() {
        CApi.n();
    }

    public static void setRadarAngle(float radarAngle) {
        CApi.aag(radarAngle);
    }

    public static void hideLayer(int layer) {
        CApi.ai(layer);
    }

    public static void setSize(int width, int height) {
        CApi.aad(width, height);
    }

    /**
     * Same effect as setSize, which it calls directly.
     */
    public static void setViewSize(int width, int height) {
        setSize(width, height);
    }

    /**
     * Builds a new four-element array on each call, in the order longitude, bearing, accuracy,
     * latitude, and passes it to the same native call as setBuffer. The native side sees only
     * positions, not names, so that order must not change. For example, setMapBounds(24.9f, 90f,
     * 5f, 60.2f) sends {24.9, 90, 5, 60.2}.
     */
    public static void setMapBounds(float longitude, float bearing, float accuracy, float latitude) {
        CApi.s(new float[] {longitude, bearing, accuracy, latitude});
    }

    public static void stopNative() {
        CApi.o();
    }

    public static void setRadarSize(int radarSize) {
        CApi.an(radarSize);
    }

    /**
     * initialize, reset, clear and flush each take no arguments and only forward to their own
     * native call.
     */
    public static void initialize() {
        CApi.aj();
    }

    public static boolean isEnabledFor(int layer) {
        return CApi.ax(layer);
    }

    public static void flush() {
        CApi.am();
    }

    public static void reset() {
        CApi.ap();
    }



}
