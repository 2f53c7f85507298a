/*
 * Keeps the client's list of orders and converts between them and the server's JSON. ParceJSON
 * merges an ORDERS message into Value through AddOrder, which updates an order with the same
 * UniKeyWEB in place or appends a new one, and ParceJSONDetails attaches price lines to an order
 * already in the list. Lookups scan Value linearly and act on the first match. MakeSimpleOrder
 * builds a standalone TOrder without adding it to Value, and GetJSON serialises any order into a
 * command string.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TOrdersList{
   public int position = 0;
   public List<TOrder> Value = null;

   TOrdersList() {
      Value = null;
      Value = new ArrayList<TOrder>();
   };

   /**
    * Returns the first order whose UniKeyWEB equals Key, or null; ParceJSONDetails relies on that
    * null to ignore details for unknown orders.
    */
   public TOrder getOrderByKey(int Key)
   {
      for (int i=0;i<Value.size();i++) {
         TOrder Order = Value.get(i);
         if (Order.UniKeyWEB==Key) return Order;
      }

      return null;
   }

   /**
    * Same scan as getOrderByKey, but yields the order's FullTrace, and an empty string rather than
    * null when nothing matches.
    */
   public String getOrderInfoByKey(int Key)
   {
      for (int i=0;i<Value.size();i++) {
         TOrder Obj = Value.get(i);
         if (Obj.UniKeyWEB==Key) return Obj.FullTrace;
      }

      return "";
   }

   /**
    * Picks the earliest order in list sequence that is neither closed nor rejected, or null when
    * every order is finished or the list is empty.
    */
   public TOrder getFirstActiveOrder()
   {
      for (int i=0;i<Value.size();i++) {
         TOrder Order = Value.get(i);
         if (!Order.isClosed&&!Order.isReject) return Order;
      }

      return null;
   }

   /**
    * Removes only the first order with the given key; an unknown key leaves the list untouched.
    * Returning right after the removal keeps the loop from continuing over shifted indices.
    */
   public void DeleteOrderByWEBKey(int WEBKey)
   {
      for (int i=0;i<Value.size();i++) {
          TOrder Obj = Value.get(i);
          if (Obj.UniKeyWEB==WEBKey)
          {
              synchronized (Value) {
                  Value.remove(Obj);
              }
              return;
          }
      }
   }

    /**
     * Upserts an order keyed by KEY parsed to an int. A match is updated field by field and keeps
     * everything outside the parameter list, such as its KEY string, Address, Details,
     * RequirementsList, LPSRC and DriverKey; otherwise a new order is filled and appended. Either
     * way the caller gets the live list element, which ParceJSON then fills further.
     */
    public TOrder AddOrder(String FullTrace,String KEY,boolean isPredvZakaz,String PredvDate,String PredvTime,int GeoRegionFrom,int GeoRegionTo,String TaxiName,String DateCreate,boolean isClosed,boolean isReject,String OrderStateName,String DiscountString,String Price,int TIMETOCLIENT,String GOV_NUMBER,String OrderStateWEBName,String Comment,String ReviewText,int ReviewRating,String DriverPhone,int RateKey,boolean isShowWEBTimeToClient,float CH_PRICE_STEP)
    {
        int UniKeyWEB = CSettings.StrToInt(KEY);
        for (int i=0;i<Value.size();i++)
        {
            TOrder Obj = Value.get(i);
            if (Obj.UniKeyWEB==UniKeyWEB)
            {
                Obj.FullTrace = FullTrace;
                Obj.isPredvZakaz = isPredvZakaz;
                Obj.PredvDate = PredvDate;
                Obj.PredvTime = PredvTime;
                Obj.GeoRegionFrom = GeoRegionFrom;
                Obj.GeoRegionTo = GeoRegionTo;
                Obj.TaxiName = TaxiName;
                Obj.DateCreate = DateCreate;
                Obj.isClosed = isClosed;
                Obj.isReject = isReject;
                Obj.OrderStateName = OrderStateName;
                Obj.DiscountString = DiscountString;
                Obj.Price = Price;
                Obj.TIMETOCLIENT = TIMETOCLIENT;
                Obj.GOV_NUMBER = GOV_NUMBER;
                Obj.OrderStateWEBName = OrderStateWEBName;
                Obj.Comment = Comment;
                Obj.ReviewText = ReviewText;
                Obj.ReviewRating = ReviewRating;
                Obj.DriverPhone = DriverPhone;
                Obj.RateKey = RateKey;
                Obj.isShowWEBTimeToClient = isShowWEBTimeToClient;
                Obj.CH_PRICE_STEP=CH_PRICE_STEP;

                return Obj;
            }
        }
        TOrder Obj = new TOrder();
        Obj.UniKeyWEB=UniKeyWEB;
        Obj.KEY=KEY;
        Obj.FullTrace = FullTrace;
        Obj.isPredvZakaz = isPredvZakaz;
        Obj.PredvDate = PredvDate;
        Obj.PredvTime = PredvTime;
        Obj.GeoRegionFrom = GeoRegionFrom;
        Obj.GeoRegionTo = GeoRegionTo;
        Obj.TaxiName = TaxiName;
        Obj.DateCreate = DateCreate;
        Obj.isClosed = isClosed;
        Obj.isReject = isReject;
        Obj.OrderStateName = OrderStateName;
        Obj.DiscountString = DiscountString;
        Obj.Price = Price;
        Obj.TIMETOCLIENT = TIMETOCLIENT;
        Obj.GOV_NUMBER = GOV_NUMBER;
        Obj.OrderStateWEBName = OrderStateWEBName;
        Obj.Comment = Comment;
        Obj.ReviewText = ReviewText;
        Obj.ReviewRating = ReviewRating;
        Obj.DriverPhone = DriverPhone;
        Obj.RateKey = RateKey;
        Obj.isShowWEBTimeToClient = isShowWEBTimeToClient;
        Obj.CH_PRICE_STEP=CH_PRICE_STEP;

        Value.add(Obj);
        return Value.get(Value.size()-1);
    }

    /**
     * Merges every row of the ORDERS array. A missing ORDERS key or a malformed row throws
     * JSONException, which is printed and turns into false, while rows handled before the failure
     * stay merged.
     */
    public boolean ParceJSON(TUltraTaxi pUltraTaxi, String CommandString)
    {
        try {
            JSONObject command = new JSONObject(CommandString);
            JSONArray jsonOrders = command.getJSONArray("ORDERS");

            for (int i=0;i<jsonOrders.length();i++) {
                JSONObject row = jsonOrders.getJSONObject(i);

                // Kept as a string because AddOrder parses it; a row without UniKeyWEB falls back
                // to "0".
                String UniKeyWEB = row.optString("UniKeyWEB","0");
                String FullTrace = row.optString("FullTrace","");

                // Some wire names differ from field names: RATE feeds RateKey and ISWTC feeds
                // isShowWEBTimeToClient. Missing values default to "-" for Price and "1" for
                // TIMETOCLIENT, unlike the field defaults.
                TOrder pOrder = AddOrder(FullTrace, UniKeyWEB,CSettings.StrToBool(row.optString("isPredvZakaz","0")),row.optString("PredvDate",""),row.optString("PredvTime",""),CSettings.StrToInt(row.optString("GeoRegionFrom","")),CSettings.StrToInt(row.optString("GeoRegionTo","")),row.optString("TaxiName",""),row.optString("DateCreate",""),CSettings.StrToBool(row.optString("isClosed","")),CSettings.StrToBool(row.optString("isReject","")),row.optString("OrderStateName",""),row.optString("DiscountString",""),row.optString("Price","-"),CSettings.StrToInt(row.optString("TIMETOCLIENT","1")),row.optString("GOV_NUMBER",""),row.optString("OrderStateWEBName",""),row.optString("Comment",""),row.optString("ReviewText",""),CSettings.StrToInt(row.optString("ReviewRating","0")),row.optString("DriverPhone",""),CSettings.StrToInt(row.optString("RATE","0")),CSettings.StrToBool(row.optString("ISWTC","0")),CSettings.StrToFloat(row.optString("CH_PRICE_STEP","0")));
                // Points are replaced only when the row carries a non-null Address; otherwise an
                // updated order keeps its previous points. Rows give no City, so parsed points
                // keep the City a new TAddress starts with.
                if (!row.isNull("Address")) {
                    pOrder.Address.clear();
                    JSONArray jsonAddress = row.getJSONArray("Address");
                    for (int j=0;j<jsonAddress.length();j++) {
                        JSONObject rowaddr = jsonAddress.getJSONObject(j);
                        TAddress addr = new TAddress();
                        addr.Address = rowaddr.optString("Address","");
                        addr.House = rowaddr.optString("House","");
                        addr.Entrance = rowaddr.optString("ENTRANCE","");
                        addr.lat = CSettings.StrToFloat(rowaddr.optString("LAT","0"));
                        addr.lon = CSettings.StrToFloat(rowaddr.optString("LON","0"));

                        pOrder.Address.add(addr);
                    }
                }

                // Only a non-null REQI replaces the order's requirements; otherwise the previous
                // selection stays.
                if (!row.isNull("REQI")) {

                    pOrder.RequirementsList.clear();

                    // Start from the full catalogue of requirements, all unselected
                    for (int j=0;j<pUltraTaxi.RequirementsList.Value.size();j++) {
                        // Copying leaves the catalogue's own entries unchanged when this order's
                        // copies are marked below.
                        TRequirement req = new TRequirement(pUltraTaxi.RequirementsList.Value.get(j));
                        req.Selected = false;
                        pOrder.RequirementsList.Value.add(req);
                    }

                    JSONArray jsonREQ = row.getJSONArray("REQI");
                    for (int j=0;j<jsonREQ.length();j++) {
                        JSONObject rowaddr = jsonREQ.getJSONObject(j);

                        int KEY = CSettings.StrToInt(rowaddr.optString("KEY","0"));

                        // Every copy with this key is marked, not just the first, and a KEY absent
                        // from the catalogue selects nothing; for example REQI
                        // [{"KEY":"7","VALUE":"2"}] sets the entry with UniKey 7 to Selected with
                        // Value 2.
                        for (int qq=0;qq<pOrder.RequirementsList.Value.size();qq++) {
                            TRequirement req = pOrder.RequirementsList.Value.get(qq);
                            if (req.UniKey==KEY) {
                                req.Selected = true;
                                req.Value = CSettings.StrToFloat(rowaddr.optString("VALUE", "0"));
                            }
                        }
                    }
                }
            }
            return true;

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the command JSON by string concatenation. Double quotes are stripped from the comment
     * and address parts, which JSONObject.quote then escapes; CMD1, the dates, the price and the
     * city are not. Numbers are written with a dot as the decimal separator.
     */
    public String GetJSON(TOrder Order,String CMD1)
    {
        // Parts are appended in this sequence; for CMD1 "X", isPredvZakaz false and auto points
        // off, the output starts {"CMD":"X","isPredvZakaz":"0","AUTO_POINTS_ADD":"0","Comment":...
        String CMD = "{\"CMD\":\""+CMD1+"\",\"isPredvZakaz\":\"";
        // PredvTime and PredvDate are sent only with flag 1; with 0 they are omitted.
        if (Order.isPredvZakaz) {
            CMD = CMD + "1\"";
            CMD = CMD + ",\"PredvTime\":\"" + Order.PredvTime + "\"";
            CMD = CMD + ",\"PredvDate\":\"" + Order.PredvDate + "\"";
        }else {
            CMD = CMD + "0\"";
        }

        // Taken from the global CSettings flag, not from the order.
        if (CSettings.isAutoAddPoints) {
            CMD = CMD+",\"AUTO_POINTS_ADD\":\"1\"";
        }else CMD = CMD+",\"AUTO_POINTS_ADD\":\"0\"";

        CMD = CMD + ",\"Comment\":"+JSONObject.quote(Order.Comment.replace("\"", ""));

        if (Order.LPSRC>0) {
            CMD = CMD + ",\"LPSRC\":\"" + Integer.toString(Order.LPSRC) + "\"";
        }

        if (Order.RateKey>0) {
            CMD = CMD + ",\"RATE\":\"" + Integer.toString(Order.RateKey) + "\"";
        }

        // Both 0 and -1 leave DRIVER out; LPSRC, RATE and the geo regions likewise appear only
        // when positive.
        if (Order.DriverKey!=-1&&Order.DriverKey!=0){
            CMD = CMD + ",\"DRIVER\":\"" + Integer.toString(Order.DriverKey) + "\"";
        }

        CMD = CMD + ",\"PRICE\":\""+Order.Price+"\"";

        // A null list omits Address, while an empty list sends "Address":[]; points keep their
        // list sequence.
        if (Order.Address!=null) {
            CMD = CMD + ",\"Address\":[";
            for (int i = 0;i < Order.Address.size();i++) {
                if (i>0) CMD = CMD+",";

                TAddress Obj = Order.Address.get(i);

                String CITY = Obj.City;
                // Points without a city take the current city name from CSettings.
                if (CITY.length()==0) {
                    CITY = CSettings.getCurrentCityName();
                }

                CMD = CMD+"{\"Address\":"+JSONObject.quote(Obj.Address.replace("\"",""))+",\"House\":"+JSONObject.quote(Obj.House.replace("\"",""))+",\"ENTRANCE\":"+JSONObject.quote(Obj.Entrance.replace("\"",""))+",\"LAT\":\""+CSettings.FloatToStr(Obj.lat,"#.########")+"\",\"CITY\":\""+CITY+"\",\"LON\":\""+CSettings.FloatToStr(Obj.lon,"#.########")+"\"}";
            }
            CMD = CMD + "]";
        }

        if (Order.GeoRegionFrom>0) {
            CMD = CMD + ",\"GeoRegionFrom\":\"" + Integer.toString(Order.GeoRegionFrom) + "\"";
        }
        if (Order.GeoRegionTo>0) {
            CMD = CMD + ",\"GeoRegionTo\":\"" + Integer.toString(Order.GeoRegionTo) + "\"";
        }

        if (Order.RequirementsList != null) {

            CMD = CMD + ",\"REQI\":[";

            String REQI = "";
            // Only selected requirements are written, comma-joined via the REQI length check; with
            // none selected the output is "REQI":[].
            for (int i = 0; i < Order.RequirementsList.Value.size(); i++) {
                TRequirement Obj = Order.RequirementsList.Value.get(i);
                if (Obj.Selected) {
                    if (REQI.length()>0) REQI = REQI+",";
                    REQI = REQI+ "{\"KEY\":\"" + Integer.toString(Obj.UniKey) + "\",\"VALUE\":\""+CSettings.FloatToStr(Obj.Value,"#.##")+"\"}";
                }
            }

            CMD = CMD + REQI+"]";
        }

        CMD = CMD +"}";

        return CMD;
    }

    /**
     * Builds a detached order from form values: it is not added to Value and keeps UniKeyWEB 0.
     * The pickup point is always added, while the destination is added only when StreetTo is
     * non-empty, so coordinates alone do not create a second point, and StreetTo must not be null.
     * Entrance applies to the pickup only, and GeoRegionTo stays 0.
     */
    public TOrder MakeSimpleOrder(boolean isPredvZakaz, String PredvDate,String PredvTime,int GeoRegionFrom,String  StreetFrom,String HouseFrom, String Entrance,String Comment,double latFrom, double lonFrom,int LPSRC,String  StreetTo,String HouseTo,double latTo, double lonTo,int DriverKey,String Price,String CityFrom,String CityTo)
    {

        TOrder Obj = new TOrder();
        Obj.isPredvZakaz=isPredvZakaz;
        Obj.PredvDate =PredvDate;
        Obj.PredvTime =PredvTime;
        Obj.GeoRegionFrom =GeoRegionFrom;
        Obj.Comment=Comment;
        Obj.LPSRC =LPSRC;
        Obj.DriverKey =DriverKey;
        Obj.Price =Price;


        TAddress Addr = new TAddress();
        Addr.City =CityFrom;
        Addr.Address =StreetFrom;
        Addr.House =HouseFrom;
        Addr.lat =latFrom;
        Addr.lon =lonFrom;
        Addr.Entrance=Entrance;

        Obj.Address.add(Addr);

        if (StreetTo.length()>0) {
            Addr = new TAddress();
            Addr.City =CityTo;
            Addr.Address =StreetTo;
            Addr.House =HouseTo;
            Addr.lat =latTo;
            Addr.lon =lonTo;

            Obj.Address.add(Addr);
        }

        return Obj;
    }

    /**
     * One named price line of an order; as an inner class each instance belongs to a TOrdersList,
     * which ParceJSONDetails supplies implicitly.
     */
    public class TDetail{
        String Name = "";
        String Price = "0";
    }

    /**
     * Replaces the details of the order named by the top-level UniKeyWEB with the rows of DETAILS.
     * Returns false without changes when that order is not in Value or DETAILS is missing; a bad
     * row after the clear leaves the details partly filled and also returns false.
     */
    public boolean ParceJSONDetails(String CommandString)
    {
        try {
            JSONObject command = new JSONObject(CommandString);
            JSONArray jsonOrders = command.getJSONArray("DETAILS");
            String UniKeyWEB_s = command.optString("UniKeyWEB","0");
            TOrder Order = getOrderByKey(CSettings.StrToInt(UniKeyWEB_s));
            if (Order != null) {
                Order.Details.clear();

                for (int i = 0; i < jsonOrders.length(); i++) {
                    JSONObject row = jsonOrders.getJSONObject(i);

                    TDetail Det = new TDetail();

                    String Name = row.optString("Name", "");
                    // A missing Price becomes an empty string here, not the "0" a fresh TDetail
                    // holds.
                    String Price = row.optString("Price", "");

                    Det.Name = Name;
                    Det.Price = Price;

                    Order.Details.add(Det);
                }
                return true;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return false;
    }

}
