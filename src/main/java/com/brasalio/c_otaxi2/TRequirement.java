/*
 * Holds one requirement's key, name, value, selection flag and value name; the copy constructor
 * duplicates all six fields, which lets TOrdersList.ParceJSON give each order its own catalogue
 * copies.
 */
package com.brasalio.c_otaxi2;

public class TRequirement {
    int UniKey = 0;
    String RequireName = "";
    boolean isRangeValue = false;
    float Value = 0;
    boolean Selected = false;
    String ValueName = "";

    TRequirement(TRequirement req)
    {
        UniKey = req.UniKey;
        RequireName = req.RequireName;
        isRangeValue = req.isRangeValue;
        Value = req.Value;
        Selected = req.Selected;
        ValueName = req.ValueName;
    }


    TRequirement()
    {
        UniKey = 0;
        RequireName = "";
        isRangeValue = false;
        Value = 0;
        Selected = false;
        ValueName = "";
    }

}
