/*
 * Advertisement record holding a key, a name and a text, with a field-by-field copy constructor.
 */
package com.brasalio.c_otaxi2;

public class TAds{
    int KEY;
    String SN; // Имя рекламы
    String AT; // Текст рекламы
    public TAds()
    {
    }
    public TAds(TAds NewAds)
    {
    	KEY = NewAds.KEY;
    	SN = NewAds.SN;
    	AT = NewAds.AT;
    }
}
