/*
 * Holds the client session for one taxi service: server addresses, cities, orders, requirements,
 * rates, routes and streets, together with the network thread that talks to the server. Send
 * methods build JSON command strings by hand and pass them to SendTCPCommand. SendTCPCommand
 * forwards them to the CNetThread and returns false when there is none, so StartTCPThread must run
 * before anything can go out. Many commands are sent only when GetAuth reports the thread as
 * authorized. Parse methods fill the street and route lists from server replies, and the lookup
 * methods read CityList and the first active order.
 */
package com.brasalio.c_otaxi2;

import android.location.Location;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TUltraTaxi {
	/**
	 * Address and port pair for one server; AddServer appends them in call order.
	 */
	public class TServer {
		String SERVER;
		int PORT;
	}

	String DATEEND;
	int KEY;
	public boolean isDataLoaded = false;
	public List<Integer> Cities = null;
	public List<TServer> Servers = null;
	public List<TRoute> Routes = null;
	public TRequirementsList RequirementsList = null;
	public TRateList RateList = null;
	public int ServerPosition = 0;
	public String PHONEIP = "";// ip прямого канала связи с оператором
	public String PHONEFP = "";// порт прямого канала связи с оператором
	public int PHONEID = 12;// телефон прямого канала связи с оператором
	public int PHONEFD = 11;// передний телефон прямого канала связи с
							// оператором
	public int DRIVERSVIEW = 0;// отображать водителей
	public boolean SINGLECITY = false;
	public boolean isPROMOCODE = false;// Это промо заказ

	public String SERVERVERSION = "";
	int WEB_CALC_PRICE_TYPE = 0;
	boolean WEBDPV = false;// Свободные водители
	int WEBPPS = 0;
	int WEBDCT = 0;// Таблица цен
	boolean WEBDFN = false;
	boolean WEBDFV = false;
	String SINGLECITYNAME = "";
	boolean isRobotClientToOperator = false;
	boolean isRobotClientToDriver = false;

	boolean WEBRequirementsAllow = false;
	boolean WEBPredvAllow = true;
	boolean PRICE_MANUAL_ENTER = false;
	int POINTS = 0;
	String PHONE = "";
	String PROMOCODE = "";
	int ORDERCOUNT = 0;
	int ORDERCOUNTFAIL = 0;

	public String Login = "";
	public String PHONE_IMEI = "";
	public String Password = "";
	public boolean isThreadStart = false;
    private CNetThread TCPThread = null;

    public TCityList CityList = null;
	public TOrdersList OrdersList = null;
	public TOrdersList PrevOrdersList = null;
	public THouseList HouseList = null;
	public TDriversList DriversList = null;
	public String SERVER_LAST_ACTIVE = "";
	public List<TStreet> StreetFastSelect;// Список улиц для снижения
											// количества запросов к серверу

	public TOrder NewOrder = null;
    /**
     * Tick threshold shared by SendGPS and SendDriverPos, each of which counts calls in its own
     * counter below.
     */
    public int GPSINTERVAL = 5;
    public int SendGPS_INTERVAL_SEC = 0;
	public int SendGPS_DRIVER_SEC = 0;

	/**
	 * Creates every list and sub-object up front, so the methods use them without null checks.
	 * NewOrder is the order shown when none is active.
	 */
	TUltraTaxi() {
        this.Cities = new ArrayList<Integer>();
		this.Servers = new ArrayList<TServer>();
		this.CityList = new TCityList();
		this.OrdersList = new TOrdersList();
		this.PrevOrdersList = new TOrdersList();
		this.HouseList = new THouseList();
		this.DriversList = new TDriversList();
		this.RequirementsList = new TRequirementsList();
		this.StreetFastSelect = new ArrayList<TStreet>();
		this.RateList = new TRateList();
		this.Routes = new ArrayList<TRoute>();
		this.NewOrder = new TOrder();
	}

	public void AddServer(String ADDRESS, int PORT) {
		TServer pUltraServer = new TServer();
		pUltraServer.SERVER = ADDRESS;
		pUltraServer.PORT = PORT;
		this.Servers.add(pUltraServer);
	}

	/**
	 * Counts calls and sends GETDRV for the first active order once the counter reaches
	 * GPSINTERVAL. With the default of 5, the first five calls raise the counter from 1 to 5, and
	 * the sixth call sends and resets it, so there is one request per six calls. When no order is
	 * active, no request goes out, but the counter is still reset.
	 */
	public void SendDriverPos() {
		if (this.GPSINTERVAL <= this.SendGPS_DRIVER_SEC) {
			this.SendGPS_DRIVER_SEC = 0;
			TOrder FirstOrder = OrdersList.getFirstActiveOrder();
			if (FirstOrder != null) {
				String CMD = "{\"CMD\":\"GETDRV\"" + ",\"UniKeyWEB\":\"" + FirstOrder.KEY + "\"";

					CMD = CMD + "}";

					SendTCPCommand(CMD);

			}
		} else {
			this.SendGPS_DRIVER_SEC++;
		}
	}
    /**
     * Does nothing while isThreadStart is set. Otherwise any old thread is stopped before a new
     * one starts. It returns true in every case.
     */
    public boolean StartTCPThread(boolean isGetInfoOnly ){
        if(!isThreadStart){
            if(TCPThread!=null){
                TCPThread.StopThread();
                TCPThread = null;
            }
            TCPThread = new CNetThread(this);
            TCPThread.start(isGetInfoOnly);
            isThreadStart = true;
			CSettings.PrintDebug("=====>StartTCPThread "+Login+" IMEI="+PHONE_IMEI);
        }
        return true;
    }
    /**
     * isThreadStart is cleared only when a thread exists, which lets a later StartTCPThread create
     * a new one.
     */
    public void StopTCPThread(){
        if(TCPThread!=null){
            TCPThread.StopThread();
            TCPThread = null;
            isThreadStart = false;
        }
    }
    public boolean SendTCPCommand(String Msg){
        if(TCPThread!=null){
            return TCPThread.SendTCPString(Msg);
        }
        return false;
    }

	/**
	 * LoginX and the promo text are escaped with JSONObject.quote. Optional GeoRegion/LPSRC are
	 * omitted when their setting is -1.
	 */
	public void SendCodeRequest(String LoginX, String CODE_PROMO_TEXT) {
		String DeviceModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		String DeviceOS = android.os.Build.VERSION.RELEASE;	
		String CMD = "{\"CMD\":\"GETCODE\"" + ",\"CT\":\"5\"" + ",\"ACC\":" + JSONObject.quote(LoginX) + ",\"PROMOCODE\":" + JSONObject.quote(CODE_PROMO_TEXT);
		if (CSettings.PrefCity != -1) {
			CMD = CMD + ",\"GeoRegion\":\"" + Integer.toString(CSettings.PrefCity) + "\"";
		}
		if (CSettings.PrefLPSrc != -1) {
			CMD = CMD + ",\"LPSRC\":\"" + Integer.toString(CSettings.PrefLPSrc) + "\"";
		}
		CMD = CMD + ",\"DEVICEID\":\"" + CSettings.android_id + "\"" + ",\"DEVICEMODEL\":\"" + DeviceModel + "\"" + ",\"VERSION\":\"" + CSettings.VersionClientDisplay + "\"" + ",\"DEVICEOSVERSION\":\"" + DeviceOS + "\"";
		CMD = CMD + "}";
		// When the send fails, the command is kept in the thread's SendFirstCommand. With no
		// thread at all, it is dropped.
		if (TCPThread != null) {
			if (!SendTCPCommand(CMD)) {
				TCPThread.SendFirstCommand = CMD;
			}
		}

	}

	public void SendAuth() {
        if(TCPThread!=null){
            TCPThread.SendAuth();
        }
	}
	/**
	 * Without a thread, the client counts as not authorized, which blocks every command gated on
	 * this check.
	 */
	public boolean GetAuth() {
		if(TCPThread!=null){
			return TCPThread.isAuth;
		}else return false;
	}
	/**
	 * REJECT here and CANNOTSEECAR below are sent only for the first active order; nothing is sent
	 * without one.
	 */
	public void SendRejectOrder() {
		TOrder FirstOrder = OrdersList.getFirstActiveOrder();
		if (FirstOrder != null) {
			String CMD = "{\"CMD\":\"REJECT\"" + ",\"UniKeyWEB\":\"" + FirstOrder.KEY + "\"";
			CMD = CMD + "}";
			SendTCPCommand(CMD);
		}
	}

	public void SendCantSee() {
		TOrder FirstOrder = OrdersList.getFirstActiveOrder();
		if (FirstOrder != null) {
			String CMD = "{\"CMD\":\"CANNOTSEECAR\",\"UniKeyWEB\":\"" + FirstOrder.KEY + "\"";
			CMD = CMD + "}";
			SendTCPCommand(CMD);
		}

	}
	/**
	 * Uses the same six-call cycle as SendDriverPos, with its own counter. At each send point the
	 * position goes out as GPSS, with up to eight fraction digits, only when a location is given
	 * and the client is authorized. Otherwise a NOOP command is sent in its place.
	 */
	public void SendGPS(Location location) {
        if (this.GPSINTERVAL <= this.SendGPS_INTERVAL_SEC) {
            this.SendGPS_INTERVAL_SEC = 0;
            if ((location != null)&&GetAuth()) {
                SendTCPCommand("{\"CMD\":\"GPSS\",\"LAT\":\""+CSettings.FloatToStr(location.getLatitude(),"#.########")+"\",\"LON\":\""+CSettings.FloatToStr(location.getLongitude(),"#.########")+"\"}");
            } else {
                SendTCPCommand("{\"CMD\":\"NOOP\"}");
            }

        } else {
            this.SendGPS_INTERVAL_SEC++;
        }
	}
	public void SendPrevOrdersRequest() {
            SendTCPCommand("{\"CMD\":\"PREV\"}");
	}

	public void SendRequestCallback() {
        if(GetAuth()){
            // LPSRC is sent even when PrefLPSrc is -1, unlike SendCodeRequest, where -1 leaves it
            // out.
            SendTCPCommand("{\"CMD\":\"ISCA\",\"LPSRC\":\"" + Integer.toString(CSettings.PrefLPSrc) + "\"}");
        }
	}

	/**
	 * GEO is added only for a city setting other than 0 and -1. The current location is preferred,
	 * and without it the last saved coordinates are used. When LastLat is 0, no request is sent.
	 */
	public void SendObjRequest() {
        String GeoRequest = "";
        if((CSettings.PrefCity!=0)&&(CSettings.PrefCity!=-1)){
            GeoRequest = ",\"GEO\":\"" + Integer.toString(CSettings.PrefCity) + "\"";
        }
		if (CSettings.LocationCur != null) {
            SendTCPCommand("{\"CMD\":\"GETOBJ\",\"LAT\":\""+CSettings.FloatToStr(CSettings.LocationCur.getLatitude(),"#.########")+"\",\"LON\":\""+CSettings.FloatToStr(CSettings.LocationCur.getLongitude(),"#.########")+"\""+GeoRequest+"}");
        } else {
            if (CSettings.LastLat != 0) {
                SendTCPCommand("{\"CMD\":\"GETOBJ\",\"LAT\":\""+CSettings.FloatToStr(CSettings.LastLat,"#.########")+"\",\"LON\":\""+CSettings.FloatToStr(CSettings.LastLon,"#.########")+"\""+GeoRequest+"}");
            }
        }
	}

	/**
	 * The state name and GOV_NUMBER are joined with no separator; without an active order the
	 * result is empty.
	 */
	public String GetOrderState() {
		String StateLabel = "";
        TOrder FirstOrder = OrdersList.getFirstActiveOrder();
		if (FirstOrder != null) {
			StateLabel = FirstOrder.OrderStateWEBName;
			StateLabel = StateLabel + FirstOrder.GOV_NUMBER;
		}
		return StateLabel;
	}

	public String GetDriverPhone() {
		String StateLabel = "";
        TOrder FirstOrder = OrdersList.getFirstActiveOrder();
		if (FirstOrder != null) {
			StateLabel = FirstOrder.DriverPhone;
		}
		return StateLabel;
	}

	/**
	 * 0 stands for no active order.
	 */
	public int GetActiveOrderKey() {
        TOrder FirstOrder = OrdersList.getFirstActiveOrder();
		if (FirstOrder != null) {
			return FirstOrder.UniKeyWEB;
		} else
			return 0;
	}

	/**
	 * Available becomes "1" or "0" in AV, and the command is sent only when authorized.
	 */
	public void SendGPSDeviceState(String Msg, boolean Available) {
        if(GetAuth()){
            String Available1 = "1";
            if (!Available) {
                Available1 = "0";
            }
            SendTCPCommand("{\"CMD\":\"GPSD\",\"STATE\":\""+Msg+"\",\"AV\":\""+Available1+"\"}");
        }
	}
	/**
	 * isRobot becomes ROBOT "1" or "0". As in SendOperatorPhoneCall, the command is sent only when
	 * authorized.
	 */
	public void SendDriverPhoneCall(int UniKeyWEB,boolean isRobot){
        if(GetAuth()){
            String ROBOT = "1";
            if (!isRobot) {
                ROBOT = "0";
            }
            String CMD = "{\"CMD\":\"CALLDRIVER\",\"UniKeyWEB\":\"" + Integer.toString(UniKeyWEB) + "\",\"ROBOT\":\""+ROBOT+"\"}";
            SendTCPCommand(CMD);
        }
	}
    public void SendOperatorPhoneCall(int UniKeyWEB,boolean isRobot){
        if(GetAuth()){
            String ROBOT = "1";
            if (!isRobot) {
                ROBOT = "0";
            }
            String CMD = "{\"CMD\":\"CALLOPERATOR\",\"UniKeyWEB\":\"" + Integer.toString(UniKeyWEB) + "\",\"ROBOT\":\""+ROBOT+"\"}";
            SendTCPCommand(CMD);
        }
	}

	/**
	 * Falls back to NewOrder, so the result is null only if NewOrder has been set to null.
	 */
	public TOrder GetDisplayOrder() {
		TOrder Ret = OrdersList.getFirstActiveOrder();
		if (Ret == null) {
			Ret = NewOrder;
		}
		return Ret;
	}

	/**
	 * Returns a string resource id for the first problem found, or 0 when the displayed order can
	 * be sent. A UniKeyWEB of 1 is reported as an order that already exists, and an order with no
	 * addresses gets the prompt to specify an address.
	 */
	public int GetSendOrderError() {
		TOrder pOrder = GetDisplayOrder();
		if (pOrder == null) return R.string.AlertOrderError;
		else if (pOrder.UniKeyWEB == 1) return R.string.AlertOrderAlreadyExists;
		else if (pOrder.Address.size() == 0) return R.string.dlg_ttl_specify_address;
		return 0;
	}
	public boolean ParceStreetListJSON(String CommandString) {
        boolean res = false;
        TStreet Obj;
		// The list is cleared before parsing, so a malformed reply leaves it empty or holding only
		// the rows read before the error. Streets from this reply keep coordinates of 0.
		StreetFastSelect.clear();
        try {
            JSONObject object = new JSONObject(CommandString);
            JSONArray JArray = object.getJSONArray("STREETS");
            for(int i = 0; i < JArray.length(); i++) {
				Obj = new TStreet();
				Obj.StreetName = JArray.getString(i);
				StreetFastSelect.add(Obj);
            }
            res = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }


	/**
	 * Matches names ignoring case and returns the first match's key, or 0 when none matches.
	 */
	public int getCityKeyByName(String CITY) {
		int res = 0;
		if ((CityList != null) && (CityList.Value != null)) {
			for (int i = 0; i < CityList.Value.size(); i++) {
				TUltraCity CC = CityList.Value.get(i);
				if (CC.NAME.equalsIgnoreCase(CITY)) {
					return CC.KeyInt;
				}
			}
		}
		return res;
	} 

	/**
	 * Asks for up to 5 addresses within a radius of 300 around the point. The result is true when
	 * the command was handed to SendTCPCommand, whether or not the send itself succeeded.
	 */
	public boolean SendGetAddressByCoord(double lat, double lon) {
        boolean res = false;
        if((TCPThread!=null)&& GetAuth()) {
            String CMD = "{\"CMD\":\"GET_ADDR_BY_COORD\",\"RADIUS\":\"" + Integer.toString(300) + "\",\"COUNT\":\"" + Integer.toString(5) + "\"";
            CMD = CMD+",\"LAT\":\"" + CSettings.FloatToStr(lat,"#.########") + "\",\"LON\":\"" + CSettings.FloatToStr(lon,"#.########") + "\"";
            CMD = CMD+"}";
            SendTCPCommand(CMD);
            res = true;
        }
		return res;
	}
	/**
	 * Returns the name of the first city with that key, or an empty string.
	 */
	public String getCityNameByKey(int CityKey) {
		if (CityList == null) {
			return "";
		} else if (CityList.Value != null) {
			for (int i = 0; i < CityList.Value.size(); i++) {
				TUltraCity CC = CityList.Value.get(i);
				if (CC.KeyInt == CityKey) {
					return CC.NAME;
				}
			}
		}
		return "";
	}

	public boolean RoutesParceJSON(String CommandString) {
	    boolean res = false;
		try {
			JSONObject object = new JSONObject(CommandString);
			JSONArray JArray = object.getJSONArray("LIST");
			// Routes is cleared only after the "LIST" array is found, so a reply without it keeps
			// the old routes. A bad row later on leaves the rows read so far and returns false.
			Routes.clear();
			for(int i = 0; i < JArray.length(); i++) {
                JSONObject row = JArray.getJSONObject(i);
				TAddress FROM = new TAddress();
				// Missing fields default to 0 or an empty string, so a partial row still yields a
				// route.
				FROM.GEO = CSettings.StrToInt(row.optString("GEO_FROM_KEY", "0"));
				FROM.City = row.optString("GEO_FROM_NAME", "");
				FROM.Address = row.optString("STREET_FROM", "");
				FROM.House = row.optString("HOUSE_FROM", "");
				FROM.lat = CSettings.StrToFloat(row.optString("LAT_FROM", "0"));
				FROM.lon = CSettings.StrToFloat(row.optString("LON_FROM", "0"));
				TAddress TO = new TAddress();
				TO.GEO = CSettings.StrToInt(row.optString("GEO_TO_KEY", "0"));
				TO.City = row.optString("GEO_TO_NAME", "");
				TO.Address = row.optString("STREET_TO", "");
				TO.House = row.optString("HOUSE_TO", "");
				TO.lat = CSettings.StrToFloat(row.optString("LAT_TO", "0"));
				TO.lon = CSettings.StrToFloat(row.optString("LON_TO", "0"));

				TRoute pRouteItem = new TRoute(FROM, TO, CSettings.StrToInt(row.optString("ORDER_COUNT", "0")));
				Routes.add(pRouteItem);

            }

			res = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
}
