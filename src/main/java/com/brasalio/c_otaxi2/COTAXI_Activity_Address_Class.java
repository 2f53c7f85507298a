/*
 * Edits one address of the current display order. The intent supplies the starting city, street,
 * house, entrance, comment and coordinates. Nearby objects and street suggestions come from the
 * active service's lists and are refilled whenever a "TCPMsg" broadcast names them. The map point
 * screen can replace the coordinates, and also street, house and city when it returns them. On OK,
 * SaveAddress builds a TAddress, passes it to CSettings.SetCurrentAddress, then writes the
 * entrance and, for the pickup, the order comment.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Address entry for the order's From (MENU_TYPE 1, request 104) and Where (MENU_TYPE 2, request 105)
 * rows. Nothing reads its activity result: OK writes the address straight into the display order
 * and leaves the request code in CSettings.RETURN_ACTIVITY_CODE. Cancel changes nothing.
 */
public class COTAXI_Activity_Address_Class extends Activity {
	/**
	 * Falls back to pickup when the intent has no MENU_TYPE. SaveAddress treats any other value as
	 * the destination.
	 */
	private int MENU_TYPE = CSettings.MainMenuItemFrom;
	private TextView ADDRESS_CITY = null;
	private AutoCompleteTextView ADDRESS_STREET = null;
	private EditText ADDRESS_HOUSE = null;
	private EditText ADDRESS_ENTRANCE = null;
	private EditText ADDRESS_COMMENT = null;
	private String City = "";
	/**
	 * Only a tap on a nearby object sets this to non-zero. A map result sets it back to 0, and a
	 * typed street never changes it.
	 */
	private int GEO = 0;
	private double lat = 0;
	private double lon = 0;
	/**
	 * HouseAdapter reads this list in place, so FillHouseList changes its contents and never
	 * replaces the list itself.
	 */
	private List<TAddress> HouseList = new ArrayList<TAddress>();
	private TMenuRowAdapter<TAddress> HouseAdapter;
	private ArrayAdapter<String> StreetAdapter;
	private BroadcastReceiver BrReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CSettings.isFullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.address_entry);

		Intent intent = getIntent();
		MENU_TYPE = intent.getIntExtra("MENU_TYPE", CSettings.MainMenuItemFrom);
		City = CheckNull(intent.getStringExtra("city_string"));
		lat = intent.getDoubleExtra("lat", 0);
		lon = intent.getDoubleExtra("lon", 0);

		ADDRESS_CITY = (TextView) findViewById(R.id.ADDRESS_CITY);
		ADDRESS_CITY.setText(City);
		ADDRESS_STREET = (AutoCompleteTextView) findViewById(R.id.ADDRESS_STREET);
		ADDRESS_STREET.setText(CheckNull(intent.getStringExtra("street")));
		ADDRESS_HOUSE = (EditText) findViewById(R.id.ADDRESS_HOUSE);
		ADDRESS_HOUSE.setText(CheckNull(intent.getStringExtra("house")));
		ADDRESS_ENTRANCE = (EditText) findViewById(R.id.ADDRESS_ENTRANCE);
		ADDRESS_ENTRANCE.setText(CheckNull(intent.getStringExtra("entrance")));
		ADDRESS_COMMENT = (EditText) findViewById(R.id.ADDRESS_COMMENT);
		ADDRESS_COMMENT.setText(CheckNull(intent.getStringExtra("comment")));
		// Only the pickup address carries the order's comment.
		if (MENU_TYPE != CSettings.MainMenuItemFrom) ADDRESS_COMMENT.setVisibility(View.GONE);

		// Starts empty. FillStreetList fills it from the service's StreetFastSelect for the street
		// field's drop-down.
		StreetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
		ADDRESS_STREET.setAdapter(StreetAdapter);

		ListView ADDRESS_OBJECTS = (ListView) findViewById(R.id.ADDRESS_OBJECTS);
		HouseAdapter = new TMenuRowAdapter<TAddress>(getApplicationContext(), HouseList) {
			void bind(TAddress Obj, TextView name, TextView value_item, ImageView icon) {
				name.setText(Obj.Address);
				value_item.setText(Obj.House);
				icon.setImageResource(R.drawable.marker_default);
			}
		};
		ADDRESS_OBJECTS.setAdapter(HouseAdapter);
		ADDRESS_OBJECTS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TAddress Obj = HouseAdapter.getItem(position);
				ADDRESS_STREET.setText(Obj.Address);
				ADDRESS_HOUSE.setText(Obj.House);
				// The key and coordinates come from the tapped object. Typing in the street or
				// house fields afterwards does not reset them.
				GEO = Obj.GEO;
				lat = Obj.lat;
				lon = Obj.lon;
			}
		});

		Button ADDRESS_MAP_POINT = (Button) findViewById(R.id.ADDRESS_MAP_POINT);
		ADDRESS_MAP_POINT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(COTAXI_Activity_Address_Class.this, COTaxi_Activity_SetMapPoint_Class.class);
				// A zero in either coordinate counts as no position, and the map screen then opens
				// without LAT and LON extras.
				if (lat != 0 && lon != 0) {
					i.putExtra("LAT", lat);
					i.putExtra("LON", lon);
				}
				startActivityForResult(i, CSettings.IDM_MAP_POINT);
			}
		});

		Button ADDRESS_OK = (Button) findViewById(R.id.ADDRESS_OK);
		ADDRESS_OK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveAddress();
				finish();
			}
		});
		Button ADDRESS_CANCEL = (Button) findViewById(R.id.ADDRESS_CANCEL);
		ADDRESS_CANCEL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Registered before the requests go out and kept while the screen lives, so that no answer
		// is missed, also while the map point screen is in front.
		BrReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("GetHouseList")) {
					FillHouseList();
				} else if (intent.hasExtra("GetStreetList")) {
					FillStreetList();
				}
			}
		};
		CSettings.RegisterReceiver(this, BrReceiver, new IntentFilter("TCPMsg"));

		// Asks for nearby objects on every open, but for street names only while the service's
		// street list is empty. GEO in the command is the preferred city id as a string. The two
		// fills below then show whatever the service already holds.
		TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
		if (pUltraTaxi != null) {
			pUltraTaxi.SendObjRequest();
			if (pUltraTaxi.StreetFastSelect.size() == 0) {
				pUltraTaxi.SendTCPCommand("{\"CMD\":\"GETS\",\"GEO\":\"" + Integer.toString(CSettings.PrefCity) + "\"}");
			}
		}
		FillHouseList();
		FillStreetList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CSettings.currentOnTopActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		CSettings.currentOnTopActivity = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered unconditionally in onCreate, so this one unregister matches
		// it.
		unregisterReceiver(BrReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled map screen, or one that returns no data, leaves every field as it was. GEO
		// goes back to 0 because the point no longer refers to a listed object.
		if (requestCode == CSettings.IDM_MAP_POINT && resultCode == RESULT_OK && data != null) {
			lat = data.getDoubleExtra("LAT", 0);
			lon = data.getDoubleExtra("LON", 0);
			GEO = 0;
			// Street and house are replaced together, and only when the map result has a non-empty
			// street. A missing HOUSE then clears the house field.
			if (CheckNull(data.getStringExtra("STREET")).length() > 0) {
				ADDRESS_STREET.setText(data.getStringExtra("STREET"));
				ADDRESS_HOUSE.setText(CheckNull(data.getStringExtra("HOUSE")));
			}
			if (CheckNull(data.getStringExtra("CITY")).length() > 0) {
				City = data.getStringExtra("CITY");
				ADDRESS_CITY.setText(City);
			}
		}
	}

	private void SaveAddress() {
		TOrder CurrentOrder = CSettings.SelectCurrentOrder();
		// Without a current order nothing is saved and both RETURN_ACTIVITY fields keep their old
		// values.
		if (CurrentOrder == null) return;
		TAddress addr = new TAddress();
		addr.City = City;
		addr.GEO = GEO;
		addr.Address = ADDRESS_STREET.getText().toString();
		addr.House = ADDRESS_HOUSE.getText().toString();
		addr.lat = lat;
		addr.lon = lon;
		int Position = 0;
		if (MENU_TYPE != CSettings.MainMenuItemFrom) {
			// Picks the destination slot: 1 when the order has fewer than two addresses, otherwise
			// the last index. For example, sizes 0 and 1 give 1, and size 3 gives 2, so a list
			// with a stop in between keeps that stop.
			Position = (CurrentOrder.Address.size() < 2) ? 1 : CurrentOrder.Address.size() - 1;
		}
		CSettings.SetCurrentAddress(addr, Position);
		// Clamped to the last index of the list as SetCurrentAddress left it. For example, with
		// Position 1 and a one-element list, the entrance is written to element 0.
		int Saved = Math.min(Position, CurrentOrder.Address.size() - 1);
		CurrentOrder.Address.get(Saved).Entrance = ADDRESS_ENTRANCE.getText().toString();
		if (MENU_TYPE == CSettings.MainMenuItemFrom) {
			CurrentOrder.Comment = ADDRESS_COMMENT.getText().toString();
			CSettings.RETURN_ACTIVITY_CODE = CSettings.IDM_STREET_FROM;
		} else {
			CSettings.RETURN_ACTIVITY_CODE = CSettings.IDM_STREET_TO;
		}
		// Only OK reaches this line. Cancel leaves both fields as they were.
		CSettings.RETURN_ACTIVITY_RESULT = 1;
	}

	private void FillHouseList() {
		HouseList.clear();
		TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
		// Takes the service's current house list as it stands. With no active service the list
		// stays empty.
		if (pUltraTaxi != null) HouseList.addAll(pUltraTaxi.HouseList.Value);
		HouseAdapter.notifyDataSetChanged();
	}

	private void FillStreetList() {
		// Cleared first so that a repeated GetStreetList reply does not add the same names twice.
		StreetAdapter.clear();
		TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
		if (pUltraTaxi != null) {
			for (int i = 0; i < pUltraTaxi.StreetFastSelect.size(); i++) {
				StreetAdapter.add(pUltraTaxi.StreetFastSelect.get(i).StreetName);
			}
		}
	}

	private static String CheckNull(String s) {
		return (s == null) ? "" : s;
	}
}
