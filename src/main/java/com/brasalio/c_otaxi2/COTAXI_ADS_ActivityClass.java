/*
 * Keeps this screen's own copy of the shared ads list in step with its list view. onCreate builds
 * the adapter, and onResume and each matching "TCPMsg" broadcast rebuild the copy through
 * FillAdsList. The receiver exists only between onResume and onPause, so broadcasts sent while the
 * screen is in the background are not seen; the refill in onResume makes up for them.
 * CSettings.currentOnTopActivity points here only while the screen is resumed.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Ads screen: lists CSettings.AdsListObject (name and text) and refreshes on the "ShowAds"
 * broadcast. athis is set while the screen lives, so new ads refresh it instead of starting it.
 */
public class COTAXI_ADS_ActivityClass extends Activity {
	/**
	 * Cleared in onDestroy only if it still points at this instance, so a newer instance that has
	 * already set it keeps it.
	 */
	public static COTAXI_ADS_ActivityClass athis = null;
	private List<TAds> AdsList = new ArrayList<TAds>();
	private TMenuRowAdapter<TAds> adapter;
	private BroadcastReceiver BrReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		athis = this;
		if (CSettings.isFullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.simple_list_view);

		ListView ListViewA = (ListView) findViewById(R.id.ListViewA);
		// The adapter reads AdsList in place. FillAdsList calls adapter.notifyDataSetChanged, so
		// it must only run after this assignment.
		adapter = new TMenuRowAdapter<TAds>(getApplicationContext(), AdsList) {
			void bind(TAds Ads, TextView name, TextView value_item, ImageView icon) {
				name.setText(Ads.SN);
				value_item.setText(Ads.AT);
				icon.setImageResource(R.drawable.ic_launcher_otaxi);
			}
		};
		ListViewA.setAdapter(adapter);
		FillAdsList();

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
		FillAdsList();
		IntentFilter filter = new IntentFilter();
		filter.addAction("TCPMsg");
		// The null check stops onResume from registering a second receiver. onPause sets it back
		// to null, so the next onResume registers a fresh one.
		if (BrReceiver == null) {
			BrReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.hasExtra("ShowAds")) {
						FillAdsList();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (athis == this) athis = null;
	}

	private void FillAdsList() {
		AdsList.clear();
		// The size check and each get run under the shared list's own lock. Each element is
		// wrapped in a new TAds for this screen's list.
		synchronized (CSettings.AdsListObject.Value) {
			for (int i = 0; i < CSettings.AdsListObject.Value.size(); i++) {
				AdsList.add(new TAds(CSettings.AdsListObject.Value.get(i)));
			}
		}
		adapter.notifyDataSetChanged();
	}
}
