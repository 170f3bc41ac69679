/*
 * Imports a GPX document into the host's map store, using a SAX handler that runs as a small state
 * machine. parse sets up a namespace-aware reader with external entities off and feeds the stream
 * to GpxHandler. The handler's startElement and endElement switch the state between undefined,
 * waypoint, route, track and the two point states. Each wpt, rte or trk is stored as soon as it
 * closes, so a later error leaves earlier items saved.
 */
package com.ralrovex.common;

import android.location.Location;
import android.util.Log;

import java.io.InputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GpxParser {

    enum GpxElement {
        GPX_Undefined,
        GPX_WayPoint,
        GPX_Route,
        GPX_Track,
        GPX_RoutePoint,
        GPX_TrackPoint;
    }

    MapHost host;

    public GpxParser(MapHost host) {
        this.host = host;
    }

    public class GpxHandler extends DefaultHandler {

        /**
         * Route points become PoiPoints holding only position and altitude, while track points
         * keep the whole TrackPoint, including its time.
         */
        public List<PoiDatabase.PoiPoint> routePoints;
        public AbstractList<TrackPoint> trackPoints;
        public String name;
        public String givenName;
        public String description;
        public TrackPoint currentPoint;

        /**
         * Counts nesting relative to the last setState. The element that set a waypoint, route or
         * track state sits at 0, so its direct children open at 1 and close back at 0.
         */
        public int depth;
        GpxElement state;
        /**
         * Non-null only while a name, desc, time or ele element is open at depth 1. SAX may
         * deliver its text in several characters calls, which are all appended here.
         */
        public StringBuffer text;
        /**
         * Time handed to the store for waypoints and routes. Opening an rte or trk leaves it as it
         * was, and a null value at the end of a wpt or rte becomes the current date.
         */
        Date time;

        /**
         * With no name the current date is used. For example, the name "Lake" (4 characters) with
         * a 40-character description gives descriptionLength min(40, 26) = 26, which is 31
         * characters in all counting the dash. A name of 30 or more characters still gets the
         * dash, with nothing after it.
         */
        String buildName() {
            StringBuffer name = new StringBuffer();
            if (this.name == null) {
                name.append(GeoUtils.formatDate(new Date()));
            } else {
                name.append(this.name);
            }
            if (description.length() > 0) {
                // Keep the description part within 30 characters counted with the name
                int descriptionLength = Math.max(0, Math.min(description.length(), 30 - name.length()));
                name.append("-");
                name.append(description.substring(0, descriptionLength));
            }
            return name.toString();
        }

        void setState(GpxElement state) {
            this.state = state;
            if (this.state == GpxElement.GPX_Undefined) {
                depth = 1;
            } else {
                depth = 0;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (this.text != null) {
                this.text.append(new String(ch, start, length));
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            depth--;

            if (localName.equalsIgnoreCase("wpt")) {
                if (time == null) {
                    time = new Date();
                }
                // A wpt's own time element goes to currentPoint, so both dates stored here are the
                // one set when the wpt opened.
                host.getMapStore().insertPoi(buildName(), (float)currentPoint.location.getLatitude(), (float)currentPoint.location.getLongitude(), PoiDatabase.PoiType.Point,
                        time, time, 0, 0);
                setState(GpxElement.GPX_Undefined);
            }
            else if (localName.equalsIgnoreCase("rte")) {
                if (time == null) {
                    time = new Date();
                }
                host.getMapStore().saveRoute(buildName(), time, (AbstractList) routePoints);
                setState(GpxElement.GPX_Undefined);
            }
            else if (localName.equalsIgnoreCase("trk")) {
                // Tracks are saved without the time field; each track point carries its own time.
                host.getMapStore().saveTrack(buildName(), trackPoints);
                setState(GpxElement.GPX_Undefined);
            }

            // time
            if (localName.equalsIgnoreCase("time") && depth == 0) {
                // parseDate may return null. Inside a point, a null time sets the point's time to
                // 0. Inside a route or track the result is stored in time even when null, and the
                // route's end then substitutes the current date.
                Date time = GeoUtils.parseDate(text.toString());
                if (time == null && GpxElement.GPX_Track != state && GpxElement.GPX_Route != state) {
                    this.currentPoint.time = 0;
                } else if (GpxElement.GPX_Track == state || GpxElement.GPX_Route == state) {
                    this.time = time;
                } else if (currentPoint != null) {
                    this.currentPoint.time = time.getTime();
                }
            }

            // route, track or waypoint name and description
            if (GpxElement.GPX_Route == state
                    || GpxElement.GPX_Track == state
                    || GpxElement.GPX_WayPoint == state) {
                // name and description start again from the parse argument and empty with each
                // wpt, rte and trk, so an element without its own name or desc takes those.
                if (localName.equalsIgnoreCase("name") && depth == 0) {
                    name = text.toString();
                }
                if (localName.equalsIgnoreCase("desc") && depth == 0) {
                    description = text.toString();
                }
            }

            // route point
            if (GpxElement.GPX_RoutePoint == state) {
                // Closing an rtept turns the current point into a float PoiPoint and returns to
                // the route state for the next point.
                if (localName.equalsIgnoreCase("rtept")) {
                    PoiDatabase.PoiPoint point = new PoiDatabase.PoiPoint();
                    point.latitude = (float)currentPoint.location.getLatitude();
                    point.longitude = (float)currentPoint.location.getLongitude();
                    point.altitude = (float)currentPoint.location.getAltitude();
                    routePoints.add(point);
                    setState(GpxElement.GPX_Route);
                }
            }
            // track point
            else if (GpxElement.GPX_TrackPoint == state) {
                if (localName.equalsIgnoreCase("trkpt")) {
                    // The TrackPoint object itself is kept, so the altitude and time set while it
                    // was open go with it.
                    trackPoints.add(currentPoint);
                    setState(GpxElement.GPX_Track);
                }
                // altitude
                if (localName.equalsIgnoreCase("ele") && depth == 0) {
                    // An ele value that cannot be parsed is printed and skipped, leaving the
                    // altitude at 0.
                    try {
                        currentPoint.location.setAltitude(Double.valueOf(text.toString()));
                    } catch (final NumberFormatException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
            // Clearing the buffer after every end tag keeps text from carrying into the next
            // element.
            text = null;
        }

        @Override
        public void fatalError(SAXParseException e) {
            // Overrides the default, which throws the exception, with logging only.
            Log.d("XML", "SAXXMLParser: fatalError():" + e);
        }

        @Override
        public void startDocument() {
            state = GpxElement.GPX_Undefined;
            depth = 1;
            description = new String();
        }

        @Override
        public void startElement(String namespaceURI, String localName, final String qName, final Attributes attr)
        {
            depth++;
            text = null;
            if (GpxElement.GPX_Undefined == state) {
                // Each wpt, rte and trk opens here, from the given name and no description.
                name = givenName;
                description = "";
                if (localName.equalsIgnoreCase("wpt")) {
                    routePoints = new ArrayList<>(10000);
                    time = new Date();
                    // A missing lat or lon attribute throws here, which ends the parse and makes
                    // parse return false. Attributes are read without a namespace.
                    final double lat = Double.valueOf(attr.getValue("", "lat"));
                    final double lon = Double.valueOf(attr.getValue("", "lon"));
                    Location location = new Location("Ralrovex");
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    location.setAltitude(0);
                    currentPoint = TrackPoint.fromLocation(location);
                    setState(GpxElement.GPX_WayPoint);
                } else if (localName.equalsIgnoreCase("rte")) {
                    routePoints = new ArrayList<>(10000);
                    setState(GpxElement.GPX_Route);
                } else if (localName.equalsIgnoreCase("trk")) {
                    trackPoints = new ArrayList<>(10000);
                    setState(GpxElement.GPX_Track);
                }
            }

            // Points are recognised only in the matching parent state, so an rtept outside an rte
            // or a trkpt outside a trk is ignored. A trkpt may sit inside trkseg because trkseg
            // leaves the state at track.
            if (GpxElement.GPX_Route == state) {
                if (localName.equalsIgnoreCase("rtept")) {
                    final double lat = Double.valueOf(attr.getValue("", "lat"));
                    final double lon = Double.valueOf(attr.getValue("", "lon"));
                    Location location = new Location("Ralrovex");
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    location.setAltitude(0);
                    currentPoint = TrackPoint.fromLocation(location);
                    setState(GpxElement.GPX_RoutePoint);
                }
            } else if (GpxElement.GPX_Track == state) {
                if (localName.equalsIgnoreCase("trkpt")) {
                    final double lat = Double.valueOf(attr.getValue("", "lat"));
                    final double lon = Double.valueOf(attr.getValue("", "lon"));
                    Location location = new Location("Ralrovex");
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    location.setAltitude(0);
                    currentPoint = TrackPoint.fromLocation(location);
                    setState(GpxElement.GPX_TrackPoint);
                }
            }

            // The same names nested deeper, for example inside extensions, get no buffer and are
            // ignored.
            if (depth == 1 &&
                    (localName.equalsIgnoreCase("time")
                            || (localName.equalsIgnoreCase("name"))
                            || (localName.equalsIgnoreCase("desc"))
                            || (localName.equalsIgnoreCase("ele")))) {
                this.text = new StringBuffer(20);
            }
        }
    }

    /**
     * Returns true once the whole document has been read and stored. Any exception from setup,
     * parsing or the handler, such as a missing coordinate, is logged and returns false, and items
     * stored before it are kept.
     */
    public boolean parse(final InputStream stream, final String name) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Don't resolve external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            GpxHandler handler = new GpxHandler();
            // givenName is the default name for every wpt, rte and trk without its own name; null
            // makes buildName use the current date.
            handler.givenName = name;
            xr.setContentHandler(handler);
            InputSource source = new InputSource(stream);
            xr.parse(source);
            // The stream is closed here only after a successful parse; on failure it stays open
            // for the caller.
            stream.close();
            return true;
        } catch (Exception ex) {
            Log.d("XML", "SAXXMLParser: parse() failed:", ex);
            return false;
        }
    }
}
