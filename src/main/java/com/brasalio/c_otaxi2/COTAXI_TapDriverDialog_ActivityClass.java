/*
 * Shows a popup with one driver's info and photo, found by the UltraTaxiKey and DriverKey extras
 * in that taxi's DriversList. OK sets the driver on the display order and sends it with
 * SendNewOrder("ORDERDRIVER"). Cancel sends nothing. Both buttons set
 * CSettings.RETURN_ACTIVITY_CODE and RETURN_ACTIVITY_RESULT, dismiss the popup and finish. The
 * photo comes from a per-account cache folder when FilesCacheToDeleteList lists the file, and
 * otherwise from GetDriverPhotoAsyncTask. The static ADTapDriver holds the popup and is dismissed
 * and set to null on each way out.
 */
package com.brasalio.c_otaxi2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class COTAXI_TapDriverDialog_ActivityClass extends Activity {

	/**
	 * Static, so it outlives the activity; the OK and Cancel handlers and onDestroy each dismiss
	 * it and set it to null.
	 */
	public static PopupWindow ADTapDriver = null;
	private int UltraTaxiKey = -1;
	private int DriverKey = -1;
	private TDriver Driver = null;
	TUltraTaxi pUltraTaxi = null;
	
	private ImageView POPUP_TAP_DRIVER_PHOTO = null;
	private ProgressBar POPUP_TAP_DRIVER_PHOTO_PROGRESS = null;
	private LinearLayout TRANSPARENT_LAYOUT = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CSettings.isFullScreen) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}			
		
		// A missing key gives -1, and the activity finishes before any layout is set; the same
		// holds for DriverKey, an unknown taxi and an unknown driver.
		UltraTaxiKey = getIntent().getExtras().getInt("UltraTaxiKey", -1);
		if (UltraTaxiKey == -1) {
			finish();
			return;
		}
		
		DriverKey = getIntent().getExtras().getInt("DriverKey", -1);
	    if (DriverKey == -1) {
			finish();
			return;
		}
	    
	    pUltraTaxi = CSettings.GetActiveUltraTaxi(UltraTaxiKey);
	    if (pUltraTaxi == null) {
			finish();
			return;
		}
	    
	    // Linear search for the driver whose KeyInt matches; the first match is kept.
	    for(int i=0; i<pUltraTaxi.DriversList.Value.size(); i++) {
			TDriver pDriver = pUltraTaxi.DriversList.Value.get(i);
			if (pDriver.KeyInt == DriverKey) {
				Driver = pDriver;
				break;
			}
		}
    	
    	if (Driver == null) {
    		finish();
			return;
		}
    	
    	// This transparent layout is the activity's only content; the popup is posted on it and
    	// shown over it.
    	setContentView(R.layout.transparent);
    	TRANSPARENT_LAYOUT = (LinearLayout) findViewById(R.id.TRANSPARENT_LAYOUT);

    	
        CSettings.PrintDebug("=====>onCreate COTAXI_TapDriverDialog_ActivityClass Driver="+Integer.toString(DriverKey));		
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The inflated layout is the popup's content, and the centring step below also passes it
		// to showAtLocation.
		final View layout = inflater.inflate(R.layout.popup_window_tap_driver, (ViewGroup) findViewById(R.id.POPUP_ELEMENT_TAP_DRIVER));
		
		try {
			
			// The 300 by 370 size is replaced at once by WRAP_CONTENT, so the popup takes the size
			// of its content; true makes it focusable.
			ADTapDriver = new PopupWindow(layout,  300, 370, true);
			
			ADTapDriver.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			ADTapDriver.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			
			TextView POPUP_LABEL_TAXI = (TextView) layout.findViewById(R.id.POPUP_LABEL_TAXI);
			POPUP_LABEL_TAXI.setText("");
			
			TextView POPUP_LABEL_DRIVER_INFO = (TextView) layout.findViewById(R.id.POPUP_LABEL_DRIVER_INFO);
			POPUP_LABEL_DRIVER_INFO.setText(Driver.INFO);
		
			
			POPUP_TAP_DRIVER_PHOTO = (ImageView) layout.findViewById(R.id.POPUP_TAP_DRIVER_PHOTO);
			POPUP_TAP_DRIVER_PHOTO_PROGRESS = (ProgressBar) layout.findViewById(R.id.POPUP_TAP_DRIVER_PHOTO_PROGRESS);			
			
			// POPUP_BUTTON_TAP_DRIVER_OK
			Button POPUP_BUTTON_TAP_DRIVER_OK = (Button) layout.findViewById(R.id.POPUP_BUTTON_TAP_DRIVER_OK);			
			POPUP_BUTTON_TAP_DRIVER_OK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                   // SendNewOrder returns error text; an empty result counts as success below.
                   String ErrorStr = "";
                 				                   
                   TOrder CurrentOrder = null;
                   if (pUltraTaxi != null) {
                	   CurrentOrder = pUltraTaxi.GetDisplayOrder();
                   }
                   
                   // Without a display order no request is sent, and an error message is shown.
                   if (CurrentOrder != null) {
                	   // The driver key and INFO are written into the order before it is sent.
                	   CurrentOrder.DriverKey = DriverKey;
              		   CurrentOrder.GOV_NUMBER = Driver.INFO;
              		   ErrorStr = CSettings.SendNewOrder("ORDERDRIVER",COTAXI_TapDriverDialog_ActivityClass.this);
              		   CSettings.PrintDebug("====>MakeOrderTap");
                   } else {
                	   ErrorStr = getResources().getText(R.string.MsgErrorUnknownDriverLocation).toString();
                   }                    
                    
                   if (ADTapDriver != null) {
                	   ADTapDriver.dismiss();
                   }
                   ADTapDriver = null;
                   
                   CSettings.RETURN_ACTIVITY_CODE = CSettings.IDM_TAP_DRIVER;
                   // RESULT is 1 after a send with no error text, and a wait message is shown; it
                   // is 0 on any error.
                   if (ErrorStr.length() > 0) {
                	    CSettings.RETURN_ACTIVITY_RESULT = 0;
                   } else {
                	   CSettings.RETURN_ACTIVITY_RESULT = 1;
                	   ErrorStr = getResources().getText(R.string.PleaseWait).toString();
                   }
                   
                   Toast toast = Toast.makeText(getApplicationContext(), ErrorStr, Toast.LENGTH_SHORT);
            	   toast.show();
                   finish();                   
				}
			});		
			
			// POPUP_BUTTON_TAP_DRIVER_CANCEL
			Button POPUP_BUTTON_TAP_DRIVER_CANCEL = (Button) layout.findViewById(R.id.POPUP_BUTTON_TAP_DRIVER_CANCEL);
            POPUP_BUTTON_TAP_DRIVER_CANCEL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                if (ADTapDriver != null) {
	                	ADTapDriver.dismiss();	
	                }
	                ADTapDriver = null;
	                CSettings.RETURN_ACTIVITY_CODE = CSettings.IDM_TAP_DRIVER;
	                CSettings.RETURN_ACTIVITY_RESULT = 0;
	                finish();
				}
			});
            
            // Set Dialog On Center 
            TRANSPARENT_LAYOUT.post(new Runnable() {
                public void run() 
                    {
            	         if (ADTapDriver != null) {
            	             if (layout != null) {
            	        	     try {
            	        	         ADTapDriver.showAtLocation(layout, Gravity.CENTER, 0, 0);
            	        	     } catch (WindowManager.BadTokenException e) {
            	        	    	     CSettings.PrintDebug("=====>ADTapDriver.showAtLocation");
            	        	     }
            	             }
            	         }
                    }
                });
            
            
        } catch (Exception e) {
			e.printStackTrace();
		}                          		
		
		// The photo stays hidden until the cache or the download supplies it.
		POPUP_TAP_DRIVER_PHOTO.setVisibility(View.GONE);
		// When PHOTOKEY is 0 there is no photo, so only the progress bar is hidden.
		if (Driver.PHOTOKEY != 0) {
			//get jpg from server
			String CacheDir = getCacheDir(pUltraTaxi.KEY);
			String FileName = Integer.toString(Driver.PHOTOKEY)+".jpg";
			
			// Проверка на существование кэшированного изображения
			if (CSettings.FilesCacheToDeleteList.check(CacheDir + FileName)) {
				// Get jpeg from cache
				Driver.THUMBNAIL = CacheDir +FileName;
				File imgFile = new  File(Driver.THUMBNAIL);
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                POPUP_TAP_DRIVER_PHOTO.setImageBitmap(myBitmap);				
				POPUP_TAP_DRIVER_PHOTO.setVisibility(View.VISIBLE);
				POPUP_TAP_DRIVER_PHOTO_PROGRESS.setVisibility(View.GONE);
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("====>jpg from cache");
				}
				return;
			}
			
			POPUP_TAP_DRIVER_PHOTO.setVisibility(View.GONE);
			POPUP_TAP_DRIVER_PHOTO_PROGRESS.setVisibility(View.VISIBLE);
			GetDriverPhotoAsyncTask A = new GetDriverPhotoAsyncTask();
			// The download URL is built from the taxi's SERVER_LAST_ACTIVE host and WEBPPS port.
			A.URL = "http://"+pUltraTaxi.SERVER_LAST_ACTIVE+":"+Integer.toString(pUltraTaxi.WEBPPS)+"/GetPicture";
	        A.DRIVER = Driver.KeyInt; 	
	        A.KEY = Driver.PHOTOKEY;
	        A.CacheDir = CacheDir;
	        A.FileName = FileName; 
			// The argument is not used by doInBackground; the task works from the fields set
			// above.
			A.execute(DriverKey);						
		} else {
			POPUP_TAP_DRIVER_PHOTO_PROGRESS.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The folder sits under external storage, with one subfolder per account key, and is created
	 * if it is missing. If mkdirs fails, an empty string is returned instead of the path.
	 */
	private String getCacheDir(final int _AccountInnerKey) {
    	 String DirStr = Environment.getExternalStorageDirectory().getPath()+"/o-taxi/cotaxi_images/"+Integer.toString(_AccountInnerKey)+"/";
  	   File dir = new File(DirStr);
         if(!dir.exists()) {
      	   if (!dir.mkdirs()) {
               DirStr="";
      	   }
        }
       return DirStr;
    } 
	
    @Override
	protected void onDestroy() {
		super.onDestroy();	
		CSettings.PrintDebug("=====>onDestroy COTAXI_TapDriverDialog_ActivityClass");	
		// Dismisses the popup if a button handler did not already do so.
		if (ADTapDriver != null) {
			ADTapDriver.dismiss();
		}
		ADTapDriver = null;
	}

    //Show the driver photo when the jpg is downloaded from server
	private class GetDriverPhotoAsyncTask extends AsyncTask<Object, Void, Object> {
		   
    	   String URL;
    	   int KEY;
    	   int DRIVER;
    	   
    	   String CacheDir; 
			String FileName;
		   
    	   @Override
 	       protected Object doInBackground(Object... params) {	
    		   // Passes the taxi's Login and Password to downloadJpeg, which saves the file as
    		   // CacheDir plus FileName.
    		   return CSettings.downloadJpeg(URL, KEY, CacheDir, FileName, false,pUltraTaxi.Login,pUltraTaxi.Password);
 	       }
 	     	
 	       @Override
           protected void onPreExecute() {
     	      CSettings.PrintDebug("=========>>Downloading Image");
           }  	   
    	   
    	   @SuppressLint("SdCardPath")
		@Override
	        protected void onPostExecute(Object result) {
    		   CSettings.PrintDebug("=========>>Download Image");

               // The progress bar is hidden whatever the result.
               POPUP_TAP_DRIVER_PHOTO_PROGRESS.setVisibility(View.GONE);
               
    		   // The result is treated as a Boolean; the photo is decoded and shown only when it
    		   // is true, and a null or false result leaves it hidden.
    		   if (result != null) {
    			    if ((Boolean)result) {    	    
    					File imgFile = new  File(CacheDir+FileName);
    					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
    	                POPUP_TAP_DRIVER_PHOTO.setImageBitmap(myBitmap);
    	                POPUP_TAP_DRIVER_PHOTO.setVisibility(View.VISIBLE);    	                       	
    			    }
    		   }
    	   }
    }	  
}
