// Stand-in for OSMBonusPack's Road, which no registry here serves: only the members the app uses.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Road {
    /** The points of the road, in order. */
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<GeoPoint>();
    /** Duration as the server gives it. */
    public double mDuration;
    /** Length in metres. */
    public double mLength;

    public Road() {
    }
}
