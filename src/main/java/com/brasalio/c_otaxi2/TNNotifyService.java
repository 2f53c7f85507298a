/*
 * Runs as a background service that keeps a status notification, tracks location and starts the
 * server connections. onCreate loads settings and audio, starts GPS tracking and the shared timer,
 * and launches a worker thread that fetches the server list and starts a TCP thread for each taxi
 * service. onStartCommand then registers a receiver for "NotifyServiceAction" broadcasts and posts
 * the notification. Location and satellite changes are written into static CSettings fields and
 * announced through "TCPMsg" broadcasts. The receiver lets other code stop the process, refresh
 * the notification, play sounds, restart connections, reload servers, show toasts or open the ads
 * screen.
 */
package com.brasalio.c_otaxi2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import java.text.DecimalFormat;

public class TNNotifyService extends Service
{
    /**
     * Action the receiver is registered for. Senders put one of the recognised extras on an intent
     * with this action.
     */
    static final String ACTION = "NotifyServiceAction";
    /**
     * Static handle to the running instance, set in onCreate and cleared when a STOP broadcast
     * arrives.
     */
    public static TNNotifyService thisActivity = null;//Service

    private NotifyServiceReceiver notifyServiceReceiver = null;
    /**
     * The same id is used to post and to cancel, so UpdateNotification replaces the one
     * notification rather than adding new ones.
     */
    private int MY_NOTIFICATION_ID = 0;
    private NotificationManager notificationManager = null;
    private Notification myNotification = null;
    private PendingIntent pendingIntent = null;

