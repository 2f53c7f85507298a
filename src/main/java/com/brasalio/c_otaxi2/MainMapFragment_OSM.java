/*
 * Shows an osmdroid map with a marker for the client, a marker for the driver's own car, a layer
 * for online drivers and an optional precalculated route with a destination marker, along with
 * widgets for satellites, socket state, speed and clock. onCreateView inflates the layout, wires
 * the two buttons and calls MapStart, which picks the tile source, zoom and centre from CSettings
 * and builds the overlays. The public update methods read shared CSettings fields. Most of them
 * return at once unless thisFragment is set, which happens in onResume and is cleared in onPause.
 * UpdateSocketStates stores its state before that check so onResume can replay it, and the route
 * methods do not check it at all.
 */
package com.brasalio.c_otaxi2;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polyline;

// ==============================================================
public class MainMapFragment_OSM extends Fragment
	{
       //-------------------------------------------------------------	  	 
	   public MainMapFragment_OSM thisFragment=null;         
	   
	   /**
	    * Touch target that recentres the map on the client's own position.
	    */
	   private ImageView MAIN_BUTTON_ME=null;
       /**
        * Touch target that toggles follow-driver mode or requests nearby drivers; its image shows
        * whether follow mode is on.
        */
       private ImageView MAIN_BUTTON_DRIVER=null;
       private TextView  MainKmH=null;

       private ImageView ImageSat;       // иконка спутников
       private ImageView ImageSocket;
       
	   private TextView  MainSatCount=null;        // Кол-во спутников
	   private TextView  CurrentTimeText=null;     // текущее время
	   
  	   /**
  	    * Layer holding the client's single marker, titled from R.string.TitleMe.
  	    */
  	   MyItemizedOverlay myItemizedOverlay =null;
	   /**
	    * Layer holding the driver's car marker, titled from R.string.TitleMyCar; ClearDrivers
	    * empties this one.
	    */
	   MyItemizedOverlay driverItemizedOverlay =null;
	   /**
	    * Layer for online drivers, drawn with the same taxi drawable as driverItemizedOverlay.
	    */
	   TDriversItemizedOverlay DriversListItemizedOverlay =null;

	   /**
	    * Destination marker at the end of the drawn route; it is null whenever no route is shown,
	    * and RemoveRoutePreCalc relies on that.
	    */
	   MyItemizedOverlay DefaultMarkerOverlay =null;
	   /**
	    * Blue route line; it is set and cleared together with DefaultMarkerOverlay.
	    */
	   Polyline RoutePreCalcOverlay=null; 
       Road road = null; 
       
       private View rootView=null; 
       
       /**
        * Last socket state received, kept even while paused so onResume can redraw the matching
        * icon.
        */
       private int SocketStateCurrent=0;
       

       public MapView mapView; 
       private IMapController mapController;

       //-------------------------------------------------------------
       @Override
       public void onResume() 
         {
      	  super.onResume();
      	  if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onResume MainMapFragment_OSM");
          // Must be set before the calls below, because each of them returns early while
          // thisFragment is null.
          thisFragment=this;

    		GpsSatUpdate();
    		GpsLocUpdate();
    		// Replays the state stored by the latest UpdateSocketStates call, which may have
    		// arrived while paused.
    		UpdateSocketStates(SocketStateCurrent);
    		
    		SetCurrentTime();
    		
    		animateToMe();
         }
	   //-------------------------------------------------------------
	    @Override
	    public void onPause() 
	    {
	      super.onPause();
   	      if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onPause MainMapFragment_OSM");
	      // From here on, the update methods that check thisFragment ignore calls until the next
	      // onResume.
	      thisFragment=null;               
	      //--- запомним для следующего раза
	      CSettings.MapZoom=mapView.getZoomLevel();
	    }
	   //-------------------------------------------------------------
       private void MapStart()
        {
		  mapView = (MapView) rootView.findViewById(R.id.mapview);
		  mapView.setBuiltInZoomControls(true);
		  mapView.setMultiTouchControls(true);
		  mapView.setClickable(false);

		  // Stays null unless a provider name is configured; the else branch below reads it only
		  // when a match was found, which requires the list to have been fetched.
		  List<ITileSource> aaa=null;

		  int MapCurrentIndex=-1;
		  // Если название провайдера заполнено то подставим его
		  if (CSettings.MapProviderName.length()>0)
		  {
		    aaa = TileSourceFactory.getTileSources(); 
		    // The loop does not break, so if several sources share the configured name, the last
		    // one wins.
		    for (int I=0;I<aaa.size();I++) 
		     if (CSettings.MapProviderName.equals(aaa.get(I).name())) 
		     {
		    	if (CSettings.isPrintDebug) CSettings.PrintDebug("====>"+CSettings.MapProviderName);
		    	MapCurrentIndex=I;
		     }
		  }
		  // Falls back to MAPNIK when the name is empty or matches no known source.
		  if (MapCurrentIndex==-1) mapView.setTileSource(TileSourceFactory.MAPNIK);
		    else mapView.setTileSource(	aaa.get(MapCurrentIndex) );
		  
		  mapController=mapView.getController();
		  // A zoom of 0 means nothing was saved yet by onPause, so a default of 16 is used.
		  if (CSettings.MapZoom==0) mapController.setZoom(16);
		    else mapController.setZoom(CSettings.MapZoom);
		  
		  GeoPoint point2 = new GeoPoint(CSettings.LastLat,CSettings.LastLon);
		  mapController.setCenter(point2); 
        
		  // ====================== Маркер клиента, Me
		  Drawable MarkerClient=getResources().getDrawable(R.drawable.client);
		  int markerWidth = MarkerClient.getIntrinsicWidth();
		  int markerHeight = MarkerClient.getIntrinsicHeight(); 
		  MarkerClient.setBounds(0, markerHeight, markerWidth, 0); 
		  myItemizedOverlay=new MyItemizedOverlay(MarkerClient);		  
		  mapView.getOverlays().add(myItemizedOverlay);
		  UpdateClientPoint(CSettings.LastLat,CSettings.LastLon);
		  
		  // ====================== Маркер водителя, Car
		  Drawable MarkerDriver=getResources().getDrawable(R.drawable.taxi_green);
		  markerWidth = MarkerDriver.getIntrinsicWidth();
		  markerHeight = MarkerDriver.getIntrinsicHeight(); 
		  MarkerDriver.setBounds(0, markerHeight, markerWidth, 0); 
		  driverItemizedOverlay=new MyItemizedOverlay(MarkerDriver);		  
		  mapView.getOverlays().add(driverItemizedOverlay);
		  UpdateDriverPoint(CSettings.DriverLat,CSettings.DriverLon);

		  // This drivers layer starts empty; nothing in this class adds items to it.
		  DriversListItemizedOverlay=new TDriversItemizedOverlay(MarkerDriver);		  
		  mapView.getOverlays().add(DriversListItemizedOverlay);

          //---------------------------- Маршрут
          TOrder  CurOrder=CSettings.SelectCurrentOrder();
          // A current order redraws its stored route; otherwise any leftover route and destination
          // marker are removed.
          if (CurOrder!=null) UpdateRoutePreCalc(CurOrder.RouteGeometryPreCalc);
                 else RemoveRoutePreCalc();

          
        }	    
	    //-------------------------------------------------------------
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
          {
             // rootView must be assigned before MapStart, which looks up the map view through it.
             rootView = inflater.inflate(R.layout.main_map_osm, container, false); 

             MAIN_BUTTON_ME=(ImageView) rootView.findViewById(R.id.MAIN_BUTTON_ME);
             // Acts on ACTION_DOWN; returning true consumes every event, so the view never sees a
             // click.
             MAIN_BUTTON_ME.setOnTouchListener(new View.OnTouchListener() 
  		         	{
 	                 @Override
 		             public boolean onTouch(View v, MotionEvent event) 
	   	              {
 		               switch (event.getAction()) {
 		               case MotionEvent.ACTION_DOWN:
 		            	  animateToMe();
 		                 break;
 		               case MotionEvent.ACTION_UP:
 		                 break;
 		               }
 	                  return true;
 		              }
	   	         });

             MAIN_BUTTON_DRIVER=(ImageView) rootView.findViewById(R.id.MAIN_BUTTON_DRIVER);
             MAIN_BUTTON_DRIVER.setOnTouchListener(new View.OnTouchListener() 
            	     {
		             @Override
		             public boolean onTouch(View v, MotionEvent event) 
		              {
		               switch (event.getAction()) 
		               {
		               case MotionEvent.ACTION_DOWN:
		            	 // если активен какой-нить заказ, то режим слежения
	            		 TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
            		     if ((pUltraTaxi!=null)&&(pUltraTaxi.GetActiveOrderKey()!=0))
            		       {
		            	     // While this flag is true, animateToMe returns early and
		            	     // animateToDriver is allowed, so following the driver suppresses
		            	     // recentring on self.
		            	     CSettings.MapDriverAllow = !CSettings.MapDriverAllow; 
		            	     if (CSettings.MapDriverAllow) 
		            	     {
		            		   MAIN_BUTTON_DRIVER.setImageResource(R.drawable.button_taxi_yellow);
		            	       animateToDriver();
		            		 }
		            	     else MAIN_BUTTON_DRIVER.setImageResource(R.drawable.button_taxi_gray);
		            	   } else GetDriversOnline();
		                 break;
		               case MotionEvent.ACTION_UP:
		                 break;
		               }
		              return true;
		              }
		         });
             
             MainKmH=(TextView) rootView.findViewById(R.id.MainKmH);
      	     MainSatCount=(TextView) rootView.findViewById(R.id.MainSatCount); 
  	         ImageSocket=(ImageView) rootView.findViewById(R.id.ImageSocket);
  	         CurrentTimeText=(TextView) rootView.findViewById(R.id.CurrentTimeText);
  	         ImageSat=(ImageView) rootView.findViewById(R.id.ImageSat);
         	 
             // Runs after every view lookup so the overlays and route are built against a fully
             // inflated layout.
             MapStart();
             
             // Speed starts blank until GpsLocUpdate fills it.
             MainKmH.setText("");
             return rootView;
           }
        //-------------------------------------------------------------
          void ClearDrivers()
          {
        	if (thisFragment==null) return; 
        	// Clears the own-car layer only; DriversListItemizedOverlay is left untouched.
        	if (driverItemizedOverlay==null) return;
        	
        	driverItemizedOverlay.clearItems();
    	    mapView.invalidate();        		
          }
        //-------------------------------------------------------------
        public void animateToMe()
         { 
      	  if (thisFragment==null) return;

      	  // Follow-driver mode takes priority over centring on the client.
      	  if (CSettings.MapDriverAllow) return;
      	  
      	  double  lat,lon;
       	  // A live fix is preferred; without one the last saved coordinates are used.
       	  if (CSettings.LocationCur==null)
       	    {
       		  lat=CSettings.LastLat;
       		  lon=CSettings.LastLon;
       	    } 
       	   else 
       	    { 
       		 lat=CSettings.LocationCur.getLatitude();
      		 lon=CSettings.LocationCur.getLongitude();
       	    }
      	  // A zero in either coordinate is treated as no position, e.g. lat 55.7 with lon 0 skips
      	  // the animation.
      	  if ((lat==0)||(lon==0)) return; 
      	  GeoPoint pointC = new GeoPoint(lat,lon);
      	  if (mapController!=null) mapController.animateTo(pointC);
         }

        //-------------------------------------------------------------
        public void animateToDriver()
        {
      	  if (thisFragment==null) return;

      	  if (!CSettings.MapDriverAllow) return;

      	  // Only the latitude is tested for zero here, unlike animateToMe, which tests both.
      	  if (CSettings.DriverLat==0) return;
      	  GeoPoint pointC = new GeoPoint(CSettings.DriverLat,  CSettings.DriverLon);
      	  if (mapController!=null) mapController.animateTo(pointC);
        }

        //-------------------------------------------------------------
        public void UpdateClientPoint(double Lat,double Lon)
	      {
      	   if (thisFragment==null) return;
      	   
           if (myItemizedOverlay!=null)
             { 
              myItemizedOverlay.updateItem(Lat,Lon,getResources().getText(R.string.TitleMe).toString());
              mapView.invalidate();
              if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>UpdateClientPoint");
             }
	      }
        //-------------------------------------------------------------
        public void UpdateDriverPoint(double Lat,double Lon)
	      {
        	 if (thisFragment==null) return;
             // Unlike UpdateClientPoint, this does not invalidate the map, so the new position
             // appears on the next redraw.
             if (driverItemizedOverlay!=null)
               {
                 driverItemizedOverlay.updateItem(Lat,Lon,getResources().getText(R.string.TitleMyCar).toString());
               }
	      }      
		//---------------------------------------------------------------------------
		public void GetDriversOnline()
		{
      	 if (thisFragment==null) return;

		 TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
		 if (pUltraTaxi==null) return;
			// A DRIVERSVIEW value of 0 disables the driver lookup for this service.
			if (pUltraTaxi.DRIVERSVIEW==0) return;
			
			// Авторизация
			if (pUltraTaxi.GetAuth()) 
			{
			  int w = mapView.getWidth();
			  int h = mapView.getHeight();
			  // Corners are sampled one pixel inside the view; if the view is not laid out yet, w
			  // and h are 0, the bottom corner becomes (-1,-1), geoPointFromScreenCoords returns
			  // null, and nothing is sent.
			  GeoPoint TopGeoPoint=geoPointFromScreenCoords(1,1,mapView);
			  GeoPoint BotGeoPoint=geoPointFromScreenCoords(w-1,h-1,mapView);
			  if ( (TopGeoPoint!=null) && (BotGeoPoint!=null) )   
			    {  
			      // The JSON is built by hand, and E6 integers are divided by 1e6 to give degrees,
			      // e.g. 55750000 becomes 55.75, formatted with up to eight decimals.
			      String TmpCommand="{\"CMD\":\"GETDRIVERPOS\","+"\"LAT_TOP\":\""+ 
			                     CSettings.FloatToStr(TopGeoPoint.getLatitudeE6()/1000000.0,"#.########")+"\","+
			                     "\"LON_TOP\":\""+ 
			                     CSettings.FloatToStr(TopGeoPoint.getLongitudeE6()/1000000.0,"#.########")+"\","+
		                         "\"LON_BOT\":\""+ 
		                         CSettings.FloatToStr(BotGeoPoint.getLongitudeE6()/1000000.0,"#.########")+"\","+
		                         "\"LAT_BOT\":\""+ 
		                         CSettings.FloatToStr(BotGeoPoint.getLatitudeE6()/1000000.0,"#.########")
		                         +"\"}";  
			      pUltraTaxi.SendTCPCommand(TmpCommand);
			    }   
	         }    
		}
      //---------------------------------------------------------------------------
      public GeoPoint geoPointFromScreenCoords(int x, int y, MapView vw) 
      {

        // Both edges are inclusive, so x equal to the width still passes; anything outside gives
        // null instead of a projection.
        if (x<0 || y<0 || x>vw.getWidth() || y>vw.getHeight()) return null;

        Projection projection = vw.getProjection();
        GeoPoint loc = (GeoPoint) projection.fromPixels(x, y);
        return loc;
      }
      //---------------------------------------------------------------------------
      public void UpdateSocketStates(int UpdateSocketState)
      {
    	// Stored before the thisFragment check so a paused fragment still remembers the latest
    	// state.
    	SocketStateCurrent=UpdateSocketState;
      	if (thisFragment==null) return;
    	
    	// Disabled and Error share the same error icon; any other code leaves the icon unchanged.
    	switch (UpdateSocketState)
    	{
    	  // сокет только открыт
    	  case CSettings.State_Socket_Disabled:
			ImageSocket.setImageResource(R.drawable.server_error);
    	    break;
    	  // данные по сокету присутствуют
    	  case CSettings.State_Socket_Connecting:
  		    ImageSocket.setImageResource(R.drawable.server_lightning);
    	    break;
    	  // закрыт
    	  case CSettings.State_Socket_Error:
    		ImageSocket.setImageResource(R.drawable.server_error);
      	    break;
    	  // Если данных вообще не должно быть но сокет в норме то зеленый 
    	  case CSettings.State_Socket_Connect:
		      ImageSocket.setImageResource(R.drawable.server_connect);
      	    break;
    	}
        if (CSettings.isPrintDebug) CSettings.PrintDebug("====>UpdateSocketStates code="+Integer.toString(UpdateSocketState));
      }
      //---------------------------------------------------------------------------
      public void GpsSatUpdate()
      {
      	if (thisFragment==null) return;
      	
    	if (MainSatCount!=null) 
  	  	 MainSatCount.setText(Integer.toString(CSettings.gpsSatsAvailable));

    	// спутники
 	  	if (ImageSat!=null) 
   	  	   if (CSettings.gpsSatsOld!=CSettings.gpsSatsAvailable)
   	  	   { 
   	  	    // Fewer than three satellites shows red, e.g. 2 gives red and 3 gives green.
   	  	    if (CSettings.gpsSatsAvailable<3)
   	  	     {
   	  	      java.lang.System.gc();
   	  	  	  try 
   	  	  	   { 
   	  	  		 // Exceptions from setting the image are swallowed, so the old icon stays on
   	  	  		 // failure.
   	  	  		 ImageSat.setImageResource(R.drawable.satellite_red); 
        	   } catch (Exception e) {  };
   	  	     }
   	  	    else 
   	  	     {
   	  	       java.lang.System.gc();
    	  	   try 
 	  	        { 
 	  	  		  ImageSat.setImageResource(R.drawable.satellite_green); 
     	        } catch (Exception e) {  };
   	  	     } 
   	  	   }
      }
      //---------------------------------------------------------------------------
      public void GpsLocUpdate()
      {
      	  	if (thisFragment==null) return; 

	    	// спутники
	 	  	if ((ImageSat!=null)&&(CSettings.LocationPrev!=null)&&(CSettings.LocationCur==null))
	 	  		 try 
			 		 { 
			 	 	   ImageSat.setImageResource(R.drawable.satellite_red); 
			 		 } catch (Exception e) { };
	
	    	// A fix appeared where there was none before, so the icon turns green.
	    	if ((ImageSat!=null)&&(CSettings.LocationCur!=null)&&(CSettings.LocationPrev==null))
	    		try 
			 		 { 
	 	  		       ImageSat.setImageResource(R.drawable.satellite_green); 
	    		 	 } catch (Exception e) { };

	    	if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onPause GpsLocUpdate OSM LastLat="+CSettings.LastLat);

       	     // Without a fix the speed reads 0, and the map snaps back to the last saved position
       	     // when both of its coordinates are nonzero.
       	     if (CSettings.LocationCur==null)
       	      {
 	    	   MainKmH.setText("0"+getResources().getText(R.string.LabelSpeed).toString());
    	       
    	       if ((CSettings.LastLat!=0)&&(CSettings.LastLon!=0))
    	       {   
     	    	 if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onPause GpsLocUpdate OSM mapController.setCenter");
     	    	 GeoPoint point2 = new GeoPoint(CSettings.LastLat,CSettings.LastLon);
     		     mapController.setCenter(point2);
       	       }
       	     }
       	     else 
       	     MainKmH.setText(Integer.toString((int) (CSettings.LocationCur.getSpeed() * 3.6))
 	    		              +getResources().getText(R.string.LabelSpeed).toString());
	    	
	    	if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>GpsLocUpdate");
      }
      //---------------------------------------------------------------------------
      public void SetCurrentTime()
      {
    	if (thisFragment==null) return;		  
    	Date currentTime = new Date(System.currentTimeMillis());	
    	// A 24-hour clock without a leading zero on the hour, e.g. 9:05:03.
    	SimpleDateFormat formatterTime = new SimpleDateFormat("H:mm:ss");
    	CurrentTimeText.setText(formatterTime.format(currentTime));  	  
      }
      //---------------------------------------------------------------------------
        public void UpdateRoutePreCalc(TRouteGeometry Geometry)
        {
        	// There is no thisFragment check here, so this works while paused as long as mapView
        	// exists, which requires onCreateView to have run.
        	if (CSettings.isPrintDebug) CSettings.PrintDebug("====>UpdateRoutePreCalc");	
            
        	// Clearing first keeps at most one route line and one destination marker on the map.
        	RemoveRoutePreCalc();
            
        	// An empty geometry just leaves the map without a route.
        	if (Geometry.Geometry.length()==0) return;
        	
          	Road pre_calc_road = new Road(); 
          	
          	int PRECISION=10; 
          	
          	// A geometry PRECISION of 6 selects decoder precision 1; any other value uses 10.
          	if (Geometry.PRECISION==6) PRECISION=1;
          	
  		  	pre_calc_road.mRouteHigh=PolylineEncoder.decode(Geometry.Geometry,PRECISION,false); 				
  		  	pre_calc_road.mDuration=Geometry.Duration;
  		  	// Length is scaled by 1000 before being stored on the road.
  		  	pre_calc_road.mLength=Geometry.Length*1000.0;
  		  	
  		  	// The route is drawn in blue with a stroke width of 10.
  		  	RoutePreCalcOverlay = RoadManager.buildRoadOverlay(pre_calc_road,Color.BLUE,10.0f);
  		  	mapView.getOverlays().add(RoutePreCalcOverlay);
  		  	
         	// The destination marker needs at least two decoded points and is placed on the last
         	// one.
         	if (pre_calc_road.mRouteHigh.size()>1) 
         	{
         		GeoPoint LastLocation=pre_calc_road.mRouteHigh.get(pre_calc_road.mRouteHigh.size()-1);
         		Drawable Marker = ContextCompat.getDrawable(getActivity(), R.drawable.marker_default);
         		
          	    int markerWidth = Marker.getIntrinsicWidth();
        	    int markerHeight = Marker.getIntrinsicHeight();
         	    Marker.setBounds(0, markerHeight, markerWidth, 0);
        		DefaultMarkerOverlay=new MyItemizedOverlay(Marker);		  
        		DefaultMarkerOverlay.updateItem(LastLocation.getLatitude(),LastLocation.getLongitude(),
        				         getResources().getText(R.string.AddressTo).toString());
        		mapView.getOverlays().add(DefaultMarkerOverlay);
            }
  		  	
  		  	// Redraws once after both overlays are added.
  		  	mapView.invalidate();
   		  
        }
        //---------------------------------------------------------------------------
	    public void RemoveRoutePreCalc()
	     {
	     	// Each overlay reference is nulled after removal, so calling this again does nothing.
	     	if (RoutePreCalcOverlay!=null) 
	     	{
	     	  mapView.getOverlays().remove(RoutePreCalcOverlay);
	     	  RoutePreCalcOverlay=null;
	     	}
	     	
			if (DefaultMarkerOverlay!=null) 
			{  	
				mapView.getOverlays().remove(DefaultMarkerOverlay);
				DefaultMarkerOverlay=null;
			}
	     }
        //---------------------------------------------------------------------------
	}
//==============================================================
