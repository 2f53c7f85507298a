/*
 * Holds one rate's integer key, name and comments; the second constructor copies all three from
 * another rate.
 */
package com.brasalio.c_otaxi2;

public class TRate {
    int KEY = 0;
    String Name = "";
    String Comments = "";

    TRate()
    {
        KEY = 0;
        Name = "";
        Comments = "";
    }


    TRate(TRate pRateNew)
    {
        KEY = pRateNew.KEY;
        Name = pRateNew.Name;
        Comments = pRateNew.Comments;
    }

}
