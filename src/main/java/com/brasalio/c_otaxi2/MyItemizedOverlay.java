/*
 * Keeps at most one marker on an osmdroid map overlay: updateItem replaces the current marker with
 * one at the given position, and clearItems removes every marker. After each change populate() is
 * called so the base ItemizedOverlay re-reads the items through size() and createItem().
 */
package com.brasalio.c_otaxi2;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem>
{
	private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
	private GeoPoint myPoint1 = null;
	private OverlayItem newItem = null;
	public MyItemizedOverlay(Drawable pDefaultMarker) {
		super(pDefaultMarker);
	}
	/**
	 * Any previous marker is removed first, so a call with a zero latitude or longitude simply
	 * hides the marker.
	 */
	public void updateItem(double Lat, double Lon, String Title)
	{
		if (newItem != null)
		{
			this.overlayItemList.remove(newItem);
			newItem = null;
			myPoint1 = null;
		}
		if ( (newItem == null) && (Lat != 0) && (Lon != 0) )
		{
			myPoint1 = new GeoPoint(Lat, Lon);
			newItem = new OverlayItem(Title, Title, myPoint1);
			
			this.overlayItemList.add(newItem);
		}
		// Called in both cases so the overlay also drops an item that was only removed.
		this.populate();
	}
	public boolean clearItems()
	{
		boolean res = false;
		if (this.overlayItemList.size() > 0)
		{
			this.overlayItemList.clear();
			this.populate();
			res = true;
		}
		return res;
	}
	@Override
	public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
		return false;
	}
	@Override
	protected OverlayItem createItem(int arg0) {
		return overlayItemList.get(arg0);
	}
	@Override
	public int size() {
		return overlayItemList.size();
	}
}
