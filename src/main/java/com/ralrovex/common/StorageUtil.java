/*
 * Static helpers with no shared state beyond two constants, so each call stands alone. writeGpx
 * walks the records three times and reads each route's or track's points from PoiDatabase,
 * building the whole GPX text in memory. sendEmail writes given text to a cache file and hands it
 * to a chooser. The folder getters return a path ending in a separator, or null, which
 * getAvailableSpace and formatSize turn into free bytes and display text. fromBytes and toBytes
 * convert between strings and the engine's one-byte-per-character names.
 */
package com.ralrovex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Files, folders, intents and text for the map screen: the map-storage folders and their free
 * space, GPX export and its e-mail, the store page, the engine's 8-bit names and screen sizes.
 */
public class StorageUtil {

    /**
     * The engine keeps names as 8-bit ISO-8859-1 text.
     */
    private static final Charset ENGINE_CHARSET = Charset.forName("ISO-8859-1");

    /**
     * Every element is written in this namespace, and it is bound as the default (empty prefix),
     * so the tags come out unprefixed.
     */
    private static final String GPX_NS = "http://www.topografix.com/GPX/1/1";

    /**
     * Each byte maps to exactly one char in the range 0–255, so decoding never fails and the
     * length is kept.
     */
    public static String fromBytes(byte[] bytes) {
        return new String(bytes, ENGINE_CHARSET);
    }

    public static byte[] toBytes(String text) {
        // Characters outside ISO-8859-1 cannot be mapped and are replaced by the charset's
        // replacement byte, so non-Latin-1 text does not survive a round trip.
        return text.getBytes(ENGINE_CHARSET);
    }

    /**
     * Density-independent pixels to whole pixels, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        // Math.round rounds halves up: at density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, which
        // becomes 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * True when the grid point lies in the area of ETRS-TM35FIN (EPSG:3067's projected bounds); an
     * address without coordinates has 0, 0.
     */
    public static boolean isValidPosition(int x, int y) {
        // All four bounds are inclusive, and 0, 0 fails the x test, so addresses without
        // coordinates are rejected.
        return x >= 43547 && x <= 764797 && y >= 6522236 && y <= 7795462;
    }

    public static GeoUtils.LatLon toLatLon(double x, double y) {
        return GeoUtils.toLatLon(x, y);
    }

    /**
     * Bytes as text: "512 B", "12.5 kB", "230.4 MB", "1.30 GB" (units of 1024).
     */
    public static String formatSize(long bytes) {
        // Negative counts also land here, e.g. "-5 B"; exactly 1024 bytes gives "1.0 kB".
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            // String.format without a locale uses the default one, so the decimal separator may be
            // a comma.
            return String.format("%.1f kB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Map folder in the device's own mass storage (the app's primary external files folder),
     * ending with a separator; null while that storage is not available.
     */
    public static String getInternalStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when the primary external storage is not mounted.
        return dir == null ? null : dir.getAbsolutePath() + File.separator;
    }

    /**
     * Map folder on a memory card (the app's files folder on the secondary external storage),
     * ending with a separator; null when the device has no card.
     */
    public static String getSdCardPath(Context context) {
        // The first entry is the primary storage and later ones are secondary volumes; an entry is
        // null while its volume is unavailable.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs.length > 1 && dirs[1] != null) {
            return dirs[1].getAbsolutePath() + File.separator;
        }
        return null;
    }

    /**
     * Bytes free for this app under path.
     */
    public static long getAvailableSpace(String path) {
        // The path must not be null, because new File(null) throws, so callers check the folder
        // getters' null result first. A path that names no partition gives 0.
        return new File(path).getUsableSpace();
    }

