/*
 * Holds the taxi client's process-wide state in static fields, plus the helpers that read and
 * change it. loadSettings builds the organisation and city lists from configuration JSON, taken
 * either from a built-in string or from the bundled server.cfg asset, and then restores user
 * preferences from SharedPreferences; saveSettings writes the same keys back. ParceUltraJSON turns
 * configuration JSON into TUltraTaxi and TUltraCity entries and is called from loadSettings,
 * ParceResourceConfigFile and GetServerList. Most order, GPS and address helpers find the active
 * organisation through GetActiveUltraTaxi(PrefKEYUltra), so the lists and PrefKEYUltra must be
 * loaded before those helpers are used. A one-second Timer copies the current location, pushes it
 * to the active organisation and broadcasts a clock tick; the remaining helpers play sounds,
 * download files, reverse-geocode positions and parse numbers.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CSettings
{
	static final String DirDef = "/o-taxi/";
	/**
	 * Values for SocketState, running from disabled through connecting and error to connected;
	 * SocketState starts as State_Socket_Disabled.
	 */
	public static final int State_Socket_Disabled = 0;
	public static final int State_Socket_Connecting = 1;
	public static final int State_Socket_Error = 2;
	public static final int State_Socket_Connect = 3;
	/**
	 * Chooses the configuration source in loadSettings: 0 parses the built-in JSON string and 1
	 * parses the server.cfg asset. Any other value matches neither case, so the freshly allocated
	 * lists stay empty.
	 */
	public static int BrasaLioDebugType = 1;
	static int SocketState = State_Socket_Disabled;
	/**
	 * Name of the SharedPreferences file that both loadSettings and saveSettings use, which is
	 * what lets the saved values come back on the next load.
	 */
	static String OTAXI_PREFS = "OTAXI_PREFS_C";

	static String VersionClientDisplay = "";
	static String android_id = "";
	static boolean isLoadSettings = false;
	/**
	 * Paths of files that downloadJpeg wrote successfully; clearFilesCacheToDeleteList deletes
	 * them and then empties the list.
	 */
	static TSimpleList FilesCacheToDeleteList = new TSimpleList();
	
	/**
	 * Persisted selections, where -1 means nothing is chosen. GetActiveUltraTaxi compares
	 * PrefKEYUltra with TUltraTaxi.KEY, and the city lookups compare PrefCityUltra with
	 * TUltraCity.KeyUltra.
	 */
	public static int PrefCityUltra = -1;
	public static int PrefCity = -1;
	public static int PrefLPSrc = -1;
	public static int PrefKEYUltra = -1;
	/**
	 * Last server-list JSON that parsed successfully. GetServerList fills it and falls back to it
	 * when no URL answers; it reaches storage only through saveSettings.
	 */
	public static String PrefServersListCache = "";

	static String MapProviderName = "";
	static boolean isADSsend = false;
	static boolean isAutoAddPoints = true;
	static boolean isSentCurrentAddressByPos = false;
	
	public static int RETURN_ACTIVITY_CODE = 0;
	public static int RETURN_ACTIVITY_RESULT = 0;

	/**
	 * Timer and task are created together by startTimer and cleared together by stopTimer.
	 */
	private static Timer Maintm = null;
	private static MainTimerTask Maintt = null;

	/**
	 * Start time of the order timer in epoch milliseconds; 0 means no timer is running, and
	 * GetTimerOrderStr then returns an empty string.
	 */
	public static long TimerStart = 0;

	public static boolean isGPSEnabled = true;
	public static Location LocationPrev = null;
	/**
	 * MainTimerTask reads this every second, copies its coordinates into LastLat/LastLon and
	 * passes it to the active organisation, including when it is null.
	 */
	public static Location LocationCur = null;
	public static double DriverLat = 0;
	public static double DriverLon = 0;
	/**
	 * Kept current by the timer from LocationCur and stored by saveSettings as floats, so about
	 * seven significant digits survive a restart.
	 */
	public static double LastLat = 0;
	public static double LastLon = 0;

	public static long GPSLastUpdate = 0;

	public static int gpsSatsAvailable = 0;
	public static int gpsSatsOld = 0;
	
	public static boolean MapDriverAllow = false;
	
	private static SoundPool ASoundPool = null;
	private static Vibrator CurrentVibrator = null;
	/**
	 * SoundPool sample IDs returned by LoadAudio; they stay -1 until it runs, and PlaySound
	 * ignores -1.
	 */
	public static int SndMsgIn = -1;
	public static int SndMsgOut = -1;
	public static int SndAuth = -1;
	public static int SndOrderUpdate = -1;
	public static int SndOrderNew = -1;
	public static int SndOrderNewFree = -1;
	public static int SndError = -1;
	
	/**
	 * Raw resource IDs assigned in loadSettings. LoadAudio loads from these, so loadSettings has
	 * to run before LoadAudio.
	 */
	public static int SndResMsgIn = -1;
	public static int SndResMsgOut = -1;
	public static int SndResAuth = -1;
	public static int SndResOrderUpdate = -1;
	public static int SndResOrderNew = -1;
	public static int SndResOrderNewFree = -1;
	public static int SndResError = -1;
	
	/**
	 * Filled by ParceUltraJSON from the configuration's STATSERVERURL and RECOMMENDSERVERURL keys.
	 */
	public static String STATSERVERURL = "";
	public static List<String> INFOSERVERURL = null;
	public static String RECOMMENDSERVERURL = "";
	public static String WEB_SMS_DOWNLOAD_PATTERN = "";

	/**
	 * Null until loadSettings allocates them. The getUltraCity helpers iterate UltraCities without
	 * a null check, so they rely on loadSettings having run first.
	 */
	public static List<TUltraCity> UltraCities = null;
	public static List<TUltraTaxi> UltraTaxi = null;
	
	public static TAdsList AdsListObject = null;
	public static TAccount AccountPasswordsList = new TAccount();

	/**
	 * Resets the configuration lists, parses configuration according to BrasaLioDebugType, assigns
	 * the sound resources and then reads every persisted preference. isLoadSettings is set only at
	 * the very end of this sequence.
	 */
	public static void loadSettings(Context ctx)
	{
		// New empty lists are needed before parsing: ParceUltraJSON appends to them and calls
		// clear() on INFOSERVERURL, so null lists would throw.
		UltraCities = null;
		UltraCities = new ArrayList<TUltraCity>();
		UltraTaxi = null;
		UltraTaxi = new ArrayList<TUltraTaxi>();
		INFOSERVERURL = new ArrayList<String>();
		AdsListObject = new TAdsList();
		
		switch (BrasaLioDebugType)
		{
		case 0:
			{
				// With case 0, the ORG and CITIES arrays are empty, so ParceUltraJSON leaves
				// UltraTaxi and UltraCities empty and sets only the three server URL settings.
				CSettings.ParceUltraJSON("{\"RECOMMENDSERVERURL\":\"http://s.taxi-config.example/cotaxi-debug\",\"INFOSERVERURL\":[\"http://s.taxi-config.example/c-otaxi2-servers-debug.php\",\"http://s.taxi-config.example/c-otaxi2-servers-debug.php\"],\"STATSERVERURL\":\"http://s.taxi-config.example/exchange/statistics\",\"CITIES\":[],\"ORG\":[]}");
				break;
			}
		case 1:
			{
				// The boolean result is ignored. If the asset is missing or fails to parse,
				// loading continues with empty lists.
				ParceResourceConfigFile(ctx);
				break;
			}			
		}
		
		SndResMsgIn = R.raw.sndmsg;
		SndResAuth = R.raw.auth;
		SndResOrderUpdate = R.raw.blip;
		SndResOrderNew = R.raw.boat_horn;
		SndResMsgOut = R.raw.msgsent;
		SndResOrderNewFree = R.raw.plugin;
		SndResError = R.raw.system;
		
		SharedPreferences mySharedPreferences = ctx.getSharedPreferences(OTAXI_PREFS, ctx.MODE_PRIVATE);
		MapProviderName = mySharedPreferences.getString("MapProviderName", "");
		MapZoom = mySharedPreferences.getInt("MapZoom", 0);
		isDisableSound = mySharedPreferences.getBoolean("isDisableSound", false);
		isFullScreen = mySharedPreferences.getBoolean("isFullScreen", true);
		isAutoAddPoints = mySharedPreferences.getBoolean("isAutoAddPoints", true);

		// getFloat returns a float that widens into the double fields. 0 means no position has
		// been stored yet.
		LastLat = mySharedPreferences.getFloat("LastLat", 0);
		LastLon = mySharedPreferences.getFloat("LastLon", 0);		
		PrefCity = mySharedPreferences.getInt("PrefCity", -1);
		PrefLPSrc = mySharedPreferences.getInt("PrefLPSrc", -1);
		PrefCityUltra = mySharedPreferences.getInt("PrefCityUltra", -1);
		PrefKEYUltra = mySharedPreferences.getInt("PrefKEYUltra", -1);
		// The password JSON is restored here, after the configuration parse above. ParceUltraJSON
		// copies Login and Password only from what AccountPasswordsList holds at the moment it
		// runs. The device ID from getIMEI is passed in along with the JSON.
		AccountPasswordsList.ParcePasswordsJSON(mySharedPreferences.getString("ULTRATAXI", ""), getIMEI(ctx) );
		
		WEB_SMS_DOWNLOAD_PATTERN = ctx.getResources().getText(R.string.WEB_SMS_DOWNLOAD_PATTERN).toString();
		
		PrefServersListCache = mySharedPreferences.getString("PrefServersListCache", "");

		isLoadSettings = true;
	}

	/**
	 * Writes every key that loadSettings reads, under the same names and types, so a save followed
	 * by a load gives back the same values, with LastLat and LastLon narrowed to float.
	 */
	public static void saveSettings(Activity act)
	{
		SharedPreferences mySharedPreferences = act.getSharedPreferences(OTAXI_PREFS, act.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("MapProviderName", MapProviderName);
		editor.putInt("MapZoom", MapZoom);
		editor.putBoolean("isDisableSound", isDisableSound);
		editor.putBoolean("isFullScreen", isFullScreen);
		editor.putBoolean("isAutoAddPoints", isAutoAddPoints);
		editor.putInt("PrefCity", PrefCity);
		editor.putInt("PrefLPSrc", PrefLPSrc);
		editor.putInt("PrefCityUltra", PrefCityUltra);
		editor.putInt("PrefKEYUltra", PrefKEYUltra);
		editor.putFloat("LastLat", (float)LastLat);
		editor.putFloat("LastLon", (float)LastLon);
		editor.putString("ULTRATAXI", AccountPasswordsList.getJSON() );
		editor.putString("PrefServersListCache", PrefServersListCache);
		// commit() writes synchronously and returns only after the file is stored. That matters if
		// the process may end right after this call.
		editor.commit();
	}

	public static boolean isPrintDebug = false;
	static Activity currentOnTopActivity = null;
	static boolean isExitState = false;

	public static final int IDTAB_ORDER = 0;
	public static final int IDTAB_MAP = 1;
	public static final int IDTAB_ACCOUNT = 2;
	public static int InitTab = IDTAB_ORDER;

	public static final int IDM_CODE = 101;
	public static final int IDM_CITY = 102;
	public static final int IDM_ORDER = 103;
	public static final int IDM_STREET_FROM = 104;
	public static final int IDM_STREET_TO = 105;
	public static final int IDM_REQUIREMENTS = 106;
	public static final int IDM_PROP = 107;
	public static final int IDM_DRIVERS = 108;
	public static final int IDM_MAP_POINT = 109;
	public static final int IDM_TAP_DRIVER = 110;
	public static final int IDM_RATES = 111;
	public static final int IDM_PRICE = 112;

	public static final int MainMenuItemFrom = 1;
	public static final int MainMenuItemTo = 2;
	public static final int MainMenuItemPredv = 3;
	public static final int MainMenuItemRequirements = 4;
	public static final int MainMenuItemDrivers = 5;
	public static final int MainMenuItemRates = 6;
	public static final int MainMenuItemPrice = 7;	

	public static final int MainMenuAccountPoints = 8;
	public static final int MainMenuAccountPROMOCODE = 9;
	public static final int MainMenuAccountPhone = 10;
	public static final int MainMenuAccountRoutes = 11;

	static boolean isFullScreen = true;
	static boolean isDisableSound = false;
	static int MapZoom = 0;
	public static boolean ReInitMainActivity = false;
	public static boolean InitMainActivityFirst = true;

	/**
	 * Reports whether the main activity's static instance field is currently set.
	 */
	static boolean isMainActivityExists()
	{
		if (COTaxiActivity.thisActivity != null)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * From Android 13 a runtime receiver must state its export flag; NOT_EXPORTED limits it to
	 * broadcasts from this app and its own PendingIntents.
	 */
	static void RegisterReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			ctx.registerReceiver(receiver, filter);
	}

	/**
	 * Sends through the notify service's static context, so nothing is sent while
	 * TNNotifyService.thisActivity is null. A NullPointerException from the send is swallowed and
	 * never reaches the caller.
	 */
	static void SendBroadCast(Intent send_intent)
	{
		if (TNNotifyService.thisActivity != null)
			try
			{
				TNNotifyService.thisActivity.sendBroadcast(send_intent);
			}
			catch (NullPointerException e)
			{
			}
	}

	/**
	 * Any input Integer.parseInt rejects gives 0, including null, "", "12a" and out-of-range
	 * values such as "3000000000". Callers therefore cannot tell a bad value from a real "0".
	 */
	public static int StrToInt(String sValue)
	{
		int iValue = 0;
		try
		{
			iValue = Integer.parseInt(sValue);
		}
		catch (NumberFormatException e)
		{
			iValue = 0;
		}
		return iValue;
	}

	/**
	 * Parses as an integer: "1" and "-5" give true, while "0", "yes" and "true" give false,
	 * because "true" is not numeric and lands in the catch.
	 */
	public static boolean StrToBool(String sValue)
	{
		boolean RES = false;
		try
		{
			if (Integer.parseInt(sValue) != 0)
				RES = true;
			else
				RES = false;
		}
		catch (NumberFormatException e)
		{
			RES = false;
		}
		return RES;
	}

	/**
	 * Expects an object with required ORG and CITIES arrays; each ORG row needs CITIES (integers)
	 * and SERVERS arrays. Returns true only when no JSONException occurs. A failure after ORG has
	 * been processed leaves UltraTaxi already replaced, while the later fields keep their old
	 * values.
	 */
	public static boolean ParceUltraJSON(String CommandString)
	{

		boolean parsed = false;
		// Parse out the object
		try
		{
			JSONObject jsonObject = new JSONObject(CommandString);

			JSONArray jsonOrg = jsonObject.getJSONArray("ORG");
			// The old organisations are cleared only when the new ORG array has entries, so an
			// empty array keeps whatever list was there before.
			if (jsonOrg.length() > 0)
			{
				UltraTaxi.clear();
			}

			for (int i = 0; i < jsonOrg.length(); i++)
			{
				JSONObject rowOrg = jsonOrg.getJSONObject(i);
				TUltraTaxi pUltraTaxi = new TUltraTaxi();

				// A missing or non-numeric KEY becomes 0 through StrToInt.
				pUltraTaxi.KEY = StrToInt(rowOrg.optString("KEY", ""));
				pUltraTaxi.DATEEND = rowOrg.optString("DATEEND", "");

				// Credentials saved for this organisation key are attached to the new entry.
				// Without a saved account, Login and Password keep the TUltraTaxi defaults.
				TAccount.TAccountItem account = AccountPasswordsList.get(pUltraTaxi.KEY);
				if (account != null)
				{
					pUltraTaxi.Login = account.Login;
					pUltraTaxi.Password = account.Password;
				}

				JSONArray jsonOrgCity = rowOrg.getJSONArray("CITIES");
				for (int j = 0; j < jsonOrgCity.length(); j++)
				{
					// getInt throws JSONException for an element that cannot be read as a number,
					// and that aborts the whole parse.
					Integer KEY = jsonOrgCity.getInt(j);
					pUltraTaxi.Cities.add(KEY);
				}

				JSONArray jsonOrgServer = rowOrg.getJSONArray("SERVERS");
				for (int j = 0; j < jsonOrgServer.length(); j++)
				{
					JSONObject rowServer = jsonOrgServer.getJSONObject(j);

					// Each server is added with its host and port. A missing PORT becomes "0" and
					// is stored as port 0.
					pUltraTaxi.AddServer(rowServer.optString("SERVER", ""), StrToInt(rowServer.optString("PORT", "0")));
				}

				UltraTaxi.add(pUltraTaxi);
			}

			// CITIES
			JSONArray jsonCity = jsonObject.getJSONArray("CITIES");
			// As with ORG, the cities are replaced only when the new array is non-empty.
			if (jsonCity.length() > 0)
			{
				UltraCities.clear();
			}

			for (int j = 0; j < jsonCity.length(); j++)
			{
				JSONObject rowCity = jsonCity.getJSONObject(j);
				TUltraCity pUltraCity = new TUltraCity();
				// Only KeyUltra, NAME, LAT and LON come from the JSON; KeyInt and KEY are always
				// reset to 0 and "0".
				pUltraCity.KeyUltra = StrToInt(rowCity.optString("KEY", "0"));
				pUltraCity.KeyInt = 0;
				pUltraCity.KEY = "0";
				pUltraCity.NAME = rowCity.optString("NAME", "");
				pUltraCity.LAT = StrToFloat(rowCity.optString("LAT", "0"));
				pUltraCity.LON = StrToFloat(rowCity.optString("LON", "0"));

				// A city with an empty or missing NAME is dropped, for example {"KEY":"5"}.
				if (pUltraCity.NAME.length() > 0)
					UltraCities.add(pUltraCity);
			}

			STATSERVERURL = jsonObject.optString("STATSERVERURL", "");
			RECOMMENDSERVERURL = jsonObject.optString("RECOMMENDSERVERURL", "");

			// optJSONArray returns null when the key is absent, and in that case the existing
			// INFOSERVERURL list is kept. A present array replaces the list and skips empty
			// strings.
			JSONArray JSON_INFOSERVERURL = jsonObject.optJSONArray("INFOSERVERURL");
			if (JSON_INFOSERVERURL != null)
			{
				INFOSERVERURL.clear();
				for (int j = 0; j < JSON_INFOSERVERURL.length(); j++)
				{
					String rowINFOSERVERURL = JSON_INFOSERVERURL.getString(j);
					if (rowINFOSERVERURL.length() > 0)
					{
						INFOSERVERURL.add(rowINFOSERVERURL);
					}
				}
			}

			parsed = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return parsed;

	}

	/**
	 * Float.parseFloat expects a dot as the decimal mark, so "12.5" gives 12.5f while "1,5" throws
	 * NumberFormatException and gives 0.
	 */
	public static float StrToFloat(String sValue)
	{
		float floatValue = 0;
		try
		{
			floatValue = Float.parseFloat(sValue);
		}
		catch (NumberFormatException e)
		{

		}
		return floatValue;
	}

	/**
	 * Formats in the device's default time zone and leaves out the hour when it is zero: a time of
	 * 14:05:07 gives "14:05:07", while 00:05:07 gives "05:07".
	 */
	public static String timeToString(long date)
	{
		Calendar c = Calendar.getInstance();

		c.setTime(new Date(date));

		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);

		String t = (h != 0 ? (h < 10 ? "0" : "") + h + ":" : "") + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
		return t;
	}

	/**
	 * Both references are cancelled and nulled, so the next startTimer begins from a clean state.
	 */
	static public void stopTimer()
	{

		if (Maintm != null)
		{
			if (Maintm != null)
				Maintm.cancel();
			Maintt.cancel();
			Maintt = null;
			Maintm = null;
		}

	}

	/**
	 * Stopping first ensures only one MainTimerTask runs at a time. The first run comes after 1000
	 * ms and then repeats every 1000 ms on the Timer's own background thread, not the UI thread.
	 */
	static public void startTimer()
	{
		stopTimer();

		Maintm = new Timer();
		Maintt = new MainTimerTask();
		Maintm.schedule(Maintt, 1000, 1000);
	}

	/**
	 * Runs once per second. It copies the current fix into LastLat/LastLon, sends GPS and driver
	 * position through the active organisation, and broadcasts a time update while the main
	 * activity exists.
	 */
	static class MainTimerTask extends TimerTask
	{
		@Override
		public final void run()
		{

			if (LocationCur != null)
			{
				try
				{
					LastLon = LocationCur.getLongitude();
					LastLat = LocationCur.getLatitude();
				}
				catch (NullPointerException e)
				{
					if (isPrintDebug)
					{
						CSettings.PrintDebug("=====>MainTimerTask NullPointerException");
					}
				}
			}

			// Nothing is sent when no organisation matches PrefKEYUltra. Otherwise both calls
			// happen on every tick, even when LocationCur is null.
			TUltraTaxi Obj = GetActiveUltraTaxi(PrefKEYUltra);
			if (Obj != null)
			{
				Obj.SendGPS(LocationCur);
				Obj.SendDriverPos();
			}

			if (COTaxiActivity.thisActivity != null)
			{
				// Receivers registered for the "TCPMsg" action receive an extra named
				// UpdateCurrentTime set to true once per second.
				Intent i3 = new Intent("TCPMsg").putExtra("UpdateCurrentTime", true);
				COTaxiActivity.thisActivity.sendBroadcast(i3);
			}
		}
	}

	/**
	 * Treats the elapsed milliseconds as a time of day in GMT, so no zone offset is added. For
	 * example, 3,725,000 ms gives "1:02:05". A negative delta is clamped to "0:00:00", and because
	 * H is an hour of day, 25 hours (90,000,000 ms) shows as "1:00:00".
	 */
	public static String GetTimerOrderStr()
	{
		String s = "";
		long TimerDelta;
		if (TimerStart != 0)
		{
			TimerDelta = System.currentTimeMillis() - TimerStart;
			if (TimerDelta < 0)
				TimerDelta = 0;

			SimpleDateFormat formatterTime = new SimpleDateFormat("H:mm:ss");
			formatterTime.setTimeZone(TimeZone.getTimeZone("GMT"));
			s = formatterTime.format(TimerDelta);
		}
		return s;

	}

	/**
	 * Plays only when sound is enabled, LoadAudio has created the pool and SoundID is not -1.
	 * Playback uses full left and right volume, priority 1, no loop and normal rate. Vibration
	 * happens only together with a sound that passed these checks.
	 */
	public static void PlaySound(int SoundID, boolean isVibro, boolean isFlashLight)
	{
		if (!isDisableSound)
		{
			if (ASoundPool != null)
			{
				if (SoundID != -1)
				{
					ASoundPool.play(SoundID, 1, 1, 1, 0, 1);

					if (isVibro)
					{
						int dot = 200; // Length of a Morse Code "dot" in ms
						int dash = 500; // Length of a Morse Code "dash" in ms
						int short_gap = 200; // Length of Gap Between dots/dashes
						int medium_gap = 500; // Length of Gap Between Letters
						int long_gap = 1000; // Length of Gap Between Words
						// Start without a delay
						// Each element then alternates between vibrate, sleep, vibrate, sleep...
						long[] pattern = { 0, dot, short_gap, dot, short_gap, dot, medium_gap, dash, short_gap, dash, short_gap, dash, medium_gap, dot,
								short_gap, dot, short_gap, dot, long_gap };

						// The "-1" means the pattern is played once, without repeating
						CurrentVibrator.vibrate(pattern, -1);
					}
				}
			}
		}
	}

	/**
	 * The Vibrator is looked up only once and then reused. Any previous pool is released before a
	 * new one is made, so calling this again swaps all samples; the pool allows up to five streams
	 * at once.
	 */
	public static void LoadAudio(Context ctx)
	{
		if (CurrentVibrator == null)
		{
			CurrentVibrator = (Vibrator) ctx.getSystemService(ctx.VIBRATOR_SERVICE);
		}

		if (ASoundPool != null)
		{
			ASoundPool.release();
		}

		ASoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		// SoundPool.load works asynchronously, so a sample may not be ready to play immediately
		// after this method returns.
		SndMsgIn = ASoundPool.load(ctx, SndResMsgIn, 0);
		SndAuth = ASoundPool.load(ctx, SndResAuth, 0);
		SndOrderUpdate = ASoundPool.load(ctx, SndResOrderUpdate, 0);
		SndOrderNew = ASoundPool.load(ctx, SndResOrderNew, 0);
		SndMsgOut = ASoundPool.load(ctx, SndResMsgOut, 0);
		SndOrderNewFree = ASoundPool.load(ctx, SndResOrderNewFree, 0);
		SndError = ASoundPool.load(ctx, SndResError, 0);
	}

	/**
	 * Reads the whole server.cfg asset in one read using available() as the size, decodes it with
	 * the platform default charset and passes the text to ParceUltraJSON. Returns false for an
	 * empty or unreadable asset.
	 */
	private static boolean ParceResourceConfigFile(Context ctx)
	{
		boolean parsed = false;
		String ConfigFile;

		try
		{
			InputStream configStream = ctx.getAssets().open("server.cfg");
			int len = configStream.available();
			if (len > 0)
			{
				byte[] bytes = new byte[len];
				configStream.read(bytes);
				configStream.close();
				ConfigFile = new String(bytes);
			} else
			{
				configStream.close();
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		parsed = ParceUltraJSON(ConfigFile);
		return parsed;
	}

	/**
	 * Network call, so it cannot run on Android's main thread. It tries each URL in order with 5 s
	 * connect and read timeouts. The first response that parses is cached in PrefServersListCache
	 * and ends the loop with true. An empty URL list returns false and leaves the cache untouched.
	 */
	public static boolean GetServerList(List<String> URL_LIST)
	{
		boolean parsed = false;
		if (URL_LIST.size() != 0)
		{
			for (int i = 0; i < URL_LIST.size(); i++)
			{
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGetRequest = new HttpGet(URL_LIST.get(i));

				String json;
				try
				{
					HttpResponse httpResponse = defaultClient.execute(httpGetRequest);
					BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));

					// Only the first line of the body is read, so the server has to send the whole
					// JSON on a single line.
					json = reader.readLine();
				}
				catch (IOException e)
				{
					if (isPrintDebug)
					{
						PrintDebug("====>GetServerList FAILED " + URL_LIST.get(i));
					}
					// A connection or read failure moves on to the next URL instead of ending the
					// method.
					continue;
				}
				if ((json != null) && (json.length() > 0))
				{
					parsed = ParceUltraJSON(json);
					if (parsed)
					{
						PrefServersListCache = json;
						return parsed;
					}
				}
			}
			// Reached only when every URL failed or returned JSON that did not parse; the last
			// cached list is reparsed so the configuration still loads.
			if (PrefServersListCache.length() > 0)
			{
				parsed = ParceUltraJSON(PrefServersListCache);
			}
		}

		return parsed;
	}

	/**
	 * Writes to standard output. Most callers check isPrintDebug first, but GetAddressNominatim
	 * calls this unconditionally.
	 */
	public static void PrintDebug(String dbg)
	{
		System.out.println(dbg);
	}
	
	/**
	 * Linear search that returns the first organisation whose KEY equals the argument. Returns
	 * null when the list is null or nothing matches, such as PrefKEYUltra at -1 when no
	 * organisation has that key.
	 */
	public static TUltraTaxi GetActiveUltraTaxi(int PrefORGKEY)
	{
		TUltraTaxi pUltraTaxi = null;
		TUltraTaxi pReturnUltraTaxi = null;
		if (UltraTaxi != null)
		{
			for (int i = 0; i < UltraTaxi.size(); i++)
			{
				pUltraTaxi = UltraTaxi.get(i);
				if (pUltraTaxi.KEY == PrefORGKEY)
				{
					pReturnUltraTaxi = pUltraTaxi;
					break;
				}
			}
		}
		return pReturnUltraTaxi;
	}
	/**
	 * Returns the name of the first city whose KeyUltra matches, or "" when there is none.
	 */
	public static String getUltraCityNameByKey(int Key)
	{
		String Name = "";
		for (int i = 0; i < UltraCities.size(); i++)
		{
			TUltraCity Obj = UltraCities.get(i);
			if (Obj.KeyUltra == Key)
			{
				Name = Obj.NAME;
				break;
			}
		}
		return Name;
	}

	/**
	 * Matches names case-insensitively and returns 0 when nothing matches, so a missing name looks
	 * the same as a city whose KeyUltra is 0.
	 */
	public static int getUltraCityKeyByName(String Name)
	{
		int Key = 0;
		for (int i = 0; i < UltraCities.size(); i++)
		{
			TUltraCity Obj = UltraCities.get(i);
			if (Obj.NAME.equalsIgnoreCase(Name))
			{
				Key = Obj.KeyUltra;
				break;
			}
		}
		return Key;
	}

	/**
	 * Returns null when no city has the given KeyUltra.
	 */
	public static TUltraCity getUltraCityByKey(int Key)
	{
		for (int i = 0; i < UltraCities.size(); i++)
		{
			TUltraCity Obj = UltraCities.get(i);
			if (Obj.KeyUltra == Key)
			{
				return Obj;
			}
		}
		return null;
	}

	/**
	 * Forwards to the active organisation; does nothing when none is selected.
	 */
	public static void SendGPSDeviceState(String Msg, boolean Available)
	{
		TUltraTaxi pUltraTaxi = GetActiveUltraTaxi(PrefKEYUltra);
		if (pUltraTaxi != null)
		{
			pUltraTaxi.SendGPSDeviceState(Msg, Available);
		}
	}

	/**
	 * Returns false when there is no active organisation, so callers such as SendNewOrder treat
	 * that the same as not authorised.
	 */
	public static boolean GetAuthState()
	{
		TUltraTaxi pUltraTaxi = GetActiveUltraTaxi(PrefKEYUltra);
		boolean isAuth = false;
		if (pUltraTaxi != null)
		{
			isAuth = pUltraTaxi.GetAuth();
		}
		return isAuth;
	}

	/**
	 * Returns "" after sending, or the localised text of the first check that failed, in this
	 * order: not authorised, no organisation, no displayed order, order already has a web key, no
	 * addresses, and a source that needs a destination when fewer than two addresses are set.
	 */
	public static String SendNewOrder(String CMD1, Context ctx)
	{
		if (!GetAuthState())
		{
			return ctx.getResources().getText(R.string.NoServerConnection).toString();
		}
		TUltraTaxi pUltraTaxi = GetActiveUltraTaxi(PrefKEYUltra);
		if (pUltraTaxi == null)
		{
			return ctx.getResources().getText(R.string.MsgErrorUnknownDriverLocation).toString();
		}

		TOrder CurrentOrder = pUltraTaxi.GetDisplayOrder();
		if (CurrentOrder == null)
		{
			return ctx.getResources().getText(R.string.MsgErrorUnknownDriverLocation).toString();
		}

		if (CurrentOrder.UniKeyWEB != 0)
		{
			return ctx.getResources().getText(R.string.AlertOrderAlreadyExists).toString();
		}

		if (CurrentOrder.Address.size() == 0)
		{
			return ctx.getResources().getText(R.string.dlg_msg_specify_address).toString();
		}

		// PrefLPSrc is stored on the order before the source lookup, so it is sent even when
		// getLPSrcByKey finds nothing.
		CurrentOrder.LPSRC = PrefLPSrc;

		TLPSrc pLPSrc = pUltraTaxi.CityList.getLPSrcByKey(PrefLPSrc, PrefCity);
		if (pLPSrc != null)
		{
			if (pLPSrc.isRequireAddressTo)
			{
				// When the selected source requires a destination, the pickup address alone is not
				// enough; one address fails this check and two pass.
				if (CurrentOrder.Address.size() <= 1)
				{
					return ctx.getResources().getText(R.string.specify_second_address).toString();
				}
			}
		}

		// The order is serialised together with the caller's command text and sent over the
		// organisation's TCP channel; the reply is not awaited here.
		String CMD = pUltraTaxi.OrdersList.GetJSON(CurrentOrder, CMD1);

		pUltraTaxi.SendTCPCommand(CMD);
		return "";

	}

	/**
	 * Great-circle distance in metres by the spherical law of cosines on a sphere of radius
	 * 6,366,000 m. Any coordinate equal to 0 is treated as unknown and gives 0. For example, (50,
	 * 30) to (51, 30) is one degree of latitude, about 111,100 m.
	 */
	public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b)
	{

		if (lat_a == 0)
			return 0;
		if (lat_b == 0)
			return 0;
		if (lng_a == 0)
			return 0;
		if (lng_b == 0)
			return 0;

		// Identical points return 0 directly, without going through the acos step.
		if (lat_a == lat_b && lng_a == lng_b)
			return 0;

		// Degrees per radian (approximate)
		final double pk = 57.2940041824623;

		// Dividing by pk converts degrees to radians, since Math.cos and Math.sin take radians.
		double a1 = lat_a / pk;
		double a2 = lng_a / pk;
		double b1 = lat_b / pk;
		double b2 = lng_b / pk;

		double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
		double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
		double t3 = Math.sin(a1) * Math.sin(b1);
		double tt = Math.acos(t1 + t2 + t3);

		return 6366000 * tt;
	}
	
	/**
	 * Shows a modal message that only its OK button can close. ctx must be able to host a dialog,
	 * such as an Activity.
	 */
	static void ShowMessage(String Msg, Context ctx)
	{
		AlertDialog ad = new AlertDialog.Builder(ctx).create();
		ad.setCancelable(false);
		ad.setMessage(Msg);
		ad.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		ad.show();
	}
	
	static String DecodeUnicode(String in)
	{
		String working = in;
		int index = working.indexOf("\\u");
		while (index > -1)
		{
			int length = working.length();
			// Stops when fewer than four characters follow the escape, leaving the rest of the
			// string as it is.
			if (index > (length - 6))
				break;
			int numStart = index + 2;
			int numFinish = numStart + 4;
			String substring = working.substring(numStart, numFinish);
			int number = Integer.parseInt(substring, 16);
			String stringStart = working.substring(0, index);
			String stringEnd = working.substring(numFinish);
			working = stringStart + ((char) number) + stringEnd;
			index = working.indexOf("\\u");
		}
		return (working);
	}
	
	/**
	 * Returns "" when no city is chosen or no organisation is active; otherwise the name of
	 * PrefCityUltra, which is also "" when that key is not in UltraCities.
	 */
	public static String getCurrentCityName()
	{
		if (CSettings.PrefCityUltra == -1)
		{
			return "";
		} else
		{
			TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
			if (pUltraTaxi == null)
			{
				return "";
			} else
			{
				return CSettings.getUltraCityNameByKey(CSettings.PrefCityUltra);
			}
		}
	}
	
	/**
	 * Reverse-geocodes through the OpenStreetMap Nominatim service with 5 s timeouts; this is a
	 * network call that cannot run on the main thread. Returns null for a zero coordinate, a read
	 * failure, JSON that does not parse, or a reply without an "address" object.
	 */
	public static TAddress GetAddressNominatim(double lat, double lon)
	{
		String json;
		TAddress addr = null;
		if (lat == 0 || lon == 0)
			return addr;
		

		String CurLng = Locale.getDefault().getLanguage();
		
		
		String URL = "http://nominatim.openstreetmap.org/reverse?format=json&lat=" + Double.toString(lat) + "&lon=" + Double.toString(lon)
				+ "&zoom=18&addressdetails=1";
		// A language hint is added only for a two-letter code such as "ru" or "en"; otherwise the
		// service chooses the language.
		if (CurLng.length() == 2)
			URL += "&accept-language=" + CurLng;

		CSettings.PrintDebug("=====>GetAddressNominatim " + URL);
		
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
		// Sets an explicit User-Agent header on every request from this client.
		defaultClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "AndroidUserAgent/21.0");
		HttpGet httpGetRequest = new HttpGet(URL);

		try
		{
			json = "";
			HttpResponse httpResponse = defaultClient.execute(httpGetRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				json += line;
			}

			String city="", house_number="", city_district="", building="", suburb="", road="", pedestrian="";
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				JSONObject address = jsonObject.getJSONObject("address");

                // Uses the city, falling back to the village, and strips one surrounding double
                // quote at each end after unicode decoding.
                if (address.has("city"))
                   city = DecodeUnicode(address.get("city").toString()).replaceAll("^\"|\"$", "");
                else if(address.has("village"))
                   city = DecodeUnicode(address.get("village").toString()).replaceAll("^\"|\"$", "");
	
                if (address.has("house_number"))
                    house_number = DecodeUnicode(address.getString("house_number"));
                if (address.has("city_district"))
                    city_district = DecodeUnicode(address.getString("city_district"));
                if (address.has("building"))
                    building = DecodeUnicode(address.getString("building"));
                if (address.has("suburb"))
                    suburb = DecodeUnicode(address.getString("suburb"));
                if (address.has("road"))
                	road = DecodeUnicode(address.getString("road"));
                if (address.has("pedestrian"))
                    pedestrian = DecodeUnicode(address.getString("pedestrian"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				addr = null;
				CSettings.PrintDebug("=====>GetAddressNominatim JSON: "+json);
				return addr;
			}
			
			
			// The result keeps the requested coordinates rather than any coordinates from the
			// reply.
			addr = new TAddress();
			addr.City = city;
			addr.House = house_number;
			addr.lat = lat;
			addr.lon = lon;
			
			
			// Road, pedestrian, building and suburb are joined in that order, with a space placed
			// before each part once the text is non-empty. city_district is used only when Address
			// is still empty after those four steps.
			if(addr.Address.length()==0)	addr.Address = road;else addr.Address = addr.Address+" "+road;
			if(addr.Address.length()==0)	addr.Address = pedestrian;else addr.Address = addr.Address+" "+pedestrian;
			if(addr.Address.length()==0)	addr.Address = building;else addr.Address = addr.Address+" "+building;
            if(addr.Address.length()==0)	addr.Address = suburb;else addr.Address = addr.Address+" "+suburb;
            if(addr.Address.length()==0)	addr.Address = city_district;
		}
		catch (IOException e)
		{
			addr = null;
		}

		return addr;

	}

	/**
	 * Returns "0" when the pattern is invalid. The decimal separator is forced to '.', while the
	 * other symbols come from the default locale; for example FloatToStr(3.14159, "0.00") gives
	 * "3.14".
	 */
	public static String FloatToStr(double decimal, String format)
	{
		String s = "0";
		DecimalFormat df;
		try
		{
			df = new DecimalFormat(format);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		s = df.format(decimal);

		return s;
	}

    /**
     * Copies addr into the displayed order's address at Position. When Position is at or past the
     * end, exactly one new entry is appended, so Position 5 on a two-entry list fills index 2.
     */
    public static void SetCurrentAddress(TAddress addr, int Position)
    {
        TOrder CurrentOrder = SelectCurrentOrder();
        if (CurrentOrder != null)
        {
            if (CurrentOrder.Address == null)
                return;
            TAddress ObjFrom ;
            if(CurrentOrder.Address.size() > Position){
                ObjFrom = CurrentOrder.Address.get(Position);
            }else{
                ObjFrom = new TAddress();
                CurrentOrder.Address.add(ObjFrom);
                ObjFrom = CurrentOrder.Address.get(CurrentOrder.Address.size()-1);
            }

            TUltraTaxi pUltraTaxi = GetActiveUltraTaxi(PrefKEYUltra);
            // A non-zero GEO becomes the order's region, and an empty city name is filled from
            // that key through the organisation. Without GEO, a non-empty city name is turned back
            // into a region key.
            if (addr.GEO != 0) {
                CurrentOrder.GeoRegionFrom = addr.GEO;
                if(addr.City.length()==0 && pUltraTaxi!=null)
                    addr.City = pUltraTaxi.getCityNameByKey(addr.GEO);
            }else if(addr.City.length()>0)
                CurrentOrder.GeoRegionFrom =  pUltraTaxi.getCityKeyByName(addr.City);

            ObjFrom.City = addr.City;
            ObjFrom.Address = addr.Address;
            ObjFrom.House = addr.House;
            ObjFrom.lat = addr.lat;
            ObjFrom.lon = addr.lon;

            if (isPrintDebug) {
                PrintDebug("=====>SetCurrentAddress " + addr.Address);
            }
        }
    }

    /**
     * Returns the active organisation's displayed order, or null when either the organisation or
     * the order is missing.
     */
    public static TOrder SelectCurrentOrder()
    {
        TOrder order = null;
        TUltraTaxi pUltraTaxi = GetActiveUltraTaxi(PrefKEYUltra);
        if (pUltraTaxi != null) {
            TOrder CurrentOrder = pUltraTaxi.GetDisplayOrder();
            if (CurrentOrder != null) {
                order = CurrentOrder;
            }
        }
        return order;
    }
		
    /**
     * Plain GET with the client's default settings. Returns the decoded bitmap only for status 200
     * with a body; any other status, a decode failure or any exception gives null. The finally
     * block closes the stream and consumes the entity in every case.
     */
    public static Bitmap downloadBitmap(String URL) {
        Bitmap RES = null;
        try
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet get = new HttpGet(URL);
            HttpResponse response = httpclient.execute(get);
            int StatusCode = response.getStatusLine().getStatusCode();

            if (StatusCode == 200)
            {
                if (isPrintDebug) {
                    PrintDebug("=========>>downloadBitmap 200");
                }
                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    InputStream inputStream = null;
                    try
                    {
                        inputStream = entity.getContent();
                        RES = BitmapFactory.decodeStream(inputStream);
                    }
                    finally
                    {
                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }

            } else
            {
                if (isPrintDebug) {
                    PrintDebug("=========>>" + StatusCode);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return RES;
    }
    /**
     * Opens the address screen for the pickup point and returns true once it is started; the
     * result comes back with request code IDM_STREET_FROM. The current city name is sent first and
     * is overridden by the first address's city when that is set.
     */
    public static boolean SelectAddressFrom(Activity act){
        boolean result=false;
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if(pUltraTaxi!=null) {
            TOrder CurrentOrder = pUltraTaxi.GetDisplayOrder();
            if(CurrentOrder!=null) {
                Intent i = new Intent(act, COTAXI_Activity_Address_Class.class);
                i.putExtra("MENU_TYPE", CSettings.MainMenuItemFrom);

                i.putExtra("city_string", getCurrentCityName());
                if (CurrentOrder.Address != null && CurrentOrder.Address.size() > 0) {
                    TAddress ObjFrom = CurrentOrder.Address.get(0);

                    if (ObjFrom.City.length()>0)
                        i.putExtra("city_string", ObjFrom.City);

                    i.putExtra("street", ObjFrom.Address);
                    i.putExtra("house", ObjFrom.House);
                    i.putExtra("entrance", ObjFrom.Entrance);
                    i.putExtra("lat", ObjFrom.lat);
                    i.putExtra("lon", ObjFrom.lon);
                }
                i.putExtra("comment", CurrentOrder.Comment);
                act.startActivityForResult(i, IDM_STREET_FROM);
                result = true;
            }
        }
        return result;
    }
    /**
     * Checks run in order: an empty number shows a message and fails; with no organisation any
     * number passes; the length must equal PHONEID or PHONEFD. For example, with PHONEID 10 and
     * PHONEIP "09", "0912345678" passes on its prefix. Otherwise a non-empty PHONEFP must match,
     * and when PHONEFP is empty the number passes.
     */
    public static boolean CheckPhoneNumber(String Phone, TUltraTaxi pUltraTaxi, Context ctx){
        boolean result=false;
        if(Phone.length()==0){
            CSettings.ShowMessage(ctx.getResources().getText(R.string.LabelNoPhone).toString(), ctx);
        } else if(pUltraTaxi==null){
            result=true;
        }else
        if(Phone.length()!=pUltraTaxi.PHONEID && Phone.length()!=pUltraTaxi.PHONEFD){
            CSettings.ShowMessage(ctx.getResources().getText(R.string.LabelNoPhoneNumber).toString()+"("+Integer.toString(pUltraTaxi.PHONEID)+" "+ctx.getResources().getText(R.string.or).toString()+" "+Integer.toString(pUltraTaxi.PHONEFD)+")", ctx);
        }else
        {
            String Prefix;
            if(pUltraTaxi.PHONEIP.length()>0) {
                Prefix = Phone.substring(0, pUltraTaxi.PHONEIP.length());
                if(Prefix.equals(pUltraTaxi.PHONEIP)) {
                    return true;
                }
            }

            if(pUltraTaxi.PHONEFP.length()>0) {

                Prefix = Phone.substring(0, pUltraTaxi.PHONEFP.length());
                if(Prefix.equals(pUltraTaxi.PHONEFP)) {
                    result=true;
                }else {
                    CSettings.ShowMessage(ctx.getResources().getText(R.string.LabelNoPhonePrefix).toString() + "(" + pUltraTaxi.PHONEIP + " "+ctx.getResources().getText(R.string.or).toString()+" " + pUltraTaxi.PHONEFP + ")", ctx);
                }
            }else {
                result=true;
            }
        }
        return result;
    }

    /**
     * Only SIM_STATE_READY counts as able to send; every other state, or no TelephonyManager,
     * gives false.
     */
    public static boolean isSendSMS(Context context)
    {
        boolean sendable = false;
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telMgr == null) return sendable;

        int simState = telMgr.getSimState();

        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:

                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                break;
            case TelephonyManager.SIM_STATE_READY:
                sendable = true;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                break;
        }
        if (isPrintDebug) {
            PrintDebug("=========>>isSendSMS "+ Boolean.toString(sendable));
        }
        return sendable;
    }
    /**
     * Returns "" when there is no TelephonyManager; otherwise it returns
     * TelephonyManager.getDeviceId, which needs the phone-state permission. loadSettings passes
     * this value into the password parser.
     */
    public static String getIMEI(Context ctx)
    {
        TelephonyManager mTelephonyMgr;
        String RES="";
        mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if(mTelephonyMgr!=null){
            RES=mTelephonyMgr.getDeviceId();
        }
        return RES;
    }
    /**
     * Holds the list's lock while deleting every queued path and then emptying the list, so a path
     * that fails to delete is dropped anyway; failures are only logged.
     */
    public static void clearFilesCacheToDeleteList(){

        synchronized (FilesCacheToDeleteList.Value) {
            for (int i = 0; i < FilesCacheToDeleteList.Value.size(); i++) {
                String FileName = FilesCacheToDeleteList.Value.get(i);
                File file = new File(FileName);
                boolean deleted = file.delete();
                if (isPrintDebug) {
                    if(deleted)
                        PrintDebug("=====>clearFilesCacheToDeleteList delete file " + FileName);
                    else
                        PrintDebug("=====>clearFilesCacheToDeleteList error while deleting file " + FileName);
                }
            }
            FilesCacheToDeleteList.clear();
        }
    }

    /**
     * Sends an authenticated multipart POST with KEY, plus THUMBNAIL=1 when requested. On status
     * 200 the body is streamed into CacheDir/FileName, replacing any existing file, and true is
     * returned after a complete write. Any other status or any exception gives false.
     */
    public static boolean downloadJpeg(String URL, int KEY, String CacheDir, String FileName, boolean isTHUMBNAIL, String Login, String Password){
        try
        {
            HttpClient httpclient = new DefaultHttpClient();
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            HttpPost httppost = new HttpPost(URL);
            // HTTP Basic credentials are built from "Login:Password" and Base64-encoded with
            // NO_WRAP so the header stays on one line.
            httppost.addHeader("Authorization", "Basic " + Base64.encodeToString((Login+":"+Password).getBytes(), Base64.NO_WRAP));

            if (isPrintDebug) {
                PrintDebug("=========>>"+URL);
            }

            reqEntity.addPart("KEY",new StringBody(Integer.toString(KEY)));
            if (isTHUMBNAIL) {
                reqEntity.addPart("THUMBNAIL",new StringBody(Integer.toString(1)));
            }
            httppost.setEntity(reqEntity);

            HttpResponse response  = httpclient.execute(httppost);
            int StatusCode = response.getStatusLine().getStatusCode();

            if (StatusCode == 200)
            {
                if (isPrintDebug) {
                    PrintDebug("=========>>200");
                }
                HttpEntity entity = response.getEntity();

                if (entity != null){
                    InputStream inputStream = null;
                    try
                    {
                        inputStream = entity.getContent();
                        File file = new File(CacheDir,FileName);
                        if (file.exists()) {
                            boolean deleted = file.delete();
                            if (isPrintDebug) {
                                if (deleted) {
                                    PrintDebug("=========>>download DELETE FILE " + FileName);
                                } else {
                                    PrintDebug("=========>>download ERROR DELETE FILE " + FileName);
                                }
                            }

                        }
                        // An error opening the file is not caught by the inner block; it reaches
                        // the outer catch and the method returns false.
                        OutputStream output = new FileOutputStream(file);
                        boolean Download_OK;
                        try {
                            try {

                                byte[] buffer = new byte[1024];
                                int read;

                                while ((read = inputStream.read(buffer)) != -1) {
                                    output.write(buffer, 0, read);
                                }
                                output.flush();
                            } finally {
                                output.close();
                            }
                            Download_OK = true;
                        }catch (Exception e) {
                            e.printStackTrace();
                            if (isPrintDebug) {
                                PrintDebug("=========>>download ERROR "+ FileName);
                            }
                            Download_OK = false;
                        }
                        inputStream.close();

                        // Only a completely written file is queued for later cleanup
                        if (Download_OK) {
                            // The queued path joins the two strings directly while the file itself
                            // is created with new File(CacheDir, FileName), so CacheDir has to end
                            // with a separator for both to name the same file.
                            FilesCacheToDeleteList.add(""+CacheDir+FileName);
                            if (isPrintDebug) {
                                PrintDebug("=========>>download add to delete list " + CacheDir + FileName);
                            }
                        }

                        // Returning here still runs the finally block below, which consumes the
                        // response entity.
                        return Download_OK;

                    }
                    finally
                    {
                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }

            } else
            {
                if (isPrintDebug) {
                    PrintDebug("=========>>downloadBitmap fail " + StatusCode);
                }
                return false;
            }
        }
        catch (Exception e)
        {
            if (isPrintDebug) {
                PrintDebug("=========>>downloadBitmap fail " + e.getLocalizedMessage());
            }

        }
        // Reached after a caught exception, or after status 200 with no entity.
        return false;
    }

	CSettings()
	{

	}

}
