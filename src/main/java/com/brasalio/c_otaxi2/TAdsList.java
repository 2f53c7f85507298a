/*
 * Holds advertisements parsed from the ADS JSON array, merging them by KEY so that each key
 * appears once.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TAdsList
{
	public List<TAds> Value = null;
	TAdsList()
	{
		Value = null;
		Value = new ArrayList<TAds>();
	}
	/**
	 * Returns true only when a new ad is appended; key 0 is rejected, and an existing key only has
	 * its name and text overwritten.
	 */
	public boolean Add(int KEY, String SN, String AT)
    {
		boolean res = false;
    	if (KEY == 0) return res;
    	boolean isExists = false;
    	for(int i=0; i<Value.size(); i++)
        {
    		TAds Obj = Value.get(i);
        	if (Obj.KEY == KEY) 
    		{ 
        		isExists = true;
        		synchronized (Value)
                {
	        		Obj.SN = SN;
	        		Obj.AT = AT;
                }
    		}
        }
		if (isExists == false) 
		{
    		TAds Obj = new TAds();
        	Obj.KEY = KEY;
        	Obj.SN = SN;
        	Obj.AT = AT;
    		synchronized (Value)
			{
        		Value.add(Obj);
        		res = true;
			}
		}
    	return res;
    }
	/**
	 * Returns true if at least one new ad was added; rows with a key of 0 or below are skipped,
	 * and a JSONException stops parsing but keeps the rows already added.
	 */
	public boolean ParceJSON(String inValue)
	{
		boolean res = false;
        try
        {
	        JSONObject jsonObject = new JSONObject(inValue);
	        JSONArray jsonOrders = jsonObject.getJSONArray("ADS");
	        for (int i=0; i<jsonOrders.length(); i++)
	        {
	        	JSONObject row = jsonOrders.getJSONObject(i);
	        	int KEY = CSettings.StrToInt(row.optString("KEY", "0"));
	        	String SN = row.optString("SN", "-");
	        	// Each "^" in the text is turned into a double quote.
	        	String AT = row.optString("AT", "-").replace("^", "\"");
	        	if (KEY > 0) { if (Add(KEY, SN, AT)) res = true; }
	        }
        }
        catch(JSONException e)
        {
		    e.printStackTrace();
		}
		return res;
	}
}
