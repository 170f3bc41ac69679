/*
 * Static helpers that share no mutable state except GpsFix.COORD_FORMAT, which is only used under
 * its own lock. Grid conversion runs forward through toGeoPoint and back through toLatLon, both
 * built from the same precomputed ellipsoid constants and matching Krüger series, so one undoes
 * the other. parseInput turns typed text into a grid point and then checks the area with
 * StorageUtil.isValidPosition. encodeLatLon and decodeLatLon are inverses up to a rounding of 1e-7
 * degree. buildXml serialises a Feedback whose location must already be set, and the date helpers
 * format in local time for storage and in UTC for exchanged XML.
 */
package com.ralrovex.common;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coordinates and their formats: the map grid ETRS-TM35FIN (EPSG:3067, transverse Mercator on
 * GRS80, central meridian 27°E, scale 0.9996, false easting 500000 m) against WGS84 latitude and
 * longitude, the 8-byte position encoding of the group protocol, and the map feedback entry.
 * Grid points are x = easting and y = northing, in metres.
 */
public class GeoUtils {

    /**
     * A WGS84 latitude/longitude pair in degrees.
     */
    public static class LatLon {
        public double latitude;
        public double longitude;

        public LatLon(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * A point in the plane: a grid point (x easting, y northing) or a screen offset.
     */
    public static class GeoPoint {
        public double x;
        public double y;

        public GeoPoint() {
        }

        public GeoPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A typed grid coordinate, in the order toLatLon and formatCoordinates take it: the easting x
     * and the northing y.
     */
    public static class ParsedInput {
        /**
         * Only parseInput fills this, putting the easting in x and the northing in y whatever
         * order they were typed in.
         */
        public double x;
        public double y;
    }

    /**
     * One map feedback entry. id is set by FeedbackDatabase.saveFeedback and sent by the upload.
     */
    public static class Feedback {
        /**
         * Holds 0 until the entry is saved, since a long field starts at 0.
         */
        public long id;
        /**
         * Defaults to the moment the entry object is made, which buildXml sends as the send time.
         */
        public Date date = new Date();
        /**
         * The text fields start as "" so that buildXml never hands null text to the serializer.
         */
        public String mapName = "";
        public String description = "";
        public String reason = "";
        /**
         * Null until set; buildXml reads its latitude and longitude directly, so it must be set
         * before building the XML.
         */
        public LatLon location;
        public String name = "";
        public String email = "";
        public String phone = "";
        public boolean contactRequested;
        public boolean sent;
    }

    // GRS80 and the TM35FIN projection
    private static final double A = 6378137.0;
    /**
     * Flattening of GRS80; E2, E and N below are all derived from it once, at class load.
     */
    private static final double F = 1 / 298.257222101;
    private static final double K0 = 0.9996;
    private static final double LON0 = Math.toRadians(27.0);
    private static final double FALSE_EASTING = 500000.0;

    /**
     * E2 is the first eccentricity squared and E its root; N is the third flattening that both
     * Krüger series are written in.
     */
    private static final double E2 = F * (2 - F);
    private static final double E = Math.sqrt(E2);
    private static final double N = F / (2 - F);
    /**
     * Powers up to the fourth, the order at which both series and the rectifying radius stop.
     */
    private static final double N2 = N * N, N3 = N2 * N, N4 = N3 * N;
    // Rectifying radius
    private static final double A1 = A / (1 + N) * (1 + N2 / 4 + N4 / 64);
    // Krüger series coefficients, forward and inverse
    private static final double[] H_FORWARD = {
            N / 2 - 2 * N2 / 3 + 5 * N3 / 16 + 41 * N4 / 180,
            13 * N2 / 48 - 3 * N3 / 5 + 557 * N4 / 1440,
            61 * N3 / 240 - 103 * N4 / 140,
            49561 * N4 / 161280 };
    /**
     * Entry i multiplies the sine or cosine of 2(i+1) times the angle; toGeoPoint adds its terms,
     * while toLatLon subtracts these inverse ones.
     */
    private static final double[] H_INVERSE = {
            N / 2 - 2 * N2 / 3 + 37 * N3 / 96 - N4 / 360,
            N2 / 48 + N3 / 15 - 437 * N4 / 1440,
            17 * N3 / 480 - 37 * N4 / 840,
            4397 * N4 / 161280 };

    /**
     * Math has sinh, cosh and tanh but no inverse hyperbolic functions, so these two use their log
     * forms; atanh needs |x| < 1, and at exactly 1 the division by zero makes it infinite.
     */
    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }

    /**
     * WGS84 latitude/longitude (degrees) to the ETRS-TM35FIN grid: x easting, y northing.
     */
    public static GeoPoint toGeoPoint(double latitude, double longitude) {
        // l is the longitude measured from the 27°E central meridian, so a point at 27°E gives l =
        // 0.
        double phi = Math.toRadians(latitude);
        double l = Math.toRadians(longitude) - LON0;

        // q is the isometric latitude on the ellipsoid, and beta = atan(sinh q) is the matching
        // conformal latitude on a sphere.
        double q = asinh(Math.tan(phi)) - E * atanh(E * Math.sin(phi));
        double beta = Math.atan(Math.sinh(q));
        // xi0 and eta0 are the spherical transverse Mercator coordinates of the point on that
        // conformal sphere, before the ellipsoid correction.
        double eta0 = atanh(Math.cos(beta) * Math.sin(l));
        double xi0 = Math.asin(Math.sin(beta) * Math.cosh(eta0));

        double xi = xi0, eta = eta0;
        // k runs over 2, 4, 6 and 8. On the central meridian eta0 = 0, so sinh(k·0) = 0 keeps eta
        // at 0, and x comes out as exactly 500000.
        for (int i = 0; i < H_FORWARD.length; i++) {
            int k = 2 * (i + 1);
            xi += H_FORWARD[i] * Math.sin(k * xi0) * Math.cosh(k * eta0);
            eta += H_FORWARD[i] * Math.cos(k * xi0) * Math.sinh(k * eta0);
        }

        // Scaling by the rectifying radius and K0 turns the angles into metres. The grid has no
        // false northing, so y is the scaled distance from the equator.
        return new GeoPoint(A1 * eta * K0 + FALSE_EASTING, A1 * xi * K0);
    }

    /**
     * ETRS-TM35FIN grid (x easting, y northing) to WGS84 latitude/longitude in degrees.
     */
    public static LatLon toLatLon(double x, double y) {
        // Undoes the scale and the false easting of toGeoPoint; x = 500000 gives eta = 0.
        double xi = y / (A1 * K0);
        double eta = (x - FALSE_EASTING) / (A1 * K0);

        double xi1 = xi, eta1 = eta;
        // Subtracting the inverse series takes the grid angles back to the conformal sphere.
        for (int i = 0; i < H_INVERSE.length; i++) {
            int k = 2 * (i + 1);
            xi1 -= H_INVERSE[i] * Math.sin(k * xi) * Math.cosh(k * eta);
            eta1 -= H_INVERSE[i] * Math.cos(k * xi) * Math.sinh(k * eta);
        }

        // beta is the conformal latitude, and l is the longitude offset from the central meridian.
        double beta = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
        double l = Math.asin(Math.tanh(eta1) / Math.cos(beta));

        // The conformal latitude back to the geodetic one by fixed-point iteration
        double q = asinh(Math.tan(beta));
        // q1 converges to asinh(tan φ) for the geodetic latitude φ. Because tanh(asinh(tan φ)) =
        // sin φ, the fixed point satisfies q = q1 − E·atanh(E·sin φ), which is the forward
        // formula. Each step shrinks the error by about E², so the 1e-14 test is met within a few
        // rounds; the loop stops at 10 in any case.
        double q1 = q;
        for (int i = 0; i < 10; i++) {
            double next = q + E * atanh(E * Math.tanh(q1));
            if (Math.abs(next - q1) < 1e-14) {
                q1 = next;
                break;
            }
            q1 = next;
        }

        // The central meridian is added back to turn the offset into a longitude.
        return new LatLon(Math.toDegrees(Math.atan(Math.sinh(q1))), Math.toDegrees(LON0 + l));
    }

    /**
     * Straight-line distance between two grid points, in the grid's units (metres).
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        // Plain Pythagoras; it is only meaningful for two points given in the same grid.
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Brings an angle in degrees into [0, 360): -90 gives 270 and 725 gives 5.
     */
    public static double normalizeAngle(double angle) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90, which the next step lifts
        // to 270.
        double result = angle % 360.0;
        if (result < 0) {
            result += 360.0;
        }
        return result;
    }

