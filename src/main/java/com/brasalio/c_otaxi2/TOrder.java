/*
 * Holds the client-side state of one order and renders its first and last route points as display
 * text. TOrdersList fills these fields from server JSON, matched by UniKeyWEB, and serialises them
 * back into a command with GetJSON. The constructor allocates every list and the route geometry,
 * so callers can add to them without null checks. GetAddressFrom and GetAddressTo share one
 * formatting scheme and differ only in which point they read and how many points must exist.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

public class TOrder {
    String FullTrace = "";
    String KEY = "";
    int UniKeyWEB = 0;
    boolean isPredvZakaz = false;
    String PredvDate = "";
    String PredvTime = "";
    String PIN = "";
    int GeoRegionFrom = 0;
    int GeoRegionTo = 0;
    int OrderSrc = 0;
    int LPSRC = 0;
    int DriverKey = 0;
    int RateKey = 0;
    String TaxiName = "";
    String DateCreate = "";
    boolean isClosed = false;
    boolean isReject = false;
    String OrderStateName = "";
    String DiscountString = "";
    /**
     * Kept as text and sent verbatim as PRICE; server rows without a Price give "-" instead of
     * this default.
     */
    String Price = "0";
    String PriceDescription = "";
    String PricePreCalculated = "";
    int TIMETOCLIENT = 0;
    int PHOTOKEY = 0;
    String GOV_NUMBER = "";
    String DriverPhone = "";
    String OrderStateWEBName = "";
    boolean isShowWEBTimeToClient = false;
    int ActionCarInvisible = 0;
    String Comment = "";
    public TRouteGeometry RouteGeometryPreCalc = null;
    String ReviewText = "";
    int ReviewRating = 0;
    float CH_PRICE_STEP = 0;


    /**
     * Route points in sequence: GetAddressFrom reads the first entry and GetAddressTo the last.
     */
    List<TAddress> Address = null;
    List<TOrdersList.TDetail> Details = null;
    TRequirementsList RequirementsList = null;

    TOrder() {
        Address = new ArrayList<>();
        Details = new ArrayList<>();
        RequirementsList = new TRequirementsList();
        RouteGeometryPreCalc = new TRouteGeometry();
    }

    public String GetAddressFrom()
    {
        String AddressRes = "";

        // GetCityFrom returns an empty string, so the result starts empty whatever GeoRegionFrom
        // holds.
        if (GeoRegionFrom!=0) AddressRes= GetCityFrom();

        if (Address != null && Address.size()>0) {
            TAddress ObjFrom = Address.get(0);

            String AddAddr = "";
            if (ObjFrom.City.length()>0) AddAddr = AddAddr+ObjFrom.City;
            if (AddAddr.length()>0 &&ObjFrom.Address.length()>0 )AddAddr = AddAddr+", ";
            AddAddr = AddAddr+ObjFrom.Address;

            if (AddAddr.length()>0 &&ObjFrom.House.length()>0 )AddAddr = AddAddr+", ";
            AddAddr = AddAddr+ObjFrom.House;

            // Entrance is added only after a non-empty House; for example Address "Main St", House
            // "5", Entrance "2" gives "Main St, 5, 2", but with no House the entrance is dropped.
            if (ObjFrom.Entrance.length()>0 &&ObjFrom.House.length()>0 )AddAddr = AddAddr+", "+ObjFrom.Entrance;

            // Without a textual address fall back to the coordinates
            if (AddAddr.length()==0 ) {
                // Both coordinates must be non-zero; a point with one zero coordinate and no text
                // yields an empty string.
                if (ObjFrom.lat != 0 && ObjFrom.lon != 0) {
                    AddAddr = CSettings.FloatToStr(ObjFrom.lat,"#.########") + " " + CSettings.FloatToStr(ObjFrom.lon,"#.########");
                }
            }

            if (AddressRes.length()>0 &&AddAddr.length()>0 )AddressRes = AddressRes+", ";
            AddressRes = AddressRes+AddAddr;

        }

       return AddressRes;
    }

    public String GetCityFrom()
    {
        return "";
    }

    public String GetCityTo()
    {
        return "";
    }

    public String GetAddressTo()
    {
        String AddressRes = "";

        if (GeoRegionTo!=0) AddressRes= GetCityTo();

        // Needs at least two points, so a single-point order gives no destination text even though
        // GetAddressFrom shows that point.
        if (Address != null && Address.size()>1) {
            TAddress ObjFrom = Address.get(Address.size()-1);

            String AddAddr = "";
            if (ObjFrom.City.length()>0) AddAddr = AddAddr+ObjFrom.City;
            if (AddAddr.length()>0 &&ObjFrom.Address.length()>0 )AddAddr = AddAddr+", ";
            AddAddr = AddAddr+ObjFrom.Address;

            if (AddAddr.length()>0 &&ObjFrom.House.length()>0 )AddAddr = AddAddr+", ";
            AddAddr = AddAddr+ObjFrom.House;

            if (ObjFrom.Entrance.length()>0 &&ObjFrom.House.length()>0 )AddAddr = AddAddr+", "+ObjFrom.Entrance;

            // Without a textual address fall back to the coordinates
            if (AddAddr.length()==0 ) {
                if (ObjFrom.lat != 0 && ObjFrom.lon != 0) {
                    AddAddr = CSettings.FloatToStr(ObjFrom.lat,"#.########") + " " + CSettings.FloatToStr(ObjFrom.lon,"#.########");
                }
            }

            if (AddressRes.length()>0 &&AddAddr.length()>0 )AddressRes = AddressRes+", ";
            AddressRes = AddressRes+AddAddr;
        }

        return AddressRes;
    }

}
