/*
 * The screen lets the user enter a phone number on an on-screen keypad or pick one from contacts,
 * then texts that number a download link. Each key press edits DisplayPhoneNumber, and
 * UpdateScreen copies it into the number view. OK strips spaces and dashes, validates the number
 * with CSettings.CheckPhoneNumber, builds the message from a server URL plus getURLparams, and
 * asks for confirmation. On yes, sendSMS hands the text to SmsManager and a lazily registered
 * receiver reports the outcome, closes the progress dialog and finishes the screen on success.
 * While resumed, this screen is published as CSettings.currentOnTopActivity.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class COTAXI_Activity_RECOMMEND extends AppCompatActivity implements
		View.OnClickListener{
    /**
     * Request code passed to startActivityForResult for the contact picker and matched again in
     * onActivityResult.
     */
    final int PICK_CONTACT = 1;
	private Button POPUP_RECOMMEND_BUTTON_1=null;
	private Button POPUP_RECOMMEND_BUTTON_2=null;
	private Button POPUP_RECOMMEND_BUTTON_3=null;
	private Button POPUP_RECOMMEND_BUTTON_4=null;
	private Button POPUP_RECOMMEND_BUTTON_5=null;
	private Button POPUP_RECOMMEND_BUTTON_6=null;
	private Button POPUP_RECOMMEND_BUTTON_7=null;
	private Button POPUP_RECOMMEND_BUTTON_8=null;
	private Button POPUP_RECOMMEND_BUTTON_9=null;
	private Button POPUP_RECOMMEND_BUTTON_0=null;
	private Button POPUP_RECOMMEND_BUTTON_PLUS=null;
	private Button POPUP_RECOMMEND_BUTTON_BACKSPACE=null;
    private Button POPUP_RECOMMEND_BUTTON_PHONEBOOK=null;
	private Button POPUP_RECOMMEND_BUTTON_OK=null;
    private TextView POPUP_OR_PHONE_NUMBER=null;
    /**
     * Number being built: it starts empty, each key appends one character, backspace drops the
     * last one, and a picked contact replaces it entirely.
     */
    private String DisplayPhoneNumber ="";
    /**
     * Null until the first sendSMS call that gets a pending intent registers it, and null again
     * after onDestroy unregisters it.
     */
    private BroadcastReceiver BrReceiver = null;
    /**
     * At most one progress dialog is tracked; showProgressDialog replaces any earlier one and
     * dismissProgressDialog clears the field.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen mode is a shared setting and is applied to this window before its layout is
        // set.
        if (CSettings.isFullScreen)
        {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }   
        this.setContentView(R.layout.recommend);
		
		// Every button uses this activity as its click listener, and onClick tells them apart by
		// view id.
		POPUP_RECOMMEND_BUTTON_1 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_1);
		POPUP_RECOMMEND_BUTTON_1.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_2 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_2);
		POPUP_RECOMMEND_BUTTON_2.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_3 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_3);
		POPUP_RECOMMEND_BUTTON_3.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_4 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_4);
		POPUP_RECOMMEND_BUTTON_4.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_5 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_5);
		POPUP_RECOMMEND_BUTTON_5.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_6 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_6);
		POPUP_RECOMMEND_BUTTON_6.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_7 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_7);
		POPUP_RECOMMEND_BUTTON_7.setOnClickListener(this); 	 
		POPUP_RECOMMEND_BUTTON_8 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_8);
		POPUP_RECOMMEND_BUTTON_8.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_9 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_9);
		POPUP_RECOMMEND_BUTTON_9.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_0 = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_0);
		POPUP_RECOMMEND_BUTTON_0.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_PLUS = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_PLUS);
		POPUP_RECOMMEND_BUTTON_PLUS.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_BACKSPACE = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_BACKSPACE);
    	POPUP_RECOMMEND_BUTTON_BACKSPACE.setOnClickListener(this);
        POPUP_RECOMMEND_BUTTON_PHONEBOOK = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_PHONEBOOK);
        POPUP_RECOMMEND_BUTTON_PHONEBOOK.setOnClickListener(this);
		POPUP_RECOMMEND_BUTTON_OK = (Button)this.findViewById(R.id.POPUP_RECOMMEND_BUTTON_OK);
	   	POPUP_RECOMMEND_BUTTON_OK.setOnClickListener(this);
		POPUP_OR_PHONE_NUMBER = (TextView)this.findViewById(R.id.POPUP_OR_PHONE_NUMBER);
        // Shows the initial empty number. It must come after the text view lookup, because
        // UpdateScreen writes through that field.
        UpdateScreen();

        // The home arrow is handled in onOptionsItemSelected, which routes it to onBackPressed.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SENT receiver stays registered while the screen is paused, so a result that
		// arrives then still closes the dialog. It is unregistered when the screen is destroyed.
		if (BrReceiver != null)
		{
			unregisterReceiver(BrReceiver);
			BrReceiver = null;
		}
	}
	
    @Override
    public void onBackPressed() 
    {
    	// Back simply finishes the screen without calling the superclass, so any entered number is
    	// discarded.
    	finish();
    }
    
    @Override
    protected void onPause() 
    {
         super.onPause();
         if (CSettings.isPrintDebug)CSettings.PrintDebug("====>onPause COTAXI_Activity_RECOMMEND");
         // While paused the shared pointer is null; onResume sets it back to this activity.
         CSettings.currentOnTopActivity = null;
    }
    
    @Override
     protected void onResume() 
    {
         super.onResume();
         CSettings.currentOnTopActivity = this;
         if (CSettings.isPrintDebug)CSettings.PrintDebug("====>onResume COTAXI_Activity_RECOMMEND");
    }
    
     
	@Override
	public void onClick(View v) 
	{
		// Digit and plus keys append to the number and refresh; for example, pressing 1, 2 and
		// then plus gives "12+".
		switch(v.getId())
		{
		case R.id.POPUP_RECOMMEND_BUTTON_1:
			DisplayPhoneNumber += "1";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_2:
			DisplayPhoneNumber += "2";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_3:
			DisplayPhoneNumber += "3";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_4:
			DisplayPhoneNumber += "4";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_5:
			DisplayPhoneNumber += "5";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_6:
			DisplayPhoneNumber += "6";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_7:
			DisplayPhoneNumber += "7";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_8:
			DisplayPhoneNumber += "8";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_9:
			DisplayPhoneNumber += "9";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_PLUS:
			DisplayPhoneNumber += "+";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_0:
			DisplayPhoneNumber += "0";
			UpdateScreen();
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_BACKSPACE:
			// On an empty number backspace does nothing and skips the refresh; "123" becomes "12".
			if (DisplayPhoneNumber.length() > 0)
			{
				DisplayPhoneNumber = DisplayPhoneNumber.substring(0, DisplayPhoneNumber.length() - 1);
				UpdateScreen();
			}
			break;
		case R.id.POPUP_RECOMMEND_BUTTON_PHONEBOOK:
			{
	            // setType clears the data URI given to the constructor, so the pick is made by
	            // MIME type alone and asks for a phone-number row. The URI of that row is what
	            // onActivityResult queries for the NUMBER column.
	            Intent intent = new Intent(Intent.ACTION_PICK,
	                    ContactsContract.Contacts.CONTENT_URI);
	          intent.setType("vnd.android.cursor.dir/phone_v2");
	            startActivityForResult(intent, PICK_CONTACT);
			}
			break;		
		case R.id.POPUP_RECOMMEND_BUTTON_OK:
			{
				// pUltraTaxi may be null. It is passed on unchanged to CheckPhoneNumber, the
				// source lookup below is skipped, and getURLparams then adds only its base
				// parameters.
				TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                
				// Separators are removed before the check and the send; "+7 900-12" becomes
				// "+790012".
				final String PhoneNumber = DisplayPhoneNumber.replaceAll(" ","").replaceAll("-","");
				// When the check fails nothing more happens here, and the keypad stays open for
				// correction.
				boolean idCheckPhoneNumber = CSettings.CheckPhoneNumber(PhoneNumber, pUltraTaxi, this);
				if (idCheckPhoneNumber)
				{
                    // Global defaults are taken first. A non-empty URL or pattern from the current
                    // city's source then overrides each one on its own.
                    String RECOMMENDSERVERURL = CSettings.RECOMMENDSERVERURL;
                    String WEB_SMS_DOWNLOAD_PATTERN = CSettings.WEB_SMS_DOWNLOAD_PATTERN;
                    TLPSrc pLPSrc = null;
                    if (pUltraTaxi != null) pLPSrc = pUltraTaxi.CityList.getLPSrcByKey(CSettings.PrefLPSrc, CSettings.PrefCity);
                    if (pLPSrc != null)
                    {
                        if (pLPSrc.RECOMMENDSERVERURL.length() > 0) RECOMMENDSERVERURL = pLPSrc.RECOMMENDSERVERURL;
                        if (pLPSrc.WEB_SMS_DOWNLOAD_PATTERN.length() > 0) WEB_SMS_DOWNLOAD_PATTERN = pLPSrc.WEB_SMS_DOWNLOAD_PATTERN;
                    }
                    
                    // Without a server URL no link can be built, so a toast is shown and the break
                    // leaves the switch before any dialog appears.
                    if (RECOMMENDSERVERURL.length() == 0){
                        Toast.makeText(getApplicationContext(),
                                getResources().getText(R.string.ErrorSendSMS).toString(), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Every "%URL" in the pattern becomes the server URL followed by the query.
                    // With pattern "Get it: %URL", URL U and number "+7900", the text starts "Get
                    // it: U?PH=7900&TY=5".
                    final String SMSText = WEB_SMS_DOWNLOAD_PATTERN.replaceAll("%URL",
                            RECOMMENDSERVERURL+getURLparams(PhoneNumber));
                    if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>>SendSMS TEXT:" + SMSText);
                    // The confirmation repeats the cleaned number. No closes the whole screen, not
                    // just the dialog.
                    final AlertDialog ADQuestionSend = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getText(R.string.Warning).toString())
                            .setMessage(getResources().getText(R.string.SendSMSDownloadLinkQuestion).toString()+" "+PhoneNumber+" ?")
                            .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // A false result means the send never started, so OK stays
                                    // enabled and no progress dialog is shown.
                                    boolean idSES = sendSMS(PhoneNumber, SMSText);
                                    if (idSES)
                                    {
                                        // OK is disabled so a second send cannot start while the
                                        // first is pending; a failed result enables it again. The
                                        // progress dialog cannot be cancelled and is dismissed only
                                        // by the SENT receiver.
                                        POPUP_RECOMMEND_BUTTON_OK.setEnabled(false);
                                        showProgressDialog(getResources().getText(R.string.PleaseWait).toString(), getResources().getText(R.string.SendingMessage).toString());
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getText(R.string.No).toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).create();

                    ADQuestionSend.show();
				}
				
			}
			break;		
		}
	}
    
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	    // Cancelled picks and other request codes are ignored, and the current number stays as it
	    // is.
	    if (resultCode == Activity.RESULT_OK) {
	    	if (reqCode == PICK_CONTACT) 
	    	{
	    		  Uri contactData = data.getData();
	    		  String[] projection = { 
	    	        	ContactsContract.Contacts.DISPLAY_NAME,
	    	        	ContactsContract.CommonDataKinds.Phone.NUMBER,
	    	            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
	    	      	};
	    		  
	    	      // Only the NUMBER column of the first row is read; the other projected columns
	    	      // are not used.
	    	      Cursor c =  getContentResolver().query(contactData, projection, null, null, null);
	    	      c.moveToFirst();

	    	      int phoneNumberIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	    	      String phoneNumber = c.getString(phoneNumberIdx);
	    	      c.close();
	    	      // The picked number is cleaned the same way as on OK. An empty result leaves the
	    	      // current entry unchanged.
	    	      phoneNumber = phoneNumber.replaceAll(" ","").replaceAll("-","");
	    	      if (phoneNumber.length() > 0)
	    	      {
	    	    	  DisplayPhoneNumber = phoneNumber;
	    	    	  UpdateScreen();
	    	      }
	    	}
	    }
	} 
	
	/**
	 * Returns true once the text has been handed to SmsManager, not when it has been sent. The
	 * real outcome arrives later as a SENT broadcast to BrReceiver. Returns false if no pending
	 * intent can be made or SmsManager rejects the arguments.
	 */
	private boolean sendSMS(String phoneNumber, String message)
    {        
        boolean res = true;
        String SENT = "SMS_SENT";

        // Request code 0 and flags 0 make a broadcast for the action "SMS_SENT". A null result
        // makes the method return false before anything is registered or sent.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
            new Intent(SENT), 0);

        if (sentPI == null){
            if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>>SendSMS error PendingIntent message="+message);
            res=false;
        }else
        {
            if (BrReceiver == null)
            {
                //---when the SMS has been sent---
                BrReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context arg0, Intent arg1) 
                    {
                        // The result code is set by the SMS layer for the broadcast. Success
                        // dismisses the progress dialog, shows a toast and finishes the screen.
                        // Each error code shows a labelled error toast and keeps the screen open.
                        switch (getResultCode())
                        {
                            case Activity.RESULT_OK: 
                                    if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>>SendSMS sent");
                                    dismissProgressDialog();
                                    Toast.makeText(getBaseContext(), getResources().getText(R.string.SendSMSSuccess).toString(),
                                            Toast.LENGTH_SHORT).show();
                                    finish();
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE: 
                                if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>>SendSMS Generic failure");
                                dismissProgressDialog();
                                Toast.makeText(getBaseContext(), getResources().getText(R.string.ErrorSendSMS).toString()+" <Generic failure>",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE: 
                                if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>>SendSMS No service");
                                dismissProgressDialog();
                                Toast.makeText(getBaseContext(), getResources().getText(R.string.ErrorSendSMS).toString()+" <No service>",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU: 
                                if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>>SendSMS Null PDU");
                                dismissProgressDialog();
                                Toast.makeText(getBaseContext(), getResources().getText(R.string.ErrorSendSMS).toString()+" <Null PDU>",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF: 
                                Toast.makeText(getBaseContext(), getResources().getText(R.string.ErrorSendSMS).toString()+" <Radio off>",
                                        Toast.LENGTH_SHORT).show();
                                dismissProgressDialog();
                                if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>>SendSMS Radio off");
                                break;
                            default:
                                dismissProgressDialog();
                                Toast.makeText(getBaseContext(), getResources().getText(R.string.ErrorSendSMS).toString(),
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                        // After a failed send OK is enabled again, so the user can retry.
                        if (getResultCode() != Activity.RESULT_OK) POPUP_RECOMMEND_BUTTON_OK.setEnabled(true);
                    }
                };
                // The receiver is created and registered only while BrReceiver is null. It stays
                // registered until onDestroy, so a later send reuses it.
                CSettings.RegisterReceiver(this, BrReceiver, new IntentFilter(SENT));
            } 

            // SmsManager.getDefault sends through the device's default SMS subscription.
            SmsManager sms = SmsManager.getDefault();        
            if (CSettings.isPrintDebug) CSettings.PrintDebug("=========>>SendSMS length="+ Integer.toString(message.length()) +" message=" + message);
            try 
            {
                // divideMessage splits the text into parts that each fit one SMS. For example, 200
                // plain GSM characters become two parts, because a multipart segment holds 153
                // characters.
                ArrayList<String> parts = sms.divideMessage(message);
                int numParts = parts.size();
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                // Each part gets an "SMS_SENT" intent, and the result for each part is broadcast
                // separately. The receiver can therefore run once per part, and the first success
                // finishes the screen.
                for (int i = 0; i < numParts; i++) {
                    sentIntents.add(PendingIntent.getBroadcast(this, 0, new Intent(SENT),	0));
                }
                // The null service centre means the default one is used. Null delivery intents
                // mean no delivery reports are requested.
                sms.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
            } catch (IllegalArgumentException e) 
            {
                if (CSettings.isPrintDebug)CSettings.PrintDebug("=========>>SendSMS error "+e.getLocalizedMessage()+" message=" + message);
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.ErrorSendSMS).toString(), Toast.LENGTH_SHORT).show();
                res = false;
            }
        }
        return res;
    }    
	
	void UpdateScreen()
	{
		// Called after every change to DisplayPhoneNumber so the view always matches it.
		POPUP_OR_PHONE_NUMBER.setText(DisplayPhoneNumber);
	}
	
    //обработчик нажатия на кнопку в ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home arrow behaves like back. Any other item goes to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                result = true;
            } break;        
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    
    /**
     * Builds the query appended to the server URL. With number "+7900", PrefKEYUltra 3,
     * PrefCityUltra 4, an empty promo code, PrefCity 5 and PrefLPSrc 6, it returns
     * "?PH=7900&TY=5&UK=3&CU=4&CK=5&TS=6". Without an active taxi entry only PH and TY are
     * present.
     */
    String getURLparams(final String PhoneNumber)
    {
        // Only plus signs are removed from the number. The parameter values are appended as they
        // are, without encoding.
        String res = "?PH="+PhoneNumber.replace("+","");
        res = res + "&TY=5";
        final TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
    	if (pUltraTaxi != null)
    	{
    		res = res+ "&UK="+Integer.toString(CSettings.PrefKEYUltra);
    		res = res+ "&CU="+Integer.toString(CSettings.PrefCityUltra);
    		if (pUltraTaxi.PROMOCODE.length() > 0)
    		{
        		// The promo code parameter appears only when the active entry has a non-empty
        		// code.
        		res += "&PC="+pUltraTaxi.PROMOCODE;
    		}
    		res = res+ "&CK="+Integer.toString(CSettings.PrefCity);
    		res = res+ "&TS="+Integer.toString(CSettings.PrefLPSrc);
    	}    	
    	return res;
    }
    
    /**
     * Any earlier dialog is dismissed first, so only one is ever shown. Because it cannot be
     * cancelled, only dismissProgressDialog removes it.
     */
    private void showProgressDialog(String title, String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Safe to call when no dialog exists. The field is cleared only when a showing dialog is
        // dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }    
}
