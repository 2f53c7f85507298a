/*
 * Drives the order form on the main screen. It shows a list of menu rows whose kinds are kept in
 * MenuItemTypes, along with buttons to place an order, cancel it, call the driver, or report that
 * the car can't be seen. UpdateMenu rebuilds MenuItemTypes from the active service object's flags,
 * sets the buttons and labels from its first active order, and then has the adapter redraw, since
 * the adapter counts and draws its rows from that same array. Row taps and button clicks fetch the
 * displayed order through CSettings.GetActiveUltraTaxi, then open other activities, show dialogs
 * or a popup, or send commands through the service object. onResume sets thisFragment and onPause
 * clears it, and UpdateMenu, showPrice and showLoadData do nothing while it is null. Driver photos
 * are read from a per-account cache folder on external storage, or else downloaded in a background
 * task.
 */
package com.brasalio.c_otaxi2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

public class MainMenuOrderFragment extends TFragmentPage implements View.OnClickListener {

    /**
     * Panel that holds the two order labels. It is shown when there is an order, a precalculated
     * price, a loading message or a prompt to choose a service.
     */
    private LinearLayout MainOrderInfoLayout = null;
    private ListView ListViewA = null;
    private Button MainMakeOrder = null;
    private Button MainRejectOrder = null;
    private Button MainCallDriver = null;
    private Button MainButtonCantSee = null;

    private TextView MainLabelOrder1 = null;
    private TextView MainLabelOrder2 = null;
    /**
     * Its row count and row kinds come from MenuItemTypes, not from ArrayAdapter's own item list,
     * so rows change only when that array changes and notifyDataSetChanged is called.
     */
    AdapterMainMenuListClass adapter;

    /**
     * Row kind by list position. After UpdateMenu, slots 0 and 1 hold From and To, optional kinds
     * fill the next slots in a fixed order, and the rest are 0. getCount counts the nonzero slots,
     * so the zeros past the end are never drawn. The array is null until onCreateView.
     */
    private int[] MenuItemTypes = null;
    /**
     * Two fixed rows plus five optional ones. UpdateMenu has exactly five optional flags, so Count
     * can reach 7 at most and never indexes past the end.
     */
    private final int MenuItemTypesCount = 7;
    private ProgressBar LoadSpinner = null;
    /**
     * Non-null while the price popup is open. SetNewPrice opens nothing while it is set, and the
     * OK and Cancel handlers set it back to null.
     */
    private PopupWindow PopupWindowSetPrice = null;
    private ImageView MAIN_ORDER_DRIVER_PHOTO = null;
    /**
     * Compared with the first order's PHOTOKEY in UpdateMenu to decide whether a photo load is
     * started.
     */
    private int DriverPhotoKey = 0;

