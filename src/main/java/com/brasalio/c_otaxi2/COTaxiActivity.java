/*
 * Runs the main taxi-client screen: a view pager of map, order and account fragments whose
 * contents follow broadcasts from the background TNNotifyService. onCreate builds the pager
 * adapter, loads the shared settings, starts and binds the service, and sends the user to code
 * entry when the login or password is empty. onResume registers the "TCPMsg" receiver and
 * refreshes cities, orders, auth and socket state; onPause unregisters it and closes the progress
 * dialog, the countdown timer and the recommend popup. Most state lives in static CSettings fields
 * and in the active TUltraTaxi. Each broadcast goes to one handler that updates the action bar,
 * shows a message or calls a fragment looked up by tab index, and server commands leave through
 * TUltraTaxi.SendTCPCommand as hand-built JSON strings.
 */
package com.brasalio.c_otaxi2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

public class COTaxiActivity extends AppCompatActivity {
    /**
     * Static handle to the foreground instance. onResume sets it, and onPause and onDestroy clear
     * it, so it is non-null only while this screen is resumed. Broadcast handlers pass it to
     * CSettings.ShowMessage, and address callbacks refresh the menu only when it is set.
     */
    public static COTaxiActivity thisActivity = null;

    ViewPager mViewPager;

    private ProgressDialog progressDialog;

