/*
 * Draws the drivers of the active UltraTaxi on an osmdroid map and opens a driver dialog on tap.
 * updateItems rebuilds the items from that taxi's DriversList and pairs each OverlayItem with the
 * taxi and driver keys, which onTap uses to find the driver again. The activity passed to
 * updateItems is kept for toasts and for starting the dialog, so updateItems must run before any
 * tap.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class TDriversItemizedOverlay extends ItemizedOverlay<OverlayItem>
{
	private ArrayList<TFreeDriverItem> overlayItemList = new ArrayList<TFreeDriverItem>();
	private Activity CurAct = null;
	/**
	 * Links a map marker to the UltraTaxi and driver it was built from, so that a tap can be
	 * resolved back to data.
	 */
	public class TFreeDriverItem
	{
	    OverlayItem _OverlayItem = null;
	    int UltraTaxiKey;
	    int DriverKey;
	}
	public TDriversItemizedOverlay(Drawable pDefaultMarker) {
		super(pDefaultMarker);
	}
	public void updateItems(Activity Act)
	{
		CSettings.PrintDebug("======>updateItems drivers");
		CurAct = Act;
		// The list is cleared before the taxi lookup, so the overlay ends up empty when there is
		// no active taxi.
		overlayItemList.clear();
		TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
		if (pUltraTaxi == null)
		{
			populate();
			return;
		}
		for(int i=0; i<pUltraTaxi.DriversList.Value.size(); i++)
        {
			TDriver Obj = pUltraTaxi.DriversList.Value.get(i);
            // Drivers with a zero latitude or longitude get no marker, so item indexes do not line
            // up with DriversList indexes.
            if ( (Obj.LAT != 0) && (Obj.LON != 0) )
            {
            	GeoPoint myPoint = new GeoPoint(Obj.LAT, Obj.LON);
            	TFreeDriverItem FOI = new TFreeDriverItem();
            	FOI._OverlayItem = new OverlayItem(Obj.INFO, Obj.KEY, myPoint);
            	FOI.DriverKey = Obj.KeyInt;
            	FOI.UltraTaxiKey = pUltraTaxi.KEY;                	
            	// free drivers get a green marker, busy ones a red one
            	Drawable newMarker = null;
            	if (Obj.ISFREE) newMarker = Act.getResources().getDrawable(R.drawable.taxi_green);
            	else newMarker = Act.getResources().getDrawable(R.drawable.taxi_red);
            	FOI._OverlayItem.setMarker(newMarker);
                overlayItemList.add(FOI);
                CSettings.PrintDebug("======>updateItems driver " + Obj.INFO);
            }
        }
		populate();        
	}
	@Override
	protected OverlayItem createItem(int arg0) {
		return overlayItemList.get(arg0)._OverlayItem;
	}
	public int size() {
		return overlayItemList.size();
	}
	@Override
	public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
		return false;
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
	protected boolean onTap(int index)
	{
		CSettings.PrintDebug("======>onTap driver " + index);
		// Every path returns true, so the tap counts as handled even when nothing is shown.
		if (CSettings.isMainActivityExists() == false) return true;
		final TFreeDriverItem o = this.overlayItemList.get(index);
		TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(o.UltraTaxiKey);
		if (pUltraTaxi == null) return true;
		// show the reason when an order cannot be sent
		int RID = pUltraTaxi.GetSendOrderError();
        if (RID != 0) { Toast toast = Toast.makeText(CurAct, CurAct.getResources().getText(RID).toString(), Toast.LENGTH_SHORT); toast.show(); return true; }
		// The driver is matched by key rather than by index because the markers skip drivers
		// without a position.
		for(int i=0; i<pUltraTaxi.DriversList.Value.size(); i++)
	    {
			TDriver Obj = pUltraTaxi.DriversList.Value.get(i);
			if (Obj.KeyInt == o.DriverKey)
			{
				CSettings.PrintDebug("======>onTap driver " + Obj.INFO);
				// Nothing is started while COTAXI_TapDriverDialog_ActivityClass.ADTapDriver is
				// set; otherwise the dialog receives the taxi and driver keys as extras.
				if (COTAXI_TapDriverDialog_ActivityClass.ADTapDriver == null)
				{
					Intent intentNewOrder = new Intent(Intent.ACTION_MAIN);
					intentNewOrder.setClass(TNNotifyService.thisActivity, COTAXI_TapDriverDialog_ActivityClass.class);
                    intentNewOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentNewOrder.putExtra("UltraTaxiKey", pUltraTaxi.KEY);
                    intentNewOrder.putExtra("DriverKey", o.DriverKey);
					CurAct.startActivity(intentNewOrder);
				}
			}
	    }
        return true;
	}
}