    /**
     * Inflates the layout into the inherited rootView field, creates the row-kind array and the
     * adapter, wires row taps and the four buttons, and hides every button until UpdateMenu
     * decides which ones apply.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.main_order_fragment, container, false);
        ListViewA = (ListView) rootView.findViewById(R.id.MainMenuListView);
        // The array must exist before setAdapter, because the list calls getCount, which reads it,
        // as soon as the adapter is attached.
        MenuItemTypes = new int[MenuItemTypesCount];
        adapter = new AdapterMainMenuListClass(getActivity().getApplicationContext(), R.layout.main_menu_list_item);
        ListViewA.setAdapter(adapter);

        // Taps are dispatched on MenuItemTypes[position], not on the position itself. The same
        // position can therefore mean a different action after UpdateMenu changes which optional
        // rows are present.
        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Fetched up front because the Drivers and Rates branches read the service's own
                // state.
                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                // With no active service, SelectCurrentOrder starts the city list and returns
                // null, so the tap does nothing more here.
                TOrder CurrentOrder = SelectCurrentOrder();
                if (CurrentOrder != null) {
                    // Once the order has a web key it counts as sent, and every row except Price
                    // only shows the sent message. The Price row stays usable so the price of a
                    // sent order can still be changed.
                    if ((CurrentOrder.UniKeyWEB != 0) && (MenuItemTypes[position] != CSettings.MainMenuItemPrice)) {
                        CSettings.ShowMessage(getResources().getText(R.string.AlertOrderSendSuccess).toString(), getActivity());
                    }
                    else {
                        switch (MenuItemTypes[position]) {
                            case CSettings.MainMenuItemFrom: { //From
                                CSettings.SelectAddressFrom(getActivity());
                                break;
                            }
                            case CSettings.MainMenuItemTo: { //To
                                if (CurrentOrder != null) {
                                    // The destination screen is told which menu row opened it and
                                    // gets the current city name as its default city.
                                    Intent i = new Intent(getActivity(), COTAXI_Activity_Address_Class.class);
                                    i.putExtra("MENU_TYPE", CSettings.MainMenuItemTo);
                                    i.putExtra("city_string", CSettings.getCurrentCityName());
                                    // With more than one address, the last address prefills the
                                    // destination screen, for example get(2) when there are three.
                                    // Its own city replaces the current city name only when it is
                                    // not empty.
                                    if ((CurrentOrder.Address != null) && (CurrentOrder.Address.size() > 1)) {
                                        TAddress ObjFrom = CurrentOrder.Address.get(CurrentOrder.Address.size() - 1);
                                        if (ObjFrom.City.length()>0) {
                                            i.putExtra("city_string", ObjFrom.City);
                                        }
                                        i.putExtra("street", ObjFrom.Address);
                                        i.putExtra("house", ObjFrom.House);
                                        i.putExtra("entrance", ObjFrom.Entrance);
                                        i.putExtra("lat", ObjFrom.lat);
                                        i.putExtra("lon", ObjFrom.lon);
                                    }
                                    // The request code IDM_STREET_TO tags the address that comes
                                    // back, so it can be told apart from the city and requirements
                                    // results.
                                    startActivityForResult(i, CSettings.IDM_STREET_TO);
                                }
                                break;
                            }
                            case CSettings.MainMenuItemPredv: { // Date Time Dialog
                                SelectDateTimeDialog();
                                break;
                            }
                            case CSettings.MainMenuItemRequirements: { // Требования
                                if (CurrentOrder != null) {
                                    Intent i = new Intent(getActivity(), COTaxi_Activity_RequirementsList_Class.class);
                                    startActivityForResult(i, CSettings.IDM_REQUIREMENTS);
                                }
                                break;
                            }
                            case CSettings.MainMenuItemDrivers: {  // CAR
                                // The driver list opens only when the service reports it is
                                // authorised and a last latitude is known. A LastLat of exactly 0
                                // is treated as no position, and a toast explains which of the two
                                // checks failed.
                                if (pUltraTaxi != null) {
                                    if (!pUltraTaxi.GetAuth()) {
                                        Toast.makeText(getActivity(), getResources().getText(R.string.NoServerConnection).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    if (CSettings.LastLat == 0) {
                                        Toast.makeText(getActivity(), getResources().getText(R.string.fail_get_geocoder_response).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        Intent i = new Intent(getActivity(), COTaxi_Activity_DriversList_Class.class);
                                        startActivity(i);
                                    }
                                }
                                break;
                            }
                            case CSettings.MainMenuItemRates: {  // Select Rate
                                if (CurrentOrder != null) {
                                    // The rates screen opens only when the service has at least
                                    // one rate. With an empty list the tap does nothing.
                                    if (pUltraTaxi.RateList.Value.size()>0) {
                                        Intent i = new Intent(getActivity(), COTaxi_Activity_RatesList_Class.class);
                                        startActivity(i);
                                    }
                                }
                                break;
                            }
                            case CSettings.MainMenuItemPrice: {  // SET PRICE
                                if (CurrentOrder != null) {
                                    // The price can't be edited once the order carries a driver
                                    // key or a plate number, meaning a driver is already tied to
                                    // it. A toast says so instead.
                                    if ((CurrentOrder.DriverKey != 0) || (CurrentOrder.GOV_NUMBER.length() > 0)) {
                                        Toast toast = Toast.makeText(getActivity(), getResources().getText(R.string.AlertDriverAcceptOrder).toString(), Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else {
                                        SetNewPrice();
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });

        MainLabelOrder1 = (TextView) rootView.findViewById(R.id.MainLabelOrder1);
        MainLabelOrder2 = (TextView) rootView.findViewById(R.id.MainLabelOrder2);

        MainRejectOrder = (Button) rootView.findViewById(R.id.MainRejectOrder);
        MainRejectOrder.setOnClickListener(this);
        MainRejectOrder.setVisibility(View.GONE);

        MainCallDriver = (Button) rootView.findViewById(R.id.MainCallDriver);
        MainCallDriver.setOnClickListener(this);
        MainCallDriver.setVisibility(View.GONE);

        MainButtonCantSee = (Button) rootView.findViewById(R.id.MainButtonCantSee);
        MainButtonCantSee.setOnClickListener(this);
        MainButtonCantSee.setVisibility(View.GONE);

        MainMakeOrder = (Button) rootView.findViewById(R.id.MainMakeOrder);
        MainMakeOrder.setOnClickListener(this);
        MainMakeOrder.setVisibility(View.GONE);

        MAIN_ORDER_DRIVER_PHOTO = (ImageView) rootView.findViewById(R.id.MAIN_ORDER_DRIVER_PHOTO);

        MainOrderInfoLayout = (LinearLayout) rootView.findViewById(R.id.MainOrderInfoLayout);
        LoadSpinner = (ProgressBar) rootView.findViewById(R.id.LoadSpinner);

        return rootView;
    }

    /**
     * Handles the four buttons by view id. Their enabled state and visibility are set by
     * UpdateMenu, so these handlers run only in the states UpdateMenu allows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.MainMakeOrder: {   //Make Order
                // Logs the same marker that MakeOrder logs itself, so one press writes two
                // identical debug lines.
                if (CSettings.isPrintDebug) {
                    CSettings.PrintDebug("====>MainMakeOrderButton");
                }
                MakeOrder();
                break;
            }
            case R.id.MainRejectOrder: {   // Cancel Order
                TOrder CurrentOrder = null;
                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                if (pUltraTaxi != null) {
                    // Cancellation acts on the displayed order. If there is no service or no
                    // displayed order, the click does nothing.
                    CurrentOrder = pUltraTaxi.GetDisplayOrder();
                }
                if (CurrentOrder != null) {
                    // A plate number means a car is assigned, and then cancelling is refused with
                    // a message. Otherwise the reject command is sent only after the user confirms
                    // with Yes.
                    if (CurrentOrder.GOV_NUMBER.length() > 0) {
                        CSettings.ShowMessage(getResources().getText(R.string.AlertDriverExistsCanntRejectOrder).toString(), getActivity());
                    } else {
                        AlertDialog ADFreeOrder = new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getText(R.string.Warning).toString())
                                .setMessage(getResources().getText(R.string.AlertOrderRejectQ).toString())
                                .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The service is looked up again when Yes is pressed, so
                                        // the reject command goes to whichever service is active
                                        // at that moment, and a null result skips the send.
                                        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                                        if (pUltraTaxi != null) {
                                            pUltraTaxi.SendRejectOrder();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getResources().getText(R.string.No).toString(), null)
                                .create();
                        ADFreeOrder.show();
                    }
                }
                break;
            }
            case R.id.MainCallDriver: { // Call Driver
                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                // UniKey stays 0 when there is no service, and nothing happens unless the active
                // order key is positive. A positive key also means pUltraTaxi was found.
                int UniKey = 0;
                if (pUltraTaxi !=null)
                {
                    UniKey = pUltraTaxi.GetActiveOrderKey();
                }

                if (UniKey > 0) {
                    // The call request goes out in both modes. With isRobotClientToDriver set, the
                    // client only shows a wait message, and no dialing happens on the device.
                    pUltraTaxi.SendDriverPhoneCall(UniKey, pUltraTaxi.isRobotClientToDriver);
                    if (pUltraTaxi.isRobotClientToDriver) {
                        CSettings.ShowMessage(getResources().getText(R.string.PleaseWaitCall).toString(), getActivity());
                    }else
                    {
                        // PHONE_TYPE_NONE means the device has no voice radio. In that case an
                        // error message replaces the call intent.
                        boolean hasTelephony = true;
                        TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                            hasTelephony = false;

                        if (hasTelephony) {
                            String Phone = pUltraTaxi.GetDriverPhone();
                            // Before dialing, a DRIVERCALL command carrying the driver phone and
                            // the order key is sent over TCP as a hand-built JSON string.
                            pUltraTaxi.SendTCPCommand("{\"CMD\":\"DRIVERCALL\",\"PHONE\":\"" + Phone + "\",\"UniKeyWEB\":\"" + Integer.toString(UniKey) + "\"}");
                            // ACTION_CALL places the call directly to the driver phone. An
                            // ActivityNotFoundException, raised when nothing can handle the
                            // intent, is caught and reported instead of crashing the fragment.
                            Intent sIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Phone));
                            sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(sIntent);
                            } catch (ActivityNotFoundException ex) {
                                CSettings.ShowMessage("Error open Phone window !", getActivity());
                            }
                        }else
                        {
                            CSettings.ShowMessage(getResources().getText(R.string.ErrorTelephonyNotAvailable).toString(), getActivity());
                        }
                    }
                }
                break;
            }
            case R.id.MainButtonCantSee: { // You can't see him (Action)
                TOrder order = SelectCurrentOrder();
                if (order != null) {
                    // Режим машина не видна
                    if (order.ActionCarInvisible == 1) {
                        // Mode 1 asks for confirmation and sends the can't-see command on Yes.
                        // UpdateMenu shows this button for any positive ActionCarInvisible, so
                        // every other positive value takes the map branch below.
                        AlertDialog ADFreeOrder = new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getText(R.string.Warning).toString())
                                .setMessage(getResources().getText(R.string.AlertCantSee).toString())
                                .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Looked up again at Yes time, in the same way as the
                                        // reject dialog.
                                        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                                        if (pUltraTaxi != null) {
                                            pUltraTaxi.SendCantSee();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getResources().getText(R.string.No).toString(), null)
                                .create();
                        ADFreeOrder.show();
                    } else {
                        // Режим Ищем машину показывать клиенту приходящую к нему машину (Action)
                        if ((CSettings.DriverLat != 0) && (CSettings.DriverLon != 0)) {
                            // A driver coordinate of exactly 0 in either axis counts as unknown.
                            // Otherwise the map tab is selected, and a TCPMsg broadcast with
                            // AnimateToDriver set to true is sent for the map page to act on.
                            TabChange(CSettings.IDTAB_MAP);
                            Intent i = new Intent("TCPMsg").putExtra("AnimateToDriver", true);
                            CSettings.SendBroadCast(i);
                        } else {
                            Toast.makeText(getActivity(), getResources().getText(R.string.MsgErrorUnknownDriverLocation).toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
        }

    }

    /**
     * Opens a date and time picker for the displayed order. Set writes the chosen values back to
     * the order and sets its flag, Reset clears the flag, and both then call UpdateMenu so the
     * When row redraws. With no displayed order, no dialog opens.
     */
    private void SelectDateTimeDialog() {
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        TOrder CurrentOrder = null;
        if (pUltraTaxi != null) {
            CurrentOrder = pUltraTaxi.GetDisplayOrder();
        }
        if (CurrentOrder != null) {
            final Dialog mDateTimeDialog = new Dialog(getActivity());
            RelativeLayout mDateTimeDialogView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.popup_window_datetime_picker, null);
            final DateTimePicker mDateTimePicker = (DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);
            // A stored date is used only when the flag is set and PredvDate is exactly 10
            // characters. It is split by fixed positions as dd.MM.yyyy, and PredvTime is split as
            // HH:mm. Any other state resets the picker.
            if (CurrentOrder.isPredvZakaz && (CurrentOrder.PredvDate.length() == 10)) {
                Calendar cal = Calendar.getInstance();
                int day = CSettings.StrToInt(CurrentOrder.PredvDate.substring(0, 2));
                int month = CSettings.StrToInt(CurrentOrder.PredvDate.substring(3, 5));
                int year = CSettings.StrToInt(CurrentOrder.PredvDate.substring(6, 10));
                int hourOfDay = CSettings.StrToInt(CurrentOrder.PredvTime.substring(0, 2));
                int minute = CSettings.StrToInt(CurrentOrder.PredvTime.substring(3, 5));
                // Calendar months count from 0, so a month field of 03 in the string becomes 2
                // here.
                cal.set(year, month - 1, day, hourOfDay, minute);
                mDateTimePicker.SetDateTime(cal);
            } else {
                mDateTimePicker.reset();
            }
            Button SetDateTime = (Button) mDateTimeDialogView.findViewById(R.id.SetDateTime);
            SetDateTime.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mDateTimePicker.clearFocus();
                    // The order is fetched again on Set rather than captured, so the values go to
                    // the order displayed when the button is pressed.
                    TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                    TOrder CurrentOrder = null;
                    if (pUltraTaxi != null) {
                        CurrentOrder = pUltraTaxi.GetDisplayOrder();
                    }
                    if (CurrentOrder != null) {
                        // Written in the same zero-padded layouts the parser above reads, so
                        // reopening the dialog restores them. For example, hour 9 and minute 5
                        // become "09:05".
                        String PredvDate = String.format("%02d.%02d.%04d", mDateTimePicker.getDay(), mDateTimePicker.getMonth(), mDateTimePicker.getYear());
                        String PredvTime = String.format("%02d:%02d", mDateTimePicker.getHour(), mDateTimePicker.getMinute());
                        CurrentOrder.PredvDate = PredvDate;
                        CurrentOrder.PredvTime = PredvTime;
                        CurrentOrder.isPredvZakaz = true;
                        mDateTimeDialog.dismiss();
                        // UpdateMenu also calls notifyDataSetChanged, which makes the When row
                        // show the new date and time.
                        UpdateMenu();
                    }
                }
            });
            Button CancelDialog = (Button) mDateTimeDialogView.findViewById(R.id.CancelDialog);
            CancelDialog.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Cancel leaves the order untouched.
                    mDateTimeDialog.cancel();
                }
            });
            Button DateTimeReset = (Button) mDateTimeDialogView.findViewById(R.id.ResetDateTime);
            DateTimeReset.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Reset only clears isPredvZakaz. The stored date and time strings stay on the
                    // order, but they are ignored while the flag is false, so the When row shows
                    // "--:--" and the next opening resets the picker.
                    mDateTimePicker.reset();
                    TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                    TOrder CurrentOrder = null;
                    if (pUltraTaxi != null) {
                        CurrentOrder = pUltraTaxi.GetDisplayOrder();
                    }
                    if (CurrentOrder != null) {
                        CurrentOrder.isPredvZakaz = false;
                        mDateTimeDialog.dismiss();
                        UpdateMenu();
                    }
                }
            });
            // requestWindowFeature has to come before setContentView, because a window feature
            // can't be requested after content is added.
            mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDateTimeDialog.setContentView(mDateTimeDialogView);
            mDateTimeDialog.show();
        }
    }

    /**
     * Rebuilds the row kinds and the button and label state from the active service and its first
     * active order. It is skipped entirely while the fragment is paused, that is, while
     * thisFragment is null.
     */
    public void UpdateMenu() {
        if (thisFragment!=null) {
            if (CSettings.isPrintDebug) {
                CSettings.PrintDebug("====>MainMenuOrderFragment UpdateMenu");
            }
            // All slots are rewritten on every call, so rows for options that were turned off
            // disappear instead of lingering.
            MenuItemTypes[0] = CSettings.MainMenuItemFrom;
            MenuItemTypes[1] = CSettings.MainMenuItemTo;
            MenuItemTypes[2] = 0;
            MenuItemTypes[3] = 0;
            MenuItemTypes[4] = 0;
            MenuItemTypes[5] = 0;
            MenuItemTypes[6] = 0;
            // Count is the next free slot. Optional rows are appended in the order Predv,
            // Requirements, Drivers, Rates, Price. For example, with only Predv and Rates enabled
            // the array becomes From, To, Predv, Rates, 0, 0, 0, and getCount returns 4.
            int Count = 2;
            TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
            if (pUltraTaxi != null) {

                if (pUltraTaxi.WEBPredvAllow) {
                    // Предварительный заказ
                    MenuItemTypes[Count] = CSettings.MainMenuItemPredv;
                    Count++;
                }
                // The requirements row needs both the web permission and a non-empty requirements
                // list.
                if (pUltraTaxi.WEBRequirementsAllow && (pUltraTaxi.RequirementsList.Value.size() > 0)) {
                    // Требования
                    MenuItemTypes[Count] = CSettings.MainMenuItemRequirements;
                    Count++;
                }
                if (pUltraTaxi.DRIVERSVIEW > 0) {
                    MenuItemTypes[Count] = CSettings.MainMenuItemDrivers; // Выбор по машине
                    Count++;
                }
                if (pUltraTaxi.RateList.Value.size() > 0) { // Выбор тарифа
                    MenuItemTypes[Count] = CSettings.MainMenuItemRates;
                    Count++;
                }
                if (pUltraTaxi.PRICE_MANUAL_ENTER) {
                    MenuItemTypes[Count] = CSettings.MainMenuItemPrice;
                    Count++;
                }
                // Buttons and labels follow the first active order in the service's order list,
                // which is not necessarily the displayed order that row taps edit.
                TOrder FirstOrder = pUltraTaxi.OrdersList.getFirstActiveOrder();
                if (FirstOrder == null) { // Заказа в списке нет!
                    // With no active order, only Make Order is offered, and the info panel and
                    // photo are hidden.
                    MainMakeOrder.setVisibility(View.VISIBLE);
                    MainRejectOrder.setVisibility(View.GONE);
                    MainCallDriver.setVisibility(View.GONE);
                    MainButtonCantSee.setVisibility(View.GONE);
                    MainOrderInfoLayout.setVisibility(View.GONE);
                    MAIN_ORDER_DRIVER_PHOTO.setVisibility(View.GONE);

                } else {
                    MainMakeOrder.setVisibility(View.GONE);
                    // Cancel is offered only until a plate number arrives, which matches the
                    // refusal check in onClick.
                    if (FirstOrder.GOV_NUMBER.length() == 0) {
                        MainRejectOrder.setVisibility(View.VISIBLE);
                    } else {
                        MainRejectOrder.setVisibility(View.GONE);
                    }
                    MainOrderInfoLayout.setVisibility(View.VISIBLE);
                    // Call Driver needs a known driver phone.
                    if (FirstOrder.DriverPhone.length() > 0) {
                        MainCallDriver.setVisibility(View.VISIBLE);
                    }else {
                        MainCallDriver.setVisibility(View.GONE);
                    }
                    if (FirstOrder.GOV_NUMBER.length() == 0) {
                        // Without a plate number the label shows the searching text, the can't-see
                        // button is hidden, and a TCPMsg broadcast with CLEAR_DRIVERS is sent
                        // through the activity.
                        MainLabelOrder1.setText(getResources().getText(R.string.LabelOrderFindTaxi).toString());
                        MainButtonCantSee.setVisibility(View.GONE);
                        Intent i = new Intent("TCPMsg").putExtra("CLEAR_DRIVERS", 1);
                        getActivity().sendBroadcast(i);
                    } else {
                        MainLabelOrder1.setText(FirstOrder.GOV_NUMBER);
                        // Any positive ActionCarInvisible shows the button. onClick then picks the
                        // confirm mode for exactly 1 and the map mode for the other values.
                        if (FirstOrder.ActionCarInvisible > 0) {
                            MainButtonCantSee.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            MainButtonCantSee.setVisibility(View.GONE);
                        }
                    }
                    // The second line is built in steps: the discount, then the price if it parses
                    // above 0, then the state name put in front, then the wait time added if the
                    // order shows it and a car is assigned. For example: state name, then
                    // "Discount: 10%", then "Price:150", then the wait text with "7min".
                    String Str2 = "";
                    if (FirstOrder.DiscountString.length() > 0) {
                        Str2 = getText(R.string.Discount).toString() + ": " + FirstOrder.DiscountString;
                    }
                    if ((FirstOrder.Price.length() > 0) && (CSettings.StrToFloat(FirstOrder.Price) > 0)) {
                        Str2 = Str2 + " " + getText(R.string.Price).toString() + ":" + FirstOrder.Price;
                    }
                    if (FirstOrder.OrderStateWEBName.length() > 0) {
                        Str2 = FirstOrder.OrderStateWEBName + " " + Str2;
                    }
                    if (FirstOrder.isShowWEBTimeToClient && (FirstOrder.TIMETOCLIENT > 0)) {
                        if (FirstOrder.GOV_NUMBER.length() > 0) {
                            if (Str2.length() > 0) {
                                Str2 = Str2 + " ";
                            }
                            Str2 = Str2 + getResources().getText(R.string.WaitTimeCar).toString() + " " + Integer.toString(FirstOrder.TIMETOCLIENT) + getResources().getText(R.string.min).toString();
                        }
                    }
                    MainLabelOrder2.setText(Str2);
                    // A photo load starts only when the order has a nonzero photo key that differs
                    // from DriverPhotoKey. A zero key hides the photo.
                    if (FirstOrder.PHOTOKEY!=0) {
                        if (DriverPhotoKey!=FirstOrder.PHOTOKEY) {
                            LoadDriverPhoto(FirstOrder);
                        }
                    }else {
                        MAIN_ORDER_DRIVER_PHOTO.setVisibility(View.GONE);
                    }
                }
            } else {  // pUltraTaxi == null
                // With no active service the panel asks the user to choose one. Make Order keeps
                // whatever visibility it had.
                MainOrderInfoLayout.setVisibility(View.VISIBLE);
                MainLabelOrder1.setText(getResources().getText(R.string.ChooseTaxiService).toString());
                MainLabelOrder2.setText("");
                MainRejectOrder.setVisibility(View.GONE);
                MainCallDriver.setVisibility(View.GONE);
                MainButtonCantSee.setVisibility(View.GONE);
                MAIN_ORDER_DRIVER_PHOTO.setVisibility(View.GONE);

            }
            LoadSpinner.setVisibility(View.GONE);
            // Makes the list query getCount again and redraw every row from the rebuilt array.
            adapter.notifyDataSetChanged();

            // Make Order, Cancel and can't-see are enabled only while the socket is connected and
            // the app is authorised. Call Driver is left out of this check.
            boolean isAuth = CSettings.GetAuthState();
            if (CSettings.SocketState == CSettings.State_Socket_Connect && isAuth) {
                MainMakeOrder.setEnabled(true);
                MainRejectOrder.setEnabled(true);
                MainButtonCantSee.setEnabled(true);
            } else {
                MainMakeOrder.setEnabled(false);
                MainRejectOrder.setEnabled(false);
                MainButtonCantSee.setEnabled(false);
            }

            if (CSettings.isPrintDebug) {
                CSettings.PrintDebug("====>UpdateMenu");
            }

        }
    }

    /**
     * thisFragment is set before UpdateMenu, so that the guard inside it lets the refresh run.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (CSettings.isPrintDebug) {
            CSettings.PrintDebug("====>onResume MainMenuOrderFragment");
        }
        thisFragment = this;
        UpdateMenu();
    }

    /**
     * Clearing thisFragment makes later calls to UpdateMenu, showPrice and showLoadData do nothing
     * until the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (CSettings.isPrintDebug) {
            CSettings.PrintDebug("====>onPause MainMenuOrderFragment");
        }
        thisFragment = null;
    }

    /**
     * Stores a precalculated price on the displayed order and shows it, but only while that order
     * has no web key yet. SetNewPrice later shows this stored value as the recommended price.
     */
    public void showPrice(String Price) {
        if (thisFragment != null) {
            if (CSettings.isPrintDebug) {
                CSettings.PrintDebug("====>MainMenuOrderFragment showPrice");
            }
            TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
            if (pUltraTaxi != null) {
                TOrder CurrentOrder = pUltraTaxi.GetDisplayOrder();
                if ((CurrentOrder != null) && (CurrentOrder.UniKeyWEB == 0)) {
                    CurrentOrder.PricePreCalculated = Price;
                    MainOrderInfoLayout.setVisibility(View.VISIBLE);
                    MainLabelOrder1.setText(getResources().getText(R.string.Price).toString() + " " + Price);
                    MainLabelOrder2.setText(getResources().getText(R.string.AlertCostComment).toString());
                    // The spinner that showLoadData turned on is hidden here, as it is in
                    // UpdateMenu.
                    LoadSpinner.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the loading text with the spinner. The next UpdateMenu or showPrice call replaces the
     * labels and hides the spinner.
     */
    public void showLoadData() {
        if (thisFragment != null) {
            MainOrderInfoLayout.setVisibility(View.VISIBLE);
            MainLabelOrder1.setText(getResources().getText(R.string.ProgressServersLoading).toString());
            MainLabelOrder2.setText("");
            LoadSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the displayed order after a confirmation. It is a NEWORDER when no driver key is set
     * and an ORDERDRIVER when one is. Does nothing when there is no service or no displayed order.
     */
    void MakeOrder()
    {
        if (CSettings.isPrintDebug) {
            CSettings.PrintDebug("====>MainMakeOrderButton");
        }
        TOrder CurrentOrder = null;
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if (pUltraTaxi != null) {
            CurrentOrder = pUltraTaxi.GetDisplayOrder();
        }
        if (CurrentOrder != null) {
            String OrderType;
            if (CurrentOrder.DriverKey == 0) {
                OrderType = "NEWORDER";
            } else {
                OrderType = "ORDERDRIVER";
            }
            // A final copy is needed because the anonymous listener can only capture effectively
            // final locals, and OrderType is assigned in two branches.
            final String OrderTypeFinal = OrderType;

            AlertDialog ADFreeOrder = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getText(R.string.Warning).toString())
                    .setMessage(getResources().getText(R.string.AlertOrderSendConfirm).toString())
                    .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // SendNewOrder returns an empty string on success. Any other text is
                            // an error message and is shown as a toast.
                            String ErrorStr = CSettings.SendNewOrder(OrderTypeFinal, getActivity());
                            if (ErrorStr.length()>0) {
                                Toast.makeText(getActivity(), ErrorStr, Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(getResources().getText(R.string.No).toString(), null)
                    .create();
            ADFreeOrder.show();
        }
    }
    /**
     * Opens the price popup, at most one at a time. A sent order whose CH_PRICE_STEP is 0 can't be
     * repriced. With a nonzero step, the text field is disabled and the price changes only through
     * the plus and minus buttons.
     */
    void SetNewPrice() {
        if (PopupWindowSetPrice == null) {
            TOrder CurrentOrder = SelectCurrentOrder();
            if (CurrentOrder != null) {
                if ((CurrentOrder.UniKeyWEB != 0) && (CurrentOrder.CH_PRICE_STEP == 0)) {
                    Toast toast = Toast.makeText(getActivity(), getResources().getText(R.string.AlertOrderSendSuccess).toString(), Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    try {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.popup_window_set_price, null);
                        // Created focusable so the text field can take keyboard input. The fixed
                        // 300 by 370 size is replaced at once by WRAP_CONTENT for both sides.
                        PopupWindowSetPrice = new PopupWindow(
                                layout, 300, 370, true);
                        PopupWindowSetPrice.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                        PopupWindowSetPrice.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                        TextView POPUP_LABEL_SET_PRICE_PRECALC = (TextView) layout.findViewById(R.id.POPUP_LABEL_SET_PRICE_PRECALC);
                        // The recommended line appears only when showPrice has stored a
                        // precalculated price.
                        if (CurrentOrder.PricePreCalculated.length() > 0) {
                            // LabelPriceRecommended
                            POPUP_LABEL_SET_PRICE_PRECALC.setText(getResources().getText(R.string.LabelPriceRecommended).toString() + ": " + CurrentOrder.PricePreCalculated);
                        } else {
                            POPUP_LABEL_SET_PRICE_PRECALC.setVisibility(View.GONE);
                        }
                        final EditText POPUP_SET_PRICE_VALUE = (EditText) layout.findViewById(R.id.POPUP_SET_PRICE_VALUE);
                        // Starts from the order's current price text, which can be empty.
                        POPUP_SET_PRICE_VALUE.setText(CurrentOrder.Price);
                        if (CurrentOrder.CH_PRICE_STEP != 0) {
                            POPUP_SET_PRICE_VALUE.setEnabled(false);
                        }
                        ImageButton POPUP_SET_PRICE_PLUS = (ImageButton) layout.findViewById(R.id.POPUP_SET_PRICE_PLUS);
                        POPUP_SET_PRICE_PLUS.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TOrder CurrentOrder = SelectCurrentOrder();
                                if (CurrentOrder != null) {
                                    // Parses the field, adds the step (or 1 when CH_PRICE_STEP is
                                    // 0), and formats with at most two decimals. For example, 150
                                    // with step 10 gives "160", and 99.5 with step 1 gives
                                    // "100.5".
                                    double Price = CSettings.StrToFloat(POPUP_SET_PRICE_VALUE.getText().toString());
                                    double Step = CurrentOrder.CH_PRICE_STEP;
                                    if (Step == 0) {
                                        Step = 1;
                                    }
                                    Price = Price + Step;
                                    POPUP_SET_PRICE_VALUE.setText(CSettings.FloatToStr(Price,"#.##"));
                                }
                            }
                        });
                        ImageButton POPUP_SET_PRICE_MINUS = (ImageButton) layout.findViewById(R.id.POPUP_SET_PRICE_MINUS);
                        POPUP_SET_PRICE_MINUS.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TOrder CurrentOrder = SelectCurrentOrder();
                                if (CurrentOrder != null) {
                                    // Mirror of the plus button. For example, 20 with step 5 gives
                                    // "15".
                                    double Price = CSettings.StrToFloat(POPUP_SET_PRICE_VALUE.getText().toString());
                                    double Step = CurrentOrder.CH_PRICE_STEP;
                                    if (Step == 0) {
                                        Step = 1;
                                    }
                                    Price = Price - Step;
                                    POPUP_SET_PRICE_VALUE.setText(CSettings.FloatToStr(Price,"#.##"));
                                }
                            }
                        });
                        final Button POPUP_BUTTON_SET_PRICE_OK = (Button) layout.findViewById(R.id.POPUP_BUTTON_SET_PRICE_OK);
                        POPUP_BUTTON_SET_PRICE_OK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
                                TOrder CurrentOrder = SelectCurrentOrder();
                                if (CurrentOrder != null) {
                                    // The prices are compared as numbers, so changing "150" to
                                    // "150.0" counts as no change and sends nothing. For a sent
                                    // order, a real change sends SETPRICE with any comma turned
                                    // into a dot. For an unsent order, only the Price text is
                                    // updated.
                                    double OldPrice = CSettings.StrToFloat(CurrentOrder.Price);
                                    CurrentOrder.Price = POPUP_SET_PRICE_VALUE.getText().toString();
                                    if ((CurrentOrder.UniKeyWEB != 0) && (OldPrice != CSettings.StrToFloat(CurrentOrder.Price))) {
                                        pUltraTaxi.SendTCPCommand("{\"CMD\":\"SETPRICE\",\"UniKeyWEB\":\"" + Integer.toString(CurrentOrder.UniKeyWEB) + "\",\"PRICE\":\"" + CurrentOrder.Price.replace(",", ".") + "\"}");
                                        // The Price row shows PriceDescription in preference to
                                        // the price itself, so after a change it shows the change
                                        // label.
                                        CurrentOrder.PriceDescription = getResources().getText(R.string.LabelPriceChange).toString();
                                    }
                                    adapter.notifyDataSetChanged();
                                    if (PopupWindowSetPrice != null) {
                                        PopupWindowSetPrice.dismiss();
                                    }
                                    // Clearing the field lets the next SetNewPrice call build a
                                    // fresh popup.
                                    PopupWindowSetPrice = null;
                                }
                            }
                        });
                        final Button POPUP_BUTTON_SET_PRICE_CANCEL = (Button) layout.findViewById(R.id.POPUP_BUTTON_SET_PRICE_CANCEL);
                        POPUP_BUTTON_SET_PRICE_CANCEL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (PopupWindowSetPrice != null) {
                                    PopupWindowSetPrice.dismiss();
                                }
                                // Cancel keeps the order's price as it was.
                                PopupWindowSetPrice = null;
                            }
                        });
                        PopupWindowSetPrice.showAtLocation(layout, Gravity.CENTER, 0, 0);
                    } catch (Exception e) {
                        if (CSettings.isPrintDebug) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the displayed order, or null. With no active service it also starts the city list
     * under IDM_CITY, so callers can simply stop on null.
     */
    TOrder SelectCurrentOrder()
    {
        TOrder order = null;
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if (pUltraTaxi == null) {
            Intent i = new Intent(getActivity(), COTaxi_Activity_CityList_Class.class);
            startActivityForResult(i, CSettings.IDM_CITY);
        } else {
            TOrder CurrentOrder = pUltraTaxi.GetDisplayOrder();
            if (CurrentOrder != null) {
                order = CurrentOrder;
            }
        }
        return order;
    }

    /**
     * Builds a per-account folder path under external storage that ends with a slash, ready for a
     * file name to be appended. It creates missing folders, and returns an empty string when
     * creation fails.
     */
    static String getCacheDir(int _AccountInnerKey) {
        String DirStr = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/Thumbnail/" + Integer.toString(_AccountInnerKey)+ "/";
        File dir = new File(DirStr);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                DirStr = "";
            }
        }
        return DirStr;
    }

    /**
     * The cache file name is the photo key plus ".jpg", for example "42.jpg" for key 42. If the
     * cache list accepts the full path, the file is decoded here on the UI thread. Otherwise a
     * background download is started.
     */
    void LoadDriverPhoto(TOrder FirstOrder) {
        TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
        if (pUltraTaxi!=null) {
            String CacheDir = getCacheDir(pUltraTaxi.KEY);
            String FileName = Integer.toString(FirstOrder.PHOTOKEY)+".jpg";
            if (CSettings.FilesCacheToDeleteList.check(CacheDir+FileName)) {
                File imgFile = new  File(CacheDir+FileName);
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                MAIN_ORDER_DRIVER_PHOTO.setImageBitmap(myBitmap);
                MAIN_ORDER_DRIVER_PHOTO.setVisibility(View.VISIBLE);
                if (CSettings.isPrintDebug) {
                    CSettings.PrintDebug("====>jpg from cache");
                }
            }else
            {
                AsyncTaskLoadFile A = new AsyncTaskLoadFile();
                // The address is built from the service's last active server and its WEBPPS port,
                // with the GetPicture path.
                A.URL = "http://"+pUltraTaxi.SERVER_LAST_ACTIVE+":"+Integer.toString(pUltraTaxi.WEBPPS)+"/GetPicture";
                A.DRIVER = FirstOrder.DriverKey;
                A.KEY = FirstOrder.PHOTOKEY;
                A.CacheDir = CacheDir;
                A.FileName = FileName;
                // execute runs doInBackground on a worker thread, and then onPostExecute on the UI
                // thread with its result.
                A.execute();
            }

        }
    }

    /**
     * Untyped AsyncTask whose inputs are set through its fields before execute is called, not
     * passed as parameters.
     */
    private class AsyncTaskLoadFile extends AsyncTask
    {
        String URL = "";
        int DRIVER = 0;
        int KEY = 0;
        String CacheDir = "";
        String FileName = "";
        boolean isOk = false;

        public AsyncTaskLoadFile() {
            super();
        }

        /**
         * The result is the Boolean from doInBackground. True decodes the saved file into the
         * photo view, and false or null hides the photo.
         */
        @Override
        protected void onPostExecute(Object result) {
            CSettings.PrintDebug("=========>>Downloaded Image " + FileName);
            if ((result != null) && ((Boolean) result)) {
                File imgFile = new  File(CacheDir+FileName);
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                MAIN_ORDER_DRIVER_PHOTO.setImageBitmap(myBitmap);
                MAIN_ORDER_DRIVER_PHOTO.setVisibility(View.VISIBLE);
            }
            else
            {
                MAIN_ORDER_DRIVER_PHOTO.setVisibility(View.GONE);
            }
        }
        /**
         * Returns false when no service is active. Otherwise it hands the address, photo key,
         * folder, file name and the service's login and password to CSettings.downloadJpeg, and
         * passes its result on.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);
            if (pUltraTaxi == null) {
                return false;
            }
            else
            {
                return CSettings.downloadJpeg(URL, KEY,CacheDir,FileName, true, pUltraTaxi.Login, pUltraTaxi.Password);
            }
        }
    }


    /**
     * An ArrayAdapter used only for its view machinery. The count, items and row kinds all come
     * from the outer fragment's MenuItemTypes.
     */
    public class AdapterMainMenuListClass extends ArrayAdapter<Integer> {
        private TextView name;
        private TextView value;
        private ImageView icon;
        private Context ctx = null;

        public AdapterMainMenuListClass(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            ctx = context;
        }

        /**
         * Counts nonzero slots. UpdateMenu fills slots from the front, so the count covers exactly
         * the leading filled rows. An array still all zero gives 0 rows.
         */
        public int getCount() {
            int Count = 0;
            for (int i = 0; i < MenuItemTypesCount; i++) {
                if (MenuItemTypes[i] > 0) {
                    Count++;
                }
            }
            return Count;
        }

        /**
         * Returns the row kind, boxed, for the given index.
         */
        public Integer getItem(int index) {
            return MenuItemTypes[index];
        }


        /**
         * Reuses convertView when one is given. It looks up the three subviews on every call, then
         * fills them according to the row kind, showing neutral text when there is no displayed
         * order.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            TUltraTaxi pUltraTaxi = CSettings.GetActiveUltraTaxi(CSettings.PrefKEYUltra);

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.main_menu_list_item, parent, false);
            }
            name = (TextView) row.findViewById(R.id.name);
            value = (TextView) row.findViewById(R.id.value_item);
            icon = (ImageView) row.findViewById(R.id.icon);
            TOrder CurrentOrder = null;
            if (pUltraTaxi != null) {
                CurrentOrder = pUltraTaxi.GetDisplayOrder();
            }
            switch (MenuItemTypes[position]) {
                case CSettings.MainMenuItemFrom: {
                    icon.setImageResource(R.drawable.mainscreen_from_icon);
                    name.setText(ctx.getResources().getText(R.string.From).toString());
                    String valuestr;
                    if (CurrentOrder != null) {
                        valuestr = CurrentOrder.GetAddressFrom();
                        // An empty pickup address shows a prompt text, so the row is never blank.
                        if (valuestr.length() == 0) {
                            valuestr = ctx.getResources().getText(R.string.dlg_msg_get_point).toString();
                        }
                    } else {
                        valuestr = ctx.getResources().getText(R.string.ChooseTaxiService).toString();
                    }
                    value.setText(valuestr);
                    break;
                }
                case CSettings.MainMenuItemTo: {
                    icon.setImageResource(R.drawable.mainscreen_to_icon);
                    name.setText(ctx.getResources().getText(R.string.Where).toString());
                    if (CurrentOrder != null) {
                        value.setText(CurrentOrder.GetAddressTo());
                    } else {
                        value.setText("");
                    }
                    break;
                }
                case CSettings.MainMenuItemPredv: {
                    icon.setImageResource(R.drawable.mainscreen_when_icon);
                    name.setText(ctx.getResources().getText(R.string.When).toString());
                    if (CurrentOrder != null) {
                        // The date and time show only while the flag is set. Otherwise the row
                        // shows "--:--".
                        if (CurrentOrder.isPredvZakaz) {
                            value.setText(CurrentOrder.PredvDate + " " + CurrentOrder.PredvTime);
                        }
                        else
                        {
                            value.setText("--:--");
                        }
                    } else {
                        value.setText("--:--");
                    }
                    break;
                }
                case CSettings.MainMenuItemRequirements: {
                    icon.setImageResource(R.drawable.mainscreen_wish_icon);
                    name.setText(ctx.getResources().getText(R.string.Requirements).toString());
                    if (CurrentOrder != null) {
                        value.setText(CurrentOrder.RequirementsList.GetSelectedNamesList());
                    } else {
                        value.setText("");
                    }
                    break;
                }
                case CSettings.MainMenuItemDrivers: {
                    icon.setImageResource(R.drawable.mainscreen_car);
                    name.setText(ctx.getResources().getText(R.string.SelectCar).toString());
                    if (CurrentOrder != null) {
                        value.setText(CurrentOrder.GOV_NUMBER);
                    } else {
                        value.setText("");
                    }
                    break;
                }
                case CSettings.MainMenuItemRates: {
                    icon.setImageResource(R.drawable.mainscreen_rate_icon);
                    name.setText(ctx.getResources().getText(R.string.SelectRate).toString());
                    // A rate name is looked up only when the order has a nonzero rate key.
                    if ((pUltraTaxi != null) && (CurrentOrder != null) && (CurrentOrder.RateKey != 0)) {
                        value.setText(pUltraTaxi.RateList.GetRateNameByKey(CurrentOrder.RateKey));
                    } else {
                        value.setText("");
                    }
                    break;
                }
                case CSettings.MainMenuItemPrice: {
                    icon.setImageResource(R.drawable.mainscreen_price);
                    name.setText(ctx.getResources().getText(R.string.Price).toString());
                    if (pUltraTaxi != null) {
                        String POINTS = "";
                        // The points suffix appears only when the service has nonzero points and
                        // the selected LP source has web callback enabled. For example, 30 points
                        // adds the available-points label followed by 30.
                        if (pUltraTaxi.POINTS!=0) {
                            TLPSrc pLPSrc =pUltraTaxi.CityList.getLPSrcByKey(CSettings.PrefLPSrc, CSettings.PrefCity);
                            if ((pLPSrc != null)&& (pLPSrc.isWEBCallbackEnabled))
                            {
                                POINTS = " "+getText(R.string.Available_points).toString()+": "+Integer.toString(pUltraTaxi.POINTS);
                            }
                        }
                        String PriceDescription = "";
                        // Prefers PriceDescription over the raw price, but only when the order has
                        // a price at all. Otherwise only the points suffix can show.
                        if ((CurrentOrder != null) && (CurrentOrder.Price.length()>0)) {
                            if (CurrentOrder.PriceDescription.length() > 0) {
                                PriceDescription = CurrentOrder.PriceDescription;
                            }else
                            {
                                PriceDescription = CurrentOrder.Price;
                            }
                        }
                        value.setText(PriceDescription + POINTS);

                    } else {
                        value.setText("");
                    }
                    break;
                }
            }
            return row;
        }
    }
}
