/*
 * Lets the user edit the text and star rating of one previous order, found by the UniKeyWEB extra
 * in the active taxi's PrevOrdersList. A zero key, no active taxi, or an unknown order ends the
 * screen at once. Confirming sends an ADDREVIEW command through the taxi's SendTCPCommand and
 * writes the values into the order object, which the previous-orders list shows when it resumes.
 * The static thisActivity holds the running instance from onCreate until onDestroy.
 */
package com.brasalio.c_otaxi2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;

public class COTaxi_Activity_REVIEW_Class extends AppCompatActivity implements android.view.View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
     */
    public static COTaxi_Activity_REVIEW_Class thisActivity = null;
    private TextView LABEL_TRACE = null;
    private Button CODE_RECOMMEND = null;
    private Button REVIEW_OK = null;
    private EditText REVIEW_TEXT = null;
    private RatingBar REVIEW_RATING = null;
    private int UniKeyWEB = 0;

    private TOrder Order = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;

        if (CSettings.isFullScreen) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.enter_review);

        // getInt gives 0 when the key is missing, which is treated as "no order" and closes the
        // screen.
        UniKeyWEB = getIntent().getExtras().getInt("UniKeyWEB");
        if (UniKeyWEB == 0) {
            finish();
        } else {
        	TUltraTaxi pUltraTaxi =  CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        	if ( pUltraTaxi!=null ) {
        		// Order stays null when no taxi is active, so both failures lead to the same
        		// finish.
        		Order = pUltraTaxi.PrevOrdersList.getOrderByKey(UniKeyWEB);
        	}
        	if ( Order==null ) {
                finish();
        	} else {
                LABEL_TRACE = (TextView) findViewById(R.id.LABEL_TRACE);
                LABEL_TRACE.setText(Order.FullTrace);
                
                REVIEW_TEXT = (EditText) findViewById(R.id.REVIEW_TEXT);
                REVIEW_TEXT.setText(Order.ReviewText);
                
                REVIEW_RATING = (RatingBar) findViewById(R.id.REVIEW_RATING);
                REVIEW_RATING.setRating(Order.ReviewRating);
                
                
                CODE_RECOMMEND = (Button) findViewById(R.id.CODE_RECOMMEND);
                CODE_RECOMMEND.setOnClickListener(this);
                REVIEW_OK = (Button) findViewById(R.id.CODE_OK);
                REVIEW_OK.setOnClickListener(this);
                
                // The up arrow reaches onOptionsItemSelected as android.R.id.home, which closes
                // the screen like back.
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);        		
        	}
        }
        
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }	    
    

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
		case R.id.CODE_OK :
			String TEXT = REVIEW_TEXT.getText().toString();

			// Empty text shows a message and keeps the screen open; text of only spaces counts as
			// non-empty.
			if ( TEXT.length()==0 ) {
				CSettings.ShowMessage(getResources().getText(R.string.LabelNoReview).toString(),this );
			} else {
	
				// The cast drops the fraction, so a 3.5-star rating is sent and stored as 3.
				int Rating = (int)REVIEW_RATING.getRating();
	
				TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
			    // The numbers are sent as JSON strings: for order 42 rated 4, the command holds
			    // "UniKeyWEB":"42" and "REVIEWRATING":"4".
			    if ( pUltraTaxi!=null ) { 
					// Backslashes and double quotes are removed from the text; JSONObject.quote
					// escapes line breaks and other control characters.
					pUltraTaxi.SendTCPCommand("{\"CMD\":\"ADDREVIEW\",\"UniKeyWEB\":\""+Integer.toString(Order.UniKeyWEB)+"\",\"REVIEWRATING\":\""+Integer.toString(Rating)+"\",\"REVIEWTEXT\":"+JSONObject.quote(TEXT.replace("\\", "").replace("\"", ""))+"}");
			    }
			    // The order is updated even when no taxi was active to send the command; the
			    // stored text keeps the backslashes and quotes that were left out of the command.
			    Order.ReviewRating = Rating;
			    Order.ReviewText = TEXT;
	
			    finish();
			}
            break;

        case R.id.CODE_RECOMMEND:
        	// The recommend screen opens on top, and this review screen stays open beneath it.
        	Intent i = new Intent( this, COTAXI_Activity_RECOMMEND.class );
        	startActivity(i);        		
            break;

        default:
            break;
        }


    }	
    

    
    public void onBackPressed() {
        finish();
    }      


    protected void onDestroy() {
        super.onDestroy();
        thisActivity = null;
    }
 
    
    
}