    /**
     * Service object handed back through the binder. It is null until onServiceConnected runs and
     * again after the service disconnects.
     */
    private TNNotifyService pNotifyService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is the service's own MyBinder, and getService returns the service object
            // from it directly.
            pNotifyService = ((TNNotifyService.MyBinder)service).getService();
            if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>AOTAXIActivity.onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            pNotifyService = null;
            if (CSettings.isPrintDebug) CSettings.PrintDebug("=====>AOTAXIActivity.onServiceDisconnected");
        }
    };

    /**
     * Counters for polling online drivers on each UpdateCurrentTime broadcast. DRIVER_INTERVAL is
     * the threshold and DRIVER_INTERVAL_SEC counts ticks since the last request; the worked
     * numbers are at the polling branch in the receiver.
     */
    private int DRIVER_INTERVAL = 10;
    private int DRIVER_INTERVAL_SEC = 0;

    private Button POPUP_BUTTON_BACK = null;
    private Button POPUP_BUTTON_OK = null;
    /**
     * Rating bar of the open order-detail popup. The OK handler reads it, and both popup buttons
     * reset it to null.
     */
    private RatingBar POPUP_REVIEW_RATING = null;

    /**
     * Order-detail popup; at most one is kept. Any previous one is dismissed before a new one is
     * built, the popup buttons close it, and onDestroy dismisses it.
     */
    private PopupWindow pwindo = null;

    private MainActivityPagerAdapter mCustomPagerAdapter = null;

    /**
     * Created in onResume only when null and set back to null after unregistering in onPause, so
     * there is never more than one registration at a time.
     */
    private BroadcastReceiver BrReceiver = null;

    /**
     * Countdown that rewrites the progress dialog title each second. onPause and the timer itself
     * cancel it, and onFinish clears it.
     */
    private CountDownTimer CDT = null;

    /**
     * Order key of the popup now showing details; 0 means none. The OK button sends a review only
     * for a non-zero key.
     */
    private int POPUP_UniKeyWEB = 0;

    /**
     * Non-null while the order/recommend popup is on screen. While it is set, SetAuthResults does
     * not open the code screen over it.
     */
    private PopupWindow PopupWindowOrderRecommend = null;

    /**
     * Prepares shared state and the pager, starts and binds the notification service, and opens
     * code entry when credentials are missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onCreate COTAXIActivity");

        //загрузка данных во вне
        if(mCustomPagerAdapter == null)
        mCustomPagerAdapter = new MainActivityPagerAdapter(getSupportFragmentManager(), this);

        //загрузка данных во вне
        if(!CSettings.isLoadSettings) CSettings.loadSettings(this);

        //Make Full Screen
        if(CSettings.isFullScreen) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When the activity is recreated, super.onCreate restores fragments from
        // savedInstanceState, and each attach goes through onAttachFragment, which adds the
        // fragment to the adapter. That is why the adapter and settings are prepared above, before
        // this call. The fullscreen window flag is also set before the layout is inflated below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cotaxi);

        // Registers the uncaught-exception reporter, with the report endpoint, before the rest of
        // the setup runs.
        ExceptionHandler.register(this, "http://www.errors.example/error_report.php");
        // Caches the app version name, or an empty string if the package lookup fails, and the
        // device's ANDROID_ID in CSettings.
        CSettings.VersionClientDisplay = getVersionName(this);
        CSettings.android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        //page adopter
        mViewPager = (ViewPager)findViewById(R.id.main_pager);
        // InitAdapter runs only when restoration did not already fill the adapter through
        // onAttachFragment. This keeps tabs from being created twice.
        if(mCustomPagerAdapter.getCount() == 0) mCustomPagerAdapter.InitAdapter();
        mCustomPagerAdapter.notifyDataSetChanged();
        mViewPager.setAdapter(mCustomPagerAdapter);

        // Старт NNotifyService
        Intent IntentS = new Intent(getApplicationContext(), TNNotifyService.class);
        // The service is started explicitly so it keeps running beyond this binding, then bound
        // with BIND_AUTO_CREATE. onStop releases the binding and onRestart starts and binds again,
        // which keeps binds and unbinds paired.
        ComponentName CM = startService(IntentS);
        if(CM == null)
        {
            if(CSettings.isPrintDebug) CSettings.PrintDebug("====>TNNotifyService start new instance");
        }
        else
        {
            if(CSettings.isPrintDebug) CSettings.PrintDebug("====>TNNotifyService already start");
        }
        Intent intent = new Intent(this, TNNotifyService.class);
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        //ввод кода
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        // With a taxi service selected but an empty login or password, the code entry screen opens
        // at once with result code 0. Without a selected service nothing happens here.
        if(pUltraTaxi != null)
        {
            if(pUltraTaxi.Login.length() == 0 || pUltraTaxi.Password.length() == 0)
            {
                if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onCreate GetCodeActivity");
                GetCodeActivity(0);
            }
        }

        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onCreate COTAXIActivity END");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both foreground markers are set first, because the refreshes and handlers below rely on
        // thisActivity being non-null.
        thisActivity	= this;
        CSettings.currentOnTopActivity =  this;

        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onResume COTAXIActivity LastLat=" + CSettings.LastLat);

        // Action bar and orders are refreshed from the current settings before the receiver starts
        // taking updates.
        UpdateCities();
        UpdateOrders();

        IntentFilter filter = new IntentFilter();
        filter.addAction("TCPMsg");
        // The anonymous receiver runs on the main thread, so each branch may touch views and
        // fragments directly.
        if(BrReceiver == null)
        {
            BrReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The branches form one else-if chain. An intent carrying several known extras
                    // is handled only by the first matching key in this order.
                    if(intent.hasExtra("UpdateSocketState"))
                    {
                        // A missing value counts as State_Socket_Disabled. false lets the error
                        // state play its sound.
                        int UpdateSocketState = intent.getIntExtra("UpdateSocketState", CSettings.State_Socket_Disabled);
                        UpdateSocketStates(UpdateSocketState, false);
                    }
                    else
                    if(intent.hasExtra("UpdateCities"))
                    {
                        UpdateCities();
                        // The boolean extra asks for recentring. It is honoured only once a
                        // position is known, meaning LastLat and LastLon are both non-zero.
                        if(intent.getBooleanExtra("UpdateCities", false) && CSettings.LastLat != 0 && CSettings.LastLon != 0)
                        {
                            animateToMe();
                        }
                        if(CSettings.isPrintDebug) CSettings.PrintDebug("UpdateCities");
                    }
                    else
                    if(intent.hasExtra("GetAuthRes"))
                    {
                        // The auth result arrives as a string and is parsed to an int. 0 means
                        // accepted; any other value leads SetAuthResults to open code entry.
                        int RES = CSettings.StrToInt(intent.getStringExtra("GetAuthRes"));
                        SetAuthResults(RES, false);
                    }
                    else
                    if(intent.hasExtra("UpdateOrders"))
                    {
                        UpdateOrders();
                    }
                    else
                    if(intent.hasExtra("UpdateGPS"))
                    {
                        // Moves the driver marker to the coordinates held in CSettings.DriverLat
                        // and DriverLon.
                        UpdateDriverPoint(CSettings.DriverLat, CSettings.DriverLon);
                    }
                    else
                    if(intent.hasExtra("GetPrevOrders"))
                    {
                        Intent i = new Intent(COTaxiActivity.this, COTaxi_Activity_PrevOrdersList_Class.class);
                        startActivity(i);

                    }
                    else
                    if(intent.hasExtra("UpdateDriver"))
                    {
                        // The old and new plate numbers choose the message. Empty to non-empty
                        // announces the driver, and a positive TIMETOCLIENT such as 7 appends ". "
                        // plus the ArrivalAfter text, " 7" and the min text. Non-empty to empty
                        // reports that no car is assigned. Both non-empty reports a change, even
                        // when the numbers are equal. Both empty shows nothing.
                        String OldNum = intent.getStringExtra("Old");
                        String NewNum = intent.getStringExtra("UpdateDriver");
                        int TIMETOCLIENT = intent.getIntExtra("TIMETOCLIENT", 0);

                        if(OldNum.length() == 0 && NewNum.length() > 0)
                        {
                            String Msg = getResources().getText(R.string.AlertDriver).toString() + " " + NewNum;
                            if(TIMETOCLIENT > 0) Msg += ". " + getResources().getText(R.string.ArrivalAfter).toString() + " " + Integer.toString(TIMETOCLIENT) + getResources().getText(R.string.min).toString();
                            CSettings.ShowMessage(Msg, thisActivity);
                        }
                        else
                        if(OldNum.length() > 0 && NewNum.length() == 0)
                        {
                            CSettings.ShowMessage(getResources().getText(R.string.AlertDriverNoAuto).toString(), thisActivity);
                        }
                        else
                        if(OldNum.length() > 0 && NewNum.length() > 0)
                        {
                            CSettings.ShowMessage(getResources().getText(R.string.AlertDriverChange).toString() + " " + NewNum, thisActivity);
                        }
                    }
                    else
                    if(intent.hasExtra("UpdateCurrentTime"))
                    {
                        // Each clock tick updates the time on the map tab and may poll for drivers
                        // online.
                        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
                        if(fragment != null) fragment.SetCurrentTime();

                        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                        if(pUltraTaxi != null && pUltraTaxi.DRIVERSVIEW > 0)
                        {
                            if(pUltraTaxi.GetActiveOrderKey() == 0)
                            {
                                // With DRIVER_INTERVAL 10, the counter climbs from 0 to 10 over
                                // ten ticks, and the eleventh tick resets it and calls
                                // GetDriversOnline. Drivers are therefore requested every eleventh
                                // tick while DRIVERSVIEW is positive and no order is active; an
                                // active order freezes the counter.
                                if(DRIVER_INTERVAL <= DRIVER_INTERVAL_SEC)
                                {
                                    DRIVER_INTERVAL_SEC = 0;
                                    if(fragment != null) fragment.GetDriversOnline();
                                }
                                else
                                    DRIVER_INTERVAL_SEC ++;
                            }
                        }
                    }
                    else
                    if(intent.hasExtra("GetOrderDetails"))
                    {
                        // A key of 0, or a missing extra, opens nothing. The popup also stays
                        // closed when the key is not in the active service's order list.
                        int UniKeyWEB = intent.getIntExtra("GetOrderDetails", 0);
                        if(UniKeyWEB != 0) ShowPopupWindowOrderDetail(UniKeyWEB);
                    }
                    else
                    if(intent.hasExtra("GETDRIVERPOS"))
                    {
                        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
                        // Both the fragment and its driver overlay must exist. The overlay reloads
                        // its items, then the map is invalidated so the markers redraw.
                        if(fragment != null) if(fragment.DriversListItemizedOverlay != null)
                        {
                            fragment.DriversListItemizedOverlay.updateItems(COTaxiActivity.this);
                            fragment.mapView.invalidate();
                        }
                    }
                    else
                    if(intent.hasExtra("UpdateGPSState"))
                    {
                        GpsLocUpdate();
                    }
                    else
                    if(intent.hasExtra("UpdateClosed"))
                    {
                        boolean isClosed = intent.getBooleanExtra("UpdateClosed", false);
                        boolean OldClosed = intent.getBooleanExtra("OldClosed", false);
                        boolean isReject = intent.getBooleanExtra("isReject", false);
                        boolean OldReject = intent.getBooleanExtra("OldReject", false);
                        int UniKeyWEB = intent.getIntExtra("UniKeyWEB", 0);

                        // Only transitions count. A change of the closed flag from false to true
                        // either reports a rejection or, for an accepted order, asks the server
                        // for GETDETAIL and clears driver key and plate on NewOrder when the
                        // displayed order has this key. Otherwise a change of the reject flag
                        // alone reports rejection or its reversal. In every case the order tab
                        // reloads and the order-update sound plays.
                        if((isClosed != OldClosed) && (isClosed == true)) //осуществлен/выполнен
                        {
                            if(!isReject) //принят / выполнен
                            {
                                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                                if(pUltraTaxi != null)
                                {
                                    // The order key is sent as a quoted string inside the
                                    // hand-built JSON command.
                                    pUltraTaxi.SendTCPCommand("{\"CMD\":\"GETDETAIL\",\"UniKeyWEB\":\"" + Integer.toString(UniKeyWEB) + "\"}");
                                    TOrder pOrder = pUltraTaxi.GetDisplayOrder();
                                    if(pOrder.UniKeyWEB == UniKeyWEB)
                                    {
                                        pUltraTaxi.NewOrder.DriverKey = 0;
                                        pUltraTaxi.NewOrder.GOV_NUMBER = "";
                                    }
                                }
                            }
                            else //отклонен
                            {
                                CSettings.ShowMessage(getResources().getText(R.string.AlertOrderReject).toString(), thisActivity);
                            }
                        }
                        else
                        if(isReject != OldReject)
                        {
                            if(!isReject) //принят / выполнен
                            {
                                CSettings.ShowMessage(getResources().getText(R.string.AlertOrderNoReject).toString(), thisActivity);
                            }
                            else //отклонен
                            {
                                CSettings.ShowMessage(getResources().getText(R.string.AlertOrderReject).toString(), thisActivity);
                            }
                        }

                        //обновление меню ORDER
                        MainMenuOrderFragment fragmentMenu = (MainMenuOrderFragment) mCustomPagerAdapter.getItem(CSettings.IDTAB_ORDER);
                        if(fragmentMenu != null) fragmentMenu.showLoadData();

                        PlaySound(CSettings.SndOrderUpdate, false, false);
                    }
                    else
                    if(intent.hasExtra("START_LOAD_INFO"))
                    {
                        if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>START_LOAD_INFO");
                        // Opens a non-cancelable wait dialog. END_LOAD_INFO, ORDERDRIVER, onPause
                        // or onResume closes it, and a new showProgressDialog call replaces it.
                        showProgressDialog(getResources().getText(R.string.PleaseWait).toString(), getResources().getText(R.string.ProgressServersLoading).toString());
                    }
                    else
                    if(intent.hasExtra("END_LOAD_INFO"))
                    {
                        if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>END_LOAD_INFO");
                        if(progressDialog != null)
                        {
                            if(progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }

                        animateToMe();
                        UpdateCities();

                        // A false or missing flag means loading failed, so a retry or exit dialog
                        // appears. On success, a PrefKEYUltra of 0 or below offers the city
                        // selection dialog; otherwise the current address is looked up.
                        if(intent.getBooleanExtra("END_LOAD_INFO", false) == false)
                        {
                            ShowConnectionErrorDialog();
                        }
                        else
                        {
                            if(CSettings.PrefKEYUltra <= 0)
                            {
                                DialogSelectCity();
                            }
                            else
                                GetCurrentAddressByPos();
                        }
                    }
                    else
                    if(intent.hasExtra("TabsUpdate"))
                    {
                    }
                    else
                    if(intent.hasExtra("TabChange"))
                    {
                        // A missing tab index falls back to the map tab.
                        int TabChange = intent.getIntExtra("TabChange", CSettings.IDTAB_MAP);
                        SetCurrentTab(TabChange);
                    }
                    else
                    if(intent.hasExtra("AnimateToDriver"))
                    {
                        MainMapFragment_OSM fragmentMenu = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
                        if(fragmentMenu != null) fragmentMenu.animateToDriver();
                    }
                    else
                    if(intent.hasExtra("GETPRICE"))
                    {
                        // The result code arrives as a string. Only 0 shows the price, and only
                        // when the order fragment exists; other codes are ignored silently.
                        int RES = CSettings.StrToInt(intent.getStringExtra("GETPRICE"));
                        String PRICE = intent.getStringExtra("PRICE");
                        if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>COTaxiActivity GETPRICE" + PRICE);

                        if(RES == 0)
                        {
                            MainMenuOrderFragment fragmentMenu = (MainMenuOrderFragment) mCustomPagerAdapter.getItem(CSettings.IDTAB_ORDER);
                            if(fragmentMenu != null)
                            {
                                fragmentMenu.showPrice(PRICE);
                                Toast.makeText(getApplicationContext(), getResources().getText(R.string.AlertCostComment).toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else
                    if(intent.hasExtra("ORDERDRIVER"))
                    {
                        // Closes the wait dialog opened after tapping a driver. A result of 1
                        // means the driver accepted and switches to the order tab. Any other value
                        // shows the server's text when it is non-empty and refreshes the menu.
                        if(progressDialog != null)
                        {
                            if(progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                        int RES = intent.getIntExtra("ORDERDRIVER", 0);
                        String RESSTR = intent.getStringExtra("RESSTR");
                        if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>ORDERDRIVER X " + RESSTR);

                        MainMenuOrderFragment fragmentMenu = (MainMenuOrderFragment) mCustomPagerAdapter.getItem(CSettings.IDTAB_ORDER);
                        if(RES == 1)
                        {
                            mViewPager.setCurrentItem(CSettings.IDTAB_ORDER);
                            Toast.makeText(getApplicationContext(), getResources().getText(R.string.AlertDriverAcceptOrder).toString(), Toast.LENGTH_SHORT).show();
                            if(fragmentMenu != null) fragmentMenu.showLoadData();
                        }
                        else
                        {
                            if(RESSTR.length() > 0) CSettings.ShowMessage(RESSTR, thisActivity);
                            UpdateMenu();
                        }
                    }
                    else
                    if(intent.hasExtra("GetNewOrder"))
                    {
                        // The default of 1 treats a missing value as failure; 0 is the only
                        // success.
                        int RES = intent.getIntExtra("GetNewOrder", 1);

                        MainMenuOrderFragment fragmentMenu = (MainMenuOrderFragment) mCustomPagerAdapter.getItem(CSettings.IDTAB_ORDER);
                        if(RES == 0)
                        {
                            if(fragmentMenu != null) fragmentMenu.showLoadData();
                            Toast.makeText(getApplicationContext(), getResources().getText(R.string.AlertOrderSendSuccess).toString(), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            UpdateMenu();
                            CSettings.ShowMessage(getResources().getText(R.string.AlertOrderError).toString(), thisActivity);
                        }
                    }
                    else
                    if(intent.hasExtra("ISCA"))
                    {
                        // A missing flag counts as failure and shows the error message.
                        boolean RES = intent.getBooleanExtra("ISCA", false);

                        if(RES == true)
                        {
                            CSettings.ShowMessage(getResources().getText(R.string.AlertCallbackSendSuccess).toString(), thisActivity);
                        }
                        else
                        {
                            CSettings.ShowMessage(getResources().getText(R.string.AlertCallbackSendError).toString(), thisActivity);
                        }
                    }
                    else
                    if(intent.hasExtra("GpsSatUpdate"))
                    {
                        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
                        if(fragment != null) fragment.GpsSatUpdate();
                    }
                    else
                    if(intent.hasExtra("GETINFO"))
                    {
                        // Refreshes both the order and the account menus from the newly received
                        // data.
                        UpdateMenu();
                        UpdateAccount();
                        if(CSettings.BrasaLioDebugType == 0) if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GETINFO");

                    }
                    else
                    if(intent.hasExtra("GET_ADDR_BY_COORD"))
                    {
                        if(CSettings.BrasaLioDebugType == 0) CSettings.PrintDebug("=====>GET_ADDR_BY_COORD Activity");

                        // The extra holds a JSON address list; SetCurrentAddressByPos keeps its
                        // first entry.
                        SetCurrentAddressByPos(intent.getStringExtra("GET_ADDR_BY_COORD"));
                    }
                    else
                    if(intent.hasExtra("CLEAR_DRIVERS"))
                    {
                        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
                        if(fragment != null) fragment.ClearDrivers();
                    }
                    else
                    if(intent.hasExtra("SPCR"))
                    {
                        // The current order's precalculated route is redrawn or removed on the
                        // map.
                        UpdatePreCalcRoute();
                    }
                }
            };
            // Registered through the CSettings helper. onPause undoes it with unregisterReceiver
            // and nulls the field.
            CSettings.RegisterReceiver(this, BrReceiver, filter);
        }

        UpdateMenu();

        // Satellite info on the map tab is refreshed at once instead of waiting for the next
        // GpsSatUpdate broadcast.
        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
        if(fragment != null) fragment.GpsSatUpdate();

        // One-shot flag: the pager is redrawn once, and the flag is cleared so later resumes skip
        // this.
        if(CSettings.ReInitMainActivity)
        {
            mViewPager.refreshDrawableState();
            mViewPager.invalidate();
            CSettings.ReInitMainActivity = false;
            if(CSettings.isPrintDebug) CSettings.PrintDebug("====>mViewPager.invalidate");
        }
        // Rebuilds the tabs if the adapter is empty by now, then notifies the pager of any change.
        if(mCustomPagerAdapter.getCount() == 0)
        mCustomPagerAdapter.InitAdapter();
        mCustomPagerAdapter.notifyDataSetChanged();

        // Auth check without sound. Stored credentials plus an authorized state give the success
        // path. Empty credentials give code 1, which opens code entry. Credentials that are
        // present but not yet authorized do nothing here.
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        boolean isAuth = false;
        if(pUltraTaxi != null)
        {
            isAuth = pUltraTaxi.GetAuth();
            if(pUltraTaxi.Login.length() > 0 && pUltraTaxi.Password.length() > 0)
            {
                if(isAuth == true) SetAuthResults(0, true);
            }
            else
                SetAuthResults(1, true);
        }

        // Socket display follows the auth flag. The Connect state also runs UpdateOrders, and the
        // other state sets the Disabled subtitle.
        if(isAuth)
        {
            UpdateSocketStates(CSettings.State_Socket_Connect, true);
            if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>onResume UpdateSocketStates State_Socket_Connect");
        }
        else
        {
            UpdateSocketStates(CSettings.State_Socket_Disabled, true);
            if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>onResume UpdateSocketStates State_Socket_Connect");
        }

        // A wait dialog left over from before the pause is closed, and the map recentres as
        // END_LOAD_INFO would have done.
        if(progressDialog != null)
        {
            if(progressDialog.isShowing())
            {
                if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>END_LOAD_INFO");
                progressDialog.dismiss();
                progressDialog = null;

                animateToMe();
            }
        }

        // Handles the result another screen left in CSettings.RETURN_ACTIVITY_CODE, then resets it
        // to 0 so it is handled only once. The tab saved in onPause is then selected again.
        OnActivityResult();
        CSettings.RETURN_ACTIVITY_CODE = 0;

        //Выбор вкладки (Перейти к заказу)
        SetCurrentTab(CSettings.InitTab);

        // The order/recommend popup is offered only on the first resume where isSendSMS holds. It
        // is posted to the pager so it runs after this pass, once the view hierarchy can host a
        // popup window.
        if(CSettings.InitMainActivityFirst)
        if(CSettings.isSendSMS(this))
        {
            CSettings.InitMainActivityFirst = false;
            mViewPager.post(new Runnable(){public void run(){
                ShowPopupWindowOrderRecommend(COTaxiActivity.this);
            }});
        }

        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onResume COTAXIActivity end");
    }

    @Override
    protected void onPause() {
        // Undoes onResume: foreground markers, receiver, wait dialog and countdown.
        super.onPause();
        thisActivity = null;
        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onPause COTAXIActivity");
        CSettings.currentOnTopActivity =  null;

        // The receiver field is nulled so the next onResume builds and registers a fresh one.
        if(BrReceiver != null)
        {
            unregisterReceiver(BrReceiver);
            BrReceiver = null;
        }

        //remove DIALOG
        if(progressDialog != null)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        if(CDT != null)
        {
            CDT.cancel();
            CDT = null;
        }

        //FOR SELECT ORDER TAB
        CSettings.InitTab = mViewPager.getCurrentItem();
        // InitTab keeps the current tab for the next onResume. Dismissing the recommend popup here
        // sets InitMainActivityFirst back to true, so the popup is offered again on return.
        if(PopupWindowOrderRecommend != null)
        {
            PopupWindowOrderRecommend.dismiss();
            PopupWindowOrderRecommend = null;
            CSettings.InitMainActivityFirst = true;
        }
    }

    /**
     * Reads versionName from the package manager and returns an empty string when the package
     * lookup fails.
     */
    public String getVersionName(Context context)
    {
        PackageManager pm = context.getPackageManager();
        String s = "";
        try
        {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            s = pi.versionName;
        }
        catch(NameNotFoundException e)
        { }
        return s;
    }
    /**
     * Same lookup for versionCode, returning 0 when the package is not found.
     */
    public static int getVersionCode (Context context){
        int i=0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            i=pi.versionCode;
        }
        catch (NameNotFoundException e) {
        }
        return i;
    }

    /**
     * Inflates the main menu and shows the callback item only when the selected source exists and
     * has isWEBCallbackEnabled. UpdateCities invalidates the menu, so this check runs again after
     * each city or service change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>MainActivity.onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem main_menu_item_callback = menu.findItem(R.id.main_menu_item_callback);

        boolean main_menu_item_callback_visible = false;
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if(pUltraTaxi != null)
        {
            TLPSrc pLPSrc = pUltraTaxi.CityList.getLPSrcByKey(CSettings.PrefLPSrc, CSettings.PrefCity);
            if(pLPSrc != null) main_menu_item_callback_visible = pLPSrc.isWEBCallbackEnabled;
        }
        main_menu_item_callback.setVisible(main_menu_item_callback_visible);

        return true;
    }

    /**
     * Cases that return true consume the selection. The ads and recommend cases break out and
     * reach the final return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Changing city is refused while the active service reports a non-zero active order
            // key.
            case R.id.main_menu_item_cities:                //меню выбора городов и служб
            {
                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                if(pUltraTaxi != null && pUltraTaxi.GetActiveOrderKey() != 0)
                {
                    CSettings.ShowMessage(getResources().getText(R.string.AlertChangeCityReject).toString(), thisActivity);
                }
                else
                {
                    ViewCities();
                }
            }
            return true;
            case R.id.main_menu_item_callback:                //callback
            {
                // After the user confirms with Yes, SendRequestCallback goes to the active
                // service. No closes the dialog without sending.
                final TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                if(pUltraTaxi != null)
                {
                    AlertDialog ADFreeOrder = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getText(R.string.Warning).toString())
                            .setMessage(getResources().getText(R.string.AlertCallbackSendConfirm).toString())
                            .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pUltraTaxi.SendRequestCallback();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getResources().getText(R.string.No).toString(), null)
                            .create();
                    ADFreeOrder.show();
                }
            }
            return true;
            case R.id.main_menu_item_code:                //меню ввода кода
            {
                GetCodeActivity(0);
            }
            return true;
            case R.id.main_menu_item_prop:
            {
                Intent i = new Intent(this, COTAXI_Activity_Prop_Class.class);
                startActivity(i);
            }
            return true;
            case R.id.main_menu_item_last_orders:                //последние заказы
            {
                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                // Asks the server for the previous orders; this screen opens nothing itself at
                // this point.
                if(pUltraTaxi != null) pUltraTaxi.SendPrevOrdersRequest();
            }
            return true;

            case R.id.menu_main_activity_ads:
            {
                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                // The ADS command is sent only when a service is active, but the ads screen opens
                // either way.
                if(pUltraTaxi != null) pUltraTaxi.SendTCPCommand("{\"CMD\":\"ADS\"}");
                Intent i = new Intent(this, COTAXI_ADS_ActivityClass.class);
                startActivity(i);
            }
            break;

            case R.id.menu_main_activity_recommend:
            {
                Intent i = new Intent(this, COTAXI_Activity_RECOMMEND.class);
                startActivity(i);
            }
            break;

            // The service is told to stop before this activity finishes, so the app does not keep
            // running in the background.
            case R.id.main_menu_item_exit:
                StopNNotifyService();
                finish();
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Named like the framework callback but called by onResume: it reads the result code and value
     * from CSettings instead of from an Intent. A RETURN_ACTIVITY_RESULT of 1 marks success in
     * each handled case, and a code of 0 skips everything.
     */
    protected void OnActivityResult() {
        if(CSettings.RETURN_ACTIVITY_CODE != 0)
        {
            switch(CSettings.RETURN_ACTIVITY_CODE)
            {
                // Successful code entry leads straight to choosing a city.
                case CSettings.IDM_CODE:
                {
                    if(CSettings.RETURN_ACTIVITY_RESULT == 1)
                    {
                        ViewCities(); //Сразу переходим на выбор города
                    }
                    break;
                }
                case CSettings.IDM_CITY:
                {
                    if(CSettings.RETURN_ACTIVITY_RESULT == 1)
                    {
                        // A newly chosen city updates the title and recentres the map when a
                        // position is known.
                        UpdateCities();

                        if(CSettings.LastLat != 0 && CSettings.LastLon != 0)
                        {
                            animateToMe();
                        }
                        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onActivityResult IDM_CITY");
                    }
                    break;
                }
                case CSettings.IDM_ORDER:
                {
                    break;
                }
                case CSettings.IDM_STREET_FROM:
                {
                    if(CSettings.RETURN_ACTIVITY_RESULT == 1)
                    {
                        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onActivityResult IDM_STREET_FROM");
                    }
                    break;
                }
                // An order was sent to a driver; a progress dialog waits for acceptance, with
                // a countdown of WEBDCT seconds when set.
                case CSettings.IDM_TAP_DRIVER:
                {
                    // The timer starts only when WEBDCT is positive. StartTimerProgressDialog
                    // needs the dialog shown just above, because it does nothing without one.
                    if(CSettings.RETURN_ACTIVITY_RESULT == 1)
                    {
                        if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>START_LOAD_INFO");
                        showProgressDialog(getResources().getText(R.string.PleaseWait).toString(), getResources().getText(R.string.WaitTimeDriverAccept).toString());

                        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                        if(pUltraTaxi != null)
                        {
                            if(pUltraTaxi.WEBDCT > 0) StartTimerProgressDialog(pUltraTaxi.WEBDCT, getResources().getText(R.string.PleaseWait).toString());
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onActivityResult");
        }
    }

    /**
     * Opens the city and service list; its result comes back through OnActivityResult as IDM_CITY.
     */
    void ViewCities()
    {
        Intent i = new Intent(this, COTaxi_Activity_CityList_Class.class);
        startActivity(i);
    }

    /**
     * The subtitle shows the city name or the select-city prompt. The title shows the selected
     * source's taxi name with its logo, or the choose-service prompt when no name is found.
     */
    void UpdateCities()
    {
        String CityName = CSettings.getCurrentCityName();
        String TaxiName = "";
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        TLPSrc pLPSrc = null;
        if(pUltraTaxi != null)
        {
            pLPSrc = pUltraTaxi.CityList.getLPSrcByKey(CSettings.PrefLPSrc, CSettings.PrefCity);
            if(pLPSrc != null) TaxiName = pLPSrc.TaxiName;
        }

        // UpdateSocketStates overwrites this subtitle for the disabled, connecting and error
        // states, so whichever of the two runs last decides what is shown.
        if(CityName.length() > 0)
            getSupportActionBar().setSubtitle(CityName);
        else
            getSupportActionBar().setSubtitle(getResources().getText(R.string.SelectCity).toString());

        if(TaxiName.length() > 0)
        {
            getSupportActionBar().setTitle(TaxiName);
            if(pLPSrc != null)
            {
                // A cached bitmap on the source is used directly. Otherwise a non-empty LogoURL
                // starts a download, and an empty one leaves the icon as it is.
                if(pLPSrc.LogoBitmap != null)
                {
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    Drawable d = new BitmapDrawable(getResources(), pLPSrc.LogoBitmap);
                    getSupportActionBar().setIcon(d);
                }
                else
                {
                    if(pLPSrc.LogoURL.length() > 0)
                    {
                        // Passes the URL and the source key; the result is stored on that source,
                        // and shown only while it is still the selected one.
                        new GetLogoAsyncTask().execute(pLPSrc.LogoURL, pLPSrc.LPSrc);
                    }
                }
            }
        }
        else
        {
            getSupportActionBar().setTitle(getResources().getText(R.string.ChooseTaxiService).toString());
        }

        //обновляем меню
        supportInvalidateOptionsMenu();
    }

    /**
     * Picks the priority order, asks for its route when needed, clears driver markers and
     * refreshes the order menu.
     */
    void UpdateOrders()
    {
        //Выбираем приоритетный заказ
        TOrder FirstOrder = CSettings.SelectCurrentOrder();

        //Загрузка маршрута
        if(FirstOrder != null) if(FirstOrder.UniKeyWEB != 0)
            if(FirstOrder.RouteGeometryPreCalc.Geometry.length() == 0 && !FirstOrder.RouteGeometryPreCalc.isRequestSending)
            {
                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                if(pUltraTaxi != null) pUltraTaxi.SendTCPCommand("{\"CMD\":\"SPCR\",\"UniKeyWEB\":\"" + Integer.toString(FirstOrder.UniKeyWEB) + "\"}");
            }

        //очищаем текущие машины
        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
        // Existing car markers are cleared because they belong to the previous order state.
        if(fragment != null) fragment.ClearDrivers();

        UpdateMenu();
    }

    /**
     * Opens code entry with RES as an extra: 0 when the user starts it, the server's non-zero code
     * after a failed auth. Without an active service it shows the choose-service message instead.
     */
    void GetCodeActivity(int RES)
    {
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if(pUltraTaxi != null)
        {
            Intent i = new Intent(this, COTaxi_Activity_Code_Class.class);
            i.putExtra("RES", RES);
            startActivity(i);
        }
        else
        {
            CSettings.ShowMessage(getResources().getText(R.string.ChooseTaxiService).toString(), this);
        }
    }

    /**
     * Clears the CSettings file cache list and closes the order-detail popup so it does not
     * outlive the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onDestroy AOTAXIActivity");

        CSettings.clearFilesCacheToDeleteList();
        if(pwindo != null) pwindo.dismiss();
        pwindo = null;

        thisActivity = null;
    }

    /**
     * Fragment lookups by tab index can return null, so each forwarding helper checks before
     * calling.
     */
    private void animateToMe()
    {
        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
        if(fragment != null) fragment.animateToMe();
    }

    private void UpdateDriverPoint(double Lat, double Lon)
    {
        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
        if(fragment != null) fragment.UpdateDriverPoint(Lat, Lon);
    }

    /**
     * Sound, vibration and flash go to the service as a NotifyServiceAction broadcast sent through
     * its static instance. Without a running instance nothing plays, and only the debug line is
     * written.
     */
    void PlaySound(int SoundID, boolean isVibro, boolean isFlashLight)
    {
        if(TNNotifyService.thisActivity != null)
        {
            //Play Sound
            Intent i4 = new Intent();
            i4.setAction("NotifyServiceAction");
            i4.putExtra("SoundID", SoundID);
            i4.putExtra("isVibro", isVibro);
            i4.putExtra("isFlashLight", isFlashLight);
            TNNotifyService.thisActivity.sendBroadcast(i4);
        }

        if(CSettings.isPrintDebug) CSettings.PrintDebug("PlaySound " + Integer.toString(SoundID));
    }

    /**
     * isExitState is set before the STOP broadcast.
     */
    void StopNNotifyService()
    {
        CSettings.isExitState = true;
        Intent i = new Intent("NotifyServiceAction").putExtra("STOP", true);
        sendBroadcast(i);
    }

    /**
     * Shows the price breakdown of an order from the active service's list in a focusable popup.
     * Both of its buttons go to cancel_button_click_listener, which reads POPUP_UniKeyWEB and
     * POPUP_REVIEW_RATING set here.
     */
    void ShowPopupWindowOrderDetail(int UniKeyWEB) {
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if (pUltraTaxi != null) {
            TOrder Order = pUltraTaxi.OrdersList.getOrderByKey(UniKeyWEB);

            if (Order != null) {
                try {
                    if (pwindo != null) pwindo.dismiss();
                    POPUP_UniKeyWEB = UniKeyWEB;

                    // We need to get the instance of the LayoutInflater, use the context of this activity
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Inflate the view from a predefined XML layout
                    View layout = inflater.inflate(R.layout.popup_window_order_detail,
                            (ViewGroup) findViewById(R.id.POPUP_ELEMENT_ORDER_DETAIL));
                    // create a 300px width and 370px height PopupWindow
                    pwindo = new PopupWindow(layout, 300, 370, true);
                    // The 300 by 370 size given to the constructor is replaced right away, so the
                    // popup wraps its content.
                    pwindo.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    pwindo.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                    TextView POPUP_ORDER_PRICE = (TextView) layout.findViewById(R.id.POPUP_ORDER_PRICE);
                    POPUP_REVIEW_RATING = (RatingBar) layout.findViewById(R.id.POPUP_REVIEW_RATING);

                    //POPUP_ORDER_PRICE
                    String ListDet = "";
                    // One line per detail, then the total. Details ("Trip","100") and
                    // ("Bags","20") with Price "120" give "- Trip\t100\r\n- Bags\t20\r\n" plus the
                    // LabelResultSum text and " 120". With no details only the total line remains.
                    for (int i = 0; i < Order.Details.size(); i++) {
                        TOrdersList.TDetail Det = Order.Details.get(i);
                        ListDet += "- " + Det.Name + "\t" + Det.Price + "\r\n";
                    }
                    ListDet += getResources().getText(R.string.LabelResultSum).toString() + " " + Order.Price;
                    POPUP_ORDER_PRICE.setText(ListDet);

                    pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
                    //cancel button
                    POPUP_BUTTON_BACK = (Button) layout.findViewById(R.id.POPUP_BUTTON_BACK);
                    POPUP_BUTTON_BACK.setOnClickListener(cancel_button_click_listener);
                    //ok button
                    POPUP_BUTTON_OK = (Button) layout.findViewById(R.id.POPUP_BUTTON_OK);
                    POPUP_BUTTON_OK.setOnClickListener(cancel_button_click_listener);
                } catch (Exception e) {
                    // Any inflation or lookup error is swallowed; the stack trace is printed only
                    // in debug mode.
                    if (CSettings.isPrintDebug) e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shared by both popup buttons. Only OK can send a review, and either button then resets the
     * popup state and closes it.
     */
    private OnClickListener cancel_button_click_listener = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.POPUP_BUTTON_OK:
                {
                    //отсылаем
                    if((POPUP_UniKeyWEB != 0) && (POPUP_REVIEW_RATING != null))
                    {
                        // The float rating is truncated: 3.5 stars sends 3, and 0.5 becomes 0,
                        // which sends nothing. The review text is always "-".
                        int Rating = (int)POPUP_REVIEW_RATING.getRating();
                        if(Rating > 0)
                        {
                            TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                            if(pUltraTaxi != null) pUltraTaxi.SendTCPCommand("{\"CMD\":\"ADDREVIEW\",\"UniKeyWEB\":\"" + Integer.toString(POPUP_UniKeyWEB) +
                                            "\",\"REVIEWRATING\":\"" + Integer.toString(Rating) +
                                            "\",\"REVIEWTEXT\":\"-\"}");
                        }
                    }
                }
                break;
                default:
                break;
            }

            POPUP_UniKeyWEB = 0;
            POPUP_REVIEW_RATING = null;
            if(pwindo != null) pwindo.dismiss();
            pwindo = null;
        }
    };

    /**
     * Updates the GPS display on the map, moves the client marker when a location exists, then
     * tries the one-time address lookup.
     */
    private void GpsLocUpdate()
    {
        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
        if(fragment != null) fragment.GpsLocUpdate();

        if(CSettings.LocationCur != null)
        {
            if(fragment != null) fragment.UpdateClientPoint(CSettings.LocationCur.getLatitude(), CSettings.LocationCur.getLongitude());
            if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>UpdateClientPoint");
        }

        GetCurrentAddressByPos();

        if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GPS COTAXIActivity LocUpdate");
    }

    /**
     * Releases the binding made in onCreate or onRestart. The service keeps running because it was
     * also started explicitly.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onStop COTAXIActivity");
        unbindService(serviceConnection);
        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onStop unbindService");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>onStart COTAXIActivity");
    }

    /**
     * Coming back from stopped: the service is started again in case it ended, and rebound,
     * pairing with the unbind in onStop.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Intent IntentS = new Intent(getApplicationContext(), TNNotifyService.class);
        ComponentName CM = startService(IntentS);
        if(CM == null)
            CSettings.PrintDebug("====>onRestart TNNotifyService start new instance");
        else
            CSettings.PrintDebug("====>onRestart TNNotifyService already start");
        Intent intent = new Intent(this, TNNotifyService.class);
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Any existing dialog is dismissed first, so at most one is referenced. setCancelable(false)
     * means only code closes it, never the back key.
     */
    private void showProgressDialog(String title, String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * A non-zero RES means an invalid access code and opens code entry, unless the code screen is
     * already on top or the recommend popup is showing. A RES of 0 starts the address lookup,
     * refreshes the menu and plays the auth sound unless NoSound is set.
     */
    private void SetAuthResults(int RES, boolean NoSound)
    {
        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>SetAuthResults");

        if(RES != 0) //INVALID ACCESS CODE
        {
            if(COTaxi_Activity_Code_Class.thisActivity == null && PopupWindowOrderRecommend == null)
            {
                GetCodeActivity(RES);
            }
        }
        else
        {
            GetCurrentAddressByPos();
            UpdateMenu();
            if(NoSound == false)PlaySound(CSettings.SndAuth, false, false);
        }
    }

    /**
     * Offers a retry or an exit. Repeat asks the service, through its static instance, to reload
     * the server list. Exit stops the service and finishes the foreground instance.
     */
    private void ShowConnectionErrorDialog()
    {
        AlertDialog ADFreeOrder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getText(R.string.Warning).toString())
                .setMessage(getResources().getText(R.string.NoServerConnection).toString())
                .setPositiveButton(getResources().getText(R.string.Repeat).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //Reload server list
                        Intent i4 = new Intent();
                        i4.setAction("NotifyServiceAction");
                        i4.putExtra("RELOAD_SERVER_LIST", true);
                        TNNotifyService.thisActivity.sendBroadcast(i4);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.Exit).toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    StopNNotifyService();
                    thisActivity.finish();
                }
            })
            .create();
        ADFreeOrder.show();
   }
    /**
     * Sets the subtitle for the disabled, connecting and error states; error also plays a sound
     * unless NoSound is set. Connect leaves the subtitle and reloads orders. Every state, unknown
     * ones included, is passed on to the map fragment.
     */
    private void UpdateSocketStates(int UpdateSocketState, boolean NoSound)
    {
        switch(UpdateSocketState)
        {
            case CSettings.State_Socket_Disabled: // not active
            {
                getSupportActionBar().setSubtitle(R.string.Disabled);

            }
            break;
            case CSettings.State_Socket_Connecting: // connecting
            {
                getSupportActionBar().setSubtitle(R.string.Connecting);

            }
            break;
            case CSettings.State_Socket_Error: // connection error
            {
                getSupportActionBar().setSubtitle(R.string.ErrorConnect);
                if(NoSound == false)PlaySound(CSettings.SndError, false, false);
            }
            break;
            case CSettings.State_Socket_Connect: // connected
            {
                UpdateOrders();
            }
            break;
            default:
            break;
        }

        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
        if(fragment != null) fragment.UpdateSocketStates(UpdateSocketState);
    }

    /**
     * Works only with a non-zero duration and an existing progress dialog; otherwise it does
     * nothing.
     */
    private void StartTimerProgressDialog(int TimeSecDialog, String Title_)
    {
        if(TimeSecDialog != 0)
        if(progressDialog != null)
        {
            final String Title = Title_;
            CDT = new CountDownTimer(TimeSecDialog*1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Seconds left are the remaining milliseconds divided by 1000, rounding down.
                    // With 30 seconds the title reads "<Title> 29" or "<Title> 30" at first and
                    // then decreases. When the dialog is gone the timer cancels itself, and
                    // onFinish closes the dialog when time runs out.
                    int TimeSecDialogMsg = (int)(millisUntilFinished/1000);
                    if(progressDialog != null) progressDialog.setTitle(Title + " " + Integer.toString(TimeSecDialogMsg));
                    else
                        if(CDT != null)
                        {
                            CDT.cancel();
                            CDT = null;
                        }
                }
                public void onFinish() {
                    CSettings.PrintDebug("=====>onFinish COTAXI_TapDriverDialog_ActivityClass");
                    CDT = null;
                    if (progressDialog != null)
                    {
                        if(progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Untitled dialog that explains city selection. OK opens the city list and Cancel only closes
     * the dialog.
     */
    public void DialogSelectCity()
    {
        //Select City
        final Dialog mSelectDialog = new Dialog(this);
        RelativeLayout mValueDialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_select_city, null);

        TextView DIALOG_INFO = (TextView) mValueDialogView.findViewById(R.id.DIALOG_INFO);
        DIALOG_INFO.setText(getResources().getText(R.string.SelectCityInfo).toString());

        Button DIALOG_BUTTON_CANCEL = (Button) mValueDialogView.findViewById(R.id.DIALOG_BUTTON_CANCEL);
        DIALOG_BUTTON_CANCEL.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSelectDialog.dismiss();
            }
        });

        Button DIALOG_BUTTON_OK = (Button) mValueDialogView.findViewById(R.id.DIALOG_BUTTON_OK);
        DIALOG_BUTTON_OK.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSelectDialog.dismiss();
                ViewCities();
            }
        });

        mSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSelectDialog.setContentView(mValueDialogView);
        mSelectDialog.show();
    }

    /**
     * Back does not close the screen directly. Exit stops the service and finishes, Cancel closes
     * the dialog, and Collapse moves the task to the background while leaving everything running.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle(getResources().getText(R.string.Exit).toString());
        alertDialogBuilder.setMessage(getResources().getText(R.string.question_exit).toString());
        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.Exit).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                StopNNotifyService();
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getText(R.string.Cancel).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNeutralButton(getResources().getText(R.string.Collapse).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveTaskToBack(true);
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel and dismiss are both called, and a null pointer thrown by them is
                // ignored.
                try{
                    dialog.cancel();
                    dialog.dismiss();
                }catch (NullPointerException e){}
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Forwards to the order tab when that fragment exists.
     */
    void UpdateMenu()
    {
        //обновление меню ORDER
        MainMenuOrderFragment fragmentMenu = (MainMenuOrderFragment) mCustomPagerAdapter.getItem(CSettings.IDTAB_ORDER);
        if(fragmentMenu != null) fragmentMenu.UpdateMenu();
    }

    /**
     * Forwards to the account tab when that fragment exists.
     */
    void UpdateAccount()
    {
        //обновление меню ACC
        MainMenuAccountFragment fragmentAccount = (MainMenuAccountFragment) mCustomPagerAdapter.getItem(CSettings.IDTAB_ACCOUNT);
        if(fragmentAccount != null) fragmentAccount.UpdateMenu();
    }

    /**
     * Runs at most once, until isSentCurrentAddressByPos is cleared elsewhere, and needs a current
     * location, a known city and a LastLat that differs from the city's LAT. Mode 0 starts a
     * Nominatim lookup from LastLat and LastLon and marks the request as sent at once. Mode 1 asks
     * the server with LocationCur and marks it sent only if SendGetAddressByCoord returns true, so
     * a failed send is tried again next time. Other modes do nothing.
     */
    private void GetCurrentAddressByPos()
    {
        if(CSettings.isSentCurrentAddressByPos == false && CSettings.LocationCur != null)
        {
            TUltraCity UCity = CSettings.getUltraCityByKey(CSettings.PrefCityUltra);
            if(UCity != null)
            {
                if(CSettings.LastLat != UCity.LAT)
                {
                    TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                    if(pUltraTaxi != null)
                    {
                        TLPSrc pLPSrc = pUltraTaxi.CityList.getLPSrcByKey(CSettings.PrefLPSrc, CSettings.PrefCity);
                        if(pLPSrc != null)
                        {
                            int WEB_GET_ADDRESS_BY_POS = pLPSrc.WEB_GET_ADDRESS_BY_POS;
                            if(WEB_GET_ADDRESS_BY_POS == 0)
                            {
                                new GetAddressAsyncTask(CSettings.LastLat, CSettings.LastLon).execute();
                                CSettings.isSentCurrentAddressByPos = true;
                            }
                            if(WEB_GET_ADDRESS_BY_POS == 1)
                            {
                                CSettings.isSentCurrentAddressByPos =
                                        pUltraTaxi.SendGetAddressByCoord(CSettings.LocationCur.getLatitude(), CSettings.LocationCur.getLongitude());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first parsed address is used; an empty list changes nothing. The menu is refreshed
     * only while this screen is in the foreground.
     */
    private void SetCurrentAddressByPos(String JSON)
    {
        THouseList HouseList = new THouseList();
        HouseList.ParceJSON(JSON);

        if(HouseList.Value.size() != 0)
        {
            CSettings.SetCurrentAddress(HouseList.Value.get(0), 0);
            if(thisActivity != null) UpdateMenu();
        }
    }

    /**
     * Does nothing before the pager and adapter exist. Otherwise it also stores the tab in
     * InitTab, so onResume returns to it.
     */
    private void SetCurrentTab(int TabType)
    {
        if(mViewPager == null) return;
        if(mCustomPagerAdapter == null) return;

        mViewPager.setCurrentItem(TabType);
        CSettings.InitTab = TabType;
    }

    /**
     * Called for every fragment attached, including ones restored during super.onCreate. The
     * adapter's AddFragment returns the tab it took.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>COTaxiActivity onAttachFragment");

        if(mCustomPagerAdapter != null)
        {
            int Tab = mCustomPagerAdapter.AddFragment(fragment);
            if(CSettings.isPrintDebug) CSettings.PrintDebug("====>COTaxiActivity onAttachFragment TAB=" + Integer.toString(Tab));
        }
    }

    /**
     * Address lookup off the main thread. The coordinates are copied in the constructor, and the
     * result is stored in the field for onPostExecute.
     */
    private class GetAddressAsyncTask extends AsyncTask
	{
		TAddress addr = null;
		double lat, lon;
		
		public GetAddressAsyncTask(double lat_, double lon_)
		{
			lat = lat_;
			lon = lon_;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a background thread; a null result means no address was found.
			addr = CSettings.GetAddressNominatim(lat, lon);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, so the address is applied and the menu refreshed here
			// instead of in doInBackground.
			if(addr == null)
			{
				if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GetAddressAsyncTask onPostExecute no address");
			}
			else
			{
				CSettings.SetCurrentAddress(addr, 0);
				if(COTaxiActivity.thisActivity != null) UpdateMenu();
				
				if(CSettings.isPrintDebug) CSettings.PrintDebug("=====>GetAddressAsyncTask onPostExecute " + addr.Address);
			}
		}
	}

    /**
     * Does nothing while a popup is already showing. Each button closes the popup and clears the
     * field before acting: Order runs ClickOrder, and Recommend opens the recommend screen. Errors
     * are logged only in debug mode.
     */
    void ShowPopupWindowOrderRecommend(Activity act)
    {
        if(PopupWindowOrderRecommend == null)
        {
            try
            {
                // We need to get the instance of the LayoutInflater, use the context of this activity
                LayoutInflater inflater = (LayoutInflater)act.getSystemService(LAYOUT_INFLATER_SERVICE);

                // Inflate the view from a predefined XML layout
                View layout = inflater.inflate(R.layout.popup_window_order_recommend,
                        (ViewGroup)act.findViewById(R.id.POPUP_OR_ROOT));
                // create a 300px width and 370px height PopupWindow
                PopupWindowOrderRecommend = new PopupWindow(layout, 300, 370, true);
                PopupWindowOrderRecommend.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                PopupWindowOrderRecommend.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // display the popup in the center
                PopupWindowOrderRecommend.showAtLocation(layout, Gravity.CENTER, 0, 0);

                Button POPUP_OR_BUTTON_ORDER = (Button) layout.findViewById(R.id.POPUP_OR_BUTTON_ORDER);
                POPUP_OR_BUTTON_ORDER.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if(PopupWindowOrderRecommend != null) PopupWindowOrderRecommend.dismiss();
                        PopupWindowOrderRecommend = null;

                        ClickOrder();
                    }
                });

                Button POPUP_OR_BUTTON_RECOMMEND = (Button) layout.findViewById(R.id.POPUP_OR_BUTTON_RECOMMEND);
                POPUP_OR_BUTTON_RECOMMEND.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if(PopupWindowOrderRecommend != null) PopupWindowOrderRecommend.dismiss();
                        PopupWindowOrderRecommend = null;

                        Intent i = new Intent(COTaxiActivity.this, COTAXI_Activity_RECOMMEND.class);
                        startActivity(i);
                    }
                });
            }
            catch (Exception e)
            {
                //SHOW LOG DEBUG
                if(CSettings.isPrintDebug) e.printStackTrace();

                if(CSettings.isPrintDebug) CSettings.PrintDebug("====>COTaxiActivity ShowPopupWindowOrderRecommend ERROR");
            }
        }
    }

    /**
     * Authorized: with fewer than 4 satellites, for example 3, the user is asked whether to enter
     * the pickup address by hand; with 4 or more the map tab opens. Not authorized: missing
     * credentials open code entry, present credentials show a wait-for-connection toast, and no
     * selected service opens the city list.
     */
    void ClickOrder()
    {
        if(CSettings.isPrintDebug) CSettings.PrintDebug("====>COTaxiActivity ClickOrder");

        boolean isAuth = CSettings.GetAuthState();
        if(isAuth)
        {
            if(CSettings.gpsSatsAvailable < 4)
            {
                AlertDialog ADEnterAddress = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getText(R.string.Warning).toString())
                        .setMessage(getResources().getText(R.string.QuestionAddressManual).toString())
                        .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                CSettings.SelectAddressFrom(COTaxiActivity.this);
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.No).toString(), null)
                        .create();
                ADEnterAddress.show();
            }
            else
            {
                SetCurrentTab(CSettings.IDTAB_MAP);
            }
        }
        else
        {
            TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
            if(pUltraTaxi != null)
            {
                if(pUltraTaxi.Login.length() == 0 || pUltraTaxi.Password.length() == 0)
                {
                    GetCodeActivity(0);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.WaitServerConnection).toString(), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                ViewCities();
            }
        }
    }

    /**
     * Draws the precalculated route of the current order on the map, or removes it when no order
     * is selected.
     */
    void UpdatePreCalcRoute()
    {
        MainMapFragment_OSM fragment = (MainMapFragment_OSM) mCustomPagerAdapter.getItem(CSettings.IDTAB_MAP);
        if(fragment != null)
        {
            TOrder CurOrder = CSettings.SelectCurrentOrder();
            if(CurOrder != null)
                fragment.UpdateRoutePreCalc(CurOrder.RouteGeometryPreCalc);
            else
                fragment.RemoveRoutePreCalc();
        }

    }


    /**
     * Downloads a service logo off the main thread and attaches it to that source when done.
     */
    private class GetLogoAsyncTask extends AsyncTask
    {
        private int LPSrc;
        @Override
        protected Bitmap doInBackground(Object... params) {
            String URL = (String)params[0];
            // execute passes the source key boxed as an Integer, and the cast unboxes it. The key
            // is kept on the task so onPostExecute updates the same source.
            LPSrc = (int)params[1];

            return CSettings.downloadBitmap(URL);
        }

        @Override
        protected void onPreExecute() {
            if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>>Downloading Image");
        }

        @Override
        protected void onPostExecute(Object result) {
            if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>>Download Image End");
            // A failed download leaves LogoBitmap null, so the next UpdateCities call starts the
            // download again.
            if(result != null)
            {
                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                if(pUltraTaxi != null)
                {
                    TLPSrc pLPSrc = pUltraTaxi.CityList.getLPSrcByKey(LPSrc, CSettings.PrefCity);
                    if(pLPSrc != null)
                    {
                        pLPSrc.LogoBitmap = (Bitmap) result;
                        // The bitmap is cached on the source either way, but the icon changes only
                        // if that source is still the selected one, so a late download does not
                        // overwrite a newer choice.
                        if(pLPSrc.LogoBitmap != null && LPSrc == CSettings.PrefLPSrc)
                        {
                            getSupportActionBar().setDisplayShowHomeEnabled(true);
                            Drawable d = new BitmapDrawable(getResources(), pLPSrc.LogoBitmap);
                            getSupportActionBar().setIcon(d);

                            if(CSettings.isPrintDebug) CSettings.PrintDebug("=========>>Download Image set Icon");
                        }
                    }
                }
            }
        }
    }
}
