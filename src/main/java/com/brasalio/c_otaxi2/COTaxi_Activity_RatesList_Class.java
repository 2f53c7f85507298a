/*
 * Lets the user choose a rate for the order currently displayed by the active TUltraTaxi, listing
 * the rates that object holds. The adapter reads pUltraTaxi.RateList.Value each time the list asks
 * for a count or a row. Tapping a row stores that rate's KEY in the displayed order's RateKey and
 * returns RESULT_OK. Reset stores 0 instead. Both run getPrice, which sends a GETPRICE request
 * through CSettings, and both close the screen. Close and Back return RESULT_CANCELED and leave
 * the order as it was.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import android.widget.Toast;

public class COTaxi_Activity_RatesList_Class extends Activity {

	TUltraTaxi pUltraTaxi = null;

	private ListView RequirementsListView = null;
	private AdapterRatesListClass adapter;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // Finishing before any view is built means the adapter, which reads pUltraTaxi without a
        // null check, is never created when there is no active object.
        pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if ( pUltraTaxi==null ) {
        	finish();
        	return;
        }

    	if (CSettings.isFullScreen) {
            // Android requires requestWindowFeature to run before setContentView, so this block
            // must stay above it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
        
        setContentView(R.layout.rates_list_view);
        
		RequirementsListView = (ListView) findViewById(R.id.RatesListView);

		adapter = new AdapterRatesListClass(getApplicationContext(), R.layout.rate_list_item);
		
		RequirementsListView.setAdapter(adapter);
		
		RequirementsListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            	
            	TRate pRate = adapter.getItem(position);
            	
            	TOrder CurrentOrder = null;
            	if ( pUltraTaxi!=null ) {
                	CurrentOrder = pUltraTaxi.GetDisplayOrder();
            	}
            	
            	// With no displayed order the tap does nothing and the screen stays open.
            	if ( CurrentOrder!=null ) {
            		// Example: the order has RateKey 3 and the tapped rate has KEY 3, so no price
            		// request is made, but the result is still RESULT_OK and the screen closes.
            		boolean isRateChanged = CurrentOrder.RateKey!=pRate.KEY;
            		// The key is stored before getPrice runs, and getPrice fetches the same
            		// displayed order again.
            		CurrentOrder.RateKey = pRate.KEY;
            		if ( isRateChanged ) {
            			getPrice();
            		}
            		setResult(RESULT_OK);
            		COTaxi_Activity_RatesList_Class.this.finish();
                }
            	
            }
		});        

		Button RatesButtonListClose = (Button)findViewById(R.id.RatesButtonListClose);
        RatesButtonListClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	setResult(RESULT_CANCELED);
            	COTaxi_Activity_RatesList_Class.this.finish();
            }
        });

		Button RatesButtonListReset = (Button)findViewById(R.id.RatesButtonListReset);
        RatesButtonListReset.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	
            	TOrder CurrentOrder = null;
            	if ( pUltraTaxi!=null ) {
                	CurrentOrder = pUltraTaxi.GetDisplayOrder();
            	}

            	// Without a displayed order, Reset neither changes anything nor closes the screen.
            	if ( CurrentOrder!=null ) {
            		// Reset sets RateKey to 0, which the code uses for "no rate chosen", and
            		// always asks for a price.
            		CurrentOrder.RateKey = 0;
            		getPrice();
            		setResult(RESULT_OK);
            		COTaxi_Activity_RatesList_Class.this.finish();
                }
            }
        });

	}
	
	public void onBackPressed() {
		// Back behaves like the Close button.
		setResult(RESULT_CANCELED);
		COTaxi_Activity_RatesList_Class.this.finish();
	}

	// Asks for a price only for an order not yet sent that has at least two addresses
	private void getPrice() {
    	if ( pUltraTaxi!=null ) {
        	TOrder CurrentOrder = pUltraTaxi.GetDisplayOrder();
    		if ( CurrentOrder!=null && CurrentOrder.UniKeyWEB==0 ) {
    			if ( CurrentOrder.Address.size()>=2 ) {
    		    	String ErrorStr = CSettings.SendNewOrder("GETPRICE", this);
    	    		// An empty string means the request raised no error; any other text is shown
    	    		// briefly to the user.
    	    		if ( ErrorStr.length()>0 ) {
                		Toast.makeText(this, ErrorStr, Toast.LENGTH_SHORT).show();
    		    	}
    			}
    		}
    	}
	}
	
    /**
     * The constructor adds no items, so getCount and getItem are overridden to read the live rate
     * list instead of ArrayAdapter's own storage.
     */
    public class AdapterRatesListClass extends ArrayAdapter<TRate> {
    	private TextView rate_list_item_name;
    	private TextView rate_list_item_value;
    	
            public AdapterRatesListClass(Context context, int textViewResourceId) {
                    super(context, textViewResourceId);
            }
            
            @Override
            public int getCount() {
                    return pUltraTaxi.RateList.Value.size();
            }

            @Override
            public TRate getItem(int index) {
            	// Returns null for an empty list; with a count of 0 the list does not request rows
            	// anyway.
            	return pUltraTaxi.RateList.Value.size() == 0 ? null : pUltraTaxi.RateList.Value.get(index);
            }
               
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

            	View row = convertView;
                    if (row == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Passing parent with false gives the row its layout parameters without
                        // attaching it, since the ListView adds rows itself.
                        row = inflater.inflate(R.layout.rate_list_item, parent, false);
                    }
                    
                    TRate pRate = getItem(position);
                    if (pRate == null) {
                            row = null;
                    } else {
                            // These fields are overwritten on every call and only refer to the row
                            // bound last.
                            rate_list_item_name = (TextView) row.findViewById(R.id.rate_list_item_name);
                            rate_list_item_name.setText(pRate.Name);
                            rate_list_item_value = (TextView) row.findViewById(R.id.rate_list_item_value);
                            rate_list_item_value.setText(pRate.Comments);
                    }

                    return row;
            }

    }

}
