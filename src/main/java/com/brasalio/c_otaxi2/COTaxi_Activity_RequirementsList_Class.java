/*
 * Lets the user tick taxi requirements from the active TUltraTaxi's RequirementsList and, for
 * range requirements, enter a number. Taps change the Selected flag and Value directly on that
 * shared list's objects, so the edits stay there even when the screen is left with Back. A tap
 * that selects a range requirement opens a dialog whose OK button parses the text into Value.
 * Close adds every requirement, passed through the TRequirement constructor, to the displayed
 * order's RequirementsList after clearing it, and returns RESULT_OK. Back returns RESULT_CANCELED
 * and does not touch the order's list. The adapter reads the live list for every count and row.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class COTaxi_Activity_RequirementsList_Class extends Activity {

	TUltraTaxi pUltraTaxi = null;

	private ListView RequirementsListView = null;
	private AdapterRequirementsListClass adapter;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // Finishing early means the adapter, which reads pUltraTaxi without a null check, is never
        // created when there is no active object.
        pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if ( pUltraTaxi==null ) {
        	finish();
        	return;
        }

    	if (CSettings.isFullScreen) {
            // requestWindowFeature has to run before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
        
        setContentView(R.layout.requirements_list_view);
        
		RequirementsListView = (ListView) findViewById(R.id.RequirementsListView);

		adapter = new AdapterRequirementsListClass(getApplicationContext(), R.layout.requirements_list_item);
		
		RequirementsListView.setAdapter(adapter);
		
		RequirementsListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            	
            	TRequirement pRequirement = adapter.getItem(position);
    			// The flag is flipped on the object in the shared list, then the list is redrawn
    			// so the checkbox icon matches.
    			pRequirement.Selected = !pRequirement.Selected;
    			adapter.notifyDataSetChanged();
            	
            	// The dialog opens only when the tap turns a range requirement on; turning it off
            	// keeps its last Value.
            	if ( pRequirement.isRangeValue && pRequirement.Selected ) {
            		ShowPopupWindowValue(position);
            	}
            }
		});        

		Button RequirementsButtonListClose = (Button)findViewById(R.id.RequirementsButtonListClose);
        RequirementsButtonListClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	TOrder CurrentOrder = null;
            	if ( pUltraTaxi!=null ) {
                	CurrentOrder = pUltraTaxi.GetDisplayOrder();
            	}
        		if ( CurrentOrder!=null ) {
        			// The wrapper's clear() runs first, then each requirement is appended to its
        			// Value list, selected ones and unselected ones alike.
        			CurrentOrder.RequirementsList.clear();
            		for(int i=0; i<pUltraTaxi.RequirementsList.Value.size(); i++) {
            			CurrentOrder.RequirementsList.Value.add( new TRequirement(pUltraTaxi.RequirementsList.Value.get(i)) );
            		}
        		}

        		// The result is RESULT_OK even when no displayed order was found and nothing was
        		// added.
        		setResult(RESULT_OK);
        		COTaxi_Activity_RequirementsList_Class.this.finish();
            }
        });

	}
	
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		COTaxi_Activity_RequirementsList_Class.this.finish();
	}

    /**
     * Builds a one-off dialog for the requirement at position, filled with its label and current
     * value. OK stores the parsed text and redraws the list; Cancel only closes, leaving the
     * requirement selected with its old value. The position is captured in POS so the OK handler
     * fetches the item again when clicked.
     */
    void ShowPopupWindowValue(int position) {
    	
    	final Dialog mValueDialog = new Dialog(COTaxi_Activity_RequirementsList_Class.this);
    	final TRequirement pRequirement = adapter.getItem(position);
        final int POS = position;

    	final RelativeLayout mValueDialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.popup_window_enter_value, null);
        
        TextView POPUP_LABEL_ENTER_VALUE = (TextView)mValueDialogView.findViewById(R.id.POPUP_LABEL_ENTER_VALUE);
    	// An empty ValueName falls back to the generic Value string resource.
    	if ( pRequirement.ValueName.length()==0 ) {
    		POPUP_LABEL_ENTER_VALUE.setText( getResources().getText(R.string.Value).toString() );
    	} else {
    		POPUP_LABEL_ENTER_VALUE.setText( pRequirement.ValueName );
    	}

    	EditText POPUP_EDITTEXT_VALUE = (EditText)mValueDialogView.findViewById(R.id.POPUP_EDITTEXT_VALUE);
    	// A Value of 0 shows as an empty field, so zero and no entry look the same.
    	if ( pRequirement.Value==0 ) {
    		POPUP_EDITTEXT_VALUE.setText( "" );
    	} else {
    		POPUP_EDITTEXT_VALUE.setText( CSettings.FloatToStr(pRequirement.Value,"#.##") );
    	}
        
    	Button POPUP_BUTTON_ENTER_VALUE_CANCEL = (Button)mValueDialogView.findViewById(R.id.POPUP_BUTTON_ENTER_VALUE_CANCEL);
    	POPUP_BUTTON_ENTER_VALUE_CANCEL.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	mValueDialog.dismiss();
                return;
            }
        });

        Button POPUP_BUTTON_ENTER_VALUE_OK = (Button)mValueDialogView.findViewById(R.id.POPUP_BUTTON_ENTER_VALUE_OK);
        POPUP_BUTTON_ENTER_VALUE_OK.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	EditText POPUP_EDITTEXT_VALUE = (EditText)mValueDialogView.findViewById(R.id.POPUP_EDITTEXT_VALUE);
        		String V = POPUP_EDITTEXT_VALUE.getText().toString();
            	final TRequirement pRequirement = adapter.getItem(POS);
            	// Whatever StrToFloat returns is stored without a range check.
            	pRequirement.Value = CSettings.StrToFloat(V);
    			adapter.notifyDataSetChanged();
            	mValueDialog.dismiss();
                return;
            }
        });

        // The title feature must be requested before the dialog's content view is set.
        mValueDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mValueDialog.setContentView(mValueDialogView);
        mValueDialog.show();
    }

    /**
     * As with rates, getCount and getItem are overridden to read the live requirement list, since
     * the constructor adds no items.
     */
    public class AdapterRequirementsListClass extends ArrayAdapter<TRequirement> {
    	private TextView requrements_list_item_name;
    	private TextView requrements_list_item_value;
    	private ImageView requrements_list_item_icon;
    	
            public AdapterRequirementsListClass(Context context, int textViewResourceId) {
                    super(context, textViewResourceId);
            }
            
            @Override
            public int getCount() {
                    return pUltraTaxi.RequirementsList.Value.size();
            }

            @Override
            public TRequirement getItem(int index) {
            	return pUltraTaxi.RequirementsList.Value.size() == 0 ? null : pUltraTaxi.RequirementsList.Value.get(index);
            }
               
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

            	View row = convertView;
                    if (row == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        row = inflater.inflate(R.layout.requirements_list_item, parent, false);
                    }
                    
                    TRequirement pRequirement = getItem(position);
                    if (pRequirement == null) {
                            // An empty requirement list gives a null row.
                            row = null;
                    } else {
                            requrements_list_item_name = (TextView) row.findViewById(R.id.requrements_list_item_name);
                            requrements_list_item_name.setText(pRequirement.RequireName);
                            
                            requrements_list_item_value = (TextView) row.findViewById(R.id.requrements_list_item_value);
                            // Non-range rows get an empty string so a recycled row does not keep
                            // text from the item it showed before.
                            if (pRequirement.isRangeValue) {
                            	String sRequirement = "";
                            	if ( pRequirement.ValueName.length()>0 ) {
                            		sRequirement += pRequirement.ValueName + " ";
                            	}
                            	if ( pRequirement.Value!=0 ) {
                            		// Example: ValueName "Seats" and Value 4 give "Seats 4"; Value
                            		// 2.5 alone gives "2.5"; a Value of 0 leaves only the name.
                            		sRequirement += new DecimalFormat("#.##").format(pRequirement.Value);
                            	}
                            	requrements_list_item_value.setText(sRequirement);
                            } else {
                            	requrements_list_item_value.setText("");
                            }
                            
                            requrements_list_item_icon = (ImageView) row.findViewById(R.id.requirements_list_item_icon);
                            // The icon is set in both branches so a recycled row never keeps the
                            // previous item's checkbox state.
                            if (pRequirement.Selected) {
                            	requrements_list_item_icon.setImageResource(R.drawable.checkbox_blue);
                            } else {
                            	requrements_list_item_icon.setImageResource(R.drawable.checkbox_blue_unchecked);	
                            }
                    }

                    return row;
            }

    }

}
