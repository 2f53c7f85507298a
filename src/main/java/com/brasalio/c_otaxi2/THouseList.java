/*
 * Holds address entries read from the "OBJ" array of a JSON object, each with key, house, street,
 * coordinates and a GEO value. ParceJSON replaces the whole list on each call, and
 * getHouseNameByKey then finds an entry by its integer key.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class THouseList
{
	public List<TAddress> Value = null;
	public int position = 0;
	
    THouseList()//==========================================
    {
    	Value = null;
    	Value = new ArrayList<TAddress>();  //создаем массив для хранения
    }	
	/**
	 * Checks entries in list order and returns the first whole address whose KeyInt equals Key. It
	 * returns null when none matches, including for an empty list.
	 */
	public TAddress getHouseNameByKey(int Key)//===================================================
	{
		for (int i=0; i<this.Value.size(); i++)
		{
				TAddress address = this.Value.get(i);
				if (address.KeyInt == Key)
				{
					return address;
				}
		}
		return null;
	}
	/**
	 * Rows are appended without any key check, so empty or repeated keys give separate entries.
	 * The list is cleared first, and on a JSONException false is returned with the rows parsed so
	 * far kept.
	 */
	public boolean ParceJSON(String CommandString)//===========================================================
	{
		Value.clear();
  
        JSONObject jsonObject;
        try
        {
            jsonObject = new JSONObject(CommandString);
            
            JSONArray jsonHouse = jsonObject.getJSONArray("OBJ");
            for (int i= 0; i< jsonHouse.length(); i++)
            {
            	
                JSONObject row = jsonHouse.getJSONObject(i);
            
                String KEY, House, Street;
                double LAT,LON;
                int GEO;
                
                // Missing fields default to empty strings or "0". The street text is stored in
                // Address, and KeyInt is derived from the same key string.
                KEY = row.optString("KEY", "");
                House = row.optString("HOUSE", "");
                Street = row.optString("STREET", "");
                LAT  = CSettings.StrToFloat(row.optString("LAT", "0"));
                LON  = CSettings.StrToFloat(row.optString("LON", "0"));
                GEO = CSettings.StrToInt(row.optString("GEO", "0"));
                
                TAddress Obj = new TAddress();
                Obj.KeyInt = CSettings.StrToInt(KEY);
                Obj.House = House;
                Obj.Address = Street;
                Obj.KEY = KEY;
                Obj.lat = LAT;
                Obj.lon = LON;
                Obj.GEO = GEO;
                Value.add(Obj);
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
