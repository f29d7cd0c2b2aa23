package com.mimelor.utils;

import com.google.android.gms.maps.model.LatLng;
import com.mimelor.eys.MimelorApplication;
import com.mimelor.eys.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches a route from the directions web service (string resource directions_host, XML output)
 * and turns it into points.
 */
public class GMapV2Direction {

    /**
     * Returns the directions answer for the travel mode (e.g. "walking"), or null when it cannot be
     * fetched or parsed.
     */
    public Document getDocument(LatLng start, LatLng end, String mode) {
        String url = MimelorApplication.getInstance().getString(R.string.directions_host)
                + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=" + mode;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The points of the encoded polylines of all route steps, in order; empty for a null document
     * or one without steps.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        if (doc == null) {
            return points;
        }
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            NodeList encoded = ((Element) steps.item(i)).getElementsByTagName("points");
            if (encoded.getLength() > 0) {
                decodePolyline(encoded.item(0).getTextContent(), points);
            }
        }
        return points;
    }

    /**
     * Encoded polyline: each coordinate is a delta of 1e-5 degrees, zig-zag signed, in 5-bit
     * chunks (0x20 = more chunks follow) plus 63.
     */
    private static void decodePolyline(String encoded, ArrayList<LatLng> points) {
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
    }
}