    /**
     * Metres as text: under 1 km in whole metres ("850 m"), under 10 km with one decimal
     * ("2.5 km"), else in whole kilometres ("37 km").
     */
    public static String formatDistance(double meters) {
        if (meters < 1000) {
            return String.format("%d m", Math.round(meters));
        } else if (meters < 10000) {
            return String.format("%.1f km", meters / 1000);
        }
        // From 10 km up the value is rounded to whole kilometres: 12400 m gives round(12.4) = 12,
        // shown as "12 km".
        return String.format("%d km", Math.round(meters / 1000));
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss.SSS", the form of the store's text time columns.
     */
    public static String formatDate(Date date) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads. It uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * Reads a GPX (ISO 8601) time, with or without fractions of a second and with a Z or a numeric
     * zone offset; a time without a zone is UTC. Also reads formatDate's form. Null when none fits.
     */
    public static Date parseDate(String text) {
        // text must not be null; surrounding whitespace is ignored.
        String s = text.trim();
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
        };
        // The order matters: parse(String) accepts a matching start and ignores the rest. A
        // zone-less form tried first would read the time of a "+03:00" string and drop its offset
        // as if it were UTC.
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // UTC applies only to the zone-less forms; in the XXX forms the parsed offset decides.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            format.setLenient(false);
            try {
                return format.parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        try {
            // This last form parses in the default zone, the reverse of formatDate, so stored
            // texts come back as the same instant.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * UTC time in the ISO 8601 form that GPX and the feedback XML use, to the millisecond, e.g.
     * 2016-05-04T10:20:30.500Z.
     */
    static String formatIsoTime(Date date) {
        // The 'Z' is a literal, which is only correct because the zone is forced to UTC on the
        // next line.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A grid point as the saved-places list shows it: "N northing E easting" in whole metres.
     */
    public static String formatCoordinates(double x, double y) {
        // The int casts truncate toward zero, so 6675000.9 is shown as 6675000.
        return "N " + (int) y + " E " + (int) x;
    }

    /**
     * Degrees in decimal form with at most 7 fraction digits and a '.' separator.
     */
    public static String formatCoordinate(double degrees) {
        // The formatter is shared, so callers on different threads take its lock before using it.
        synchronized (GpsFix.COORD_FORMAT) {
            return GpsFix.COORD_FORMAT.format(degrees);
        }
    }

    /**
     * Group 1 is the letter of the first number, group 2 the first number, group 3 the letter of
     * the second and group 4 the second number. The numbers may be split by a comma, semicolon or
     * slash, by whitespace, or by nothing when a letter follows, as in "N6675000E385000". Each
     * letter may be followed by ':' or '='; decimals use '.' only.
     */
    private static final Pattern GRID_INPUT = Pattern.compile(
            "([NEPI])?\\s*[:=]?\\s*(\\d+(?:\\.\\d+)?)(?:\\s*[,;/]\\s*|\\s+|(?=[NEPI]))([NEPI])?\\s*[:=]?\\s*(\\d+(?:\\.\\d+)?)");

    /**
     * Reads a typed ETRS-TM35FIN coordinate: two numbers in metres, each optionally led by N or P
     * (northing) or E or I (easting), e.g. "N 6675000 E 385000", "E385000 N6675000" or
     * "6675000, 385000". Without letters the larger number is the northing, as it always is in
     * this grid. Null when the text is no such pair or the point lies outside the grid's area.
     */
    public static ParsedInput parseInput(String text) {
        // Upper-casing lets lowercase letters match, and matches() requires the whole text to be
        // the pair.
        Matcher m = GRID_INPUT.matcher(text.trim().toUpperCase(Locale.US));
        if (!m.matches()) {
            return null;
        }
        double first = Double.parseDouble(m.group(2));
        double second = Double.parseDouble(m.group(4));
        boolean firstIsNorth;
        // The first number's own letter decides; failing that, the second number's letter names
        // the other axis; failing that, size decides. "385000 N 6675000" has no first letter and N
        // second, so the first number is the easting.
        if (m.group(1) != null) {
            firstIsNorth = m.group(1).equals("N") || m.group(1).equals("P");
        } else if (m.group(3) != null) {
            firstIsNorth = m.group(3).equals("E") || m.group(3).equals("I");
        } else {
            firstIsNorth = first > second;
        }
        // Two letters naming the same axis, such as "N 1 P 2", leave no easting, so the input is
        // refused.
        if (m.group(1) != null && m.group(3) != null) {
            boolean secondIsNorth = m.group(3).equals("N") || m.group(3).equals("P");
            if (firstIsNorth == secondIsNorth) {
                return null;
            }
        }
        ParsedInput result = new ParsedInput();
        result.x = firstIsNorth ? second : first;
        result.y = firstIsNorth ? first : second;
        // The check sees whole metres truncated from the parsed values.
        if (!StorageUtil.isValidPosition((int) result.x, (int) result.y)) {
            return null;
        }
        return result;
    }

    /**
     * The group protocol's 8-byte position: latitude then longitude, each a big-endian 32-bit
     * signed int in units of 1e-7 degree (rounded), the fixed-point style of the other fields.
     */
    public static byte[] encodeLatLon(double latitude, double longitude) {
        // ByteBuffer writes big-endian by default, which gives the byte order of the encoding.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // 60.1699 degrees becomes round(601699000.0) = 601699000. An int holds up to about ±214.7
        // degrees at this scale, so every longitude fits.
        buffer.putInt((int) Math.round(latitude * 1e7));
        buffer.putInt((int) Math.round(longitude * 1e7));
        return buffer.array();
    }

    public static LatLon decodeLatLon(byte[] data) {
        // Only the first 8 bytes are read; a shorter array makes getInt throw
        // BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int latitude = buffer.getInt();
        int longitude = buffer.getInt();
        return new LatLon(latitude / 1e7, longitude / 1e7);
    }

    /**
     * The 8-byte position as a fix with only latitude and longitude set.
     */
    public static GpsFix decodeGpsFix(byte[] data) {
        // The fix is built from the decoded latitude and longitude only, through the two-argument
        // constructor.
        LatLon position = decodeLatLon(data);
        return new GpsFix(position.latitude, position.longitude);
    }

    /**
     * The feedback entry as the XML document that is posted, one element per field with the names
     * of FeedbackDatabase's columns; x and y hold latitude and longitude as they do there.
     */
    public static StringWriter buildXml(Feedback feedback) throws IOException {
        // The serializer writes into the StringWriter, which is returned for the caller to read as
        // text after endDocument has closed the document.
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", true);
        xml.startTag(null, "Palaute");
        addElement(xml, "LahetysHetki", formatIsoTime(feedback.date));
        addElement(xml, "MaastokohdeNimi", feedback.mapName);
        addElement(xml, "SyyTeksti", feedback.reason);
        addElement(xml, "KuvausTeksti", feedback.description);
        // Latitude goes into "x" and longitude into "y", in the same pairing the store's columns
        // use.
        addElement(xml, "x", Double.toString(feedback.location.latitude));
        addElement(xml, "y", Double.toString(feedback.location.longitude));
        addElement(xml, "Nimi", feedback.name);
        addElement(xml, "SahkopostiosoiteTeksti", feedback.email);
        addElement(xml, "PuhelinnumeroTeksti", feedback.phone);
        // The flag is written as "true" or "false".
        addElement(xml, "YhteydenottopyyntoKytkin", Boolean.toString(feedback.contactRequested));
        xml.endTag(null, "Palaute");
        // endDocument closes any open tags and flushes the serializer's output into the writer.
        xml.endDocument();
        return writer;
    }

    /**
     * XmlSerializer.text escapes markup characters, so user-typed text cannot break the document
     * structure.
     */
    private static void addElement(XmlSerializer xml, String tag, String text) throws IOException {
        xml.startTag(null, tag);
        xml.text(text);
        xml.endTag(null, tag);
    }

    /**
     * The group nickname last saved by RalrovexGPSService ("service_settings"), "" if none.
     */
    public static String getNickname(Context context) {
        // Reads the same private preferences file the service writes, so the value lags until the
        // service has saved one.
        return context.getSharedPreferences("service_settings", Context.MODE_PRIVATE).getString("nickname", "");
    }

    /**
     * The group role last saved by RalrovexGPSService, -1 if none.
     */
    public static int getRole(Context context) {
        return context.getSharedPreferences("service_settings", Context.MODE_PRIVATE).getInt("role", -1);
    }

    /**
     * The end of the emergency message title: the local date and time it is sent.
     */
    public static String getTitleSuffix() {
        // Local time without seconds; Locale.US keeps the digits ASCII whatever the device
        // language.
        return new SimpleDateFormat("d.M.yyyy HH:mm", Locale.US).format(new Date());
    }
}
