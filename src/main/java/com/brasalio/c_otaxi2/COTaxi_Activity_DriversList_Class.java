/*
 * Shows the active service's drivers nearest first. FillDriversList copies DriversList.Value, sets
 * each driver's distance in metres from CSettings.LastLat/LastLon, sorts ascending, and for each
 * driver with a photo either uses the cached file or starts a download. It runs in onCreate and on
 * each "TCPMsg" broadcast carrying GETDRIVERPOS while the screen is resumed. A tap first checks
 * pUltraTaxi.GetSendOrderError, then opens the tap-driver dialog unless one is already open, and
 * closes the list.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * "Select car" screen: the drivers of the last GETDRIVERPOS reply, nearest first, free and busy
 * marked as on the map. A tap does what a tap on the driver's map marker does.
 */
public class COTaxi_Activity_DriversList_Class extends Activity {
	private List<TDriver> DriversList = new ArrayList<TDriver>();
	private TMenuRowAdapter<TDriver> adapter;
	private BroadcastReceiver BrReceiver = null;
	/**
	 * Set once in onCreate. The methods below use it without a null check.
	 */
	private TUltraTaxi pUltraTaxi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
		if (pUltraTaxi == null) {
			finish();
			// Returning here skips the content view and adapter setup, so the screen closes
			// without showing anything.
			return;
		}
		if (CSettings.isFullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.simple_list_view);

		ListView ListViewA = (ListView) findViewById(R.id.ListViewA);
		adapter = new TMenuRowAdapter<TDriver>(getApplicationContext(), DriversList) {
			void bind(TDriver Driver, TextView name, TextView value_item, ImageView icon) {
				name.setText(Driver.INFO);
				// A distance of 0 leaves the value empty. For example, 1234 m shows as "1.2"
				// followed by the km string.
				if (Driver.distance > 0)
					value_item.setText(CSettings.FloatToStr(Driver.distance / 1000.0, "#.#") + getResources().getText(R.string.km).toString());
				// free drivers green, busy ones red, as on the map, until the photo is in
				if (Driver.THUMBNAIL.length() > 0)
					icon.setImageBitmap(BitmapFactory.decodeFile(Driver.THUMBNAIL));
				else
					icon.setImageResource(Driver.ISFREE ? R.drawable.taxi_green : R.drawable.taxi_red);
			}
		};
		ListViewA.setAdapter(adapter);
		FillDriversList();

		ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// show the reason when an order cannot be sent
				int RID = pUltraTaxi.GetSendOrderError();
				// A non-zero result is a string resource id that gives the reason. The list stays
				// open after the toast.
				if (RID != 0) {
					Toast.makeText(getApplicationContext(), getResources().getText(RID).toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				// While ADTapDriver is non-null no second dialog is started, but the list still
				// closes below.
				if (COTAXI_TapDriverDialog_ActivityClass.ADTapDriver == null) {
					Intent intentNewOrder = new Intent(COTaxi_Activity_DriversList_Class.this, COTAXI_TapDriverDialog_ActivityClass.class);
					intentNewOrder.putExtra("UltraTaxiKey", pUltraTaxi.KEY);
					// The position indexes the sorted DriversList, which the adapter reads
					// directly, so the key belongs to the row that was tapped.
					intentNewOrder.putExtra("DriverKey", adapter.getItem(position).KeyInt);
					startActivity(intentNewOrder);
				}
				// The main screen shows the wait for the driver's answer once it is back in front.
				finish();
			}
		});

		Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
		ButtonListCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		CSettings.currentOnTopActivity = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction("TCPMsg");
		if (BrReceiver == null) {
			BrReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.hasExtra("GETDRIVERPOS")) {
						FillDriversList();
					}
				}
			};
			CSettings.RegisterReceiver(this, BrReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CSettings.currentOnTopActivity = null;
		if (BrReceiver != null) {
			unregisterReceiver(BrReceiver);
			BrReceiver = null;
		}
	}

	private void FillDriversList() {
		DriversList.clear();
		DriversList.addAll(pUltraTaxi.DriversList.Value);
		for (TDriver Obj : DriversList) {
			// addAll copies references, so the distance is written onto the same TDriver objects
			// that the service's list holds.
			Obj.distance = CSettings.gps2m(CSettings.LastLat, CSettings.LastLon, Obj.LAT, Obj.LON);
		}
		Collections.sort(DriversList, new Comparator<TDriver>() {
			public int compare(TDriver a, TDriver b) {
				// Ascending by distance: a driver 300 m away comes before one 1200 m away.
				return Double.compare(a.distance, b.distance);
			}
		});
		// the order page's thumbnail cache
		String CacheDir = MainMenuOrderFragment.getCacheDir(pUltraTaxi.KEY);
		for (int i = 0; i < DriversList.size(); i++) {
			TDriver Obj = DriversList.get(i);
			// PHOTOKEY 0 means no photo, and bind keeps the green or red icon.
			if (Obj.PHOTOKEY == 0) continue;
			String FileName = Integer.toString(Obj.PHOTOKEY) + ".jpg";
			// A file already in the cache directory is used at once, with no download.
			if (CSettings.FilesCacheToDeleteList.check(CacheDir + FileName)) {
				Obj.THUMBNAIL = CacheDir + FileName;
			} else if (!Obj.isTHUMBNAILLoading) {
				Obj.isTHUMBNAILLoading = true;
				GetThumbnailAsyncTask A = new GetThumbnailAsyncTask();
				// The picture URL uses the server the service last reached and its WEBPPS port.
				A.URL = "http://" + pUltraTaxi.SERVER_LAST_ACTIVE + ":" + Integer.toString(pUltraTaxi.WEBPPS) + "/GetPicture";
				A.Driver = Obj;
				A.CacheDir = CacheDir;
				A.FileName = FileName;
				A.execute();
			}
		}
		adapter.notifyDataSetChanged();
	}

	private class GetThumbnailAsyncTask extends AsyncTask<Object, Void, Boolean> {
		String URL;
		TDriver Driver;
		String CacheDir;
		String FileName;

		@Override
		protected Boolean doInBackground(Object... params) {
			// Runs off the main thread and passes the service's login and password to the
			// download.
			return CSettings.downloadJpeg(URL, Driver.PHOTOKEY, CacheDir, FileName, true, pUltraTaxi.Login, pUltraTaxi.Password);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread. Only a successful download sets THUMBNAIL; bind then
			// decodes that file in place of the coloured icon.
			if (result) {
				Driver.THUMBNAIL = CacheDir + FileName;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
