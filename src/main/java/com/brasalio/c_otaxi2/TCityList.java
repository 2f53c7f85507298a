/*
 * Holds the cities, each with its taxi sources (TLPSrc), built from the CITIESX JSON array.
 * Lookups scan the list linearly by integer key, and getNearCityKey picks the city closest to a
 * coordinate. ParceJSON rebuilds the list through AddCity and tags every source with the
 * organisation key.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class TCityList {
	public int position = 0;
	public List<TUltraCity> Value = null;
	TCityList()
	{
		Value = null;
		Value = new ArrayList<TUltraCity>();
	}
	/**
	 * Returns the name of the first city with this key, or an empty string if there is none.
	 */
	public String getCityNameByKey(int Key)
	{
	    for(int i=0; i<this.Value.size(); i++)
	    	{
	    	TUltraCity Obj = this.Value.get(i);
	    	if (Obj.KeyInt == Key) return Obj.NAME;
	    	}
	    return "";
	}
	/**
	 * Searches the sources of every city whose key equals CityKey and returns the taxi name of the
	 * first source whose LPSrc equals Key; returns "" when nothing matches or the city has no
	 * source list.
	 */
	public String getLPSrcNameByKey(int Key, int CityKey)
	{
	    for(int i=0; i<this.Value.size(); i++)
	    	{
	    	TUltraCity Obj = this.Value.get(i);
	    	if (Obj.KeyInt == CityKey)
	    		{
	    	    if (Obj.LPSrc != null)
	    	    {
		    	    for(int j=0; j<Obj.LPSrc.size(); j++)
		    	    	{
		    	    	TLPSrc pLPSrc = Obj.LPSrc.get(j);
		    	    	if (pLPSrc.LPSrc == Key) return pLPSrc.TaxiName;
		    	    	}
	    	    }
	    		}
	    	}
	    return "";
	}
	/**
	 * Same search as getLPSrcNameByKey, but it returns the source object itself, or null.
	 */
	public TLPSrc getLPSrcByKey(int Key, int CityKey)
	{
	    for(int i=0; i<this.Value.size(); i++)
	    	{
	    	TUltraCity Obj = this.Value.get(i);
	    	if (Obj.KeyInt == CityKey)
	    		{
	    	    if (Obj.LPSrc != null)
	    	    {
		    	    for(int j=0; j<Obj.LPSrc.size(); j++)
		    	    	{
		    	    	TLPSrc pLPSrc = Obj.LPSrc.get(j);
		    	    	if (pLPSrc.LPSrc == Key) return pLPSrc;
		    	    	}
	    	    }
	    		}
	    	}
	    return null;
	}
	public TUltraCity getCityByKey(int Key)
	{
	    for(int i=0; i<this.Value.size(); i++)
	    	{
	    	TUltraCity Obj = this.Value.get(i);
	    	if ( Obj.KeyInt == Key) return Obj;
	    	}
	    return null;
	}
	/**
	 * Distance is plain Euclidean on degrees. Returns -1 when either coordinate is zero or no city
	 * has both coordinates set. For example, from (55.0, 37.0), a city at (55.1, 37.1) scores
	 * about 0.141 and beats one at (56, 37), which scores 1.
	 */
	public int getNearCityKey(double lat, double lon)
	{
		int GeoKey = -1;
		if ( (lat == 0) || (lon == 0) ) return GeoKey;		
		// This starting bound is far above any difference between valid coordinates, so the first
		// usable city always wins its comparison.
		double PrevD = 1000000;
        for(int i=0; i<this.Value.size(); i++)
        {
            TUltraCity Obj = this.Value.get(i);
            if ( (Obj.LAT != 0) && (Obj.LON != 0) )
            {
	        	double NewD = Math.sqrt( ( (lon-Obj.LON)*(lon-Obj.LON) ) + ( (lat-Obj.LAT)*(lat-Obj.LAT) ) );
	            if (NewD < PrevD)
	            {
	                PrevD = NewD;
	                GeoKey = Obj.KeyInt;
	            }
            }
        }
		return GeoKey;
	}
	/**
	 * Updates in place every city with the same integer key, or appends a new one if none matches.
	 * When an existing city receives a null source list, its current list is cleared; a new city
	 * gets no list at all, which the lookups above tolerate.
	 */
	public void AddCity(String NAME, String KEY, double lat, double lon, List<TLPSrc> pLPSrc, int UltraCityKey)
	{
		boolean isExists = false;
		int KeyInt = CSettings.StrToInt(KEY);
        for(int i=0; i<this.Value.size(); i++)
        {
            TUltraCity Obj = this.Value.get(i);
            if (Obj.KeyInt == KeyInt) 
    		{
            	isExists = true;
            	Obj.NAME = NAME;
            	Obj.LAT = lat;
            	Obj.LON = lon;
            	if (pLPSrc != null)
            	{
                	Obj.LPSrc = null;
                	Obj.LPSrc = pLPSrc;
            	}
            	else Obj.LPSrc.clear();
            	Obj.KeyUltra = UltraCityKey;
    		}
        }
		if (isExists == false) 
		{
    		TUltraCity Obj = new TUltraCity();
        	Obj.KeyInt = KeyInt;
        	Obj.KEY = KEY;
        	Obj.NAME = NAME;
        	Obj.LAT = lat;
        	Obj.LON = lon;
        	if (pLPSrc != null)
        	{
            	Obj.LPSrc = null;
            	Obj.LPSrc = pLPSrc;
        	}
        	Obj.KeyUltra = UltraCityKey;
        	Value.add(Obj);
		}
	}
	/**
	 * Returns true once the whole array is read; a JSONException, such as a row without an LPSrc
	 * array, leaves the list partly rebuilt and returns false.
	 */
	public boolean ParceJSON(String CommandString, int UltraKeyOrg)
	{
		boolean res = false;
		try
		{
			JSONObject jsonObject = new JSONObject(CommandString);
			JSONArray jsonCities = jsonObject.getJSONArray("CITIESX");
            // An empty CITIESX array leaves the existing cities untouched; otherwise the list is
            // rebuilt from scratch.
            if (jsonCities.length() > 0) Value.clear();
            for (int i=0; i<jsonCities.length(); i++)
	    	{
		    	JSONObject row = jsonCities.getJSONObject(i);
		    	String KEY = row.optString("KEY", "");
		    	String NAME = row.optString("NAME", "");
		    	int UltraCityKey = CSettings.getUltraCityKeyByName(NAME);
		    	// cities unknown to UltraTaxi are skipped
		    	if (UltraCityKey == 0) continue;
		    	double lat = CSettings.StrToFloat(row.optString("LAT", "0"));
		    	double lon = CSettings.StrToFloat(row.optString("LON", "0"));
		    	JSONArray jsonLPSrc = row.getJSONArray("LPSrc");

		    	List<TLPSrc> pLPSrcList = null;
	    		// An empty LPSrc array yields a null list rather than an empty one.
	    		if (jsonLPSrc.length() > 0)
		    	{
	        		pLPSrcList = new ArrayList<TLPSrc>();
			    	for(int j=0; j<jsonLPSrc.length(); j++)
			    	{
			    		TLPSrc pLPSrc = null;
			    		JSONObject rowLPSrc = jsonLPSrc.getJSONObject(j);
			    		pLPSrc = new TLPSrc();
			    		pLPSrc.LPSrc = CSettings.StrToInt(rowLPSrc.optString("LPSrc", "0"));
			    		pLPSrc.TaxiName = rowLPSrc.optString("TaxiName", "bug");
			    		pLPSrc.WEBPhone = rowLPSrc.optString("WEBPhone", "");
			    		pLPSrc.LogoURL = rowLPSrc.optString("LOGOURL", "");
			    		pLPSrc.RECOMMENDSERVERURL = rowLPSrc.optString("WEB_SMS_DOWNLOAD_URL", "");
			    		pLPSrc.WEB_SMS_DOWNLOAD_PATTERN = rowLPSrc.optString("WEB_SMS_DOWNLOAD_PATTERN", "");
			    		pLPSrc.isRequireAddressTo = CSettings.StrToBool(rowLPSrc.optString("ISRATO", "0"));
			    		pLPSrc.isWEBCallbackEnabled = CSettings.StrToBool(rowLPSrc.optString("ISCABA", "0"));
			    		pLPSrc.isWEBShowPoints = CSettings.StrToBool(rowLPSrc.optString("ISSP", "0"));
			    		pLPSrc.WEB_GET_ADDRESS_BY_POS = CSettings.StrToInt(rowLPSrc.optString("WEBGABP", "0"));
			    		pLPSrc.isWEBShowRoutes = CSettings.StrToBool(rowLPSrc.optString("WEBSHRO", "0"));
			    		pLPSrc.UltraKeyOrg = UltraKeyOrg;
			    		pLPSrcList.add(pLPSrc);
			    	}
	    		}
		    	AddCity(NAME, KEY, lat, lon, pLPSrcList, UltraCityKey);		    	
	    	}
            res = true;
		}
		catch(JSONException e)
		{
            e.printStackTrace();
		}
		return res;
	}
}
