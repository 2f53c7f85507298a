/*
 * Holds a street name with its coordinates; the copy constructor copies all three fields.
 */
package com.brasalio.c_otaxi2;

public class TStreet {
	String StreetName;
	double lon;
	double lat;

	TStreet() {
		lat = 0;
		lon = 0;
	}

	TStreet(TStreet NewStreet) {
		StreetName = NewStreet.StreetName;
		lat = NewStreet.lat;
		lon = NewStreet.lon;
	}
}
