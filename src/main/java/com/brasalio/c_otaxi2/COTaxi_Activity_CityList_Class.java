/*
 * Shows the cities served by the loaded taxi services, lets the user pick one, and stores the
 * choice in CSettings. ReloadCityData builds pCityList by matching CSettings.UltraCities against
 * each loaded TUltraTaxi's CityList, then SortByDistance reorders it; the inner adapter reads
 * pCityList directly, so no copy is handed to it. Tapping a city with exactly one LPSrc saves
 * settings, broadcasts StartSocketThread and finishes with RESULT_OK. A non-null LPSrc list of any
 * other size opens COTaxi_Activity_LPSrcList_Class under request code 555, and onActivityResult
 * completes the same steps. A "TCPMsg" receiver lives from onResume to onPause.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class COTaxi_Activity_CityList_Class extends Activity {
	private ListView ListViewA=null; 
	/**
	 * Shared by the activity, the adapter and the click handlers, and indexed by list position;
	 * SortByDistance replaces it with a new list of copies, so earlier references to its elements
	 * go stale.
	 */
	private List<TUltraCity> pCityList=null;

	/**
	 * Sets each city's distance with gps2m, then runs a selection sort: each pass moves the
	 * smallest remaining distance into NewList as a copy. Because of >=, ties go to the later
	 * element, so distances 5,2,2 come out as the third, the second, then the first city. Cost
	 * grows with the square of the count, and lists of zero or one city are left untouched.
	 */
	public void SortByDistance(double LAT, double LON)
	{
		if (pCityList.size()>1) {
			//===== map
			for (int i=0; i<pCityList.size(); i++) {
				TUltraCity Obj = pCityList.get(i);
				Obj.distance = CSettings.gps2m(LAT, LON, Obj.LAT, Obj.LON); 
			}
			List<TUltraCity> NewList = new ArrayList<TUltraCity>();
			//===== sort
			while (pCityList.size()>0) {
				TUltraCity ObjDel = null;
				// Starting from the first element's distance means the >= test matches at least
				// that element, so ObjDel is set on each pass.
				double mindistance = pCityList.get(0).distance;
				for (int i=0; i<pCityList.size(); i++) {
					TUltraCity Obj = pCityList.get(i);;
					if (mindistance>=Obj.distance) {
						mindistance = Obj.distance;
						ObjDel = Obj;
					}
				}
				if (ObjDel!=null) {
					NewList.add(new TUltraCity(ObjDel));
					pCityList.remove(ObjDel);
				}
			}
			// The adapter reads this field on every call, so assigning the new list is enough; the
			// adapter does not need to be set again.
			pCityList=null;
			pCityList=NewList;
		}		
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	if (CSettings.isPrintDebug) CSettings.PrintDebug("====>onCreate COTaxi_Activity_CityList_Class");      

		// Must exist before the adapter is attached, because getCount reads pCityList.size().
		pCityList = new ArrayList<TUltraCity>();

    	// requestWindowFeature has to come before setContentView, or the window feature cannot be
    	// applied.
    	if (CSettings.isFullScreen) {
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	setContentView(R.layout.simple_list_view);
    	
		ListViewA=(ListView)findViewById(R.id.ListViewA);

		// The resource id passed here is not used for rows; getView inflates simple_city_list_item
		// itself.
		adapter= new AdapterCityListClass(getApplicationContext(), R.layout.simple_list_view);
		ListViewA.setAdapter(adapter);

		
		ListViewA.setOnItemClickListener(new OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Position indexes pCityList directly, matching getItem in the adapter.
				TUltraCity TSN=pCityList.get(position);
				
				CSettings.PrefCity=TSN.KeyInt;				
				CSettings.PrefCityUltra=TSN.KeyUltra;

				// With no live location, the chosen city's coordinates become the last position,
				// which ReloadCityData later uses for sorting.
				if (CSettings.LocationCur==null) {
					CSettings.LastLat=TSN.LAT;
					CSettings.LastLon=TSN.LON;
					CSettings.PrintDebug("====>onItemClick AdapterCityListClass LastLat="+CSettings.LastLat);
				}

				// A city with no LPSrc list clears both preferences and leaves the activity open.
				if (TSN.LPSrc==null) {
					CSettings.PrefLPSrc=-1;
					CSettings.PrefKEYUltra=-1;
				} else {
					// True only when the list holds exactly one entry.
					if ((TSN.LPSrc.size()!=0)&&(TSN.LPSrc.size()<=1)) {
						//===== set lpsrc
						CSettings.PrefLPSrc=TSN.LPSrc.get(0).LPSrc;
						CSettings.PrefKEYUltra=TSN.UltraTaxi;

						//===== save
						CSettings.saveSettings(COTaxi_Activity_CityList_Class.this);	        
	
						//===== connect to server
						Intent i=new Intent("NotifyServiceAction").putExtra("StartSocketThread", 0);
					  	CSettings.SendBroadCast(i);

					  	setResult(RESULT_OK);	
					  	finish();
					} else {
						// The city's KeyUltra goes out as "Geo"; the chosen entry comes back in
						// onActivityResult under request code 555.
						Bundle mBundleId = new Bundle();
						mBundleId.putInt("Geo",TSN.KeyUltra);
						Intent i = new Intent(COTaxi_Activity_CityList_Class.this,COTaxi_Activity_LPSrcList_Class.class);
						i.putExtras(mBundleId);						
						startActivityForResult(i, 555);
					}
				}
			}
		});
		
		Button ButtonListCancel=(Button)findViewById(R.id.ButtonListCancel);
		ButtonListCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {				
			  	setResult(Activity.RESULT_CANCELED);	
			  	finish(); 
			}
		}); 
		
    }
		
    @Override
    public void onBackPressed() {
        // Same result as the cancel button, so callers treat back and cancel alike.
        setResult(RESULT_CANCELED); 
        finish(); 
    }
   
    @Override          
    protected void onActivityResult(int requestCode, int resultCode,
    	Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         System.out.println("COTaxi_Activity_CityList_Class onActivityResult");
         // Only an OK result from the LPSrc list is handled; anything else leaves the activity
         // open with no result set.
         if ((resultCode == Activity.RESULT_OK)&&(requestCode == 555)) {               
    		CSettings.PrefLPSrc=data.getIntExtra("LPSrc", -1);    		    		
    		CSettings.PrefCityUltra=data.getIntExtra("Geo", -1);    		    		
    		int UltraKeyOrg=data.getIntExtra("UltraKeyOrg", 0);    		    		
    		// The defaults -1 and 0 mark missing extras; if any of the three is missing, nothing
    		// is saved and the activity stays open.
    		if ((UltraKeyOrg!=0)&&(CSettings.PrefLPSrc!=-1)&&(CSettings.PrefCityUltra!=-1)) {
    			//====== set City oject City
        		for (int i=0; i<CSettings.UltraTaxi.size(); i++) {
        			TUltraTaxi UT=CSettings.UltraTaxi.get(i);
        			if (UT.KEY==UltraKeyOrg) {
            			for (int j=0;j<UT.CityList.Value.size();j++) {
            	    		TUltraCity Obj=UT.CityList.Value.get(j);
            	    		if (Obj.KeyUltra==CSettings.PrefCityUltra) {
            	    			if (Obj.LPSrc!=null) {
            	    				for (int pp=0; pp<Obj.LPSrc.size(); pp++) {
            	    					TLPSrc pLPSrc=Obj.LPSrc.get(pp);	            	    			
		            	    			if (pLPSrc.LPSrc==CSettings.PrefLPSrc) {
		            	    				CSettings.PrefCity = Obj.KeyInt;
			            	    			CSettings.PrefKEYUltra = UT.KEY; 
			            	    			break;
		            	    			}
            	    				}
            	    			}
            	    		}
            	    	}
        			}
        		}            	
        		//======
        		if ((CSettings.LocationCur==null)&&(CSettings.PrefCityUltra!=-1)) {
        			// No break here either, so the last city with that key supplies the
        			// coordinates.
        			for (int i=0; i<CSettings.UltraCities.size(); i++) {
        	    		TUltraCity Obj=CSettings.UltraCities.get(i);
        	    		if (Obj.KeyUltra==CSettings.PrefCityUltra) {
        	    			CSettings.LastLat=Obj.LAT;
        	    			CSettings.LastLon=Obj.LON;
        					CSettings.PrintDebug("====>COTaxi_Activity_CityList_Class set coord LastLat="+CSettings.LastLat);
        	    		}
        	    	}        			
        			
        		}

        		//===== save
    		    CSettings.saveSettings(this);	        

    		    //===== connect to server
    			Intent i=new Intent("NotifyServiceAction").putExtra("StartSocketThread", 0);
    		  	CSettings.SendBroadCast(i);

				System.out.println("COTaxi_Activity_CityList_Class coord "+CSettings.LastLat);
			  	setResult(RESULT_OK);	
    		    finish();
    		}
         }               
    }	    	

    
    /**
     * The TextView and Button fields are reassigned on each getView call and hold only the most
     * recently bound row.
     */
    public class AdapterCityListClass extends ArrayAdapter<TUltraCity> {
    	private TextView CL_NAME;
 	   	private TextView OR_DISTANCE;
 	   	private TextView OR_LPSRC; 	   	
 	   	private Button OR_BUTTON_CALL;
 	   	
    	public AdapterCityListClass(Context context, int textViewResourceId){
            super(context, textViewResourceId);
        }  
        /**
         * Count and items come from pCityList rather than ArrayAdapter's own storage, so
         * notifyDataSetChanged after changing pCityList refreshes the list.
         */
        @Override
        public int getCount() {
     	   return pCityList.size();
        }

        @Override
        public TUltraCity getItem(int index) {
     	   return pCityList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is rebound in full below, including button visibility, so stale
            // values from another city are overwritten.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.simple_city_list_item, parent, false);
            }
            TUltraCity City = getItem(position);
            if (City != null) {
				CL_NAME=(TextView)row.findViewById(R.id.OR_TRACE);
			    CL_NAME.setText(City.NAME);
 
			    OR_LPSRC=(TextView)row.findViewById(R.id.OR_LPSRC);
			    OR_BUTTON_CALL=(Button)row.findViewById(R.id.OR_BUTTON_CALL);

			    OR_DISTANCE=(TextView)row.findViewById(R.id.OR_DISTANCE);
			    // Distances of 10000 or less show nothing; larger values show as whole km
			    // truncated, e.g. 12345 gives "12" followed by the km string.
			    if (City.distance>10000) {
					OR_DISTANCE.setText(Integer.toString((int)(City.distance/1000))+COTaxi_Activity_CityList_Class.this.getResources().getText(R.string.km).toString());
			    } else {
					OR_DISTANCE.setText("");
			    }
				
		    	//===== get LPSrc 
			    int LPSrcCount=0;
			    String sLPSrc="";
		    	// Joins the TaxiName of each LPSrc from every loaded taxi whose city list has this
		    	// city and whose Cities holds its key, giving e.g. "A, B" with LPSrcCount 2.
		    	for (int i=0; i<CSettings.UltraTaxi.size(); i++) {
		    		TUltraTaxi Obj=CSettings.UltraTaxi.get(i);
					if (Obj.isDataLoaded) {
				    	for (int j=0; j<Obj.CityList.Value.size(); j++) {
				    		if (City.KeyUltra==Obj.CityList.Value.get(j).KeyUltra) {
				    			boolean isCityAvailable=false;
				    			for (int C=0; C<Obj.Cities.size(); C++) {
				    				if (City.KeyUltra==Obj.Cities.get(C)) {
				    					isCityAvailable=true;
				    					break;
				    				}
				    			}				    			
				    			if ((isCityAvailable)&&(Obj.CityList.Value.get(j).LPSrc!=null)) {
				    				for (int qq=0; qq<Obj.CityList.Value.get(j).LPSrc.size(); qq++) {
				    					TLPSrc pLPSrc=Obj.CityList.Value.get(j).LPSrc.get(qq);
				    					if (sLPSrc.length()>0) {
				    						sLPSrc=sLPSrc+", ";
				    					}
				    					sLPSrc=sLPSrc+pLPSrc.TaxiName;
				    					LPSrcCount++;
				    				}
				    			}
				    		}
			    		}
					}
		    	}
		    	// No names yet shows the loading text; the call button appears only when exactly
		    	// one name was found.
		    	if (LPSrcCount==0) {
		    		OR_LPSRC.setText(COTaxi_Activity_CityList_Class.this.getResources().getText(R.string.loading).toString());
		    		OR_BUTTON_CALL.setVisibility(View.GONE);
		    	} else {
		    		OR_LPSRC.setText(sLPSrc);		    		
		    		if (LPSrcCount==1) {
			    		OR_BUTTON_CALL.setVisibility(View.VISIBLE);
		    		} else {
			    		OR_BUTTON_CALL.setVisibility(View.GONE);
		    		}
		    	}
				
		    	//===== set OnClickListener CLICK button
		    	if (OR_BUTTON_CALL.getVisibility()==View.VISIBLE) {
		    		// The tag stores the position because the row, and so the button, can be
		    		// reused for another city.
		    		OR_BUTTON_CALL.setTag(position);
		    		OR_BUTTON_CALL.setOnClickListener(new OnClickListener()				{
						@Override
						public void onClick(View v) {
							int myButtonID = (Integer) v.getTag();
					  		TUltraCity pCity=getItem(myButtonID);
					  		if ((pCity!=null)&&(pCity.LPSrc!=null)&&(pCity.LPSrc.size()!=0)) {
					  			// Calls through the first LPSrc of the merged city entry, not
					  			// through the names counted above.
					  			TLPSrc pLPSrc=pCity.LPSrc.get(0);
					  			//=============
								TUltraTaxi pUltraTaxi=CSettings.GetActiveUltraTaxi(pLPSrc.UltraKeyOrg);
								if (pUltraTaxi!=null) {
									// Stays 0 when the taxi has no active order.
									int iUniKeyWEB=0;
									//===== call operator
							  	  	TOrder FirstOrder=pUltraTaxi.OrdersList.getFirstActiveOrder(); 
							  	  	if (FirstOrder!=null) {
							  	  		iUniKeyWEB=FirstOrder.UniKeyWEB;
							  	  	}
							  	  	
							  	  	pUltraTaxi.SendOperatorPhoneCall(iUniKeyWEB,pUltraTaxi.isRobotClientToOperator);

									// In robot mode the server places the call and only a wait
									// message is shown; otherwise the phone dials WEBPhone itself.
									if (pUltraTaxi.isRobotClientToOperator) {
										CSettings.ShowMessage(COTaxi_Activity_CityList_Class.this.getResources().getText(R.string.PleaseWaitCall).toString(),COTaxi_Activity_CityList_Class.this);
									} else {
										boolean hasTelephony=true;
										TelephonyManager tm = (TelephonyManager)COTaxi_Activity_CityList_Class.this.getSystemService(Context.TELEPHONY_SERVICE); 
								    	if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								    		hasTelephony=false;
										} 
										if (hasTelephony) {
								    		String Phone=pLPSrc.WEBPhone;	
								    		// An empty phone number dials nothing and shows no
								    		// message.
								    		if (Phone.length()!=0) {
									    		Intent sIntent=new Intent("android.intent.action.CALL", Uri.parse("tel:"+Phone));						
												// The call screen is started as a new task.
												sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												try {
													startActivity(sIntent);
												} catch (ActivityNotFoundException ActivityException) {
													CSettings.ShowMessage("Error open Phone window !",COTaxi_Activity_CityList_Class.this);
												}							    			    									    			    					
								    		}
								    	//===== display
										} else {
									    	CSettings.ShowMessage(COTaxi_Activity_CityList_Class.this.getResources().getText(R.string.ErrorTelephonyNotAvailable).toString(),COTaxi_Activity_CityList_Class.this);
										}
									}
					  			}
					  		}
						}
		    		});		    		
		    	}					
            }
            return row;
        }
    }
    /**
     * Created in onCreate and notified by ReloadCityData.
     */
    AdapterCityListClass adapter; 
    
	/**
	 * For each entry of UltraCities, looks for a city of the same name, ignoring case, in each
	 * loaded taxi. The first match is copied; matches in later taxis only append copies of their
	 * LPSrc entries. KeyUltra is taken from the global entry and UltraTaxi ends as the KEY of the
	 * last matching taxi. Cities found in no loaded taxi are left out.
	 */
	private void ReloadCityData() {
        pCityList.clear();
    	//===== build city list 
    	for (int C=0; C<CSettings.UltraCities.size(); C++) {
    		boolean isExists=false;
    		TUltraCity UC=null;
        	for (int i=0; i<CSettings.UltraTaxi.size(); i++) {
        		TUltraTaxi Obj=CSettings.UltraTaxi.get(i);
				if (Obj.isDataLoaded) {
		        	for (int j=0; j<Obj.CityList.Value.size(); j++) {
		        		TUltraCity pTaxiCity=Obj.CityList.Value.get(j);
		        		if (CSettings.UltraCities.get(C).NAME.equalsIgnoreCase(pTaxiCity.NAME)==true) {
		        	    	if (UC==null) {
		        	    		UC=new TUltraCity(pTaxiCity);
		        	    	} else {
		        	    		if (pTaxiCity.LPSrc!=null) {
		    	    				for (int ii=0; ii<pTaxiCity.LPSrc.size(); ii++) {
		    	    					TLPSrc pLPSrc=new TLPSrc(pTaxiCity.LPSrc.get(ii));
		    	    					UC.LPSrc.add(pLPSrc);	    		    			
		    	    				}
		        	    		}
		        	    	}
		        			UC.KeyUltra=CSettings.UltraCities.get(C).KeyUltra;
		        			UC.UltraTaxi=Obj.KEY;
		        			// A zero latitude is treated as unset and replaced, together with the
		        			// longitude, from the global city.
		        			if (UC.LAT==0) {
		        				UC.LAT=CSettings.UltraCities.get(C).LAT;
		        				UC.LON=CSettings.UltraCities.get(C).LON;
		        			}
			        		isExists=true;
			        		break;
		        		}
		        	}
				}
        	}
    		if (isExists==true) {
    			pCityList.add(UC);
    		}
    	}
		//===== map
    	if ((CSettings.LastLat!=0)&&(CSettings.LastLon!=0)) {
	        SortByDistance(CSettings.LastLat,CSettings.LastLon);
    	}
        adapter.notifyDataSetChanged();
	}

    /**
     * Null whenever no receiver is registered; onResume and onPause keep this in step.
     */
    private BroadcastReceiver BrReceiver= null;    
    @Override
    protected void onPause() {
        super.onPause();
    	CSettings.PrintDebug("====>onPause COTaxi_Activity_CityList_Class");      
        // Cleared so that nothing treats this activity as the top one while it is paused.
        CSettings.currentOnTopActivity = null;
        
    	if (BrReceiver!=null) {
    		// Unregistering and nulling here makes the next onResume register again and rebuild
    		// the list.
    		this.unregisterReceiver(BrReceiver);
    		BrReceiver=null;
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        CSettings.currentOnTopActivity = this;
    	CSettings.PrintDebug("====>onResume COTaxi_Activity_CityList_Class");      

        //===== Broadcast receiver
		IntentFilter filter = new IntentFilter();
        filter.addAction("TCPMsg");
    	// The list is rebuilt when the receiver is registered, once per resume, and on GETCITY.
    	if (BrReceiver==null) {
    	    BrReceiver = new BroadcastReceiver(){
    	        @Override
    	        public void onReceive(Context arg0, Intent intent) {
    		        String action = intent.getAction();   
    	            if (action.equals("TCPMsg")) {
    	            	// A GETCITY message rebuilds the list from the taxis loaded so far.
    	            	if (intent.hasExtra("GETCITY")) {
    	            		ReloadCityData();
    	            	}
    	            }
    	        }
    	    }; 
    	    // Registration goes through CSettings and is undone in onPause.
    	    CSettings.RegisterReceiver(this, BrReceiver, filter);
	    	ReloadCityData();
    	    
    	}    
    }    

}
