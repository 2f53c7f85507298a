/*
 * Shows the LPSrc entries for one city, chosen by the "Geo" extra, as a list from which the user
 * picks one to hand back to the caller. onCreate copies the LPSrc entries of every TUltraTaxi that
 * has a CityList city with KeyUltra equal to Geo, but only when that taxi's Cities list also holds
 * Geo. Each entry with a non-empty LogoURL starts a GetLogoAsyncTask. The adapter reads LPSrcList
 * directly, and each finished download writes its bitmap into the matching entry and refreshes the
 * adapter. Picking a row returns RESULT_OK, cancel or back returns RESULT_CANCELED, and a per-row
 * button either asks the taxi service for an operator call or dials the phone.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class COTaxi_Activity_LPSrcList_Class extends Activity {

    /**
     * Shared with GetLogoAsyncTask.onPostExecute, which calls notifyDataSetChanged on it once a
     * logo arrives.
     */
    AdapterLPSrcListClass adapter;
    /**
     * Filled once in onCreate before the adapter is attached; the adapter's getCount and getItem
     * read this list instead of ArrayAdapter's own storage.
     */
    private List<TLPSrc> LPSrcList = null;
	/**
	 * -1 means no city key was given, and onCreate then ends the activity.
	 */
	private int Geo = -1;
	private ListView ListViewA = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature only takes effect before setContentView, which is why the
		// fullscreen setup comes first.
		if (CSettings.isFullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The activity needs an extras bundle; when Geo is missing or -1 it finishes without
		// setting a result, which Android delivers as RESULT_CANCELED.
		Geo = getIntent().getExtras().getInt("Geo", -1);
		if (Geo == -1) {
			finish();
		} else {
			// A Geo that CSettings.getUltraCityByKey does not know also ends the activity before
			// any layout is set.
			if ( CSettings.getUltraCityByKey(Geo)==null ) {
				finish();
			} else {
                LPSrcList = new ArrayList<TLPSrc>();

                // Entries are collected in taxi order, then city order: if two taxis both serve
                // city 5 with 2 and 3 LPSrc entries, the list holds 5 rows, the first taxi's 2
                // first.
                for ( int i=0; i<CSettings.UltraTaxi.size(); i++ ) {
                    TUltraTaxi UT = CSettings.UltraTaxi.get(i);
                    for ( int j=0; j<UT.CityList.Value.size(); j++ ) {
                        TUltraCity Obj = UT.CityList.Value.get(j);

                        // A matching city whose LPSrc list is null contributes nothing.
                        if ( (Obj.KeyUltra==Geo )&&(Obj.LPSrc!=null) ) {
                            boolean isCityAvailable = false;
                            //проверяем входит ли этот город в общий список с сервера
                            for ( int C=0; C<UT.Cities.size(); C++ ) {
                                if ( Geo==UT.Cities.get(C) ) {
                                    isCityAvailable=true;
                                    break;
                                }
                            }
                            if ( isCityAvailable ) {
                                for ( int pp=0; pp<Obj.LPSrc.size(); pp++ ) {
                                    // The list and the logo task both work on this new TLPSrc
                                    // built from the stored entry.
                                    TLPSrc pLPSrc = new TLPSrc( Obj.LPSrc.get(pp) );
                                    LPSrcList.add(pLPSrc);

                                    if ( pLPSrc.LogoURL.length()>0 ) {
						                // The task gets the URL and the LPSrc key, and when it
						                // finishes it finds the row by that key; if two entries
						                // share an LPSrc value, only the first gets the bitmap.
						                new GetLogoAsyncTask().execute(pLPSrc.LogoURL, pLPSrc.LPSrc);
                                    }
                                }
                            }
					    }
			        }
                }

				setContentView(R.layout.simple_list_view);

				ListViewA = (ListView) findViewById(R.id.ListViewA);

				// getView inflates its own item layout, so the resource id passed here is not used
				// to build rows.
				adapter = new AdapterLPSrcListClass(getApplicationContext(),R.layout.simple_list_view);
				ListViewA.setAdapter(adapter);

				ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						// position indexes LPSrcList directly through the overridden getItem.
						TLPSrc TSN = adapter.getItem(position);

						// The caller reads the selection from the "LPSrc", "Geo" and "UltraKeyOrg"
						// extras of this result intent.
						Intent i = new Intent("555").putExtra("LPSrc", TSN.LPSrc);
						i.putExtra("Geo", Geo);
                        i.putExtra("UltraKeyOrg", TSN.UltraKeyOrg);
						setResult(RESULT_OK, i);
                        if ( CSettings.isPrintDebug ) CSettings.PrintDebug("COTaxi_Activity_LPSrcList_Class RESULT_OK");
						finish();

					}
				});


				Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
				ButtonListCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});				
				
			}
		}
	}	
	

	/**
	 * Back gives the same RESULT_CANCELED as the cancel button.
	 */
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}


	@Override
	protected void onPause() {
		super.onPause();
        if ( CSettings.isPrintDebug ) CSettings.PrintDebug("====>onPause COTaxi_Activity_LPSrcList_Class");
		// CSettings.currentOnTopActivity is cleared on pause and set on resume, so code that reads
		// it sees null while this screen is not in front.
		CSettings.currentOnTopActivity = null;
	}


	@Override
	protected void onResume() {
		super.onResume();
		CSettings.currentOnTopActivity = this;
        if ( CSettings.isPrintDebug ) CSettings.PrintDebug("====>onResume COTaxi_Activity_LPSrcList_Class");
	}

	
    /**
     * ArrayAdapter whose count and items come from the outer LPSrcList; rows reuse convertView
     * when the list view supplies one.
     */
    public class AdapterLPSrcListClass extends ArrayAdapter<TLPSrc> {

        public AdapterLPSrcListClass(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
	 
		@Override
		public int getCount() {
			return LPSrcList.size();
		}

		@Override
		public TLPSrc getItem(int index) {
			return LPSrcList.get(index);
		}
        
		/**
		 * These fields only hold the views of the row being bound and are overwritten on each
		 * getView call.
		 */
		private TextView SLPSRC_TAXINAME;
		private TextView SLPSRC_WEBPHONE;
		private ImageView SLPSRC_LOGO;
		private Button SLPSRC_CALL;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {   
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.simple_lpsrc_list_item, parent, false);
                
            }

        	TLPSrc pLPSrc = getItem(position);
        	if ( pLPSrc!=null ) {
        		
				SLPSRC_TAXINAME = (TextView) row.findViewById(R.id.SLPSRC_TAXINAME);
				SLPSRC_TAXINAME.setText(pLPSrc.TaxiName);

				SLPSRC_WEBPHONE = (TextView) row.findViewById(R.id.SLPSRC_WEBPHONE);
				SLPSRC_WEBPHONE.setText(pLPSrc.WEBPhone);
                // The call button is shown only for a non-empty WEBPhone; otherwise it is set to
                // GONE so a reused row does not keep a visible button.
                if ( pLPSrc.WEBPhone.length()>0 ) {

                    SLPSRC_CALL = (Button) row.findViewById(R.id.SLPSRC_CALL);
                    SLPSRC_CALL.setVisibility(View.VISIBLE);
                    // The click handler finds its entry through this tag, so a recycled button
                    // always acts on the row it was last bound to.
                    SLPSRC_CALL.setTag(position);
                    SLPSRC_CALL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int myButtonID = (Integer)v.getTag();

                            TLPSrc pLPSrc = getItem(myButtonID);
                            if ( pLPSrc!=null ) {
                                // The taxi is looked up by the entry's UltraKeyOrg; if none is
                                // active, the click does nothing.
                                TUltraTaxi pUltraTaxi =CSettings.GetActiveUltraTaxi(pLPSrc.UltraKeyOrg);
                                if ( pUltraTaxi!=null ) {
                                    // Stays 0 when the taxi has no active order, and is sent as
                                    // the order key of the call request.
                                    int iUniKeyWEB = 0;
                                    TOrder FirstOrder = pUltraTaxi.OrdersList.getFirstActiveOrder();
                                    if ( FirstOrder!=null ) iUniKeyWEB = FirstOrder.UniKeyWEB;

                                    // The call request is sent in both modes; with
                                    // isRobotClientToOperator the user only sees a wait message,
                                    // otherwise the device dials WEBPhone itself.
                                    pUltraTaxi.SendOperatorPhoneCall( iUniKeyWEB, pUltraTaxi.isRobotClientToOperator );


                                    if ( pUltraTaxi.isRobotClientToOperator ) {
                                        CSettings.ShowMessage(getResources().getText(R.string.PleaseWaitCall).toString(),COTaxi_Activity_LPSrcList_Class.this);
                                    } else {

                                        boolean hasTelephony = true;
                                        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                                        // PHONE_TYPE_NONE means the device has no telephony radio,
                                        // so a message is shown instead of dialing.
                                        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                            hasTelephony = false;
                                        }
                                        //end проверка или есть ТЕЛЕФОН
                                        if (hasTelephony) {

                                            String Phone = pLPSrc.WEBPhone;

                                            if (Phone.length() != 0) {
                                                // ACTION_CALL dials at once without showing the
                                                // dialer and needs the CALL_PHONE permission.
                                                Intent sIntent = new Intent(
                                                        Intent.ACTION_CALL, Uri
                                                        .parse("tel:"
                                                                + Phone));
                                                sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                try {
                                                    startActivity(sIntent);

                                                } catch (ActivityNotFoundException ex) {
                                                    CSettings.ShowMessage("Error open Phone window !",COTaxi_Activity_LPSrcList_Class.this);
                                                }

                                            }
                                        } else {
                                            CSettings.ShowMessage(getResources().getText(R.string.ErrorTelephonyNotAvailable).toString(),COTaxi_Activity_LPSrcList_Class.this);
                                        }

                                    }
                                }

                            }

                        }
                    });
                } else {
                    SLPSRC_CALL = (Button) row.findViewById(R.id.SLPSRC_CALL);
                    SLPSRC_CALL.setVisibility(View.GONE);
                }
                        //end если кнопка вызова для Оператора доступна
				SLPSRC_LOGO = (ImageView) row.findViewById(R.id.SLPSRC_LOGO);
                            
				// Rows show the default taxi icon until their logo download finishes and sets
				// LogoBitmap.
				if ( pLPSrc.LogoBitmap==null ) {
					SLPSRC_LOGO.setImageResource(R.drawable.button_taxi_yellow);
				} else {
					SLPSRC_LOGO.setImageBitmap(pLPSrc.LogoBitmap);
				}
            }


        return row;
        }
    }
    

    // downloads a logo and attaches it to the matching list entry
    private class GetLogoAsyncTask extends AsyncTask {
       private int LPSrc;
    	
        @Override
        protected Bitmap doInBackground(Object... params) {
        	
            String URL = (String)params[0];
            LPSrc = (Integer)params[1];
       	
            return downloadBitmap(URL);
        }
       
        @Override
        protected void onPreExecute() {
            if ( CSettings.isPrintDebug ) CSettings.PrintDebug("=========>>Downloading Image");
        }
       
        @Override
        protected void onPostExecute(Object result) {
            if ( CSettings.isPrintDebug ) CSettings.PrintDebug("=========>>Download Image End");
            // A null result, from any download or decode failure, leaves the entry with the
            // default icon.
            if (result != null ) {
               for ( int i=0; i<LPSrcList.size(); i++ ) {
            	  TLPSrc pLPSrc = LPSrcList.get(i);
            	  if ( pLPSrc.LPSrc==LPSrc ) {
            		  pLPSrc.LogoBitmap = (Bitmap)result;
                      // Rebinds the visible rows so the new logo shows at once.
                      adapter.notifyDataSetChanged();
            		  return;
            	  }
               }
            }
        }
        
        /**
         * Returns null for any status other than 200, for a missing entity, for any exception, or
         * when BitmapFactory cannot decode the bytes.
         */
        private Bitmap downloadBitmap(String URL) {

    		try {
    			HttpClient httpclient = new DefaultHttpClient();
    			HttpGet get = new HttpGet(URL);
    			HttpResponse response = httpclient.execute(get);
    			int StatusCode = response.getStatusLine().getStatusCode();
    			if ( StatusCode==HttpStatus.SC_OK ) {
    	            if ( CSettings.isPrintDebug ) CSettings.PrintDebug("=========>>downloadBitmap 200");
    				HttpEntity entity = response.getEntity();
    				if (entity != null) {
    					InputStream inputStream = null;
    					try {
    						inputStream = entity.getContent();
    						return BitmapFactory.decodeStream(inputStream);
    					} finally {
    						if (inputStream != null) {
    							inputStream.close();
    						}
    						entity.consumeContent();
    					}
    				}
    			} else {
    	            if ( CSettings.isPrintDebug ) CSettings.PrintDebug("=========>>downloadBitmap "+StatusCode);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		return null;
        }
    }	
    
}
