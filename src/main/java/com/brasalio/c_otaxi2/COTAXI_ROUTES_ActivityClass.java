/*
 * Lists the routes stored on the active TUltraTaxi and lets the user pick one with a radio button
 * in each row. When the current order has UniKeyWEB equal to 0, OK writes the picked route's start
 * and end addresses into CSettings with SetCurrentAddress. Otherwise OK is hidden and the list is
 * for viewing only. RoutesList is filled once in onCreate, and the adapter reads it directly. The
 * static athis points to the live screen and is set to null on every way out.
 */
package com.brasalio.c_otaxi2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class COTAXI_ROUTES_ActivityClass extends Activity  {
	/**
	 * Set in onCreate and set back to null by OK, Close, back and onDestroy, so code that reads it
	 * sees null once the screen is closing.
	 */
	public static COTAXI_ROUTES_ActivityClass athis = null;
    /**
     * The adapter's getCount and getItem read this list, not ArrayAdapter's own storage, so the
     * adapter is never given items.
     */
    public List<TRoute> RoutesList = null;
    private ListView RoutesListView = null;
    TRoutesAdapter adapter;    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	athis = this;
        if (CSettings.isFullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.routes_list_view);
        
        RoutesListView = (ListView) findViewById(R.id.RoutesListView);
        RoutesList = new ArrayList<TRoute>();
        // Runs before the adapter is attached, because the list view asks getCount for
        // RoutesList's size as soon as the adapter is set.
        FillRoutesList();
        adapter = new TRoutesAdapter(getApplicationContext(), R.layout.simple_route_list_item);
        RoutesListView.setAdapter(adapter);
        
		Button RoutesButtonListOK = (Button) findViewById(R.id.RoutesButtonListOK);
		
		TOrder CurrentOrder = CSettings.SelectCurrentOrder();
		// If there is no current order, or its UniKeyWEB is not 0, the OK button is hidden and no
		// route can be applied.
		if (CurrentOrder != null && CurrentOrder.UniKeyWEB == 0) {
			RoutesButtonListOK.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// mSelectedPosition stays -1 until a row's radio button is tapped, so tapping
					// OK with no selection only shows a toast.
					if (adapter.mSelectedPosition == -1) {
						Toast toast = Toast.makeText(getApplicationContext(),getResources().getText(R.string.SelectRoute).toString(), Toast.LENGTH_SHORT);
						toast.show();
					} else {
						TRoute SelectedRoute = adapter.getItem(adapter.mSelectedPosition);
						// The start address is passed with 0 and the destination with 1; the
						// screen then closes.
						CSettings.SetCurrentAddress(SelectedRoute.AddressFrom,0);
						CSettings.SetCurrentAddress(SelectedRoute.AddressTo,1);
						athis = null;
						finish();
					}
				}
			});
		} else  {
			RoutesButtonListOK.setVisibility(View.GONE);
		}
		
		Button RoutesButtonListClose = (Button) findViewById(R.id.RoutesButtonListClose);
		RoutesButtonListClose.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				athis = null;
				finish();
			}
		});
    }    
   
	@Override
	protected void onDestroy() {
		super.onDestroy();
		athis = null;
	}

    @Override
    public void onBackPressed() {
    	athis = null;
        // Finishes directly without calling super, after clearing athis.
        finish();                         
    }    
    
	@Override
    protected void onPause() {
		super.onPause();
		CSettings.PrintDebug("====>onPause COTAXI_ROUTES_ActivityClass");	
		// currentOnTopActivity points to this screen only between onResume and onPause.
		CSettings.currentOnTopActivity = null;
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		CSettings.currentOnTopActivity = this;
		CSettings.PrintDebug("====>onResume COTAXI_ROUTES_ActivityClass");		
    }
	
	/**
	 * When GetActiveUltraTaxi returns null, the list stays empty and the screen shows no rows.
	 */
	private void FillRoutesList() {
 	   TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
 	   
 	   
 	   if (pUltraTaxi != null) {
 		   RoutesList.clear();
 		   // Reads under the Routes list's monitor, so code that synchronizes on the same list
 		   // cannot run during the loop. Each entry becomes a new TRoute built from new TAddress
 		   // objects and the order count.
 		   synchronized(pUltraTaxi.Routes) {
 			   for (int j=0;j<pUltraTaxi.Routes.size(); j++) {
 				   TRoute R = pUltraTaxi.Routes.get(j);
 				   RoutesList.add(new TRoute(new TAddress(R.AddressFrom), new TAddress(R.AddressTo), R.ORDER_COUNT));
 			   }
 		   }
 	   }  	  
	} 	
	
    /**
     * Keeps one selection across rows whose views are recycled. It stores both the selected
     * position and that row's radio button.
     */
    private class TRoutesAdapter extends ArrayAdapter<TRoute> {
    	private int mResourceId = 0;
    	private LayoutInflater mLayoutInflater;    	
    	/**
    	 * -1 means no route is selected; the OK handler checks for this value.
    	 */
    	private int mSelectedPosition = -1;
        /**
         * Button of the selected row, kept so it can be unchecked when another row is tapped.
         */
        private RadioButton mSelectedRB;
       	
         public TRoutesAdapter(final Context context, final int resourceId) {
            super(context, resourceId);
            mResourceId = resourceId;
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
        	return RoutesList.size();
        }

        @Override
        public TRoute getItem(final int position) {
            return RoutesList.get(position);
        }

        @SuppressLint("InflateParams") 
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder= null;
            View view = convertView;
            
            if (view == null) {           
                view = mLayoutInflater.inflate(mResourceId, parent, false);

                holder= new ViewHolder();

                holder.ROUTE_ORDER_COUNT = (TextView) view.findViewById(R.id.ROUTE_ORDER_COUNT);
                holder.ROUTE_RB = (RadioButton) view.findViewById(R.id.ROUTE_RB);

                holder.ROUTE_FROM_ADDRESS = (TextView) view.findViewById(R.id.ROUTE_FROM_ADDRESS);
                holder.ROUTE_TO_ADDRESS = (TextView) view.findViewById(R.id.ROUTE_TO_ADDRESS);
                holder.ROUTE_FROM_COORD_IMAGE = (ImageView) view.findViewById(R.id.ROUTE_FROM_COORD_IMAGE);
                holder.ROUTE_TO_COORD_IMAGE = (ImageView) view.findViewById(R.id.ROUTE_TO_COORD_IMAGE);
                
                view.setTag(holder);
            } else {
               holder= (ViewHolder) view.getTag();
            }            
            
            
            // The listener is set again on each bind because a recycled view may now show a
            // different position. Example: row 2 is selected and row 5 is tapped, so row 2's
            // button is unchecked and mSelectedPosition becomes 5.
            holder.ROUTE_RB.setOnClickListener(new View.OnClickListener() {	
    			@Override
    			public void onClick(View v) {
    				if (position != mSelectedPosition && mSelectedRB != null) {
                    	mSelectedRB.setChecked(false);
    				}		
    				mSelectedPosition = position;
                    mSelectedRB = (RadioButton)v;           				
    			}
    		});
         
            // A recycled view can carry an old checked state, so the state is reset from
            // mSelectedPosition on every bind.
            if (mSelectedPosition != position) {
            	holder.ROUTE_RB.setChecked(false);
            } else {
            	holder.ROUTE_RB.setChecked(true);
            	// When the selected row is shown in a different view, mSelectedRB moves to that
            	// view's button. Later taps then uncheck the button that is actually on screen.
            	if (mSelectedRB != null && holder.ROUTE_RB != mSelectedRB) {
            		mSelectedRB = holder.ROUTE_RB;
                }            	
            } 
           
            final TRoute CurrentRoute = getItem(position);
            
            holder.ROUTE_ORDER_COUNT.setText(getText(R.string.OrdersCount).toString() + ":" + Integer.toString(CurrentRoute.ORDER_COUNT));
            holder.ROUTE_FROM_ADDRESS.setText(CurrentRoute.AddressFrom.toString());
            holder.ROUTE_TO_ADDRESS.setText(CurrentRoute.AddressTo.toString());
           
            // The coordinate icon is shown only when the latitude is non-zero.
            if (CurrentRoute.AddressFrom.lat != 0) {
            	holder.ROUTE_FROM_COORD_IMAGE.setVisibility(View.VISIBLE);
            } else {
            	holder.ROUTE_FROM_COORD_IMAGE.setVisibility(View.GONE);
            }
            if (CurrentRoute.AddressTo.lat != 0) {
            	holder.ROUTE_TO_COORD_IMAGE.setVisibility(View.VISIBLE);
            } else {
            	holder.ROUTE_TO_COORD_IMAGE.setVisibility(View.GONE);
            }
            
            return view;
        }

        private class ViewHolder {
         TextView ROUTE_FROM_ADDRESS;
         ImageView ROUTE_FROM_COORD_IMAGE;
         TextView ROUTE_TO_ADDRESS;
         ImageView ROUTE_TO_COORD_IMAGE;
         TextView ROUTE_ORDER_COUNT;
         RadioButton ROUTE_RB;
        }
    }  
}
