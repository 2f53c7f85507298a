/*
 * Holds the drivers read from the "DRIVERS" array of a JSON object, each with info text, key,
 * position, free flag and photo key. ParceJSON clears the list, reads each row with defaults for
 * missing fields, and passes rows with a non-empty key to AddDriver. AddDriver updates an existing
 * entry with the same key or appends a new one. Keys therefore stay unique within one parse, and a
 * later row with a repeated key overwrites the earlier row's fields.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TDriversList
{
	public List<TDriver> Value = null;

    TDriversList()//==========================================
    {
    	Value = null;
    	Value = new ArrayList<TDriver>();  //создаем массив для хранения
    }	
	/**
	 * Scans the whole list comparing keys with equals. A match gets its position, info, free flag
	 * and photo key overwritten but keeps KEY and KeyInt. Only when nothing matches is a new
	 * driver built, with KeyInt derived from the key string through CSettings.StrToInt. The lookup
	 * is linear, so each call costs one pass over Value.
	 */
	public void AddDriver(String INFO, String KEY, double LAT, double LON, boolean ISFREE, int PHOTOKEY)//====================
    {
		boolean isExists = false;
		
        for (int i = 0; i < Value.size(); i++)
        {
            TDriver Obj = Value.get(i);
            if (Obj.KEY.equals(KEY))
            {
                isExists = true;
                Obj.LAT = LAT;
                Obj.LON = LON;
                Obj.INFO = INFO;
                Obj.ISFREE  = ISFREE ;
                Obj.PHOTOKEY = PHOTOKEY;
            }
        }
        if (!isExists)
        {    
            TDriver Obj = new TDriver();
            Obj.INFO = INFO;
            Obj.LAT = LAT;
            Obj.LON = LON;
            Obj.KEY = KEY;
            Obj.ISFREE = ISFREE;
            Obj.KeyInt = CSettings.StrToInt(KEY);
            Obj.PHOTOKEY = PHOTOKEY;
            Value.add(Obj);
        }
    }
	/**
	 * The list is emptied before parsing. On a JSONException, including a missing DRIVERS array,
	 * false is returned and only the rows added before the failure remain.
	 */
	public boolean ParceJSON(String inValue)//===================================================================
    {
    	Value.clear();
    	
        JSONObject json;
        try
        {
        	json = new JSONObject(inValue);
        	JSONArray jsonOrders = json.getJSONArray("DRIVERS");
        	for (int i= 0; i< jsonOrders.length(); i++)
        	{
        		JSONObject row = jsonOrders.getJSONObject(i);
            
        		String INFO, KEY;
        		double LAT, LON;
        		boolean ISFREE;
        		
        		// Missing fields fall back to an empty string or "0" before conversion, and
        		// availability is read from the FREE field.
        		INFO = row.optString("INFO","");
        		KEY = row.optString("KEY","");
        		LAT = CSettings.StrToFloat(row.optString("LAT","0"));
        		LON = CSettings.StrToFloat(row.optString("LON","0"));
        		ISFREE = CSettings.StrToBool(row.optString("FREE","0"));
        		int PHOTOKEY = CSettings.StrToInt(row.optString("PHOTOKEY","0"));
        		// Rows without a key are skipped, so the list never holds a driver with an empty
        		// key.
        		if (KEY.length() > 0) 
        		{
        			AddDriver(INFO, KEY, LAT, LON, ISFREE,PHOTOKEY);
        		}
        	}
        	return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }
	

}
