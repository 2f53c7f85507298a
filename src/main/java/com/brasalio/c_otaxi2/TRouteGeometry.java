/*
 * Holds one route's length, duration, precision and geometry text for an order key, all read from
 * a JSON object by ParceJSON.
 */
package com.brasalio.c_otaxi2;

import org.json.JSONException;
import org.json.JSONObject;

public class TRouteGeometry {
	int OrderKey = 0;
	int PRECISION = 1;
	double Length = 0;
	double Duration = 0;
	String Geometry = "";
	boolean isRequestSending = false;

	public void clear() {
		OrderKey = 0;
		Length = 0;
		Duration = 0;
		PRECISION = 1;
		Geometry = "";
	}

	public void ParceJSON(String inValue) {
		// Resetting first means an empty input or a parse failure leaves the defaults rather than
		// the previous route. isRequestSending is not reset here.
		clear();
		if (inValue.length() != 0) {
			try {
				JSONObject jsonObject = new JSONObject(inValue);
				OrderKey = CSettings.StrToInt(jsonObject.optString("OK", "0"));
				PRECISION = CSettings.StrToInt(jsonObject.optString("PRECISION", "1"));
				Length = CSettings.StrToFloat(jsonObject.optString("LENGTH", "0"));
				Duration = CSettings.StrToFloat(jsonObject.optString("DURATION", "0"));
				Geometry = jsonObject.optString("GEOMETRY", "");
			} catch (JSONException e) {
				if (CSettings.isPrintDebug) {
					CSettings.PrintDebug("=====>TRouteGeometry JSONException");
				}
				e.printStackTrace();
			}
		}
	}
}
