/*
 * Holds the rate list received from the server, keyed by an integer KEY. ParceJSON loads a RATES
 * array through Add, which updates entries with a matching key or appends a new one, and
 * GetRateNameByKey turns a key back into a name.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TRateList {
   public int position = 0;
   public List<TRate> Value = null;

   TRateList() {
      Value = null;
      Value = new ArrayList<TRate>();
   };

   public void clear()
   {
       Value.clear();
   }

   public void Add(String KEY,String Name,String Comment)
   {
       boolean isExists = false;
       int KeyInt=-1;

       KeyInt = CSettings.StrToInt(KEY);

       for (int i=0;i<Value.size();i++)
       {
           TRate Obj = Value.get(i);

           // The loop does not stop at a match, so every entry with this key gets the new name and
           // comments.
           if (Obj.KEY==KeyInt)
           {
               isExists=true;
               Obj.Name=Name;
               Obj.Comments=Comment;
           }
       }

       if (!isExists) {
           TRate Obj = new TRate();

           Obj.KEY = KeyInt;
           Obj.Name =Name;
           Obj.Comments = Comment;

           Value.add(Obj);
       }

   }

    public boolean ParceJSON(String CommandString)
    {

        try {
            JSONObject command = new JSONObject(CommandString);

            JSONArray jsonReq = command.getJSONArray("RATES");

            // Clearing only when the array has rows means an empty RATES leaves the previous rates
            // in place.
            if (jsonReq.length()>0) {
                Value.clear();
            }
            for (int i=0;i<jsonReq.length();i++) {
                JSONObject row = jsonReq.getJSONObject(i);

                // RNW and RWC carry the name and the comments.
                String KEY = row.optString("KEY","0");
                String Name = row.optString("RNW","");
                String Comments = row.optString("RWC","");

                Add(KEY,Name,Comments);
            }
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return false;

    }

    /**
     * The first match wins; an unknown key gives an empty string.
     */
    public String GetRateNameByKey(int KEY) {

        String res = "";

        for (int i=0;i<Value.size();i++) {

            TRate Obj = Value.get(i);
            if (Obj.KEY==KEY) {
                res=Obj.Name;
                break;
            }
        }

        return res;
    }

}
