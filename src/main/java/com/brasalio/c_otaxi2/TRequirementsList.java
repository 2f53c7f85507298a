/*
 * Keeps a list of TRequirement entries keyed by an integer UniKey. ParceJSON fills the list from
 * the "REQI" array of a server reply by calling Add for each row. Add updates an entry in place
 * when its key is already there and appends a new one otherwise. GetSelectedNamesList joins the
 * entries marked Selected into one display string.
 */
package com.brasalio.c_otaxi2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TRequirementsList {
	public int position = 0;

	public List<TRequirement> Value = null;

	TRequirementsList() {
		Value = null;
		Value = new ArrayList<TRequirement>();
	}

	public void clear() {
		Value.clear();
	}

	/**
	 * Every entry whose UniKey equals the parsed key is overwritten, so duplicate keys already in
	 * the list all get the new values. A new entry is appended only when none matched.
	 */
	public void Add(String UniKey, String RequireName, String isRangeValue,  String RValue, String ValueName) {
		boolean isExists = false;
		int KeyInt = CSettings.StrToInt(UniKey);
		for (int i = 0; i < Value.size(); i++) {
			TRequirement Obj = Value.get(i);
			if (Obj.UniKey == KeyInt) {
				isExists = true;
				Obj.RequireName = RequireName;
				Obj.ValueName = ValueName;
				Obj.isRangeValue = CSettings.StrToBool(isRangeValue);
				Obj.Value = CSettings.StrToFloat(RValue);
			}
		}
		if (!isExists) {
			TRequirement Obj = new TRequirement();
			Obj.UniKey = KeyInt;
			Obj.RequireName = RequireName;
			Obj.ValueName = ValueName;
			Obj.isRangeValue = CSettings.StrToBool(isRangeValue);
			Obj.Value = CSettings.StrToFloat(RValue);
			Value.add(Obj);
		}
	}

    public boolean ParceJSON(String CommandString) {
        boolean res = false;
        String ReqName, ReqValueName, KeyStr, IsVal;
        try {
            JSONObject object = new JSONObject(CommandString);
            JSONArray JArray = object.getJSONArray("REQI");
            // The old list is cleared only when the reply has at least one row, so an empty array
            // leaves it as it was. A missing "REQI" array throws before anything changes, and
            // false is returned.
            if(JArray.length()>0) Value.clear();
            for(int i = 0; i < JArray.length(); i++) {
                JSONObject row = JArray.getJSONObject(i);
                KeyStr = row.optString("KEY", "0");
                ReqName = row.optString("NAME","");
                IsVal = row.optString("ISVALUE", "0");
                ReqValueName = row.optString("NAMEVALUE","");
                // Each row passes "0" as the value, so every parsed entry starts at zero.
                Add(KeyStr, ReqName, IsVal, "0", ReqValueName);
            }
            res = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

	public String GetSelectedNamesList() {
		String res = "";
		for (int i = 0; i < Value.size(); i++) {
			TRequirement Obj = Value.get(i);
			if (Obj.Selected) {
				if (res.length() > 0) {
					res = res + ", ";
				}
				res = res + Obj.RequireName;
                if(Obj.isRangeValue) {
                    // The pattern prints up to eight fraction digits with no trailing zeros, so
                    // 2.0 appends " 2" and 1.5 appends " 1.5".
                    res = res+ " "+new DecimalFormat("#.########").format(Obj.Value);
                }
			}
		}
		return res;
	}

}
