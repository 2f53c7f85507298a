/*
 * Pairs a start and an end address with an order count, as RoutesParceJSON builds them.
 */
package com.brasalio.c_otaxi2;

public class TRoute {
	TRoute(TAddress inAddressFrom, TAddress inAddressTo, int inORDER_COUNT) {
		AddressFrom = inAddressFrom;
		AddressTo = inAddressTo;
		ORDER_COUNT = inORDER_COUNT;
	}

	int ORDER_COUNT;
	TAddress AddressFrom;
	TAddress AddressTo;
}
