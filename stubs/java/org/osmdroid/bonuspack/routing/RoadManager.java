// Stand-in for OSMBonusPack's RoadManager, which no registry here serves: only the member the app uses.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.views.overlay.Polyline;

public class RoadManager {
    /** An osmdroid Polyline through the road's points, drawn in the given colour and width. */
    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline roadOverlay = new Polyline();
        roadOverlay.getOutlinePaint().setColor(color);
        roadOverlay.getOutlinePaint().setStrokeWidth(width);
        // A null road throws here, where OSMBonusPack's version returns an empty line.
        roadOverlay.setPoints(road.mRouteHigh);
        return roadOverlay;
    }
}
