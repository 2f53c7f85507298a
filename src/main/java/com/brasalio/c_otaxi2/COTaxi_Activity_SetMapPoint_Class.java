/*
 * Lets the user pick a point on an OSM map, shows it with one marker, looks up the address of that
 * point and returns the coordinates and address parts to the calling activity. onCreate reads the
 * optional LAT/LON extras, wires the buttons and calls MapStart. onResume places the marker,
 * centres the map and registers a broadcast receiver. A tap on the overlay moves the point and
 * starts an address lookup. The lookup runs either as a background Nominatim task or as a request
 * whose reply comes back through the receiver, and both paths end in SetCurrentAddress, which
 * fills CITY, HOUSE and STREET for the OK result.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class COTaxi_Activity_SetMapPoint_Class extends Activity implements View.OnClickListener {
	
	//глобальные переменные
			
	public static  COTaxi_Activity_SetMapPoint_Class thisActivity = null;
	
	
	/**
	 * The chosen point; 0 means no coordinate, both in onResume and in updateItem. Taps overwrite
	 * it, and OK returns it even when no address was found.
	 */
	private double lat=0;
	private double lon=0;
	
	/**
	 * Stay empty until SetCurrentAddress fills them from a lookup; OK returns whatever they hold
	 * at that moment.
	 */
	private String CITY="";
	private String HOUSE="";
	private String STREET="";
	
	private  ImageView MapSetAddressPointOSM_MINUS=null;
	private  ImageView MapSetAddressPointOSM_PLUS=null;	
	
	private  MapView MapSetAddressPointOSM=null;
	private  AddressPointOverlayClass AddressPointOverlay=null;
	
	/**
	 * Created in onResume when null, then unregistered and set back to null in onPause, so each
	 * resume registers a fresh receiver.
	 */
	private  BroadcastReceiver BrReceiver = null;
	
	
	private  Button MapSetAddressPointOSM_OK=null;
	private  Button MapSetAddressPointOSM_CANCEL=null;
	
	private IMapController mapController;
	
	//методы

	private void MapStart(){
		
		// Must run after setContentView, because the map view comes from that layout; the +/-
		// image buttons replace the built-in zoom controls.
		MapSetAddressPointOSM = (MapView) findViewById(R.id.MapSetAddressPointOSM);
		MapSetAddressPointOSM.setBuiltInZoomControls(false);
		MapSetAddressPointOSM.setMultiTouchControls(true);
		MapSetAddressPointOSM.setClickable(false);
		
		
		// Looks up the configured provider by name among osmdroid's tile sources, and the last
		// match wins. An empty name or no match leaves the index at -1 and falls back to MAPNIK,
		// so aaa is read only when it was filled.
		List<ITileSource> aaa = null;
		int MapCurrentIndex = -1;
		if (CSettings.MapProviderName.length()>0){
			aaa = TileSourceFactory.getTileSources();				
			for(int i=0; i<aaa.size(); i++){
				if (CSettings.MapProviderName.equals(aaa.get(i).name())){
					if (CSettings.isPrintDebug) CSettings.PrintDebug("====>"+CSettings.MapProviderName);
					MapCurrentIndex = i;
				}
			}			
		}

		//если провайдер не определен - по умолчанию ставим Мапник
		if (MapCurrentIndex==-1) {
		    MapSetAddressPointOSM.setTileSource(TileSourceFactory.MAPNIK);	
		}
		else{
			MapSetAddressPointOSM.setTileSource(aaa.get(MapCurrentIndex));	
		}
		
		///инициализация карты
		mapController = MapSetAddressPointOSM.getController();
		// A stored zoom of 0 means nothing was saved, so 16 is used; onPause writes the current
		// zoom back here.
		if (CSettings.MapZoom==0) {mapController.setZoom(16);
		}else mapController.setZoom(CSettings.MapZoom);       
		
		
		////добавлем "маркер"

		Drawable MarkerClient = getResources().getDrawable(R.drawable.client);
		int markerWidth = MarkerClient.getIntrinsicWidth();		
	    int markerHeight = MarkerClient.getIntrinsicHeight();
	    MarkerClient.setBounds(0, markerHeight, markerWidth, 0);	  
		
	    // Holds at most one item; adding it to the map's overlays is what routes taps to its
	    // onSingleTapConfirmed.
	    AddressPointOverlay = new AddressPointOverlayClass(MarkerClient);
	    
	    
	    
		MapSetAddressPointOSM.getOverlays().add(AddressPointOverlay);

		
	}
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		thisActivity = this;
		
		if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onCreate COTaxi_Activity_SetMapPoint_Class");
		
        // The no-title feature has to be requested before setContentView, which Android enforces
        // by throwing otherwise.
        if (CSettings.isFullScreen){		        
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

		
		setContentView(R.layout.map_set_address_point_osm);


	    // A missing extra leaves the field at 0, the same as getDouble's default, which later
	    // means "no point given".
	    if (getIntent().hasExtra("LAT")){
	       Bundle extras = getIntent().getExtras();
	       lat = extras.getDouble("LAT",0);	          
	    }
	    if (getIntent().hasExtra("LON")){
	           Bundle extras = getIntent().getExtras();
	           lon = extras.getDouble("LON",0);	          
	    }
		    
		// All four views share this activity as listener, and onClick tells them apart by id.
		MapSetAddressPointOSM_OK  = (Button) findViewById(R.id.MapSetAddressPointOSM_OK);
		MapSetAddressPointOSM_OK.setOnClickListener(this);
		
		MapSetAddressPointOSM_CANCEL  = (Button) findViewById(R.id.MapSetAddressPointOSM_CANCEL);
		MapSetAddressPointOSM_CANCEL.setOnClickListener(this); 
		
		
		MapSetAddressPointOSM_MINUS = (ImageView) findViewById(R.id.MapSetAddressPointOSM_MINUS);
		MapSetAddressPointOSM_MINUS.setOnClickListener(this); 
		
		MapSetAddressPointOSM_PLUS = (ImageView) findViewById(R.id.MapSetAddressPointOSM_PLUS);
		MapSetAddressPointOSM_PLUS.setOnClickListener(this); 
		

		
		//инициализация карты
		MapStart();
	        
	    
	  
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	    CSettings.currentOnTopActivity = this;
	    
	    if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onResume COTaxi_Activity_SetMapPoint_Class");	    
	    
	    
		// If either coordinate is 0, both are replaced by the last known position. For example,
		// lat=55.7 and lon=0 gives the pair LastLat/LastLon. If a zero remains, no marker is
		// placed and the map is not moved.
		double latTemp =lat;
		double lonTemp =lon;
		if (lat==0 || lon==0){
			latTemp = CSettings.LastLat;
			lonTemp = CSettings.LastLon;			
		}

		
		if (latTemp!=0 && lonTemp!=0){
			
			
			AddressPointOverlay.updateItem(latTemp, lonTemp, "1");

		    final GeoPoint PointCenter = new GeoPoint(latTemp, lonTemp);
		    
		    final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		      @Override
		      public void run() {
				mapController.animateTo(PointCenter);
		      }
		    }, 200);
			
		}	    		
		
			
		 IntentFilter filter = new IntentFilter();
	     filter.addAction("TCPMsg");
	     // Reacts only to "TCPMsg" broadcasts that carry GET_ADDR_BY_COORD, which is the reply
	     // path of SendGetAddressByCoord; the JSON goes to SetCurrentAddressByPos.
	     if (BrReceiver==null){	         
	    	 BrReceiver = new BroadcastReceiver() {                
	            public void onReceive(Context context, Intent intent) {	            	
	            	if (intent.getAction().equals("TCPMsg")) {
	                    
	                   if (intent.hasExtra("GET_ADDR_BY_COORD")) {	                		                	   
	                	   if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>GET_ADDR_BY_COORD Activity");	                	   
	                	   
						   SetCurrentAddressByPos(intent.getStringExtra("GET_ADDR_BY_COORD"));
	                   }
		               
	            	}
	            }
	    	};
	     }	     
	     CSettings.RegisterReceiver(this, BrReceiver, filter);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
        
		if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onPause COTaxi_Activity_SetMapPoint_Class");	 
		CSettings.currentOnTopActivity = null;
		
		// Saved so the next MapStart opens at the same zoom.
		CSettings.MapZoom=MapSetAddressPointOSM.getZoomLevel();
		
	    if (BrReceiver!=null){	         
	    	 unregisterReceiver(BrReceiver);
	    	 BrReceiver=null;	    	 
		}
		
		
		
	}	
	
    //служебные методы
    public GeoPoint geoPointFromScreenCoords(int xPixel, int yPixel, MapView vw)
	{

	    // Returns null for pixels outside the view; the edges at width and height still count as
	    // inside.
	    if((xPixel >= 0) && (yPixel >= 0) && (xPixel <= vw.getWidth()) && (yPixel <= vw.getHeight()))
	    	
	    {
	       Projection pj = vw.getProjection();
	       return (GeoPoint) pj.fromPixels(xPixel, yPixel);
	    }
	    return null;
	}

	