	//GPS
	private LocationListener locationListener = null;
	private GpsStatus.Listener GPSStatusListener = null;
	private LocationManager locationManager = null;
    @Override
    public IBinder onBind(Intent arg0)//-------------------------------------------
    {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }
    @Override
    public void onCreate()//-------------------------------------------
    {
        super.onCreate();
        thisActivity = this;
        
    	if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>onCreate TNNotifyService");
		// Settings are loaded only if not yet loaded. StartGPS and the worker thread then read
		// values from CSettings such as isGPSEnabled and INFOSERVERURL.
		if (!CSettings.isLoadSettings) CSettings.loadSettings(thisActivity);
		CSettings.LoadAudio(thisActivity); 
		StartGPS();
        CSettings.startTimer();
        // The receiver is created here but registered only in onStartCommand, so broadcasts sent
        // before the first start command do not reach it.
        notifyServiceReceiver = new NotifyServiceReceiver();      
        try
        {
        	// The worker fetches the server list off the main thread. An
        	// IllegalThreadStateException from start is swallowed.
        	AsyncThreadStartProgram UT = new AsyncThreadStartProgram();
        	UT.start();
        }
        catch (java.lang.IllegalThreadStateException ex)
    	{
    	}
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)//---------------------------------------------
    {
    	if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>onStartCommand TNNotifyService");
        // Registration runs on every start command with the same receiver object, and the
        // notification object is rebuilt each time before UpdateNotification posts it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        CSettings.RegisterReceiver(this, notifyServiceReceiver, intentFilter);
       
        // notificationManager stays null until this point, so UpdateNotification and
        // CancelNotification do nothing when called earlier.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        myNotification = new Notification(R.drawable.ic_launcher_otaxi, getResources().getText(R.string.LabelProgramStart).toString(),System.currentTimeMillis());
        UpdateNotification();
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy()//-------------------------------------------
    {
    	// Teardown order: the notification is removed and the receiver unregistered. Location
    	// updates and the status listener are then detached and the shared timer stopped. The
    	// active service's TCP thread is stopped before cached files are cleared.
    	CancelNotification();
    	if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>onDestroy TNNotifyService");
    	CancelNotification();
        unregisterReceiver(notifyServiceReceiver);
        // locationManager is null when GPS is off in settings or when StartGPS gave up, and then
        // there is nothing to detach.
        if (locationManager!=null)
        {
            locationManager.removeUpdates(locationListener);
            if (GPSStatusListener!=null) locationManager.removeGpsStatusListener(GPSStatusListener);
        }
        CSettings.stopTimer();
        
        // Only the active service's connection is stopped here.
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if(pUltraTaxi!=null)
        {
    		pUltraTaxi.StopTCPThread();   		
        }
		CSettings.clearFilesCacheToDeleteList();
		super.onDestroy();
		stopForeground(true);
    }
    public void CancelNotification()//-------------------------------------------
    {
    	if(notificationManager!=null)
    	{
    		notificationManager.cancel(MY_NOTIFICATION_ID);
    	}
    }
    /**
     * The title comes from two string resources. The text is the order-state label plus the active
     * service's GetOrderState, or "---" when no service is active. Tapping opens COTaxiActivity,
     * and CLEAR_TOP with SINGLE_TOP reuses an existing instance on top. FLAG_ONGOING_EVENT keeps
     * the user from swiping the notification away.
     */
    public void UpdateNotification()//-------------------------------------------
    {
    	if(notificationManager!=null)
    	{
	    	String notificationTitle = getResources().getText(R.string.app_name).toString()+" "+getResources().getText(R.string.OrderTaxi).toString();        
			TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
			String OrderState="---";
			if(pUltraTaxi!=null)
			{
				OrderState=pUltraTaxi.GetOrderState();
			}
	    	String notificationText = getResources().getText(R.string.LabelOrderState).toString()+OrderState;
	        Intent myIntent = new Intent(this , COTaxiActivity.class);
	        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        pendingIntent = PendingIntent.getActivity(this, 0, myIntent,0);
	        myNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_SHOW_LIGHTS;
	        myNotification.setLatestEventInfo(this, notificationTitle,notificationText, pendingIntent);
	        myNotification.number = MY_NOTIFICATION_ID;
	        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    	}
    }
    public class NotifyServiceReceiver extends BroadcastReceiver//---------------------------------------------------
    {
		@Override
		public void onReceive(Context arg0, Intent intent)
		{		
			// Extras are checked in a fixed order and only the first match is handled, so an
			// intent with both STOP and UPDATE only stops.
			if(intent.hasExtra("STOP"))
		    {
				if(CSettings.isPrintDebug) CSettings.PrintDebug("NotifyServiceReceiver stopSelf");
				 CancelNotification();
				 // After cancelling the notification and asking the service to stop, System.exit
				 // ends the whole process, not just the service.
				 stopSelf();
				 thisActivity=null;
				 System.exit(0);
			
		    }
			else if (intent.hasExtra("UPDATE"))
		    { 
				if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>NotifyServiceReceiver UpdateNotification");
			    UpdateNotification();
			}
			else if (intent.hasExtra("SoundID"))//-----------------------------------------------------------------------
			{
			    // When extras are missing the defaults are sound id -1, no vibration and no flash
			    // light, and CSettings.PlaySound receives them as they are.
			    int SoundID = intent.getIntExtra("SoundID", -1);
			    boolean isVibro = intent.getBooleanExtra("isVibro", false);
			    boolean isFlashLight = intent.getBooleanExtra("isFlashLight", false);
			    CSettings.PlaySound(SoundID, isVibro,isFlashLight);
			}
			else if (intent.hasExtra("StartSocketThread"))//-----------------------------------------------------------------------
			{
				 // Nothing happens when PrefKEYUltra is -1. Otherwise the active service gets a
				 // full TCP thread and every other service's thread is stopped. For example, with
				 // services keyed 3 and 7 and PrefKEYUltra 7, service 7 is started and service 3
				 // stopped.
				 if (CSettings.PrefKEYUltra!=-1)// Есть активная служба
				 {
					 for(int i=0; i<CSettings.UltraTaxi.size(); i++)
					 {
						 TUltraTaxi UT = CSettings.UltraTaxi.get(i);
						 if (UT.KEY==CSettings.PrefKEYUltra)
						 {
							 UT.StartTCPThread(false);
						 }
						 else
						 {
							 UT.StopTCPThread();
						 }
					 }
				 }
			}
			else if (intent.hasExtra("RELOAD_SERVER_LIST"))
			{
				// Runs the same start-up worker as onCreate again, in a new thread.
				try
	    		{
					 AsyncThreadStartProgram UT = new AsyncThreadStartProgram();
					 UT.start();
	    		}
	    		catch (java.lang.IllegalThreadStateException ex)
	    		{
	    		}
			}
			else if (intent.hasExtra("SHOW_TOAST"))
			{
				String ToastText=intent.getStringExtra("SHOW_TOAST");
                ShowToast(ToastText);
			}
			else if (intent.hasExtra("ADSSTART"))//-----------------------------------------------------------------------
			{
				if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>ADSSTART");
			 
				// StartActivityFromService adds the new-task flag that starting an activity from a
				// service requires.
				Intent i = new Intent(getBaseContext(), COTAXI_ADS_ActivityClass.class);
				StartActivityFromService(i );
			}
			else if (intent.hasExtra("GETINFO"))//-----------------------------------------------------------------------
			{
				// GETINFO only writes a debug line.
				if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GETINFO");
			}
		}
    }
    /**
     * Start-up sequence run off the main thread. With info server URLs it fetches the server list,
     * falls back to a city's coordinates when no position is known, reports progress and starts
     * TCP threads. With no URLs it makes key 0 the active service and starts only that one.
     */
    private class AsyncThreadStartProgram extends Thread// Запуск процесса-------------------------------------------------
	 {		
		@Override
		public void run()
		{				
			if(CSettings.INFOSERVERURL.size()>0)
			{
				if(CSettings.isMainActivityExists())
				{
					// START_LOAD_INFO and END_LOAD_INFO bracket the server-list fetch and are sent
					// only while the main screen exists.
					Intent i = new Intent("TCPMsg").putExtra("START_LOAD_INFO",0);
					sendBroadcast(i);
				}
				boolean isLoad=CSettings.GetServerList(CSettings.INFOSERVERURL);
				
				// Runs only when there is no current fix and either saved coordinate is 0; LastLat
				// 55.7 with LastLon 0 still triggers it. The coordinates of the city whose
				// KeyUltra equals PrefCityUltra are then used. The loop does not stop at a match,
				// so with duplicate city keys the last one wins.
				if ((CSettings.LocationCur==null)&&((CSettings.LastLat==0)||(CSettings.LastLon==0)))//Нет GPS и прошлой координаты
				{
					TUltraCity Obj ;
					for(int i=0; i<CSettings.UltraCities.size(); i++)
		        	{
		        		Obj = CSettings.UltraCities.get(i);
		        		
		        		if (Obj.KeyUltra == CSettings.PrefCityUltra)//Нашли нужный город
		        		{
		        			CSettings.LastLat = Obj.LAT;
		        			CSettings.LastLon = Obj.LON;
		        			 if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onResume AsyncThreadStartProgram LastLat="+CSettings.LastLat);	        				
		        		}
		        	}	
				}
				if(CSettings.isMainActivityExists())
				{
					Intent i = new Intent("TCPMsg").putExtra("END_LOAD_INFO",isLoad);
					sendBroadcast(i);
				}
				
				if(!isLoad)
				{
					 if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>onCreate GetServerList FAILED "+CSettings.INFOSERVERURL);
				}
				else
				{
					 TUltraTaxi Obj;
					 boolean isGetInfoOnly;
					 // After a successful fetch, each service whose thread is not already running
					 // gets one. The preferred service runs in full mode and every other service
					 // in info-only mode.
					 for (int i=0; i<CSettings.UltraTaxi.size(); i++)
					 {
						  Obj = CSettings.UltraTaxi.get(i);
						  isGetInfoOnly=true;
						  if(CSettings.PrefKEYUltra==Obj.KEY)
						  {
							  isGetInfoOnly=false;
						  }
						  if(!Obj.isThreadStart)
						  {
							  Obj.StartTCPThread(isGetInfoOnly);
						  }
					 }
				}
			}
			else
			{
				// Without info servers, key 0 becomes the active service. If GetActiveUltraTaxi
				// finds nothing for it, no connection is started.
				CSettings.PrefKEYUltra=0;
				TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
				if(pUltraTaxi!=null)
				{
					pUltraTaxi.StartTCPThread(false);
				}
			}
		}
	}
	
    
	/**
	 * Does nothing when GPS is off in settings or the listener already exists, so repeated calls
	 * do not register twice. Missing GPS hardware is only logged and setup continues. The listener
	 * turns location and provider changes into updateWithNewLocation calls and device-state
	 * messages. The last known GPS fix is applied at once, and updates are requested from both GPS
	 * and network providers.
	 */
	private void StartGPS()//==================================================
	{		   
		if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>StartGPS");
		if(CSettings.isGPSEnabled)
		{
	      
	        if (locationListener == null)//GPS Событие Создание
	        {
			    boolean hasGPS = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
			    if (!hasGPS)
			    {
			        if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>No GPS");
			    }
	           
	        	locationListener = new LocationListener()
	            {//Событие фиксации изменения состояния местоположения
	        		@Override
	        		public void onLocationChanged(Location location)//Изменение координат
	        		{
	                    if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS (onLocationChanged)");
	                    updateWithNewLocation(location);
	        		}
	                @Override
	                public void onProviderDisabled(String provider)//Отключение провайдера
	                {
	                	// A disabled provider opens the system location settings screen and clears
	                	// the current location.
	                	Intent myIntent  = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);//Открываем настройки
	        			StartActivityFromService(myIntent);
	        			
	        			updateWithNewLocation(null);
	                	String Msg = "ProviderDisabled";
	                	if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS:"+Msg);
	                	CSettings.SendGPSDeviceState(Msg,false);
	                }
	                @Override
	                public void onProviderEnabled(String provider)//Включение провайдера
	                {
						if (locationManager!=null)
						{
							updateWithNewLocation(locationManager.getLastKnownLocation(provider));
						}
	                	String Msg="";
	                	Msg = "ProviderEnabled "+provider;
	                	if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS:"+Msg);
	                	CSettings.SendGPSDeviceState(Msg,true);
	                }
	                @Override  //Изменение статуса
	                public void onStatusChanged(String provider, int status, Bundle extras)
	                {
	                    // Out-of-service and temporarily unavailable providers clear the current
	                    // location, while AVAILABLE only reports the state.
	                    switch (status)
	                    {
	                        case LocationProvider.OUT_OF_SERVICE:
	                        {
								updateWithNewLocation(null);
								String Msg="OUT_OF_SERVICE";
								if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS:"+Msg);
		                		CSettings.SendGPSDeviceState(Msg,false);
	                            break;
	                        }
	                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
	                        {
	                        	updateWithNewLocation(null);
		                		String Msg="TEMPORARILY_UNAVAILABLE";
		                		if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS:"+Msg);
		                		CSettings.SendGPSDeviceState(Msg,false);
	                            break;
	                        }
	                        case LocationProvider.AVAILABLE: //update GPS state
	                        {
	                        	String Msg="AVAILABLE";
	                        	if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS:"+Msg);
	                            CSettings.SendGPSDeviceState(Msg,true);
	                            break;
	                        }
	                    }
	                }
	            };

	            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	            
	            if (locationManager == null)
	            {
	            	if(CSettings.isMainActivityExists())
	        		{
		            	String Msg = getResources().getText(R.string.MsgErrorNoGPS).toString();
		            	CSettings.ShowMessage(Msg,COTaxiActivity.thisActivity);
	        		}
	            }
	            else
	            {		   
		            // A disabled GPS provider is only logged, and updates are still requested
		            // below.
		            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))//Если GPS отключен
		            {
		            	if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS:"+getResources().getText(R.string.MsgErrorGPSNotEnabled).toString());
		            }             
		            Location location = null;
		            try
					{
						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
		            catch (IllegalArgumentException e)
		            {
		            	// An IllegalArgumentException here returns early, leaving the listener and
		            	// manager set but no updates requested.
		            	return;
					}		            
					updateWithNewLocation(location);//сразу запишем последнюю известную координату
					
					// The minimum update distance is the last fix's accuracy in metres, raised to
					// at least 5; an accuracy of 3.2 becomes 5 and one of 12 stays 12. Without a
					// fix, 5 is used, and the minimum interval is 1000 ms.
					float Accuracy=5;
					if (location!=null)
					{
						Accuracy=location.getAccuracy();
					}
					if (Accuracy<5)Accuracy=5;
						         
			        try
			        {
			        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, Accuracy,locationListener);
			            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, Accuracy,locationListener);
			        }
			        catch (IllegalArgumentException e)//No Location Providers Exist
			        {
			        	// When a provider does not exist, the listener is unregistered and both
			        	// fields are nulled. onDestroy then skips location teardown, and a later
			        	// StartGPS call would set everything up again.
			        	locationManager.removeUpdates(locationListener);
			        	locationManager=null;
			        	locationListener=null;
			        	return;
			        }

			        if (GPSStatusListener == null)//событие фиксации изменения состояния GPS
			        {
			        	// Only satellite-status events are handled, and other GPS events are
			        	// ignored.
			        	GPSStatusListener =  new GpsStatus.Listener() 
			            {
			                 @Override
			                 public void onGpsStatusChanged(int event) 
			                 {
			                    switch (event) 
			                    {
			                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			                            updateSats();//Изменение статуса спутника								
			                            break;
			                            
			                    }
			                }
			            };
	                
			          
		                try
		                {
		                	locationManager.addGpsStatusListener(GPSStatusListener);
		                }
		                catch (SecurityException e)//Если нет разрешения в manifests
		                {
		                	if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS addGpsStatusListener error");
		                }
			        }
	            }
	        }
		}
	}
	/**
	 * Records the time with System.nanoTime and moves the current location to LocationPrev. A fix
	 * is stored as a copy in LocationCur and updates LastLat and LastLon. Null clears LocationCur
	 * but leaves LastLat and LastLon at their last values. Every call broadcasts UpdateGPSState so
	 * the main screen refreshes.
	 */
	private void updateWithNewLocation(Location location)//====================
	{		
		CSettings.GPSLastUpdate = System.nanoTime();
		
		CSettings.LocationPrev = CSettings.LocationCur;
		if (location == null)
		{
			CSettings.LocationCur = null;
		}
		else// GPS Есть
		{
			CSettings.LocationCur = null;
			CSettings.LocationCur = new Location(location);
			CSettings.LastLat=location.getLatitude();
			CSettings.LastLon=location.getLongitude();
			if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS Change lat="+new DecimalFormat("#.########").format(location.getLatitude())+" lon="+new DecimalFormat("#.########").format(location.getLongitude()));
         
		}

		Intent i = new Intent("TCPMsg")
		  		.putExtra("UpdateGPSState", 0);
		sendBroadcast(i);//обновим главную форму
	}
	
	private void StartActivityFromService(Intent intent)//==================================================================
    {
         // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a non-activity context
         // such as this service.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//Restart your Activity from outside an activity
         getApplication().startActivity(intent);
    }

    /**
     * Counts only satellites used in the current fix, keeps the previous count in gpsSatsOld and
     * broadcasts the new count as GpsSatUpdate. The status listener that calls it is added only
     * after locationManager was set.
     */
    private void updateSats()//==========================================
	{ 
		CSettings.gpsSatsOld = CSettings.gpsSatsAvailable; 
		int SatellitesInFix=0;
		GpsStatus status = locationManager.getGpsStatus(null);
		for (GpsSatellite sat : status.getSatellites())
		{ 
			if (sat.usedInFix())			
			{
				SatellitesInFix++;
			} 
		} 
		CSettings.gpsSatsAvailable = SatellitesInFix; 
		
		Intent i = new Intent("TCPMsg")
		.putExtra("GpsSatUpdate", CSettings.gpsSatsAvailable);
		sendBroadcast(i);//обновим главную форму
	}
    
    private void ShowToast(String Text)//=============================
    {	
    	Toast toast = Toast.makeText(getApplicationContext(), Text,
   			 Toast.LENGTH_SHORT);
    	toast.show();
    }
    
 	/**
 	 * Hands whoever holds this binder the enclosing service instance.
 	 */
 	public class MyBinder extends Binder//===========================================================
	{
		TNNotifyService getService()
		{
       	 	return TNNotifyService.this;
		}
	}
}
