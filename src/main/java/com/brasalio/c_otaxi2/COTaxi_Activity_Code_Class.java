/*
 * Runs the screen where the user enters a phone number as login and an access code, asks the
 * server to send a code, and submits authorization for the active TUltraTaxi account. Button
 * clicks call methods on that shared account object, and the answers come back later as "TCPMsg"
 * broadcasts that the receiver built in onResume handles. Each path that sets or clears a password
 * writes Login and Password onto pUltraTaxi and stores them through AccountPasswordsList under the
 * account KEY. The receiver is registered in onResume and unregistered in onPause. The activity
 * finishes with RESULT_OK after a successful authorization and with RESULT_CANCELED on back or up.
 */
package com.brasalio.c_otaxi2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class COTaxi_Activity_Code_Class extends AppCompatActivity
	implements View.OnClickListener
{
	/**
	 * Set in onCreate and cleared in onDestroy; ShowAuthError and the receiver pass it as the
	 * context for messages and for saving settings.
	 */
	public static COTaxi_Activity_Code_Class thisActivity=null;
	
	private TextView LABEL_HELP=null;
	private TextView CODE_CITY_LABEL=null;	
	private EditText CODE_PROMO=null;
	private Button CODE_OK =null;
	private EditText CODE_LOGIN=null;
	private EditText CODE_PASSWORD=null;
	private Button CODE_GET=null; 
	/**
	 * Built lazily in onResume and set back to null in onPause, so every resume registers a fresh
	 * receiver.
	 */
	private BroadcastReceiver BrReceiver=null; 
	/**
	 * The account whose Login, Password and PHONE_IMEI this screen edits and then sends.
	 */
	private TUltraTaxi pUltraTaxi=null;	
	
	private BroadcastReceiver smsReceiver=null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		thisActivity=this;
		CSettings.PrintDebug("====>onCreate COTaxi_Activity_Code_Class");
		if (CSettings.isFullScreen)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		

		// With no active account the else branch is skipped, so no layout is set and the activity
		// only finishes.
		pUltraTaxi=CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
		if (pUltraTaxi==null) //СТРАННО!!!
		{
			finish();
		}
		else
		{

			setContentView(R.layout.enter_code);
			
			LABEL_HELP=(TextView) findViewById(R.id.LABEL_TAXI);//Пояснение
			
			// An empty stored password means no code has been obtained yet, so the hint tells the
			// user to request one.
			if (pUltraTaxi.Password.length()==0)
			{
			   LABEL_HELP.setText(getResources().getText(R.string.LabelGetCode).toString()); 
			}
			else
			{
				LABEL_HELP.setText(""); 
			}
			
			//Логин
			CODE_LOGIN=(EditText) findViewById(R.id.EDITTEXT_MOBILE_PHONE);
			// An empty login is prefilled from the device's own number, which may itself be empty.
			if (pUltraTaxi.Login.length()==0)
				CODE_LOGIN.setText(getMyPhoneNumber());
			else
				CODE_LOGIN.setText(pUltraTaxi.Login);
			
			//Пароль
			CODE_PASSWORD =(EditText) findViewById(R.id.EDITTEXT_ACCESS_CODE);			
			CODE_PASSWORD.setText(pUltraTaxi.Password);

			//Кнопка получения кода
			CODE_GET =(Button) findViewById(R.id.CODE_GET);
			CODE_GET.setOnClickListener(this);			
						
			//Кнопка OK
			CODE_OK =(Button) findViewById(R.id.CODE_OK);
			CODE_OK.setOnClickListener(this);	
			
		    CODE_PROMO=(EditText) findViewById(R.id.CODE_PROMO);
		    CODE_CITY_LABEL=(TextView) findViewById(R.id.CODE_CITY_LABEL);		    		
			// The promo field is hidden unless the account supports promo codes, and onClick reads
			// it only in that case.
			if (!pUltraTaxi.isPROMOCODE)
			{
				CODE_PROMO.setVisibility(View.GONE);
			}
			CODE_CITY_LABEL.setText(CSettings.getCurrentCityName()+" "+pUltraTaxi.CityList.getLPSrcNameByKey(CSettings.PrefLPSrc,CSettings.PrefCity));
			///Результат авторизации
			int RES=getIntent().getExtras().getInt("RES"); 
			if (RES!=0) ShowAuthError(RES,""); 
			
			ActionBar bar=getSupportActionBar();
			bar.setHomeButtonEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
		}	
	}
	
	/**
	 * For each of the codes 1, 2 and 3, restores the "get code" hint, shows that code's own
	 * message and stores an empty password under the current KEY and Login, so a rejected code is
	 * not kept; any other value changes nothing.
	 */
	void ShowAuthError(int RES	,String RESSTR)
	{
		if (RES==1)
		{
			LABEL_HELP.setText(getResources().getText(R.string.LabelGetCode).toString());
			CSettings.ShowMessage(getResources().getText(R.string.LabelNoPassword).toString(),thisActivity);				
			pUltraTaxi.Password="";
			CSettings.AccountPasswordsList.add(pUltraTaxi.KEY,pUltraTaxi.Login,pUltraTaxi.Password,CSettings.getIMEI(this));
		}
		if (RES==2)
		{
			LABEL_HELP.setText(getResources().getText(R.string.LabelGetCode).toString());
			CSettings.ShowMessage(getResources().getText(R.string.LabelPhoneNoExists).toString(),thisActivity);				
			pUltraTaxi.Password="";
			CSettings.AccountPasswordsList.add(pUltraTaxi.KEY,pUltraTaxi.Login,pUltraTaxi.Password,CSettings.getIMEI(this));
		}
		
		if (RES==3)
		{
			LABEL_HELP.setText(getResources().getText(R.string.LabelGetCode).toString());
			CSettings.ShowMessage(getResources().getText(R.string.LabelCodeIncorrect).toString(),thisActivity);				
			pUltraTaxi.Password="";
			CSettings.AccountPasswordsList.add(pUltraTaxi.KEY,pUltraTaxi.Login,pUltraTaxi.Password,CSettings.getIMEI(this));
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())		
		{
	         case R.id.CODE_GET: //Запрос на получение кода
	        	 String Phone=CODE_LOGIN.getText().toString();
	        	 String CODE_PROMO_TEXT="";
	        	 if (pUltraTaxi.isPROMOCODE)
	        	 {
	        	   CODE_PROMO_TEXT=CODE_PROMO.getText().toString();
	        	 }
	        	 // Nothing is sent when the number fails this check.
	        	 boolean idCheckPhoneNumber=CSettings.CheckPhoneNumber(Phone, pUltraTaxi,this);

	        	 if (idCheckPhoneNumber)
	        	 {
	        	   SendCodeRequest(Phone,CODE_PROMO_TEXT);
	  			   // After the request, focus moves to the code field with the cursor at its end,
	  			   // so the user can type the code right away.
	  			   CODE_PASSWORD.setFocusable(true);
	       			if (CODE_PASSWORD.isFocusable()||CODE_PASSWORD.isFocusableInTouchMode())
	       			{
	       			   CODE_PASSWORD.requestFocus();
	       			   CODE_PASSWORD.setSelection(CODE_PASSWORD.getText().length());
	       			}
	        	 }
	        	 break;
	        	 
             case R.id.CODE_OK: //Запрос авторизации    
            	 // Both fields must be non-empty; each failure shows a toast and leaves the
            	 // account untouched.
            	 Phone=CODE_LOGIN.getText().toString();
            	 if (Phone.length()==0)
            	 {
            		Toast.makeText(getApplicationContext(),getResources().getText(R.string.LabelNoPhone).toString(),Toast.LENGTH_SHORT).show();
            		break;
            	 }
            	 
            	 String Pwd=CODE_PASSWORD.getText().toString();
            	 if (Pwd.length()==0)
            	 {
            		Toast.makeText(getApplicationContext(),getResources().getText(R.string.LabelNoPassword).toString(),Toast.LENGTH_SHORT).show();
            		break;            		 
            	 }
            	 
            	 // The values are saved before SendAuth, because the result arrives later as a
            	 // GetAuthRes broadcast and is not returned by this call.
            	 pUltraTaxi.Login=Phone;
            	 pUltraTaxi.Password=Pwd;
				 pUltraTaxi.PHONE_IMEI=CSettings.getIMEI(this);
				 CSettings.AccountPasswordsList.add(pUltraTaxi.KEY,pUltraTaxi.Login,pUltraTaxi.Password,pUltraTaxi.PHONE_IMEI);
            	 pUltraTaxi.SendAuth();
    			 LABEL_HELP.setText(getResources().getText(R.string.Connecting).toString());
				 break;    	        	         	 
		}
	}
	
	/**
	 * Disables the request button; only a failed GetCodeRes enables it again, so after a
	 * successful request it stays off while the screen is open.
	 */
	void SendCodeRequest(String Phone,String Promo)
	{
	 pUltraTaxi.SendCodeRequest(Phone,Promo);
	 CODE_GET.setEnabled(false);		
	 LABEL_HELP.setText(getResources().getText(R.string.LabelWaitCode).toString());
	}
	
	@Override
	public void onBackPressed()
	{
	  setResult(RESULT_CANCELED);
	  this.finish();		
	}
	
	/**
	 * Tries the SIM line number first and falls back to the user's profile contact when the
	 * telephony service gives null or an empty string.
	 */
	private String getMyPhoneNumber()
	{
		  String RES="";
		  TelephonyManager mTelephonyMgr;
		  mTelephonyMgr = (TelephonyManager) 
		  getSystemService(Context.TELEPHONY_SERVICE);
		  if (mTelephonyMgr!=null) RES=mTelephonyMgr.getLine1Number();
		  if (RES==null) RES="";
		  if (RES.length()==0) RES=getNoFromContacts();
		  return RES;
	}

	private String getNoFromContacts() 
	{
	   String[] main_data=new String[]
	   {
	     ContactsContract.Contacts.Data.DATA1,
	     ContactsContract.Contacts.Data.IS_PRIMARY,
	     ContactsContract.Contacts.Data.DATA3,
	     ContactsContract.Contacts.Data.DATA2,
	     ContactsContract.CommonDataKinds.Phone.NUMBER,	     
	     ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
	     ContactsContract.Profile.PHOTO_URI,
	     ContactsContract.Contacts.Data.MIMETYPE
	   };
	    // Reads the phone-type data rows of the user's own profile, with primary entries sorted
	    // first.
	    Cursor cursor = getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
	        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), main_data,
	        ContactsContract.Contacts.Data.MIMETYPE + "=?",
	        new String[] 
	            {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
	            ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
	    if (cursor != null) 
	    {
	        // Only the first row is used, and index 4 is Phone.NUMBER in main_data; the cursor is
	        // closed on both paths, and the result is "" when there is no row.
	        if (cursor.moveToNext())
	        {
	            String number=cursor.getString(4);
	            cursor.close();
	            return number;
	        }
	        cursor.close();
	    }
	    return "";
	}
	protected void onDestroy() 
	{
		super.onDestroy();		
		thisActivity=null;
		CSettings.PrintDebug("====>onDestroy COTaxi_Activity_Code_Class");
	}
	@Override
	protected void onPause() 
	{
      super.onPause();
      CSettings.PrintDebug("====>onPause COTaxi_Activity_Code_Class");
      // Cleared here and set in onResume, so it only points to this screen while it is in the
      // foreground.
      CSettings.currentOnTopActivity=null;
      this.unregisterReceiver(BrReceiver);
      BrReceiver=null;	
      if (smsReceiver!=null)
      {
    	this.unregisterReceiver(smsReceiver);
      }
      smsReceiver=null;
    }
	
	@Override
    protected void onResume() 
	{
      super.onResume();
      CSettings.currentOnTopActivity=this;
      CSettings.PrintDebug("====>onResume COTaxi_Activity_Code_Class");
      IntentFilter filter= new IntentFilter();
      filter.addAction("TCPMsg");
      if (BrReceiver==null)
      {
       BrReceiver=new BroadcastReceiver()
       { 
          @Override
          public void onReceive(Context context, Intent intent) 
          {
            if (intent.getAction().equals("TCPMsg"))
            {             	
            	// Each branch returns, so an intent with several extras is handled once, in this
            	// order: GetCodeRes, then GetAuthRes, then GET_SMS_CODE.
            	if (intent.hasExtra("GetCodeRes"))
            	{              		  
            		 int RES=CSettings.StrToInt(intent.getStringExtra("GetCodeRes"));
            		 // 0 means the code request was accepted; any other value restores the hint
            		 // and enables the request button again so the user can retry.
            		 if (RES==0)
            		 {
            			 LABEL_HELP.setText(getResources().getText(R.string.LabelWaitCode).toString());
            			 Toast.makeText(getApplicationContext(),getResources().getText(R.string.LabelWaitCode).toString(),Toast.LENGTH_SHORT).show();
            		 }
            		 else
            		 {
            			 LABEL_HELP.setText(getResources().getText(R.string.LabelGetCode).toString());
            			 Toast.makeText(getApplicationContext(),getResources().getText(R.string.LabelNoPassword).toString(),Toast.LENGTH_SHORT).show();
            			 CODE_GET.setEnabled(true);
            		 }
            	     return; 
            	}
            	if (intent.hasExtra("GetAuthRes"))
            	{              		  
            		 int RES=CSettings.StrToInt(intent.getStringExtra("GetAuthRes"));
            		 String RESSTR=intent.getStringExtra("RESSTR");
            		 // On success the settings are saved and the activity closes with RESULT_OK;
            		 // error codes go to ShowAuthError, which clears the stored password.
            		 if (RES==0)
            		 {
            	        CSettings.saveSettings(thisActivity);	        
            		    COTaxi_Activity_Code_Class.this.setResult(RESULT_OK);
             			Toast.makeText(getApplicationContext(),getResources().getText(R.string.PhoneNumberConfirmed).toString(),Toast.LENGTH_SHORT).show();

            		    finish();
            		 }
            		 else
            		 {
            		   ShowAuthError(RES,RESSTR);
            		   
            		 }   
            		 return;
            	}
            	
            	//Пришёл текст СМС с кодом
            	if (intent.hasExtra("GET_SMS_CODE"))
            	{
            	  String SMSCode=intent.getStringExtra("GET_SMS_CODE");
            	  // An empty result means the SMS holds no usable code, and the message is
            	  // ignored.
            	  SMSCode=GetCodeFromSMS(SMSCode);
            	  if (SMSCode.length()>0)
            	  {
            		 String Phone=CODE_LOGIN.getText().toString();
            		 if (pUltraTaxi!=null)
            		 {
		            	 // Repeats the OK-button steps with the code taken from the SMS, but
		            	 // without checking the login field for emptiness.
		            	 pUltraTaxi.Login=Phone;
		            	 pUltraTaxi.Password=SMSCode;
		            	 CSettings.AccountPasswordsList.add(pUltraTaxi.KEY,pUltraTaxi.Login,pUltraTaxi.Password,CSettings.getIMEI(COTaxi_Activity_Code_Class.this));
		            	 pUltraTaxi.SendAuth();
		    			 LABEL_HELP.setText(getResources().getText(R.string.Connecting).toString());		    			 
            		 }            	  
            	  }
            	  return;
            	}
            }
          }
       };
       // Registration goes through CSettings.RegisterReceiver with the "TCPMsg" filter.
       CSettings.RegisterReceiver(this, BrReceiver, filter);
      }
      CSettings.PrintDebug("====>onResume2 COTaxi_Activity_Code_Class");
    }
	
	 //Код - последняя группа цифр в СМС, не короче 3 символов
	 private String GetCodeFromSMS(String SMS)
	 {
	  String CODE="";	
      boolean prevCharDigit=false; 
      // Example: "Code 4521, ref 77" builds 4521, resets at the 7, ends with "77", and then
      // returns "" because that group is under 3 digits; "Code: 123456." returns "123456".
      for (int i=0;i<SMS.length();i++)
      {
       char c=SMS.charAt(i);
       // Only the ASCII digits 0 to 9 count; any other character ends the current group.
       if (((c=='1')||(c=='2')||(c=='3')||(c=='4')||(c=='5')||(c=='6')||(c=='7')||(c=='8')||(c=='9')||(c=='0'))==false)
       {
    	  prevCharDigit=false;
    	  continue;
       }
       // A digit after a non-digit starts a new group, so only the last group survives.
       if (prevCharDigit==false) CODE="";
       CODE=CODE+Character.toString(c);
       prevCharDigit=true;
      }
      
      if (CSettings.isPrintDebug)
      {
       CSettings.PrintDebug("=========>>GetCodeFromSMS CODE length="+CODE.length());          
      }
      if (CODE.length()<3)CODE="";
      return CODE;
	 }

		@Override
		public boolean onOptionsItemSelected(MenuItem item) 
		{
		  boolean RES=false;
		  switch(item.getItemId())
		  {
		    // The up arrow behaves like back and finishes with RESULT_CANCELED.
		    case android.R.id.home:
		    {
		     onBackPressed();
		     RES=true;
		     break;
		    }
		  }
		  // Items not handled here go to the default handling.
		  if (!RES) RES=super.onOptionsItemSelected(item);
		  return RES;
		}	
	
}
