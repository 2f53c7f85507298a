/*
 * Record for one driver on the map, holding position, free flag, key as both string and int, and
 * thumbnail state. The default constructor sets empty or zero values, and the second constructor
 * copies each field.
 */
package com.brasalio.c_otaxi2;

public class TDriver{
    String INFO; //  Краткая информация, отображается на карте
    String KEY; //  Номер водителя в БД
    int KeyInt;
    int PHOTOKEY;
    double LAT; //  Широта                         LATITUDE
    double LON; //  Долгота                        LONGITUDE
    boolean ISFREE; //  Признак свободного водителя
    double distance;
    String THUMBNAIL;
    boolean isTHUMBNAILLoading;
    public TDriver()
    {
    	INFO = "";
    	KEY = "0";
        KeyInt = 0;
        PHOTOKEY = 0;
    	// Zero coordinates mean no position, and TDriversItemizedOverlay skips drivers with a zero
    	// latitude or longitude.
    	LAT = 0;
        LON = 0;
        ISFREE   = false;
        distance = 0;
        THUMBNAIL = "";
        isTHUMBNAILLoading = false;
    }
    public TDriver(TDriver NewDriver)
    {
		INFO = NewDriver.INFO;
    	KEY = NewDriver.KEY;
        KeyInt = NewDriver.KeyInt;
        PHOTOKEY = NewDriver.PHOTOKEY;
    	LAT = NewDriver.LAT;
        LON = NewDriver.LON;
        ISFREE = NewDriver.ISFREE;
        distance = NewDriver.distance;
        THUMBNAIL = NewDriver.THUMBNAIL;
        isTHUMBNAILLoading = NewDriver.isTHUMBNAILLoading;
    }
}
