/*
 * Keeps one TCP session with a taxi server, reads newline-terminated JSON commands from it and
 * dispatches each by its CMD field, reconnecting and rotating through TUltraTaxi.Servers on
 * failure. run() resolves the address, connects, wraps the output stream in a Sender, sends PROP
 * plus any queued SendFirstCommand, then feeds every received line to ParceString. ParceString
 * writes results into the shared TUltraTaxi object and CSettings statics, sends follow-up requests
 * in a chain (PROP, then GETCITY, then AUTH, then GETINFO and others), and reports to the UI
 * through broadcast Intents with actions "TCPMsg" or "NotifyServiceAction". Flags such as isStop,
 * isAuth and sender are read by the reader thread and also changed by outside callers.
 */
package com.brasalio.c_otaxi2;

import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CNetThread implements Runnable {
	/**
	 * Replaced on every reconnect pass and closed and cleared by TCPSocketStop.
	 */
	private Socket TCPSocket = null;
	private InputStream is;
	/**
	 * Created only after a connect succeeds and cleared by TCPSocketStop, so a null value means
	 * there is no open session; SendTCPString uses it as its gate.
	 */
	private Sender sender;
	private OutputStream os;
	private SocketAddress ServerAddress;
	private String ServerAddressString = "";
	/**
	 * Used only if Servers is empty; otherwise the constructor and ChangeServerAddress overwrite
	 * both address and port.
	 */
	private int ServerPort = 4990;
	/**
	 * Set by TCPSocketStop and by the GETCITY handler in info-only mode. The read loop checks it
	 * after each line to leave, and the catch blocks use it to skip server rotation when a stop
	 * was asked for. It is reset at the start of each connect pass.
	 */
	private boolean isStop = false;
	public boolean isAuth = false; // true - успешная авторизация, false - нет
	/**
	 * Controls the outer reconnect loop in run; cleared when an info-only session finishes or when
	 * the sleep between attempts is interrupted.
	 */
	private boolean WhileOk = true;
	private boolean TCPKeepAlive = true;
	/**
	 * In seconds; multiplied by 1000 for Socket.connect, so the default waits 5000 ms.
	 */
	private int TCPConnectionTimeOut = 5;
	/**
	 * When true, no socket-state broadcasts are sent and the session ends after the city list
	 * arrives instead of going on to authentication.
	 */
	private boolean isGetInfoOnly = false;
	Thread t = null;
	private TUltraTaxi pUltraTaxi = null;
	/**
	 * Sent right after PROP once a connection opens, and cleared only when SendTCPString reports
	 * that a Sender took it, so it survives a failed attempt.
	 */
	public String SendFirstCommand = "";

	/**
	 * The loop breaks on its first pass, so only Servers index 0 is used; with an empty list the
	 * address stays "" and the port 4990.
	 */
	public CNetThread(TUltraTaxi pUltraTaxi_) {
		pUltraTaxi = pUltraTaxi_;

		for (int j = 0; j < pUltraTaxi.Servers.size(); j++) {
			TUltraTaxi.TServer S = pUltraTaxi.Servers.get(j);

			ServerAddressString = S.SERVER;
			ServerPort = S.PORT;
			break;
		}
	}

	/**
	 * Reading the sender field once into a local means a TCPSocketStop on another thread, which
	 * nulls the field, cannot cause a null dereference between the check and the call. True only
	 * means the text was given to the Sender, not that it reached the server.
	 */
	public boolean SendTCPString(String Msg) {
		if (CSettings.isPrintDebug) {
			CSettings.PrintDebug("=====out>" + Msg); 
		}
		Sender s = sender;
		if (s != null) {
			s.send(Msg);
			return true;
		}
		return false;
	}

	/**
	 * Interrupts and drops any earlier thread reference before starting a new one; both threads
	 * would share every field of this object.
	 */
	public void start(boolean isGetInfoOnly_) {
		isGetInfoOnly = isGetInfoOnly_;

		if (t != null) {
			t.interrupt();
			t = null;
		}
		t = new Thread(this);
		t.start();
	}

	/**
	 * isStop is set before the socket closes so the catch blocks in run, which fire when the
	 * blocked read fails, do not rotate to another server. The socket is closed only when a thread
	 * reference is held.
	 */
	public void StopThread() {
		isStop = true;
		if (t != null) {
			t.interrupt();
			t = null;
			TCPSocketStop();
		}
	}

	@Override
	public void run() {
		// If resolution fails, ServerAddress keeps its earlier value; a null endpoint makes
		// Socket.connect throw IllegalArgumentException, which the loop below handles by rotating
		// servers.
		try {
			InetAddress InetServerAddress = InetAddress
					.getByName(ServerAddressString);
			try {
				ServerAddress = new InetSocketAddress(InetServerAddress,
						ServerPort);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}

		// Each pass connects, reads until end of stream, stop or error, reports the error state,
		// then sleeps 3 s and tries again.
		while (WhileOk) {
			isStop = false;
			isAuth = false;
			String SocketErrorString = "";

			try {
				// Closes a socket left from the previous pass before making a new one.
				if (TCPSocket != null) {
					try {
						TCPSocket.close();
						TCPSocket = null;
					} catch (IOException ioe) {
					}
				}
				TCPSocket = new Socket();

				// UI connection state is only published for a full session, not for info-only
				// lookups.
				if (!isGetInfoOnly) {
					CSettings.SocketState = CSettings.State_Socket_Connecting;

					if (CSettings.isPrintDebug) { CSettings.PrintDebug("====>State_Socket_Connecting"); }

					if (CSettings.isMainActivityExists()) {
						Intent i = new Intent("TCPMsg")
								.putExtra("UpdateSocketState",
										CSettings.State_Socket_Connecting);
						i.putExtra("SocketError", SocketErrorString);

						CSettings.SendBroadCast(i);
					}
				}
				TCPSocket.setKeepAlive(TCPKeepAlive);
				TCPSocket.setTcpNoDelay(true);

				if (CSettings.isPrintDebug) CSettings.PrintDebug("TCPSocket.connect "+ ServerAddressString);

				// Blocks up to TCPConnectionTimeOut seconds; expiry throws SocketTimeoutException
				// and a refused or unreachable host throws IOException, both caught below.
				TCPSocket.connect(ServerAddress, TCPConnectionTimeOut * 1000);

				// Records which server accepted the connection.
				pUltraTaxi.SERVER_LAST_ACTIVE = ServerAddressString;

				if (!isGetInfoOnly) {
					CSettings.SocketState = CSettings.State_Socket_Connect;
					if (CSettings.isPrintDebug) {
						CSettings.PrintDebug("====>State_Socket_Connect");
					}

					if (CSettings.isMainActivityExists()) {
						Intent i = new Intent("TCPMsg")
								.putExtra("UpdateSocketState",
										CSettings.State_Socket_Connect);
						i.putExtra("SocketError", SocketErrorString);

						CSettings.SendBroadCast(i);
					}
				}

				is = TCPSocket.getInputStream();
				os = TCPSocket.getOutputStream();

				// The Sender must exist before any SendTCPString call, otherwise PROP would be
				// dropped and the command chain would never start.
				sender = new Sender(os);

				// The server's PROP reply starts the chain in ParceString: properties are stored,
				// GETCITY is requested, and its reply leads to AUTH.
				SendTCPString("{\"CMD\":\"PROP\"}");

				if (SendFirstCommand.length() > 0) {
					if (SendTCPString(SendFirstCommand)) {
						SendFirstCommand = "";
					}
				}

				while (true) {
					// Bytes are gathered until '\n' or end of stream and decoded as UTF-8 in one
					// go, so multibyte characters are never split; for example the bytes of
					// {"CMD":"NOOP"} followed by a newline become that text without the newline.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int c;
					// одна команда - одна строка до '\n'
					while ((c = is.read()) != '\n' && (c != (-1))) {
						baos.write(c);
					}
					String CommandString;
					try {
						CommandString = new String(baos.toByteArray(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Fallback to the platform default charset if UTF-8 were not available.
						CommandString = baos.toString();
					}
					//
					if (CSettings.isPrintDebug) {
						CSettings.PrintDebug("=====in>len="
								+ Integer.toString(CommandString.length())
								+ "@" + CommandString);
					}
					//
					ParceString(CommandString);
					//
					if (c == (-1)) {
						if (CSettings.isPrintDebug) {
							CSettings.PrintDebug("COTaxi ReadError");
						}
						break;
					}
					baos.close();

					// Stop is checked only between lines; while read is blocked, a stop takes
					// effect when TCPSocketStop closes the socket and the read throws.
					if (isStop) {
						break;
					}
				}

				// Normal end of a session, by end of stream or stop, also closes everything;
				// TCPSocketStop sets isStop to true as a side effect.
				TCPSocketStop();

			} catch (IllegalArgumentException cnfe) {
				if (CSettings.isPrintDebug) {
					cnfe.printStackTrace();
				}
				SocketErrorString = cnfe.getLocalizedMessage();
				if (!isStop) {
					TCPSocketStop();

					ChangeServerAddress();
				}
			} catch (SocketTimeoutException e) {
				if (CSettings.isPrintDebug) {
					e.printStackTrace();
				}
				SocketErrorString = e.getLocalizedMessage();
				if (!isStop) {
					TCPSocketStop();

					ChangeServerAddress();
				}
			} catch (IOException ioe) {
				if (CSettings.isPrintDebug) {
					ioe.printStackTrace();
				}
				SocketErrorString = ioe.getLocalizedMessage();
				if (!isStop) {
					TCPSocketStop();

					ChangeServerAddress();
				}
			} catch (Exception e) {
				if (CSettings.isPrintDebug) {
					e.printStackTrace();
				}

				SocketErrorString = e.getLocalizedMessage();
				if (!isStop) {
					TCPSocketStop();

					ChangeServerAddress();
				}
			}

			// Reached after every session, whether it failed or ended, so the UI always sees the
			// error state; SocketErrorString is empty when the stream simply ended.
			isAuth = false;
			if (!isGetInfoOnly) {
				CSettings.SocketState = CSettings.State_Socket_Error;
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("====>State_Socket_Error");
				}

				if (CSettings.isMainActivityExists()) {
					Intent i = new Intent("TCPMsg")
							.putExtra("UpdateSocketState",
									CSettings.State_Socket_Error);
					i.putExtra("SocketError", SocketErrorString);

					CSettings.SendBroadCast(i);
				}
			}

			// In info-only mode the loop ends here when ServerPosition is 0. After failures,
			// rotation reaching index 0 means the list has wrapped: with three servers starting at
			// 0, failures move it 0 to 1, 1 to 2, then 2 to 0.
			if (isStop && isGetInfoOnly && (pUltraTaxi.ServerPosition == 0)) {
				WhileOk = false;

				Intent i = new Intent("TCPMsg").putExtra(
						"GETCITY", false);

				CSettings.SendBroadCast(i);
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("==========>GETCITY GET ERROR)");
				}
			}

			if (!WhileOk) {
				break;
			}

			try {
				// The 3 s pause spaces out reconnect attempts; an interrupt from start or
				// StopThread ends the loop instead.
				Thread.sleep(3000);
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("==========>Thread.sleep(3000)");
				}
			} catch (InterruptedException e) {
				WhileOk = false;
				TCPSocketStop();
			}
		}

		// Tells the owning TUltraTaxi that this worker has finished.
		pUltraTaxi.isThreadStart = false;
	}

	/**
	 * Advances ServerPosition circularly and loads that server's host and port. With 3 servers,
	 * position 2 becomes 0 and position 0 becomes 1. The position advances even when resolution
	 * fails, so the next failure moves on again.
	 */
	private void ChangeServerAddress() {
		if (pUltraTaxi.Servers.size() > 0) {
			int pos = pUltraTaxi.ServerPosition;
			if (pUltraTaxi.ServerPosition == (pUltraTaxi.Servers.size() - 1)) {
				pos = 0;
			} else {
				pos++;
			}
			TUltraTaxi.TServer Obj = pUltraTaxi.Servers.get(pos);

			ServerAddressString = Obj.SERVER;
			ServerPort = Obj.PORT;

			pUltraTaxi.ServerPosition = pos;

			InetAddress InetServerAddress;
			try {
				InetServerAddress = InetAddress.getByName(ServerAddressString);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return;
			}

			ServerAddress = new InetSocketAddress(InetServerAddress, ServerPort);
		}
	}

	/**
	 * The Sender is stopped first so nothing writes to a stream being closed, then the input and
	 * output streams, then the socket. isStop and isAuth are set before closing so the read loop
	 * and the catch blocks in run see the stop.
	 */
	public void TCPSocketStop() {
		isAuth = false;
		isStop = true;
		try {
			if (sender != null) {
				sender.StopThread();
				sender = null;
			}

			if (is != null) {
				is.close();
				is = null;
			}

			if (os != null) {
				os.close();
				os = null;
			}

			if (TCPSocket != null) {
				TCPSocket.close();
				TCPSocket = null;
			}
		} catch (IOException ioe) {
			if (CSettings.isPrintDebug) {
				ioe.printStackTrace();
			}
		} catch (Exception e) {
			if (CSettings.isPrintDebug) {
				e.printStackTrace();
			}
		}

		if (CSettings.isPrintDebug) {
			CSettings.PrintDebug("=====>TCPSocketStop");
		}
	}

	/**
	 * Does nothing if already authenticated or if login or password is empty. JSONObject.quote
	 * adds the surrounding quotes and escapes, which is why no quotes are written around ACC and
	 * PWD here. The server answers with AUTH, handled in ParceString.
	 */
	public void SendAuth() {
		if (isAuth) {
			return;
		}

		if ((pUltraTaxi.Login.length() > 0)
				&& (pUltraTaxi.Password.length() > 0)) {
			String DeviceModel = Build.MANUFACTURER + " " + Build.MODEL;
			String DeviceOS = Build.VERSION.RELEASE;
			String Response = "{\"CMD\":\"AUTH\","
					+ "\"CT\":\"5\","
					+ "\"ACC\":"
					+ JSONObject.quote(pUltraTaxi.Login)
					+ ","
					+ "\"PWD\":"
					+ JSONObject.quote(pUltraTaxi.Password)
					+ ","
					+ "\"DEVICEID\":\""
					+ CSettings.android_id
					+ "\","
					+ "\"DEVICEMODEL\":\""
					+ DeviceModel
					+ "\","
					+ "\"VERSION\":\""
					+ CSettings.VersionClientDisplay + "\","
					+ "\"DEVICEOSVERSION\":\"" + DeviceOS + "\"}";
			SendTCPString(Response);
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug(Response);
			}
		}
	}

	/**
	 * Sent only after a successful AUTH, since order data is tied to the logged-in account.
	 */
	public void SendGetOrders() {

		if (isAuth) {
			SendTCPString("{\"CMD\":\"GETORDERS\"}");
		}
	}

	/**
	 * Returns true when a known command was handled. It returns false for an empty line, invalid
	 * JSON, a missing CMD, ERROR, SPCR or an unknown command. run ignores the result.
	 */
	private boolean ParceString(String CommandString) {

		if (CommandString.length() == 0) {
			return false;
		}

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(CommandString);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		String CMD = "";
		try {
			CMD = jsonObject.getString("CMD");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}

		// NOOP is recognised so it returns true without any action.
		if (CMD.equals("NOOP")) {

		} else if (CMD.equals("PROP")) {
			jsonObject.optString("SERVERVERSION", "1.3");

			// {"CMD":"PROP","SERVERVERSION":"1.4.0","SINGLECITY":"0","GPSINTERVAL":"10","PHONEIP": "10", "PHONEFP": "11","PHONEID": "12","PHONEFD": "13", "DRIVERSVIEW": "0","WEB_CALC_PRICE_TYPE":"0", "WEBDPV": "true","WEBPPS": "10", "WEBDCT": "2","WEBDFN": "true", "WEBDFV": "true"}

			String SINGLECITY = jsonObject.optString("SINGLECITY", "1");
			String GPSINTERVAL = jsonObject.optString("GPSINTERVAL", "10");

			// The server sends numbers and flags as strings, so each value goes through
			// CSettings.StrToInt or StrToBool with a string default.
			pUltraTaxi.GPSINTERVAL = CSettings.StrToInt(GPSINTERVAL);

			pUltraTaxi.PHONEIP = jsonObject.optString("PHONEIP", "");
			pUltraTaxi.PHONEFP = jsonObject.optString("PHONEFP", "");

			pUltraTaxi.PHONEID = CSettings.StrToInt(jsonObject.optString(
					"PHONEID", "12"));// 12:
			// //
			// телефон
			// раздела
			// диспетчеры/водители
			// пультовой
			pUltraTaxi.PHONEFD = CSettings.StrToInt(jsonObject.optString(
					"PHONEFD", "12"));// 12:
			// //
			// телефон
			// раздела
			// диспетчеры/водители
			// фронтовой
			pUltraTaxi.DRIVERSVIEW = CSettings.StrToInt(jsonObject.optString(
					"DRIVERSVIEW", "0"));// 0
			// -
			// показывать
			// на
			// карте
			// водителей
			// 1
			// -
			// только
			// первую
			// пачку
			// водителей
			// 0-первую
			// и
			// 2
			// (подъезжающие)
			pUltraTaxi.isPROMOCODE = CSettings.StrToBool(jsonObject.optString(
					"PROMOCODE", "0"));
			pUltraTaxi.SERVERVERSION = jsonObject.optString("SERVERVERSION", "");

			pUltraTaxi.WEB_CALC_PRICE_TYPE = CSettings.StrToInt(jsonObject
					.optString("WEB_CALC_PRICE_TYPE", "0"));// если =0, то
			// расчитываем цену
			// , если >1 , то
			// пр расчитывать
			// не надо

			pUltraTaxi.WEBDPV = CSettings.StrToBool(jsonObject.optString(
					"WEBDPV", "0"));// Если=1, то показывать точки предварительных
			// города
			pUltraTaxi.WEBPPS = CSettings.StrToInt(jsonObject.optString(
					"WEBPPS", "0"));// Количество выводимых для выборки предварительных
			// заказов в веб-интерфейсе

			pUltraTaxi.WEBDCT = CSettings.StrToInt(jsonObject.optString(
					"WEBDCT", "0"));// Интервал (сек) запросов с веб-интерфейса

			pUltraTaxi.WEBDFN = CSettings.StrToBool(jsonObject.optString(
					"WEBDFN", "0"));// Показывать номера телефонов ФРОНТОВОЙ
			// (1-дп,2-диспетчер к.ц., 3-кантора,
			// 4-отдел по водителям)

			pUltraTaxi.WEBDFV = CSettings.StrToBool(jsonObject.optString(
					"WEBDFV", "0"));// Показывать имена Диспетчера/Водителя по
			// заказу в клиентском приложении

			pUltraTaxi.SINGLECITYNAME = jsonObject.optString("SINGLECITYNAME",
					"");

			pUltraTaxi.isRobotClientToOperator = CSettings.StrToBool(jsonObject
					.optString("RCTO", "0"));// робот клиенту до соединения
			pUltraTaxi.isRobotClientToDriver = CSettings.StrToBool(jsonObject
					.optString("RCTD", "0"));// робот клиенту до соединения
			// ВОдитель-клиент

			pUltraTaxi.WEBRequirementsAllow = CSettings.StrToBool(jsonObject
					.optString("REQI", "0"));

			pUltraTaxi.PRICE_MANUAL_ENTER = CSettings.StrToBool(jsonObject
					.optString("PRICE_MANUAL_ENTER", "0"));

			pUltraTaxi.SINGLECITY = CSettings.StrToBool(SINGLECITY);

			// Sent only after all properties are stored; the reply arrives as GETCITY.
			SendTCPString("{\"CMD\":\"GETCITY\"}");
		} else if (CMD.equals("GETCITY")) {
			// isDataLoaded is set below whether or not the city parse succeeded.
			if (pUltraTaxi.CityList.ParceJSON(CommandString, pUltraTaxi.KEY)) {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("CityList.ParceJSON success");
				}

				if (CSettings.isMainActivityExists()) {
					Intent i = new Intent("TCPMsg")
							.putExtra("UpdateCities", true);

					CSettings.SendBroadCast(i);
				}
			} else {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("CityList.ParceJSON failed");
				}
			}

			pUltraTaxi.isDataLoaded = true;

			// A full session goes on to authenticate. Info-only mode sets isStop so the read loop
			// exits after this line, and clears WhileOk so run does not reconnect.
			if (!isGetInfoOnly) {
				SendAuth();
			} else {
				isStop = true;
				WhileOk = false;
				Intent i = new Intent("TCPMsg").putExtra(
						"GETCITY", true);

				CSettings.SendBroadCast(i);
			}

		} else if (CMD.equals("AUTH")) {
			String RES = jsonObject.optString("RES", "2"); // 0 успешная
			// авторизация, 1 если
			// не авторизовался , 2
			// - не проходили
			// авторизацию всего 1
			// попытку или ошибка
			String RESSTR = jsonObject.optString("RESSTR", "");

			// On success the follow-up requests go out in this order: GETINFO, GETREQI, GETRATES
			// only when a PrefLPSrc is chosen, GETROUTES only if that source has isWEBShowRoutes,
			// ADS once per process because CSettings.isADSsend is static, then orders.
			if (CSettings.StrToInt(RES) == 0) {
				isAuth = true;
				SendTCPString("{\"CMD\":\"GETINFO\"}");
				SendTCPString("{\"CMD\":\"GETREQI\"}");
				if (CSettings.PrefLPSrc > 0) {
					SendTCPString("{\"CMD\":\"GETRATES\",\"LPSRC\":\""
							+ Integer.toString(CSettings.PrefLPSrc) + "\"}");

					if (pUltraTaxi != null) {
						TLPSrc pLPSrc = pUltraTaxi.CityList.getLPSrcByKey(
								CSettings.PrefLPSrc, CSettings.PrefCity);
						if (pLPSrc != null) {
							if (pLPSrc.isWEBShowRoutes) {
								SendTCPString("{\"CMD\":\"GETROUTES\"}");
							}
						}
					}
				}

				if (!CSettings.isADSsend) {
					SendTCPString("{\"CMD\":\"ADS\"}");
					CSettings.isADSsend = true;
				}

				// Works because isAuth was set to true a few lines above.
				SendGetOrders();
			} else {
				isAuth = false;
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug(CommandString);
				}
			}
			// The result is broadcast on success and on failure, with RES as a string.
			Intent i = new Intent("TCPMsg").putExtra(
					"GetAuthRes", RES);
			i.putExtra("RESSTR", RESSTR);
			CSettings.SendBroadCast(i);
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("====>AUTH CMD RES=" + RES + " RESSTR="
						+ RESSTR);
			}

		} else if (CMD.equals("NEWORDER")) {
			// RES 0 - success, 1 - error
			// { "CMD":"NEWORDER", "RES":"0", "ORDERKEY":"1"}
			int RES = CSettings.StrToInt(jsonObject.optString("RES", "0"));
			jsonObject.optString("ORDERKEY", "0");

			if (CSettings.isMainActivityExists()) {
				Intent i = new Intent("TCPMsg").putExtra(
						"GetNewOrder", RES);
				CSettings.SendBroadCast(i);
			}

			TOrder CurrentOrder = null;
			if (pUltraTaxi != null) {
				CurrentOrder = pUltraTaxi.GetDisplayOrder();
			}

			if (CurrentOrder != null) {
				if (RES == 0) {
					// success
					SendStatistics(CurrentOrder.isPredvZakaz, false);
				} else {
					// order error
					CurrentOrder.DriverKey = 0;
				}
			}

		} else if (CMD.equals("GETCODE")) {
			// The reply code is passed on as a string, defaulting to "1" when missing.
			String RES = jsonObject.optString("RES", "1");

			Intent i = new Intent("TCPMsg").putExtra(
					"GetCodeRes", RES);
			CSettings.SendBroadCast(i);

		} else if (CMD.equals("GETORDERS")) {
			// The order list is rebuilt from the full line; the UI gets UpdateOrders 1 only when
			// parsing succeeded.
			if (pUltraTaxi.OrdersList.ParceJSON(pUltraTaxi, CommandString)) {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("OrdersList.ParceJSON success");
				}

				if (CSettings.isMainActivityExists()) {
					Intent i = new Intent("TCPMsg")
							.putExtra("UpdateOrders", 1);

					CSettings.SendBroadCast(i);
				}
			} else {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("OrdersList.ParceJSON failed");
				}

			}
		} else if (CMD.equals("REJECT")) {

			// If the server gives no key (0), the first active order is used instead; for example
			// UniKeyWEB "0" with a first active order keyed 17 deletes order 17. Nothing happens
			// when RES is not 0 or no key is found.
			int ResInt = CSettings.StrToInt(jsonObject.optString("RES", "1"));
			int iUniKeyWEB = CSettings.StrToInt(jsonObject.optString(
					"UniKeyWEB", "0"));

			if (ResInt == 0) {
				int Key = iUniKeyWEB;
				if (Key == 0) {
					TOrder FirstOrder = pUltraTaxi.OrdersList
							.getFirstActiveOrder();
					if (FirstOrder != null) {
						Key = FirstOrder.UniKeyWEB;
					}
				}
				if (Key != 0) {
					pUltraTaxi.OrdersList.DeleteOrderByWEBKey(Key);
					if (CSettings.isMainActivityExists()) {
						Intent i = new Intent("TCPMsg")
								.putExtra("UpdateOrders", 1);
						CSettings.SendBroadCast(i);
					}
				}
			}
		} else if (CMD.equals("GETDRV")) {
			// {"CMD":"GETDRV", "RES":"0", "LAT":"60", "LON": "60" }
			if (CSettings.StrToInt(jsonObject.optString("RES", "1")) == 0) {
				// A non-zero RES resets the driver position to 0,0 before the GPS update
				// broadcast.
				CSettings.DriverLat = CSettings.StrToFloat(jsonObject.optString(
						"LAT", "0"));
				CSettings.DriverLon = CSettings.StrToFloat(jsonObject.optString(
						"LON", "0"));
			} else {
				CSettings.DriverLat = 0;
				CSettings.DriverLon = 0;
			}

			if (CSettings.isMainActivityExists()) {
				Intent i = new Intent("TCPMsg").putExtra(
						"UpdateGPS", 1);

				CSettings.SendBroadCast(i);
			}
		} else if (CMD.equals("PREV")) {
			if (pUltraTaxi.PrevOrdersList.ParceJSON(pUltraTaxi, CommandString)) {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("PrevOrdersList.ParceJSON success");
				}

				if (CSettings.isMainActivityExists()) {
					Intent i = new Intent("TCPMsg")
							.putExtra("GetPrevOrders", 0);

					CSettings.SendBroadCast(i);
				}
			} else {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("PrevOrdersList.ParceJSON failed");
				}

			}
		} else if (CMD.equals("ADDREVIEW")) {
			// {"CMD":"ADDREVIEW", "RES":"0"}

			String RES = jsonObject.optString("RES", "1");
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("ADDREVIEW=" + RES);
			}
		} else if (CMD.equals("ORUP")) {
			// {"CMD":"ORUP", "UniKeyWEB":"5", "DriverPhone":"", "CarColor":"",
			// "CarModel":"", "GOV_NUMBER":"", "TIMETOCLIENT":"",
			// "LAT":"60", "LON":"60", "OrderStateWEBName":""}
			String UniKeyWEB_s = jsonObject.optString("UniKeyWEB", "0");
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("ORUP=" + UniKeyWEB_s);
			}

			// ORUP changes only the fields present in the message. Old values are copied first so
			// that changes can be detected, and a key of 0 or an unknown order is ignored.
			int UniKeyWEB = CSettings.StrToInt(UniKeyWEB_s);

			if (UniKeyWEB == 0) {
				return true;
			}

			TOrder Order = pUltraTaxi.OrdersList.getOrderByKey(UniKeyWEB);
			if (Order == null) {
				return true;
			}

			boolean isUpdate = false;

			// прежние значения для сравнения
			boolean isClosed = Order.isClosed;
			boolean isReject = Order.isReject;
			int TIMETOCLIENT = Order.TIMETOCLIENT;
			String GOV_NUMBER = Order.GOV_NUMBER;
			String DriverPhone = Order.DriverPhone;
			int PHOTOKEY = Order.PHOTOKEY;

			if (jsonObject.has("DiscountString")) {
				Order.DiscountString = jsonObject.optString("DiscountString",
						"");
				isUpdate = true;
			}

			// A new price clears the stored price description.
			if (jsonObject.has("Price")) {
				Order.Price = jsonObject.optString("Price", "");
				Order.PriceDescription = "";
				isUpdate = true;
			}

			if (jsonObject.has("TIMETOCLIENT")) {
				Order.TIMETOCLIENT = CSettings.StrToInt(jsonObject.optString(
						"TIMETOCLIENT", "0"));
				// A TIMETOCLIENT of 0 clears the timer, and a change from 0 to a positive value
				// starts it now. For example old 0 and new 7 starts it, while old 5 and new 3
				// leaves it running.
				if (Order.TIMETOCLIENT == 0) {
					CSettings.TimerStart = 0;
				}
				if ((Order.TIMETOCLIENT > 0) && (TIMETOCLIENT == 0)) {
					CSettings.TimerStart = System.currentTimeMillis();
				}
				isUpdate = true;
			}

			if (jsonObject.has("GOV_NUMBER")) {
				Order.GOV_NUMBER = jsonObject.optString("GOV_NUMBER", "");

				// A plate change is broadcast with the old plate and the previous TIMETOCLIENT, so
				// the receiver can compare before and after.
				if (!GOV_NUMBER.equals(Order.GOV_NUMBER)) {
					if (CSettings.isMainActivityExists()) {
						Intent i = new Intent("TCPMsg")
								.putExtra("UpdateDriver", Order.GOV_NUMBER);
						i.putExtra("Old", GOV_NUMBER);
						i.putExtra("TIMETOCLIENT", TIMETOCLIENT);
						CSettings.SendBroadCast(i);
					}
					isUpdate = true;
				}
			}

			if (jsonObject.has("DriverPhone")) {
				Order.DriverPhone = jsonObject.optString("DriverPhone", "");

				if (!DriverPhone.equals(Order.DriverPhone)) {
					isUpdate = true;
				}
			}

			// PHOTOKEY : : идентификатор фото водителя для заказа.
			if (jsonObject.has("PHOTOKEY")) {
				Order.PHOTOKEY = CSettings.StrToInt(jsonObject.optString(
						"PHOTOKEY", "0"));

				if (PHOTOKEY != Order.PHOTOKEY) {
					isUpdate = true;
				}
			}

			if (jsonObject.has("OrderStateWEBName")) {
				Order.OrderStateWEBName = jsonObject.optString(
						"OrderStateWEBName", "");

				Order.isShowWEBTimeToClient = CSettings.StrToBool(jsonObject
						.optString("ISWTC", "0"));
				isUpdate = true;
			}

			// A key that is absent reads as "0", so a message carrying only isClosed also sets
			// isReject to false. UpdateClosed is broadcast only when isClosed flips, and orders
			// are always requested again.
			if (jsonObject.has("isClosed") || jsonObject.has("isReject")) {

				Order.isClosed = CSettings.StrToBool(jsonObject.optString(
						"isClosed", "0"));
				Order.isReject = CSettings.StrToBool(jsonObject.optString(
						"isReject", "0"));

				if (isClosed != Order.isClosed) {
					Intent i = new Intent("TCPMsg")
							.putExtra("UpdateClosed", Order.isClosed);
					i.putExtra("OldClosed", isClosed);
					i.putExtra("OldReject", isReject);
					i.putExtra("isReject", Order.isReject);
					i.putExtra("UniKeyWEB", UniKeyWEB);
					CSettings.SendBroadCast(i);
				}

				SendGetOrders();

				isUpdate = true;
			}

			if (jsonObject.has("ACI")) {
				int ACI = CSettings
						.StrToInt(jsonObject.optString("ACI", "0"));
				if (Order.ActionCarInvisible != ACI) {
					Order.ActionCarInvisible = ACI;
					isUpdate = true;
				}
			}

			// Обновление
			if (isUpdate) {
				if (CSettings.isMainActivityExists()) {
					Intent i = new Intent("TCPMsg")
							.putExtra("UpdateOrders", 2);
					CSettings.SendBroadCast(i);

					CSettings.PlaySound(CSettings.SndOrderUpdate, false, false);
				}

				if (TNNotifyService.thisActivity != null) {
					Intent i = new Intent("NotifyServiceAction").putExtra(
							"UPDATE", 0);
					CSettings.SendBroadCast(i);
				}
			}

		} else if (CMD.equals("GETOBJ")) {
			if (pUltraTaxi.HouseList.ParceJSON(CommandString)) {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("HouseList.ParceJSON success");
				}

				Intent i = new Intent("TCPMsg").putExtra(
						"GetHouseList", 0);

				CSettings.SendBroadCast(i);

			} else {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("HouseList.ParceJSON failed");
				}
			}
		} else if (CMD.equals("GETS")) {
			if (pUltraTaxi.ParceStreetListJSON(CommandString)) {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("ParceStreetListJSON success");
				}

				Intent i = new Intent("TCPMsg").putExtra(
						"GetStreetList", 0);

				CSettings.SendBroadCast(i);

			} else {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("ParceStreetListJSON failed");
				}
			}
		} else if (CMD.equals("GETDETAIL")) {
			// {\"CMD\":\"GETDETAIL\", \"MorgueWEBKEY\":\"0\", \"UniKeyWEB\":\"1\", \"LAT\":\"5\", \"LON\":\"6\", \"COMMENTS\":\"7\"}
			if (pUltraTaxi.OrdersList.ParceJSONDetails(CommandString)) {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("OrdersList.ParceJSONDetails success");
				}

				int UniKeyWEB = CSettings.StrToInt(jsonObject.optString(
						"UniKeyWEB", "0"));

				Intent i = new Intent("TCPMsg").putExtra(
						"GetOrderDetails", UniKeyWEB);

				CSettings.SendBroadCast(i);
			} else {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("OrdersList.ParceJSONDetails failed");
				}

			}
		} else if (CMD.equals("GETDRIVERPOS")) {
			boolean isParced = false;
			// Parsing holds the lock on the drivers list so other threads that lock the same
			// object do not see a half-filled list.
			synchronized (pUltraTaxi.DriversList.Value) {
				isParced = pUltraTaxi.DriversList.ParceJSON(CommandString);
			}
			if (isParced) {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("DriversList.ParceJSONDetails success");
				}

				Intent i = new Intent("TCPMsg").putExtra(
						"GETDRIVERPOS", 1);

				CSettings.SendBroadCast(i);
			} else {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("DriversList.ParceJSONDetails failed");
				}

			}
		} else if (CMD.equals("GETPRICE")) {
			// {\"CMD\":\"GETPRICE\", \"ERROR\":\"0\", \"PRICE\":\"1\",
			// \"PRICESTR\":\"1\""+", \"PRICEPREFIX\":\"1 руб\"}

			String RES = jsonObject.optString("RES", "1");
			// PRICE defaults to "---" when absent and is broadcast together with RES.
			String PRICE = jsonObject.optString("PRICE", "---");
			Intent i = new Intent("TCPMsg").putExtra(
					"GETPRICE", RES);
			i.putExtra("PRICE", PRICE);
			CSettings.SendBroadCast(i);
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("=====>GETPRICE " + PRICE);
			}
		} else if (CMD.equals("ORDERDRIVER")) {
			// IN: {"CMD":"ORDERDRIVER", "RES":"0","RESSTR":""}

			int RES = CSettings.StrToInt(jsonObject.optString("RES", "0"));
			String RESSTR = jsonObject.optString("RESSTR", "");
			Intent i = new Intent("TCPMsg").putExtra(
					"ORDERDRIVER", RES);
			i.putExtra("RESSTR", RESSTR);
			CSettings.SendBroadCast(i);
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("=====>ORDERDRIVER " + RESSTR);
			}

			TOrder CurrentOrder = null;
			if (pUltraTaxi != null) {
				CurrentOrder = pUltraTaxi.GetDisplayOrder();
			}

			if (CurrentOrder != null) {
				if (RES == 1) {
					SendStatistics(CurrentOrder.isPredvZakaz, true);
				} else {
					CurrentOrder.DriverKey = 0;
					CurrentOrder.GOV_NUMBER = "";
				}
			}
		} else if (CMD.equals("GETREQI")) {
			pUltraTaxi.RequirementsList.ParceJSON(CommandString);
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("=====>GET REQI");
			}
		} else if (CMD.equals("GETRATES")) {

			pUltraTaxi.RateList.ParceJSON(CommandString);
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("=====>GET GETRATES");
			}
		} else if (CMD.equals("ISCA")) {
			// {"CMD":"ISCA", "RES":"0"},
			boolean RES = CSettings.StrToBool(jsonObject.optString("RES", "0"));
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("=====>GET ISCA RES=" + Boolean.toString(RES));
			}

			Intent i = new Intent("TCPMsg").putExtra("ISCA",
					RES);
			CSettings.SendBroadCast(i);
		} else if (CMD.equals("SETPRICE")) {

			// Only a failure is reported, as a toast through the notify service, using RESSTR as
			// the text.
			boolean RES = CSettings.StrToBool(jsonObject.optString("RES", "0"));
			if (!RES) {
				String RESSTR = jsonObject.optString("RESSTR", "");
				Intent i = new Intent("NotifyServiceAction").putExtra(
						"SHOW_TOAST", RESSTR);
				CSettings.SendBroadCast(i);
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("=====>GET SETPRICE " + RESSTR + " RES="
							+ Boolean.toString(RES));
				}
			}
		} else if (CMD.equalsIgnoreCase("ADS")) {
			// Clearing and parsing under the lock replace the ads list in one step. Ads are shown
			// only if the list is not empty: in the ads activity when it is open, otherwise
			// through the notify service.
			synchronized (CSettings.AdsListObject.Value) {
				CSettings.AdsListObject.Value.clear();
				CSettings.AdsListObject.ParceJSON(CommandString);
			}
			if (CSettings.AdsListObject.Value.size() > 0) {
				Intent i;
				if (COTAXI_ADS_ActivityClass.athis != null) {
					i = new Intent("TCPMsg").putExtra("ShowAds", true);
				} else {
					i = new Intent("NotifyServiceAction").putExtra("ADSSTART", true);
				}
				CSettings.SendBroadCast(i);
			}
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug(CommandString);
			}
		} else if (CMD.equalsIgnoreCase("ADSS")) {
			// Unlike ADS, the list is not cleared first, and the show signal is sent even if
			// nothing was parsed.
			CSettings.AdsListObject.ParceJSON(CommandString);

			Intent i;
			if (COTAXI_ADS_ActivityClass.athis != null) {
				i = new Intent("TCPMsg").putExtra("ShowAds", true);
			} else {
				i = new Intent("NotifyServiceAction").putExtra("ADSSTART", true);
			}
			CSettings.SendBroadCast(i);
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug(CommandString);
			}
		} else if (CMD.equalsIgnoreCase("GETINFO")) {
			// GETINFO
			pUltraTaxi.POINTS = CSettings.StrToInt(jsonObject.optString(
					"POINTS", "0"));
			pUltraTaxi.PHONE = jsonObject.optString(
					"PHONE", "");
			pUltraTaxi.ORDERCOUNT = CSettings.StrToInt(jsonObject.optString(
					"ORDERCOUNT", "0"));
			pUltraTaxi.ORDERCOUNTFAIL = CSettings.StrToInt(jsonObject.optString(
					"ORDERCOUNTFAIL", "0"));
			pUltraTaxi.PROMOCODE = jsonObject.optString(
					"PROMOCODE", "");

			Intent i = new Intent("NotifyServiceAction").putExtra(
					"GETINFO", pUltraTaxi.KEY);
			CSettings.SendBroadCast(i);

			i = new Intent("TCPMsg").putExtra(
					"GETINFO", pUltraTaxi.KEY);
			CSettings.SendBroadCast(i);

			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug(CommandString);
			}

		} else if (CMD.equals("GET_ADDR_BY_COORD")) {
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("=====>GET_ADDR_BY_COORD");
			}

			// The raw line is passed through unparsed, so the receiver does its own JSON handling.
			Intent i = new Intent("TCPMsg").putExtra(
					"GET_ADDR_BY_COORD", CommandString);
			CSettings.SendBroadCast(i);
		} else if (CMD.equals("GETROUTES")) {
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("=====>GETROUTES");
			}

			pUltraTaxi.RoutesParceJSON(CommandString);
		} else if (CMD.equals("SPCR")) {
			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug("=====>SPCR");
			}

			// The precalculated route geometry goes into the current order and is marked with
			// isRequestSending; the raw line is also broadcast.
			TOrder CurOrder = CSettings.SelectCurrentOrder();
			if (CurOrder != null) {
				CurOrder.RouteGeometryPreCalc.ParceJSON(CommandString);
				CurOrder.RouteGeometryPreCalc.isRequestSending = true;
			}

			Intent i = new Intent("TCPMsg").putExtra(
					"SPCR", CommandString);
			CSettings.SendBroadCast(i);
			return false;
		} else if (CMD.equalsIgnoreCase("ERROR")) {
			// {"CMD":"ERROR","CMDDESC":"<текст команды или сообщения>","MSG":"<сообщение об ошибке>"}

			if (CSettings.isPrintDebug) {
				CSettings.PrintDebug(CommandString);
			}
			return false;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * One-shot thread that posts a multipart form to CSettings.STATSERVERURL. Its values are
	 * copied in at construction, so the thread does not read settings that may change later. A
	 * non-200 status and any exception are only logged, and there is no retry.
	 */
	private class AsyncThreadSendStatistics extends Thread {

		int UltraOrgKey;
		int UltraCityKey;
		boolean isPredv;
		boolean isDirect;

		public AsyncThreadSendStatistics(int _UltraOrgKey, int _UltraCityKey, boolean _isPredv, boolean _isDirect) {
			UltraOrgKey = _UltraOrgKey;
			UltraCityKey = _UltraCityKey;
			isPredv = _isPredv;
			isDirect = _isDirect;
		}

		@Override
		public void run() {
			String URL = CSettings.STATSERVERURL;

			HttpClient httpclient = new DefaultHttpClient();

			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			HttpPost httppost = new HttpPost(URL);

			try {
				reqEntity.addPart("orgid", new StringBody(
						Integer.toString(UltraOrgKey)));

				reqEntity.addPart("cityid", new StringBody(
						Integer.toString(UltraCityKey)));

				if (isPredv) {
					reqEntity.addPart("ispredv", new StringBody("1"));
				} else {
					reqEntity.addPart("ispredv", new StringBody("0"));
				}

				if (isDirect) {
					reqEntity.addPart("isdirect", new StringBody("1"));
				} else {
					reqEntity.addPart("isdirect", new StringBody("0"));
				}

				// Every post carries the same fixed type value.
				reqEntity.addPart("type", new StringBody("5"));

				httppost.setEntity(reqEntity);
				HttpResponse response = httpclient.execute(httppost);

				int StatusCode = response.getStatusLine().getStatusCode();

				if (StatusCode == 200) {
					CSettings.PrintDebug("=========>>SendStatistics 200");
				} else {
					CSettings.PrintDebug("=========>>SendStatistics "
							+ StatusCode);
				}

			} catch (Exception e) {
				CSettings.PrintDebug("=========>>SendStatistics Error");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false without posting when no statistics URL is set or no city is chosen. True means
	 * only that the thread was started, not that the post succeeded.
	 */
	public boolean SendStatistics(boolean isPredvZakaz, boolean isDirect) {
		if (CSettings.STATSERVERURL.length() == 0) {
			return false;
		}
		if (CSettings.PrefCityUltra <= 0) {
			return false;
		}

		try {
			AsyncThreadSendStatistics SS = new AsyncThreadSendStatistics(
					pUltraTaxi.KEY,
					CSettings.PrefCityUltra, isPredvZakaz, isDirect);
			SS.start();
		} catch (IllegalThreadStateException itse) {
		}
		return true;
	}
}