    /**
     * Local time for file names, e.g. 20160504_102030.
     */
    public static String timestamp() {
        // Locale.US keeps the digits ASCII in every locale; the time zone is the device default.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * The records as a GPX 1.1 document: points as wpt, routes as rte and tracks as trk with one
     * trkseg whose points carry ele and time, with their points read from the store. Null if
     * writing fails.
     */
    public static StringWriter writeGpx(PoiDatabase store, ArrayList<PoiDatabase.PoiRecord> records) {
        StringWriter writer = new StringWriter();
        try {
            // The document is built entirely in the StringWriter, so nothing reaches a file here;
            // any exception from the serializer or from the store's getPoints ends the whole
            // export with null.
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            // setPrefix has to come before the root startTag so that the xmlns declaration lands
            // on the gpx element.
            xml.setPrefix("", GPX_NS);
            xml.startTag(GPX_NS, "gpx");
            // Attributes with a null namespace stay unprefixed.
            xml.attribute(null, "version", "1.1");
            xml.attribute(null, "creator", "Ralrovex");

            // GPX wants all waypoints first, then routes, then tracks.
            for (PoiDatabase.PoiRecord record : records) {
                if (PoiDatabase.PoiType.Point == record.type) {
                    xml.startTag(GPX_NS, "wpt");
                    writePosition(xml, record.latitude, record.longitude);
                    // Within each of the three groups, records keep their order in the list.
                    addElement(xml, "time", GeoUtils.formatIsoTime(record.time));
                    addElement(xml, "name", record.description);
                    xml.endTag(GPX_NS, "wpt");
                }
            }
            for (PoiDatabase.PoiRecord record : records) {
                if (PoiDatabase.PoiType.Route == record.type) {
                    xml.startTag(GPX_NS, "rte");
                    addElement(xml, "name", record.description);
                    // The points of each route are fetched separately by record id and written in
                    // the order the store returns them.
                    for (PoiDatabase.PoiPoint point : store.getPoints(record.id)) {
                        xml.startTag(GPX_NS, "rtept");
                        writePosition(xml, point.latitude, point.longitude);
                        xml.endTag(GPX_NS, "rtept");
                    }
                    xml.endTag(GPX_NS, "rte");
                }
            }
            for (PoiDatabase.PoiRecord record : records) {
                if (PoiDatabase.PoiType.Track == record.type) {
                    xml.startTag(GPX_NS, "trk");
                    addElement(xml, "name", record.description);
                    xml.startTag(GPX_NS, "trkseg");
                    // Each stored time is the difference from the previous point.
                    long time = record.time.getTime();
                    for (PoiDatabase.PoiPoint point : store.getPoints(record.id)) {
                        // The time accumulates from the record's own time. With a start of
                        // 10:00:00 and diffs of 0, 5000 and 3000 ms, the points are stamped
                        // 10:00:00, 10:00:05 and 10:00:08.
                        time += point.timeDiff;
                        xml.startTag(GPX_NS, "trkpt");
                        writePosition(xml, point.latitude, point.longitude);
                        // Float.toString gives the float's shortest digits, avoiding the noise of
                        // widening to double, and toPlainString drops any exponent: 1.0E-4f is
                        // written as 0.00010.
                        addElement(xml, "ele", new BigDecimal(Float.toString(point.altitude)).toPlainString());
                        addElement(xml, "time", GeoUtils.formatIsoTime(new Date(time)));
                        xml.endTag(GPX_NS, "trkpt");
                    }
                    xml.endTag(GPX_NS, "trkseg");
                    xml.endTag(GPX_NS, "trk");
                }
            }

            xml.endTag(GPX_NS, "gpx");
            xml.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return writer;
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so the shortest digits survive: 1.0E-5 is
     * written as 0.000010.
     */
    private static void writePosition(XmlSerializer xml, double latitude, double longitude) throws IOException {
        // Plain decimals: xsd:decimal takes no exponent.
        xml.attribute(null, "lat", BigDecimal.valueOf(latitude).toPlainString());
        xml.attribute(null, "lon", BigDecimal.valueOf(longitude).toPlainString());
    }

    /**
     * The element sits in the GPX namespace, so under the default prefix it is written as a bare
     * tag.
     */
    private static void addElement(XmlSerializer xml, String tag, String text) throws IOException {
        xml.startTag(GPX_NS, tag);
        xml.text(text);
        xml.endTag(GPX_NS, tag);
    }

    /**
     * Writes content to filename in the app's external cache folder and offers an e-mail with it
     * attached, through the chooser.
     */
    public static void sendEmail(Context context, String subject, String message, String filename, String content) {
        // The external cache is null while that storage is unavailable, so the app's internal
        // cache is used instead.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // FileOutputStream truncates any existing file of the same name, so the last export with
        // that name wins.
        File file = new File(dir, filename);
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write(content);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // If writing fails, no intent is sent and the caller gets no error.
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/gpx+xml");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        Intent chooser = Intent.createChooser(intent, subject);
        // NEW_TASK allows the chooser to start from a context that is not an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Opens the app's page in the store app (market://), or on the store's web site when no app
     * handles that.
     */
    public static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity is null when no installed app handles the market scheme.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        activity.startActivity(intent);
    }
}
