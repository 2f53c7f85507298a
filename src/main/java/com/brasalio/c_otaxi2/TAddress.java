/*
 * Plain address record with a copy constructor and a toString that joins the non-empty parts.
 */
package com.brasalio.c_otaxi2;

	public class TAddress{
    String City;
    int GEO;
    String Address;
    String House;
    String Entrance;
    double lat;
    double lon;
    String KEY;
    int KeyInt;
    TAddress()
    {
		City = "";
		GEO = 0;
		Address = "";
		House = "";
		Entrance = "";
		lat = 0;
		lon = 0;
		KEY = "";
		KeyInt = 0;
    }
    TAddress( TAddress NewAddr)
    {
		City = NewAddr.City;
		GEO = NewAddr.GEO;
		Address = NewAddr.Address;
		House = NewAddr.House;
		Entrance = NewAddr.Entrance;
		lat = NewAddr.lat;
		lon = NewAddr.lon;
		KEY = NewAddr.KEY;
		KeyInt = NewAddr.KeyInt;
    }
    /**
     * Each separator ", " is added only when both the text so far and the next part are non-empty;
     * for example, City "A", an empty Address and House "5" give "A, 5".
     */
    public String toString()
    {
    	String res = City;
    	if ( (res.length() > 0) && (Address.length() > 0) ) res += ", ";
    	res +=  Address;    	
    	if ( (res.length() > 0) && (House.length() > 0) ) res += ", ";
    	res += House;
    	if ( (res.length() > 0) && (Entrance.length() > 0) ) res += ", ";
    	res += Entrance;
    	return res;
    }
}
