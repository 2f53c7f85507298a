// Stand-in for OSMBonusPack's PolylineEncoder, which no registry here serves: only the member the app uses.
package org.osmdroid.bonuspack.utils;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class PolylineEncoder {
    /**
     * Decodes an encoded polyline. Each value is a zig-zag signed integer written in 5-bit groups
     * offset by 63, and each point adds its deltas to the previous one. A coordinate is the decoded
     * integer x precision x 1e-6, so precision 10 reads the usual 5-digit encoding and 1 a 6-digit one.
     */
    public static ArrayList<GeoPoint> decode(String encodedPath, int precision, boolean hasAltitude) {
        ArrayList<GeoPoint> path = new ArrayList<GeoPoint>();
        int index = 0;
        int[] current = new int[hasAltitude ? 3 : 2];
        while (index < encodedPath.length()) {
            for (int k = 0; k < current.length; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encodedPath.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < encodedPath.length());
                current[k] += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            double scale = precision * 1e-6;
            if (hasAltitude)
                path.add(new GeoPoint(current[0] * scale, current[1] * scale, current[2] / 100.0));
            else
                path.add(new GeoPoint(current[0] * scale, current[1] * scale));
        }
        return path;
    }
}