//класс перекрытия на эту карту
	class AddressPointOverlayClass extends  ItemizedOverlay<OverlayItem> {

		private GeoPoint myPoint = null;
		private OverlayItem newItem = null;

		
		public AddressPointOverlayClass(Drawable pDefaultMarker) {
			super(pDefaultMarker);			
		}
		
	    public void updateItem(double Lat, double Lon, String Title){			
			
			
			// Both fields are cleared first, so a zero coordinate empties the overlay:
			// updateItem(0, 37.6, "1") leaves size() at 0. populate() makes ItemizedOverlay read
			// size() and createItem() again.
			newItem = null;
			myPoint = null;
				
			if (newItem == null){				
				if (Lat!=0 && Lon!=0){
					myPoint = new GeoPoint(Lat, Lon);

					// добавляем точку в перекрытие
					newItem = new OverlayItem(Title, Title, myPoint);
					if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>AddressPointOverlayClass updateItem "+Double.toString(Lat)+" "+Double.toString(Lon));
					
					

				}
				
			}

			populate();
		
			
			 
		}

		
		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
			return false;
		}

				
		@Override
		protected OverlayItem createItem(int i) {
			// Ignores the index, which works because size() is only ever 0 or 1.
			return newItem;		
		}

		@Override
		public int size() {
			return (newItem == null) ? 0 : 1;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
			
			
			mapView.getProjection();
			Projection proj = mapView.getProjection();
	        // Converts the tap pixel to a geo point; dividing the E6 integers by 1E6 gives
	        // degrees, for example 55751244 becomes 55.751244.
	        GeoPoint  loc = (GeoPoint ) proj.fromPixels((int) e.getX(), (int) e.getY());
	        
	        lon = loc.getLongitudeE6() / 1E6;
		    lat = loc.getLatitudeE6() / 1E6;
			
		    // Writes the activity's lat/lon, so OK returns the tapped point even before or without
		    // an address reply.
		    updateItem(lat, lon, "1");
		    
		    MapSetAddressPointOSM.invalidate();	
			
			if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>onSingleTapConfirmed");
			
			// Any null in the city, taxi or source lookup ends the handler without an address
			// request, and so does CSettings.LastLat equal to the city's LAT.
			// WEB_GET_ADDRESS_BY_POS chooses the path: 0 runs the Nominatim task, 1 sends the
			// request through the taxi connection, and any other value does nothing.
			TUltraCity UCity = CSettings.getUltraCityByKey(CSettings.PrefCityUltra);
			if (UCity!=null){				
				if (CSettings.LastLat!=UCity.LAT){
					TUltraTaxi pUltraTaxi =  CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
					if (pUltraTaxi!=null){

					TLPSrc pLPSrc = pUltraTaxi.CityList.getLPSrcByKey(CSettings.PrefLPSrc, CSettings.PrefCity);
					if (pLPSrc!=null){

						int WEB_GET_ADDRESS_BY_POS = pLPSrc.WEB_GET_ADDRESS_BY_POS;
						
							if (WEB_GET_ADDRESS_BY_POS==0) new GetAddressAsyncTask().execute(lat,lon);
							if (WEB_GET_ADDRESS_BY_POS==1) pUltraTaxi.SendGetAddressByCoord(lat,lon);
					}
					}
				}
			}
			
			
			
			
			
			
			
			// Returning true consumes the tap.
			return true;
		}				

	}	
	
	
	//асинхронный метод - получение адреса по координатам
	private  class GetAddressAsyncTask extends AsyncTask {
		
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread after the
		 * task completes.
		 */
		TAddress addr = null;

		@Override
		protected Object doInBackground(Object... params) {
			
			// The coordinates are handed in at execute, so a tap made while it runs does not
			// change the pair it looks up.
			addr  = CSettings.GetAddressNominatim((Double)params[0],(Double)params[1]);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
			// A failed lookup leaves CITY, HOUSE and STREET at their previous values.
			if (addr==null){
				if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>GetAddressNominatim onPostExecute no address");				
			}
			else SetCurrentAddress(addr);
	}		
		
	}	
	

	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.MapSetAddressPointOSM_OK:
			    Intent intent = new Intent();
			    intent.putExtra("LAT", lat);
			    intent.putExtra("LON", lon);
			    intent.putExtra("CITY", CITY);
			    intent.putExtra("HOUSE", HOUSE);
			    intent.putExtra("STREET", STREET);
			    			    
			    setResult(RESULT_OK, intent);
				finish();
			break;				
		
		case R.id.MapSetAddressPointOSM_CANCEL:
			setResult(RESULT_CANCELED);
			finish();
		break;	
		
		case R.id.MapSetAddressPointOSM_MINUS:
			int Zooom = MapSetAddressPointOSM.getZoomLevel();
			// Zoom changes by one level at a time and stops at the map's minimum.
			if (Zooom!=MapSetAddressPointOSM.getMinZoomLevel()){
				mapController.setZoom(Zooom-1);
				MapSetAddressPointOSM.invalidate();
			}
		break;	
		
		case R.id.MapSetAddressPointOSM_PLUS:
			Zooom = MapSetAddressPointOSM.getZoomLevel();
			if (Zooom!=MapSetAddressPointOSM.getMaxZoomLevel()){
				mapController.setZoom(Zooom+1);
			}
		break;	
	}
	}	
	

    private void SetCurrentAddressByPos(String JSON){
    	THouseList HouseList = new THouseList();
		HouseList.ParceJSON(JSON);
		// An empty parse result leaves the address fields unchanged; otherwise only the first
		// entry is used.
		if (HouseList.Value.size()==0) return;
		SetCurrentAddress(HouseList.Value.get(0));
    }	
	
	//установить имеющийся
	private void SetCurrentAddress(TAddress addr){
		// When the address has a GEO key but no city name, the name is taken from the active taxi
		// and written into the passed object itself.
		if (addr.GEO!=0 && addr.City.length()==0){			
			TUltraTaxi pUltraTaxi =  CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
			if (pUltraTaxi!=null) addr.City = pUltraTaxi.getCityNameByKey(addr.GEO);
		}
		
		CITY=addr.City;
		HOUSE=addr.House;
		STREET=addr.Address;
		
		// Shows the activity's current lat/lon, which may be from a later tap than the one the
		// address was requested for.
		Toast toast = Toast.makeText(getApplicationContext(), CITY+" "+STREET+" "+HOUSE+" "+getResources().getText(R.string.longitude).toString()+": "+lon+" "+getResources().getText(R.string.latitude).toString()+": "+lat, Toast.LENGTH_SHORT);		
		toast.show();
		
		if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>GetAddressNominatim onPostExecute "+addr.Address);
	}	
	
}
