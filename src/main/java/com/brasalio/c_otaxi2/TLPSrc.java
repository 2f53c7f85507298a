package com.brasalio.c_otaxi2;

import android.graphics.Bitmap;

public class TLPSrc
{
	int LPSrc;  	// тип продукта
	String TaxiName; //название такси
	String WEBPhone; //телефона
	String LogoURL; //логотип (URL логотипа)
	String RECOMMENDSERVERURL; //адрес для рекомендации
	String WEB_SMS_DOWNLOAD_PATTERN; //шаблон для скачивания програмы с СМС
	int UltraKeyOrg; //ключ организации Ultra
	Bitmap LogoBitmap; //логотип (в виде Bitmap)
	boolean isRequireAddressTo; //признак необходимости адреса куда(true-да)
	boolean isWEBCallbackEnabled;//признак необходимости веб-колбека (true-да)
	boolean isWEBShowPoints;//показывать бордюрные точки(true-да)
	boolean isWEBShowRoutes;//показывать маршруты(true-да)
	int WEB_GET_ADDRESS_BY_POS;//получить адрес по координатам (0 - нет)
	
	/**
	 * All strings start empty rather than null, every flag starts off, and LPSrc starts at -1.
	 */
	TLPSrc()//============================
	{
		TaxiName = "";
		WEBPhone = "";
		LogoURL = "";
		RECOMMENDSERVERURL = "";
		WEB_SMS_DOWNLOAD_PATTERN = "";
		LPSrc = -1;
		UltraKeyOrg = 0;
		LogoBitmap = null;
		isRequireAddressTo = false;
		isWEBCallbackEnabled = false;
		isWEBShowPoints = false;
		isWEBShowRoutes = false;
		WEB_GET_ADDRESS_BY_POS = 0;
	}
	/**
	 * Copies every field except LogoBitmap, which is left null. The copy must load or assign its
	 * own logo bitmap.
	 */
	TLPSrc(TLPSrc ObjL)
	{
		LPSrc = ObjL.LPSrc;
		TaxiName = ObjL.TaxiName;
		WEBPhone = ObjL.WEBPhone;
		LogoURL = ObjL.LogoURL;
		RECOMMENDSERVERURL = ObjL.RECOMMENDSERVERURL;
		WEB_SMS_DOWNLOAD_PATTERN = ObjL.WEB_SMS_DOWNLOAD_PATTERN;
		UltraKeyOrg = ObjL.UltraKeyOrg;
		LogoBitmap = null;
		isRequireAddressTo = ObjL.isRequireAddressTo;
		isWEBCallbackEnabled = ObjL.isWEBCallbackEnabled;
		isWEBShowPoints = ObjL.isWEBShowPoints;
		isWEBShowRoutes = ObjL.isWEBShowRoutes;
		WEB_GET_ADDRESS_BY_POS = ObjL.WEB_GET_ADDRESS_BY_POS;

	}
}
