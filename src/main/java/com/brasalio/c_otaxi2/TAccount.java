/*
 * Stores per-UltraTaxi login credentials in a list keyed by UltraTaxiKey, and each method locks on
 * that list. add inserts or overwrites an entry, getJSON serialises the list under the ULTRATAXI
 * key, and ParcePasswordsJSON reads the same format back through add.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TAccount {
	public List<TAccountItem> Value = null;
	TAccount()
	{
		Value = null;
		Value = new ArrayList<TAccountItem>();
	}		
	public void clear()
	{
		synchronized (Value)
		{
			Value.clear();
		}
	}
	/**
	 * Linear scan that returns the first entry whose key matches, or null.
	 */
	public TAccountItem get(int UltraTaxiKey)
	{
		synchronized (Value)
		{
			for(int i=0; i<Value.size(); i++)
			{
				if (UltraTaxiKey == Value.get(i).UltraTaxiKey)
					return Value.get(i);
			}
		}
		return null;
	}
	public Boolean check(int UltraTaxiKey)
	{
		synchronized (Value)
		{
			for(int i=0; i<Value.size(); i++)
			{
				if (UltraTaxiKey == Value.get(i).UltraTaxiKey)
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * The login, password and IMEI are escaped with JSONObject.quote.
	 */
	public String getJSON()
	{
		String PasswordsJSON = "{\"ULTRATAXI\":[";
		synchronized (Value)
		{
			for(int i=0; i<Value.size(); i++)
			{
				TAccountItem A = Value.get(i);
				// Commas go only between objects, so an empty list yields {"ULTRATAXI":[]}.
				if (i > 0) PasswordsJSON += ",";
				// KEY is written as a quoted string, which ParcePasswordsJSON reads with optString
				// and converts back with CSettings.StrToInt.
				PasswordsJSON += "{\"KEY\":\"" + Integer.toString(A.UltraTaxiKey) + "\",\"LOGIN\":" + JSONObject.quote(A.Login) + 
				",\"PASSWORD\":" + JSONObject.quote(A.Password) + ",\"PHONE_IMEI\":" + JSONObject.quote(A.PHONE_IMEI) + " }";
			}
		}
		PasswordsJSON += "]}";
		return PasswordsJSON;
	}
	/**
	 * An empty login is never stored, and an existing key has its entry updated rather than
	 * gaining a second one.
	 */
	public void add(int UltraTaxiKey, String Login, String Password, String PHONE_IMEI)
	{
			if (Login.length() == 0) return;
			if (check(UltraTaxiKey) == true)
			{
				synchronized (Value)
				{
					for(int i=0; i<Value.size(); i++)
					{
						TAccountItem A = Value.get(i);
						if (UltraTaxiKey == A.UltraTaxiKey)
						{
							A.Login = Login;
							A.Password = Password;
							A.PHONE_IMEI = PHONE_IMEI;
							break;
						}
					}
				}
			}
			else
			{
				synchronized (Value)
				{
					TAccountItem A = new TAccountItem();
					A.UltraTaxiKey = UltraTaxiKey;
					A.Login = Login;
					A.Password = Password;
					A.PHONE_IMEI = PHONE_IMEI;
					Value.add(A);
				}
			}
	}
	public void ParcePasswordsJSON(String JSON, String PhoneIMEI)
	{
		// An empty string is ignored; malformed JSON stops at the first bad row and keeps the rows
		// already added.
		if ( JSON.length() != 0)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(JSON);
				JSONArray jsonTAXI = jsonObject.getJSONArray("ULTRATAXI");
				for (int i=0; i<jsonTAXI.length(); i++)
				{
					JSONObject row = jsonTAXI.getJSONObject(i);
					// A missing KEY defaults to "0", so such a row is stored under key 0 if its
					// login is not empty.
					String KEY = row.optString("KEY", "0");
					String Login = row.optString("LOGIN", "");
					String Password = row.optString("PASSWORD", "");
					String PHONE_IMEI = row.optString("PHONE_IMEI", "");
					// passwords saved on another device are not taken over
					if (PhoneIMEI.equals(PHONE_IMEI) == false) Password = "";
					add(CSettings.StrToInt(KEY), Login, Password, PHONE_IMEI);
				}
			}
			catch(JSONException e)
			{
	            if (CSettings.isPrintDebug) { e.printStackTrace(); }
			}					        
		}		
		
	}
	public class TAccountItem
	{
	    int UltraTaxiKey; //             Номер UltraTaxi в базе данных ( nuKEY )
	    String Login;
	    String Password;
	    String PHONE_IMEI;
	}
}
