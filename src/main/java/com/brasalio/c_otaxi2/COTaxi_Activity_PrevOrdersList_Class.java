/*
 * Lists the previous orders of the active TUltraTaxi chosen by CSettings.PrefKEYUltra, and
 * finishes at once if there is none. The adapter reads pUltraTaxi.PrevOrdersList.Value directly,
 * so the notifyDataSetChanged in onResume shows changes made while another screen was on top, such
 * as a review saved in COTaxi_Activity_REVIEW_Class. Each order with a non-zero UniKeyWEB gets a
 * review button that opens the review screen for that order. Cancel and back both return
 * RESULT_CANCELED.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

public class COTaxi_Activity_PrevOrdersList_Class extends Activity {

    AdapterPrevOrdersListClass adapter;
    /**
     * Set once in onCreate; every adapter method reads the order list through it.
     */
    TUltraTaxi pUltraTaxi = null;
    private ListView ListViewA = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
		if ( pUltraTaxi==null ) {
			finish();
		} else {
				
			if (CSettings.isFullScreen) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
	
			setContentView(R.layout.simple_list_view);
	
			ListViewA = (ListView) findViewById(R.id.ListViewA);
			
			adapter = new AdapterPrevOrdersListClass(getApplicationContext(),R.layout.simple_list_view);
			ListViewA.setAdapter(adapter);
			
			
			Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
			ButtonListCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
				
		}	// if ( pUltraTaxi==null ) {
	}	//public void onCreate

	
	/**
	 * Back gives the same RESULT_CANCELED as the cancel button.
	 */
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
        if ( CSettings.isPrintDebug ) CSettings.PrintDebug("====>onBackPressed COTaxi_Activity_PrevOrdersList_Class");
		finish();
	}
	

	@Override
	protected void onResume () {
		super.onResume();
		// Marks this screen as the one in front for code that reads
		// CSettings.currentOnTopActivity.
		CSettings.currentOnTopActivity = this;
		
        if ( CSettings.isPrintDebug ) CSettings.PrintDebug("====>onResume COTaxi_Activity_PrevOrdersList_Class");

        // Rebinds rows on each return, so a review just entered makes that order's rating bar
        // appear.
        adapter.notifyDataSetChanged();
	}
	
	

    /**
     * ArrayAdapter whose count and items come from the taxi's PrevOrdersList rather than its own
     * storage.
     */
    public class AdapterPrevOrdersListClass extends ArrayAdapter<TOrder> {
    	
        public AdapterPrevOrdersListClass(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
	 
		@Override
		public int getCount() {
			return pUltraTaxi.PrevOrdersList.Value.size();
		}

		@Override
		public TOrder getItem(int index) {
			// An empty order list gives null instead of an index error.
			if ( pUltraTaxi.PrevOrdersList.Value.size()==0 ) return null;
			return pUltraTaxi.PrevOrdersList.Value.get(index);
		}
        
		private TextView OR_FULLTRACE;
		private TextView OR_DATE;
		private TextView OR_PRICE;
		private ImageView OR_icon;
		private RatingBar OR_RATING;
		private Button OR_BUTTON_REVIEW;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {   
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.simple_order_list_item, parent, false);
            }

        	TOrder Order = getItem(position);
        	if ( Order==null ) {
        		row=null;
        	} else {
        		
			OR_DATE = (TextView) row.findViewById(R.id.OR_DATE);
			OR_DATE.setText(Order.DateCreate);
			
			OR_FULLTRACE = (TextView) row.findViewById(R.id.OR_FULLTRACE);
			OR_FULLTRACE.setText(Order.FullTrace);

			OR_PRICE = (TextView) row.findViewById(R.id.OR_PRICE);
			// The price is shown only when it converts to a non-zero float, so "0" or "0.00"
			// leaves the field empty.
			if ( CSettings.StrToFloat(Order.Price)!=0.0f ) {
				OR_PRICE.setText(Order.Price);
			} else {
				OR_PRICE.setText("");
			}
			
			OR_RATING = (RatingBar) row.findViewById(R.id.OR_RATING);
			// The rating bar depends on ReviewText: an order with a rating but no text shows no
			// rating.
			if ( Order.ReviewText.length()>0 ) {
				OR_RATING.setVisibility(View.VISIBLE);
				OR_RATING.setRating(Order.ReviewRating);
			} else {
				OR_RATING.setVisibility(View.GONE);
			}
			
			OR_icon = (ImageView) row.findViewById(R.id.OR_icon);
			// isPredvZakaz orders get the time icon, all others the car icon.
			if (Order.isPredvZakaz) {
				OR_icon.setImageResource(R.drawable.time);
			} else {
				OR_icon.setImageResource(R.drawable.small_car);
			}
			
			
			//reviews
			OR_BUTTON_REVIEW = (Button)row.findViewById(R.id.OR_BUTTON_REVIEW);
			// The review screen ends at once for UniKeyWEB 0, so those orders get no review
			// button.
			if ( Order.UniKeyWEB==0 ) {
				OR_BUTTON_REVIEW.setVisibility(View.GONE);
			} else {
				OR_BUTTON_REVIEW.setVisibility(View.VISIBLE);
				// The click handler looks the order up by this tag, so a recycled button acts on
				// the row it was last bound to.
				OR_BUTTON_REVIEW.setTag(position);
				OR_BUTTON_REVIEW.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				        int myButtonID = (Integer)v.getTag();
				        TOrder Order = getItem(myButtonID);
				        if ( Order!=null ) {
				        	Bundle mBundleId = new Bundle();
				        	// COTaxi_Activity_REVIEW_Class reads this key to find the order in the
				        	// same PrevOrdersList.
				        	mBundleId.putInt("UniKeyWEB", Order.UniKeyWEB);
			                Intent i = new Intent( 
			                			COTaxi_Activity_PrevOrdersList_Class.this,
			                			COTaxi_Activity_REVIEW_Class.class);
			                i.putExtras(mBundleId);
			                startActivity(i);
				        }
				    }
				});				
			}
        	}
			
            return row;
        }
    }

}
