/*
 * Describes a city by its keys, coordinates, distance and a list of TLPSrc entries.
 */
package com.brasalio.c_otaxi2;

import java.util.ArrayList;
import java.util.List;

public class TUltraCity {

    public List<TLPSrc> LPSrc = null;

	int UltraTaxi = -1;
	int KeyUltra = -1;
	String NAME;
	String KEY;
	int KeyInt;
	double LAT;
	double LON;
    double distance;

	TUltraCity() {
		LPSrc = new ArrayList<TLPSrc>();
	}

	/**
	 * Builds a new TLPSrc for each source entry, so the copy's list is separate from the source's.
	 * A null source leaves the defaults and an empty list. A null source list is logged, and the
	 * copy's list stays empty.
	 */
	TUltraCity(TUltraCity Obj) {
		LPSrc = new ArrayList<TLPSrc>();

		if (Obj != null) {
			NAME = Obj.NAME;
			KEY = Obj.KEY;
			KeyInt = Obj.KeyInt;
			LAT = Obj.LAT;
			LON = Obj.LON;
			UltraTaxi = Obj.UltraTaxi;
			KeyUltra = Obj.KeyUltra;
			distance = Obj.distance;
			if (Obj.LPSrc == null) {
				CSettings.PrintDebug("=========>TUltraCity error" + Obj.NAME + " KEY=" + Integer.toString(Obj.UltraTaxi));
			} else {
				for (int i = 0; i < Obj.LPSrc.size(); i++) {
					TLPSrc pLPSrc = new TLPSrc(Obj.LPSrc.get(i));
					LPSrc.add(pLPSrc);
				}
			}
		}
	}
}
