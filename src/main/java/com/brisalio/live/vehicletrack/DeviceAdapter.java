/*
 * Shows a list of tracked vehicles as cards and starts the actions a user can take on one vehicle.
 * DeviceAdapter binds each Device of the current filtered list to a card, and a Filter narrows
 * that list by vehicle name or status. Taps on a card open a summary dialog with a pie chart or a
 * bottom-sheet menu, and these lead to fragment navigation, phone calls, location sharing,
 * renaming and lock or unlock requests sent through ServerRequests. A card tap records the card's
 * position and lock icon in fields that the lock callback later reads, so that tap has to come
 * before the lock button in the summary dialog. Several methods cast the stored context to
 * HomeActivity, so the adapter only works when it is built with that activity.
 */
package com.brisalio.live.vehicletrack;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Device;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetMenuDialog;
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * RecyclerView adapter that fills card_vehicle_row cards from mFilteredList and implements
 * Filterable, so a search query can swap in a narrower list and redraw the cards.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> implements Filterable
{
    private static final String TAG = "DeviceAdapter";

    /**
     * Source list that every filter pass searches, so a broader query can bring back devices that
     * an earlier, narrower query removed.
     */
    private ArrayList<Device> mDeviceList;
    /**
     * List the RecyclerView actually shows; getItemCount and onBindViewHolder index into it, and
     * publishResults replaces it with each new filter result.
     */
    private ArrayList<Device> mFilteredList;

    /**
     * Used for resources, toasts, dialogs and starting activities; launchFragment, callDriver,
     * sendSMS and relayStartStopDialog cast it to HomeActivity, so it must be that activity.
     */
    private Context mContext;
    /**
     * Dialog built by relayStartStopDialog; its OK and Cancel handlers dismiss it through this
     * field, which each call to that method reassigns.
     */
    AlertDialog alertDialog;
    /**
     * Adapter position of the card whose message area was last tapped; the lockUnlockVehicle
     * callback reads it.
     */
    int selectedIdx;

    /**
     * Single slot for the open bottom sheet; both open methods dismiss whatever is stored here
     * before they build a new sheet.
     */
    private BottomSheetMenuDialog mBottomSheetDialog;

    /**
     * True from the moment the list bottom sheet opens until an item is chosen or the sheet is
     * cancelled.
     */
    private boolean mShowingSimpleDialog;
    /**
     * Same flag for the grid bottom sheet, cleared on item click or cancel.
     */
    private boolean mShowingGridDialog;
    /**
     * Indices 0 and 1 match the cases of the single-choice listener in relayStartStopDialog, which
     * maps them to "engineOff" and "engineOn".
     */
    CharSequence[] startStopChoices = {"Stop Vehicle", "Start Vehicle"};
    /**
     * Set back to true on each OK press in the relay dialog, and set to false there when SEND_SMS
     * is not granted on Android M or later.
     */
    boolean sendSMS = true;
    /**
     * Speed captured when the relay dialog opens; the OK handler compares this stored value, not a
     * fresh reading, with Constants.RELAY_MAX_SPEED_LIMIT.
     */
    private float vehicleSpeed = 0;
    /**
     * Command kind passed to Utils.getSMSCommand and shown in sendSMS's delivery toast;
     * relayStartStopDialog resets it to "engineOff" each time it opens.
     */
    String  reportType = "engineOff";

    /**
     * Lock icon of the card whose message area was last tapped; the lock callback changes its
     * visibility directly before rebinding the cards.
     */
    ImageView  selectedlockIcon;

    /**
     * Holds the views of one card, looked up once when the card is created so that each bind only
     * sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView tv_driverName;
        private TextView tv_vehicleName;
        private TextView address;
        private TextView tv_status, timestamp;
        private TextView d1_todays_on_odo, tv_d1_status;

        private TextView tv_todaysodo;
        public Button ignitionBtn, gpsBtn, powerCutBtn, gsmSignalBtn;

        LinearLayout message_container;
        RelativeLayout relativelayoutrow;
        public ImageView moreMenu, equipmentType, lockIcon, sosButton;
        public Button vehicleMaintBtn;

        LinearLayout llTemprature;
        private TextView tv_TempOneLabel;
        private TextView tv_TempTwoLabel;
        private TextView tv_TempThreeLabel;
        private TextView tv_TempFourLabel;


        /**
         * Looks up every card view; the D1 status label starts hidden, and onBindViewHolder shows
         * it only for a device with a complete D1 setup.
         */
        public ViewHolder(View view) {
            super(view);
            tv_vehicleName = (TextView)view.findViewById(R.id.vehicleName);
            address = (TextView)view.findViewById(R.id.address);
            tv_status = (TextView)view.findViewById(R.id.status);
            timestamp = (TextView)view.findViewById(R.id.timestamp);
            d1_todays_on_odo = (TextView)view.findViewById(R.id.d1_todays_on_odo);

            tv_d1_status = (TextView)view.findViewById(R.id.d1_status);
            tv_d1_status.setVisibility(View.GONE);

            tv_todaysodo = (TextView)view.findViewById(R.id.todaysOdo);
            ignitionBtn = (Button) view.findViewById(R.id.ignitionBtn);
            gpsBtn = (Button) view.findViewById(R.id.gpsImgBtn);
            powerCutBtn = (Button) view.findViewById(R.id.powerBtn);
            gsmSignalBtn = (Button) view.findViewById(R.id.gsmSignalBtn);

            message_container = view.findViewById(R.id.message_container);
            relativelayoutrow = view.findViewById(R.id.relativelayoutrow);
            moreMenu = (ImageView) view.findViewById(R.id.more_menu);
            equipmentType = (ImageView) view.findViewById(R.id.equipmentIcon);
            lockIcon = (ImageView) view.findViewById(R.id.lockIcon);
            sosButton = (ImageView) view.findViewById(R.id.sos_button);
            vehicleMaintBtn =  (Button) view.findViewById(R.id.maintenance_button);


            llTemprature = view.findViewById(R.id.llTemprature);
            tv_TempOneLabel = view.findViewById(R.id.tv_tempOne);
            tv_TempTwoLabel = view.findViewById(R.id.tv_tempTwo);
            tv_TempThreeLabel =  view.findViewById(R.id.tv_tempThree);
            tv_TempFourLabel = view.findViewById(R.id.tv_tempFour);

        }
    }

    /**
     * Both list fields refer to the same object at first, so every device shows until a filter
     * publishes a separate list.
     */
    public DeviceAdapter(Context context, ArrayList<Device> deviceList) {
        this.mDeviceList = deviceList;
        this.mFilteredList = deviceList;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_vehicle_row,
                viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        final Device device = mFilteredList.get(position);
        viewHolder.tv_vehicleName.setText(mFilteredList.get(position).getVehicleName());

        viewHolder.address.setText(mFilteredList.get(position).getAddress());
        viewHolder.tv_status.setText(mFilteredList.get(position).getStatus());
        // Puts the unit on its own line; a value of 12.5 shows as "12.5" above "Kms".
        String todaysODO = mFilteredList.get(position).getTodaysODO()+"\nKms";
        viewHolder.tv_todaysodo.setText(todaysODO);

        // The lock icon follows the ENABLE_LOCK_VEHICLE feature of the device, which
        // lockUnlockVehicle adds or removes after a successful server update.
        if (Utils.isFeatureEnabled(mFilteredList.get(position).getFeaturesAllowed(), Constants.ENABLE_LOCK_VEHICLE)) {
            viewHolder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lockIcon.setVisibility(View.GONE);
        }

        if (Utils.isFeatureEnabled(mFilteredList.get(position).getFeaturesAllowed(), Constants.ENABLE_VEHICLE_MAINTENANCE_MENU)) {
            viewHolder.vehicleMaintBtn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.vehicleMaintBtn.setVisibility(View.GONE);
        }

        // Help-me times are in seconds, so the clock is divided by 1000 to match. The SOS icon
        // shows for 300 seconds after a press: a press at 1000 with now at 1250 gives a diff of
        // 250 and the icon is shown; with now at 1400 the diff is 400 and it is hidden. A time of
        // 0 or less means no press is recorded.
        long currentTime = System.currentTimeMillis() / 1000;
        long diff = currentTime - device.getLastHelpMeTime();
        if(device.getLastHelpMeTime() > 0 && diff < 300) {
            viewHolder.sosButton.setVisibility(View.VISIBLE);
            viewHolder.sosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dateTime = Utils.getDateTime(device.getLastHelpMeTime());
                    String message = "Vehicle " + device.getVehicleName() + " SOS Pressed. Date: " + dateTime +
                            " at " + device.getAddress();
                    showSOSMessage("SOS Pressed", message, device);
                }
            });
        } else {
            viewHolder.sosButton.setVisibility(View.GONE);
        }

        // Only acc_status 1 counts as ignition on; every other value shows the off icon and
        // "Ignition Off".
        if(mFilteredList.get(position).getAcc_status() == 1) {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.power_green, null);
            viewHolder.ignitionBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.ignitionBtn.setText("Ignition On");
        }
        else {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.power, null);
            viewHolder.ignitionBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.ignitionBtn.setText("Ignition Off");
        }

        // status_idx 4 is the only value that shows "No GPS"; all other values show the green GPS
        // icon.
        if(mFilteredList.get(position).getStatus_idx() == 4) {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.gps_signal, null);
            viewHolder.gpsBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.gpsBtn.setText("No GPS");
        }
        else {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.gps_signal_green, null);
            viewHolder.gpsBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.gpsBtn.setText("GPS");
        }

        // GSM signal values -1, 1, 2 and 3 each pick an icon and label. Any other value, such as
        // 0, leaves the button's icon and text as they were.
        if(mFilteredList.get(position).getGsmSignal() == -1)
        {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.signal_cellular_0, null);
            viewHolder.gsmSignalBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.gsmSignalBtn.setText("NA");
        }

        else if(mFilteredList.get(position).getGsmSignal() == 1)
        {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.signal_cellular_1, null);
            viewHolder.gsmSignalBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.gsmSignalBtn.setText("Weak");
        }

        else if(mFilteredList.get(position).getGsmSignal() == 2)
        {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.signal_cellular_2, null);
            viewHolder.gsmSignalBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.gsmSignalBtn.setText("Good");
        }

        else if(mFilteredList.get(position).getGsmSignal() == 3)
        {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.signal_cellular_3, null);
            viewHolder.gsmSignalBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.gsmSignalBtn.setText("Strong");
        }

        // Charging value -1 shows "NA", 1 shows "Charging On" and 0 shows "Power Cut"; any other
        // value leaves the button as it was.
        if(mFilteredList.get(position).getIsDeviceBatteryCharging() == -1)
        {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.power_plug, null);
            viewHolder.powerCutBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.powerCutBtn.setText("NA");

        }
        else if(mFilteredList.get(position).getIsDeviceBatteryCharging() == 1)
        {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.power_plug_green, null);
            viewHolder.powerCutBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.powerCutBtn.setText("Charging On");
        }
        else if(mFilteredList.get(position).getIsDeviceBatteryCharging() == 0)
        {
            Drawable iconStyle = this.mContext.getResources().getDrawable(R.drawable.power_plug_off_red, null);
            viewHolder.powerCutBtn.setCompoundDrawablesWithIntrinsicBounds (null, iconStyle, null, null);
            viewHolder.powerCutBtn.setText("Power Cut");
        }

        // Hides both D1 views first, so a card whose device has no D1 setup does not keep them
        // visible from an earlier bind.
        viewHolder.tv_d1_status.setVisibility(View.GONE);
        viewHolder.d1_todays_on_odo.setVisibility(View.GONE);

        // The D1 views are shown only when the D1 name and both on/off settings are present, so
        // the branches below can compare those settings.
        if (mFilteredList.get(position).getD1_name() != null &&
                !mFilteredList.get(position).getD1_name().isEmpty() &&
                !mFilteredList.get(position).getD1_0_on_or_off().isEmpty() &&
                !mFilteredList.get(position).getD1_1_on_or_off().isEmpty())
        {

            viewHolder.tv_d1_status.setVisibility(View.VISIBLE);
            viewHolder.d1_todays_on_odo.setVisibility(View.VISIBLE);
            viewHolder.d1_todays_on_odo.setText(device.getD1_todays_on_odo() + " Kms");

            // Padding is taken from the status label so that the D1 label matches it; only the
            // branch for state 0 set to "on" applies it.
            int padding = viewHolder.tv_status.getPaddingLeft();

            // These checks combine the current D1 state (0 or 1) with that state's setting, either
            // "of" or "on", compared without regard to case. State 0 shows description 0 and state
            // 1 shows description 1. If the setting is neither word, the label text is not set in
            // this bind.
            if (mFilteredList.get(position).getD1_status() == 0
                && mFilteredList.get(position).getD1_0_on_or_off().equalsIgnoreCase("of")) {
                viewHolder.tv_d1_status.setText(mFilteredList.get(position).getD1_0_description());
            } else if (mFilteredList.get(position).getD1_status() == 1
                    && mFilteredList.get(position).getD1_1_on_or_off().equalsIgnoreCase("of")) {
                viewHolder.tv_d1_status.setText(mFilteredList.get(position).getD1_1_description());
            }

            if (mFilteredList.get(position).getD1_status() == 1 &&
                    mFilteredList.get(position).getD1_1_on_or_off().equalsIgnoreCase("on")) {
                viewHolder.tv_d1_status.setText(mFilteredList.get(position).getD1_1_description());
            }
            // if d1 has 0 bit on then dispaly description defined for 0
            else if (mFilteredList.get(position).getD1_status() == 0 &&
                    mFilteredList.get(position).getD1_0_on_or_off().equalsIgnoreCase("on")) {
                viewHolder.tv_d1_status.setText(mFilteredList.get(position).getD1_0_description());
                viewHolder.tv_d1_status.setPadding(padding, padding, padding, padding);
            }

        }


        // status_idx 1 is green, 2 red, 3 orange and 5 blue; 4 and any other value keep the text
        // colour from earlier binds.
        if (mFilteredList.get(position).getStatus_idx() == 1) {
            viewHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.accent_green));

        } else if (mFilteredList.get(position).getStatus_idx() == 2) {
            viewHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.accent_red));

        } else if (mFilteredList.get(position).getStatus_idx() == 3) {
            viewHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.accent_orange));

        } else if (mFilteredList.get(position).getStatus_idx() == 5) {
            viewHolder.tv_status.setTextColor(mContext.getResources().getColor(R.color.accent_blue));
        }

        // All four branches make the same call; Utils picks the icon from the equipment type, the
        // ignition state and status_idx.
        int id = 0;
        if (mFilteredList.get(position).getStatus_idx() == 1) {

            id = Utils.getResourceIdFromEquipmentType(mFilteredList.get(position).getEquipmentType(),
                    mFilteredList.get(position).isIgnitionOn(),
                    mFilteredList.get(position).getStatus_idx());
            viewHolder.equipmentType.setImageResource(id);

        } else if (mFilteredList.get(position).getStatus_idx() == 2) {

            id = Utils.getResourceIdFromEquipmentType(mFilteredList.get(position).getEquipmentType(),
                    mFilteredList.get(position).isIgnitionOn(),
                    mFilteredList.get(position).getStatus_idx());
            viewHolder.equipmentType.setImageResource(id);

        } else if (mFilteredList.get(position).getStatus_idx() == 3) {

            id = Utils.getResourceIdFromEquipmentType(mFilteredList.get(position).getEquipmentType(),
                    mFilteredList.get(position).isIgnitionOn(),
                    mFilteredList.get(position).getStatus_idx());
            viewHolder.equipmentType.setImageResource(id);
        } else {

            id = Utils.getResourceIdFromEquipmentType(mFilteredList.get(position).getEquipmentType(),
                    mFilteredList.get(position).isIgnitionOn(),
                    mFilteredList.get(position).getStatus_idx());
            viewHolder.equipmentType.setImageResource(id);
        }

        // A Unix timestamp of 0 or less means no check-in time, so the text is cleared instead of
        // passed to Utils.lastCheckInTime.
        if(mFilteredList.get(position).getUnix_timestamp() > 0) {

            String lastCheckIn = Utils.lastCheckInTime( mFilteredList.get(position).getUnix_timestamp(),  0);
            viewHolder.timestamp.setText(lastCheckIn);
        }
        else {
            viewHolder.timestamp.setText("");
        }

        viewHolder.address.setText(mFilteredList.get(position).getAddress());
        // Opens the summary dialog and records this card's lock icon and position. The record is
        // made after the dialog is shown but before any of its buttons can be pressed, so
        // lockUnlockVehicle sees this card.
        viewHolder.message_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateSummaryDialog(view, device);
                selectedlockIcon = viewHolder.lockIcon;
                selectedIdx = position;
            }
        });


        viewHolder.moreMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the card's name label so that a rename from the menu can update the card
                // once the server confirms it.
                openBottomSheetMenu(v, device, position, viewHolder.tv_vehicleName);
            }
        });
        viewHolder.vehicleMaintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchFragment(device, new MaintenanceAlertsFragment());
            }
        });

        // The temperature block and its lines are hidden, and their icons cleared, before the check
        // below so that a recycled card never keeps the readings of a vehicle bound to it earlier.
        viewHolder.llTemprature.setVisibility(View.GONE);
        // Covers the four temperature labels, clearing both their visibility and the thermometer
        // icon set on an earlier bind.
        for (TextView tempLabel : new TextView[]{viewHolder.tv_TempOneLabel, viewHolder.tv_TempTwoLabel,
                viewHolder.tv_TempThreeLabel, viewHolder.tv_TempFourLabel}) {
            tempLabel.setVisibility(View.GONE);
            tempLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // A unit of "Celcius" (spelled this way, compared without case) shows raw readings with
        // the Celsius sign; any other unit converts through c2f. Each sensor line shows only when
        // its label is not empty.
        if (Utils.isFeatureEnabled(mFilteredList.get(position).getFeaturesAllowed(), Constants.ENABLE_VEHICLE_TEMPERATURE)) {
            viewHolder.llTemprature.setVisibility(View.VISIBLE);
            if(mFilteredList.get(position).getTemperatureUnit().equalsIgnoreCase("Celcius")) {
                if(!TextUtils.isEmpty(device.getTemp1Label())) {
                    viewHolder.tv_TempOneLabel.setVisibility(View.VISIBLE);
                    viewHolder.tv_TempOneLabel.setText(device.getTemp1Label()+": "+device.getTemperature1()+ " \u2103");
                    // The blue thermometer marks a raw reading below 20, so a reading of 19 gets
                    // it and 20 does not.
                    if(device.getTemperature1() < 20) {
                        viewHolder.tv_TempOneLabel.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_thermometer_blue, 0, 0, 0);
                    }
                }
                if(!TextUtils.isEmpty(device.getTemp2Label())) {
                    viewHolder.tv_TempTwoLabel.setVisibility(View.VISIBLE);
                    viewHolder.tv_TempTwoLabel.setText(device.getTemp2Label()+": "+device.getTemperature2()+ " \u2103");
                    if(device.getTemperature2() < 20) {
                        viewHolder.tv_TempTwoLabel.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_thermometer_blue, 0, 0, 0);
                    }
                }
                if(!TextUtils.isEmpty(device.getTemp3Label())) {
                    viewHolder.tv_TempThreeLabel.setVisibility(View.VISIBLE);
                    viewHolder.tv_TempThreeLabel.setText(device.getTemp3Label()+": "+device.getTemperature3()+ " \u2103");
                    if(device.getTemperature3() < 20) {
                        viewHolder.tv_TempThreeLabel.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_thermometer_blue, 0, 0, 0);
                    }
                }
                if(!TextUtils.isEmpty(device.getTemp4Label())) {
                    viewHolder.tv_TempFourLabel.setVisibility(View.VISIBLE);
                    viewHolder.tv_TempFourLabel.setText(device.getTemp4Label()+": "+device.getTemperature4()+ " \u2103");
                    if(device.getTemperature4() < 20) {
                        viewHolder.tv_TempFourLabel.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_thermometer_blue, 0, 0, 0);
                    }
                }
            } else {
                // The cold test still uses the raw Celsius value, so 19 shows as 66.2 with the
                // Fahrenheit sign and the blue icon, while 20 shows as 68.0 without it.
                if(!TextUtils.isEmpty(device.getTemp1Label())) {
                    viewHolder.tv_TempOneLabel.setVisibility(View.VISIBLE);
                    viewHolder.tv_TempOneLabel.setText(device.getTemp1Label()+": "+c2f(device.getTemperature1())+ " \u2109");
                    if(device.getTemperature1() < 20) {
                        viewHolder.tv_TempOneLabel.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_thermometer_blue, 0, 0, 0);
                    }
                }
                if(!TextUtils.isEmpty(device.getTemp2Label())) {
                    viewHolder.tv_TempTwoLabel.setVisibility(View.VISIBLE);
                    viewHolder.tv_TempTwoLabel.setText(device.getTemp2Label()+": "+c2f(device.getTemperature2())+ " \u2109");
                    if(device.getTemperature2() < 20) {
                        viewHolder.tv_TempTwoLabel.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_thermometer_blue, 0, 0, 0);
                    }
                }
                if(!TextUtils.isEmpty(device.getTemp3Label())) {
                    viewHolder.tv_TempThreeLabel.setVisibility(View.VISIBLE);
                    viewHolder.tv_TempThreeLabel.setText(device.getTemp3Label()+": "+c2f(device.getTemperature3())+ " \u2109");
                    if(device.getTemperature3() < 20) {
                        viewHolder.tv_TempThreeLabel.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_thermometer_blue, 0, 0, 0);
                    }
                }
                if(!TextUtils.isEmpty(device.getTemp4Label())) {
                    viewHolder.tv_TempFourLabel.setVisibility(View.VISIBLE);
                    viewHolder.tv_TempFourLabel.setText(device.getTemp4Label()+": "+c2f(device.getTemperature4())+ " \u2109");
                    if(device.getTemperature4() < 20) {
                        viewHolder.tv_TempFourLabel.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_thermometer_blue, 0, 0, 0);
                    }
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        if (mFilteredList != null)
            return mFilteredList.size();
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The query and the compared fields are lowercased, so "tru" matches a vehicle
                // named "Truck 7".
                String charString = charSequence.toString().toLowerCase();
                // An empty query restores the full list object itself, not a copy. The bound list
                // changes only in publishResults, on the main thread.
                ArrayList<Device> filteredList;
                if (charString.isEmpty()) {
                    filteredList = mDeviceList;
                } else {
                    filteredList = new ArrayList<>();
                    // Searches mDeviceList, never the current filtered list, so widening the query
                    // brings back devices that a narrower query had dropped.
                    for (Device  device: mDeviceList) {
                        // A device matches when the query is a substring of either its vehicle
                        // name or its status text.
                        if (device.getVehicleName().toLowerCase().contains(charString) ||
                                device.getStatus().toLowerCase().contains(charString)) {
                            filteredList.add(device);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                // The cast holds because performFiltering always stores an ArrayList<Device> in
                // values.
                mFilteredList = (ArrayList<Device>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Builds and shows a full-screen summary of one vehicle with distances, today's moving and
     * idle times, and a pie chart of both. Its buttons dismiss the dialog and go on to live
     * tracking, a phone call, the start/stop fragment or lockUnlockVehicle. The view argument only
     * supplies the context and the screen metrics.
     */
    public void generateSummaryDialog(View view, final Device device) {
        Context context = view.getContext();

        // get device dimensions
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        // The screen's full pixel size is used later as the dialog window size.
        final int dialogWindowWidth = displayMetrics.widthPixels;
        final int dialogWindowHeight = displayMetrics.heightPixels;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.properties_dialog);

        TextView vehicleName = (TextView) dialog.findViewById(R.id.vehicleName);
        vehicleName.setText(device.getVehicleName());
        TextView address = (TextView) dialog.findViewById(R.id.address);
        address.setText(device.getAddress());

        Button todaysOdo = (Button) dialog.findViewById(R.id.todaysOdo);
        todaysOdo.setText("Today\n" + device.getTodaysODO() + " Kms");
        Button odometer = (Button) dialog.findViewById(R.id.odometer);
        odometer.setText("Odometer\n" + device.getOdometer() + " Kms");
        Button ignitionOnImgBtn = (Button) dialog.findViewById(R.id.ignitionOnImgBtn);

        // Moving and idle times come in seconds and are shown through Utils.secondsToHHMMSS.
        ignitionOnImgBtn.setText(Utils.secondsToHHMMSS(device.getTodaysMovingTimeSeconds()));
        Button ignitionOffImgBtn = (Button) dialog.findViewById(R.id.ignitionOffImgBtn);
        ignitionOffImgBtn.setText(Utils.secondsToHHMMSS(device.getTodaysIdleTimeSeconds()));

        //set custom width
        Objects.requireNonNull(dialog.getWindow()).setLayout(dialogWindowWidth, dialogWindowHeight);

        TextView timestamp = (TextView) dialog.findViewById(R.id.timestamp);
        timestamp.setText(device.getTimestamp());

        // Chart
        PieChart chart = (PieChart) dialog.findViewById(R.id.chart);

        // With touch disabled the chart only displays; slices cannot be tapped or rotated.
        chart.setTouchEnabled(false);
        chart.setDrawEntryLabels(false);
        chart.setDescription(null);
        chart.setNoDataText(context.getString(R.string.loading));

        chart.setRotationAngle(180f);
        chart.setHoleColor(Color.TRANSPARENT);
        chart.setCenterTextColor(Color.BLACK);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        chart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        chart.getLegend().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        chart.getLegend().setTextColor(Color.BLACK);
        // Slices grow in along the Y axis over 1000 milliseconds when the dialog appears.
        chart.animateY(1000);

        // The labels and colours are index-aligned with the entries added below: idle is red at
        // index 0 and moving is green at index 1.
        String status[] = {context.getString(R.string.idle), context.getString(R.string.moving)};
        int colorValues[] = {com.brisalio.live.utils.Utils.getColor(context, R.color.piechart_red),
                com.brisalio.live.utils.Utils.getColor(context, R.color.piechart_green)};

        // populate PieChart
        List<PieEntry> entries = new ArrayList<>();
        // Seconds become hours through float division; 5400 seconds gives 5400/60f/60 = 1.5, and
        // 1800 gives 0.5 instead of being truncated to 0.
        entries.add(new PieEntry(device.getTodaysIdleTimeSeconds()/60f/60, status[0]));
        entries.add(new PieEntry(device.getTodaysMovingTimeSeconds()/60f/60, status[1]));

        // The data set has no label; the legend takes its entries from the idle and moving labels.
        PieDataSet dataSet = new PieDataSet(entries, null);

        dataSet.setColors(colorValues);

        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setSliceSpace(5f);
        // Drops the gap between slices when a slice is too small to show it.
        dataSet.setAutomaticallyDisableSliceSpacing(true);
        dataSet.setValueLinePart2Length(1.05f);
        dataSet.setSelectionShift(0f);

        PieData data = new PieData(dataSet);
        data.setValueTextColor(Color.BLACK);

        // The centre text stays "24 Hours" whatever the idle and moving totals add up to.
        chart.setCenterText(new SpannableString("24 \n Hours"));
        chart.setData(data);
        chart.invalidate();

        dialog.show();

        // The buttons are found after show(); the content view was set earlier, so findViewById
        // still finds them.
        AppCompatButton dialogButton = (AppCompatButton) dialog.findViewById(R.id.okbutton);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        AppCompatButton liveTrackBtn = (AppCompatButton) dialog.findViewById(R.id.livetrackBtn);
        liveTrackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                launchLiveTrackingFragment(device);
            }
        });

        AppCompatButton callDriverBtn = (AppCompatButton) dialog.findViewById(R.id.callDriverBtn);
        callDriverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                callDriver(device);
            }
        });

        final Button startStopBtn = (Button) dialog.findViewById(R.id.startstop);
        final Button lockButton = (Button)dialog.findViewById(R.id.lockButton);

        // The lock button is visible in both cases; only its text depends on whether the lock
        // feature is currently set, the same test lockUnlockVehicle uses to pick the new state.
        if (Utils.isFeatureEnabled(device.getFeaturesAllowed(), Constants.ENABLE_LOCK_VEHICLE)) {
            lockButton.setVisibility(View.VISIBLE);
            lockButton.setText("Secure Vehicle OFF");
        } else {
            lockButton.setVisibility(View.VISIBLE);
            lockButton.setText("Secure Vehicle ON");
        }
        // The start/stop button is made visible only with the relay SMS feature; otherwise it
        // keeps the visibility given in the layout.
        if (Utils.isFeatureEnabled(device.getFeaturesAllowed(), Constants.ENABLE_RELAY_START_STOP_SMS)) {
            startStopBtn.setVisibility(View.VISIBLE);
        }
        startStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the start/stop fragment, then closes the dialog.
                launchFragment(device, new StartStopFragment());
                dialog.dismiss();
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the server request, then closes the dialog; the result arrives later
                // through the ApiCallBack.
                lockUnlockVehicle(device, lockButton);
                dialog.dismiss();
            }
        });
    }

    /**
     * Flips the lock state of a device on the server. With the lock feature set it sends 0
     * (unlock), otherwise 1 (lock). On success it flips the feature locally by subtracting or
     * adding ENABLE_LOCK_VEHICLE, updates the recorded card icon and the button text, and rebinds
     * the cards.
     */
    public void lockUnlockVehicle(final Device device, final Button lockBtn) {
        // The local store supplies the server's last message, which is shown in both outcomes.
        final UserLocalStore userLocalStore = new UserLocalStore(mContext);

        int lockStatus = 1; // 1 = lock
        if (Utils.isFeatureEnabled(device.getFeaturesAllowed(), Constants.ENABLE_LOCK_VEHICLE)) {
            lockStatus = 0; // 0 = unlock
        }
        ServerRequests serverRequests = new ServerRequests(mContext);
        serverRequests.updateLockUnlockInBackground(device.getImei(), device.getFeaturesAllowed(), lockStatus, new ApiCallBack() {
            @Override
            public void done(int status) {
                // selectedIdx and selectedlockIcon are the ones recorded when a row's
                // message_container was tapped. The callback updates the tapped device itself and
                // rebinds the rows, since the list may have been filtered or scrolled meanwhile.
                int position = selectedIdx;
                if(status == Constants.API_SUCCESS) {
                    Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_LONG).show();
                    if (Utils.isFeatureEnabled(device.getFeaturesAllowed(), Constants.ENABLE_LOCK_VEHICLE)) {
                        selectedlockIcon.setVisibility(View.GONE);
                        // Subtracting is safe only because this branch runs when the feature is
                        // set, and adding only when it is clear; otherwise the value would pick up
                        // or lose an extra ENABLE_LOCK_VEHICLE.
                        long newFeatures = device.getFeaturesAllowed() - Constants.ENABLE_LOCK_VEHICLE;
                        device.setFeaturesAllowed(newFeatures);
                        lockBtn.setText("Lock Vehicle");
                    } else {
                        selectedlockIcon.setVisibility(View.VISIBLE);
                        long newFeatures = device.getFeaturesAllowed() + Constants.ENABLE_LOCK_VEHICLE;
                        device.setFeaturesAllowed(newFeatures);
                        lockBtn.setText("Unlock Vehicle");
                    }
                    // Rebinding makes each card's lock icon follow the updated feature value
                    // through onBindViewHolder.
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_LONG).show();
                    // After a failure the message is cleared so a later toast does not show it
                    // again; after a success it is left as is.
                    userLocalStore.setLastApiMessage("");
                }
            }
        });
    }

    /**
     * Asks for SEND_SMS and shows a warning dialog where the user picks stop or start. On OK, if
     * permission is granted and the stored speed is under the limit, it builds the SMS command and
     * number for the device and opens an SMS app with the text filled in.
     */
    public void  relayStartStopDialog(final Device device) {
        final HomeActivity homeActivity = (HomeActivity) mContext;
        final UserLocalStore userLocalStore = new UserLocalStore(homeActivity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is asynchronous and the dialog opens at once, so the permission is
            // checked again when OK is pressed. Request code 3 identifies it in the activity's
            // result callback.
            ActivityCompat.requestPermissions(homeActivity, new String[] { Manifest.permission.SEND_SMS }, 3);
        }

        // The choice list starts with nothing checked (-1), so OK without a choice sends the
        // "engineOff" command.
        reportType = "engineOff";
        vehicleSpeed = device.getSpeed();
        final AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
        builder.setTitle("WARNING! SMS Vehicle Start/Stop on your own risk!");
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The field refers to this dialog because builder.create() assigns it before the
                // dialog can be shown and clicked.
                alertDialog.dismiss();
                sendSMS = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ActivityCompat.checkSelfPermission(homeActivity, Manifest.permission.SEND_SMS);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(homeActivity, "Set Send SMS permission for app!", Toast.LENGTH_SHORT).show();
                        sendSMS = false;
                    }
                }
                if (sendSMS) {
                    String sendTo = Utils.getDeviceSimPhoneNumber(userLocalStore, device.getImei());
                    String sms =  Utils.getSMSCommand(userLocalStore, device.getImei(), reportType);

                    // Compares the speed captured when the dialog opened; at or above the limit
                    // nothing is sent and a toast explains why.
                    if (vehicleSpeed < Constants.RELAY_MAX_SPEED_LIMIT) {
                        Toast.makeText(mContext, "Choose SMS application", Toast.LENGTH_LONG).show();
                        // An sms: URI with ACTION_VIEW hands the number and the sms_body text to
                        // an SMS app, and the user still has to press send there.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + sendTo));
                        intent.putExtra("sms_body", sms);
                        mContext.startActivity(intent) ;
                    } else {
                        Toast.makeText(homeActivity, "Vehicle speed is more than 10 km/h.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(homeActivity, "You clicked on Cancel", Toast.LENGTH_SHORT).show();
                alertDialog.dismiss();
            }
        });
        // The item index picks from startStopChoices; any other index leaves reportType unchanged.
        builder.setSingleChoiceItems(startStopChoices, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch(item) {
                    case 0:
                        reportType = "engineOff";
                        break;
                    case 1:
                        reportType = "engineOn";
                        break;
                    default:
                        break;
                }
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Shows a list bottom sheet of actions for one vehicle. Item ids are not in display order (Map
     * History, id 7, is second), and the click listener dispatches by id, not by position.
     */
    public void openBottomSheetMenu(final View view, final Device device, final int position,  final TextView tv_vehicleName) {

        // Dismisses any open sheet first, so only one sheet is stored and shown at a time.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        mShowingSimpleDialog = true;

        mBottomSheetDialog = new BottomSheetBuilder(view.getContext())
                .setMode(BottomSheetBuilder.MODE_LIST)
                .addTitleItem("Vehicle " + device.getVehicleName())
                .addItem(0, "Live Tracking", R.drawable.map_marker)
                .addItem(7, "Map History", R.drawable.map_marker_distance)
                .addItem(1, "Vehicle Movement Report", R.drawable.road)
                .addItem(2, "Vehicle Activity", R.drawable.car)
                .addItem(3, "Set Alerts", R.drawable.bell)
                .addDividerItem()
                .addItem(4, "Share Vehicle Location", R.drawable.map_marker_plus)
                .addItem(5, "Call Driver", R.drawable.account)
                .addItem(6, "Edit Vehicle Name", R.drawable.car)
                .addItem(8, "Maintenance Alerts", R.drawable.car)
                .expandOnStart(true)
                .setItemClickListener(new BottomSheetItemClickListener() {
                    @Override
                    public void onBottomSheetItemClick(MenuItem item) {
                        // Cleared before the chosen action starts, so it is false whichever branch
                        // runs.
                        mShowingSimpleDialog = false;
                        if (item.getItemId() == 0) {
                            launchLiveTrackingFragment(device);
                        } else if (item.getItemId() == 1) {
                            launchTripReportFragment(device);
                        } else if (item.getItemId() == 2) {
                            launchFragment(device, new VehicleActivitiesFragment());
                        } else if (item.getItemId() == 3) {
                            launchFragment(device, new SetAlertsFragment());
                        } else if (item.getItemId() == 4) {
                            // Builds a plain-text message from the logged-in user's brand name and
                            // website and a map link made of the google_map_url resource followed
                            // by "lat,lng", and offers it through a chooser.
                            UserLocalStore userLocalStore = new UserLocalStore(mContext);
                            // share location
                            String google_url = mContext.getResources().getString(R.string.google_map_url);

                            String website = userLocalStore.getLoggedInUser().getBrandWebsite();
                            String brandName = userLocalStore.getLoggedInUser().getBrandName();
                            String welcome = "Welcome to " + brandName + "\nSharing Vehicle Location ";
                            String msg = welcome + " (" + device.getVehicleName() + ")";
                            String url = msg + " " + google_url + device.getLat() + "," + device.getLng();
                            url += "\n From: \n " + brandName + "\n" + website;
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Vehicle Location ");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                            mContext.startActivity(Intent.createChooser(sendIntent, mContext.getResources().getString(R.string.share_location_title)));
                        } else if (item.getItemId() == 5) {
                            callDriver(device);
                        } else if (item.getItemId() == 6) {
                            // Hands over the card's name label so the card can show the new name
                            // once the server accepts it.
                            editVehicleName(device, tv_vehicleName);
                        }
                        else if (item.getItemId() == 7) {
                            launchFragment(device, new HistoryTrackingFragment());
                        }
                        else if (item.getItemId() == 8) {
                            Log.d(TAG, "Bottom maintenance imei="+device.getImei()+", vehicle="+ device.getVehicleName());
                            launchFragment(device, new MaintenanceAlertsFragment());
                        }
                    }
                })
                .createDialog();

        mBottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowingSimpleDialog = false;
            }
        });
        mBottomSheetDialog.show();
    }

    /**
     * Calls the driver's mobile number directly. On Android M and later it only checks CALL_PHONE
     * and shows a toast if the permission is missing, without requesting it. A null or empty
     * number shows a toast instead of dialing.
     */
    public void callDriver(Device device) {
        HomeActivity homeActivity = (HomeActivity) mContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(homeActivity, Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "Set calling permission for app!", Toast.LENGTH_SHORT).show();
            } else {
                String driverMobile = device.getDriverMobile();
                if(driverMobile != null && driverMobile.length() > 0) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // NEW_TASK lets the call start from a context that is not guaranteed to be an
                    // activity task.
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Uri.encode percent-encodes characters such as spaces or '+' so the tel: URI
                    // parses.
                    callIntent.setData(Uri.parse("tel:"+ Uri.encode(driverMobile)));
                    mContext.startActivity(callIntent);
                } else {
                    Toast.makeText(mContext, "Empty Driver Phone number! ", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Below Android M, CALL_PHONE is granted at install, so there is no runtime check.
            String driverMobile = device.getDriverMobile();
            if(driverMobile != null && driverMobile.length() > 0) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.setData(Uri.parse("tel:"+Uri.encode(driverMobile)));
                mContext.startActivity(callIntent);
            } else {
                Toast.makeText(mContext, "Empty Driver Phone number! ", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Passes the device's imei, vehicleName and featuresAllowed as arguments, replaces
     * content_frame with the fragment and adds the change to the back stack under "DeviceAdapter",
     * so Back returns to the list.
     */
    public void launchFragment(Device device, Fragment fragment) {
        HomeActivity activity = (HomeActivity) mContext;
        Bundle bundle = new Bundle();
        bundle.putString("imei", device.getImei());
        bundle.putString("vehicleName", device.getVehicleName());
        bundle.putLong("featuresAllowed", device.getFeaturesAllowed());
        fragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack("DeviceAdapter");
        transaction.commit();
    }

    /**
     * Same steps as launchFragment with a LiveTrackingFragment built here.
     */
    public void launchLiveTrackingFragment(Device device) {
        Fragment fragment = new LiveTrackingFragment();
        HomeActivity activity = (HomeActivity) mContext;
        Bundle bundle = new Bundle();
        bundle.putString("imei", device.getImei());
        bundle.putString("vehicleName", device.getVehicleName());
        bundle.putLong("featuresAllowed", device.getFeaturesAllowed());
        fragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack("DeviceAdapter");
        transaction.commit();
    }

    /**
     * Same steps as launchFragment with a TripReportFragment built here.
     */
    public void launchTripReportFragment(Device device) {
        Fragment fragment = new TripReportFragment();
        HomeActivity activity = (HomeActivity) mContext;
        Bundle bundle = new Bundle();
        bundle.putString("imei", device.getImei());
        bundle.putString("vehicleName", device.getVehicleName());
        bundle.putLong("featuresAllowed", device.getFeaturesAllowed());
        fragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack("DeviceAdapter");
        transaction.commit();
    }

    /**
     * Shows a grid bottom sheet whose menu resource depends on the tablet_landscape flag; choosing
     * an item only clears mShowingGridDialog.
     */
    public void openBottomSheetMenuGrid(View view, Device device) {
        Context context = view.getContext();
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        mShowingGridDialog = true;

        mBottomSheetDialog = new BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                .setMode(BottomSheetBuilder.MODE_GRID)
                .setMenu(context.getResources().getBoolean(R.bool.tablet_landscape) ? R.menu.menu_bottom_grid_tablet_sheet : R.menu.menu_bottom_grid_sheet)
                .expandOnStart(true)
                .setItemClickListener(new BottomSheetItemClickListener() {
                    @Override
                    public void onBottomSheetItemClick(MenuItem item) {
                        mShowingGridDialog = false;
                    }
                })
                .createDialog();

        mBottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowingGridDialog = false;
            }
        });
        mBottomSheetDialog.show();
    }

    /**
     * Sends an SMS directly through SmsManager and reports the results in toasts. Numbers shorter
     * than 10 characters are refused before anything is registered. Each call registers a new
     * receiver for the "sent" action and another for the "delivered" action.
     */
    void sendSMS(String sendTo, String sms) {
        final HomeActivity homeActivity = (HomeActivity) mContext;
        if (sendTo.length() < 10) {
            Toast.makeText(homeActivity, "Invalid Mobile number", Toast.LENGTH_LONG).show();
            return;
        }
        try {

            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT; their different
            // actions keep them apart.
            PendingIntent sentPI = PendingIntent.getBroadcast(homeActivity,
                    0, new Intent("sent"), PendingIntent.FLAG_UPDATE_CURRENT);
            //The pending intents allow other applications to use your application's
            // permissions to run an Intent in the future.


            // Put a PendingIntent into the "Delivered" intent flag to see whether an
            // SMS has been delivered:
            PendingIntent deliveredPI = PendingIntent.getBroadcast(homeActivity,
                    0, new Intent("delivered"), PendingIntent.FLAG_UPDATE_CURRENT);

            // Register the PendingIntent in the "Sent" intent flag by wrapping it
            // in a Broadcast Receiver:
            homeActivity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String result = "";
                    // Known result codes map to short messages; any other code shows an empty
                    // toast.
                    switch (getResultCode())
                    {
                        case Activity.RESULT_OK:
                            result = "SMS Successful";
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            result = "No SMS service";
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            result = "No PDU defined";
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            result = "Radio off";
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            result = "SMS Failed";
                            break;
                    }
                    Toast.makeText(homeActivity, result, Toast.LENGTH_LONG).show();
                }
            }, new IntentFilter("sent"));

            // Register the PendingIntent in the "Delivered" intent flag by wrapping it
            // in a Broadcast Receiver:
            homeActivity.registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reads reportType when the delivery report arrives, so it shows whatever
                    // command kind is stored at that moment.
                    Toast.makeText(homeActivity, reportType + " command delivered to Device!", Toast.LENGTH_LONG).show();
                }
            }, new IntentFilter("delivered"));
            android.telephony.SmsManager smsManager =  android.telephony.SmsManager.getDefault();
            smsManager.sendTextMessage(sendTo, null, sms, sentPI, deliveredPI);
        } catch (Exception e) {
            Toast.makeText(homeActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable dialog for a new vehicle name. OK sends the name to the server, and
     * only on success are the Device object and the card label updated. Cancel closes the dialog
     * without a request.
     */
    public void editVehicleName(final Device device, final TextView vehicleNameTextView) {

        // Inflated without a parent because the AlertDialog supplies the container.
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.edit_vehicle_dailog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        alertDialogBuilder.setTitle(R.string.popup_menu_edit);
        alertDialogBuilder.setView(dialogView);

        final EditText userInput = (EditText) dialogView.findViewById(R.id.et_vehicle_name);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final UserLocalStore userLocalStore = new UserLocalStore(mContext);

                        ServerRequests serverRequests = new ServerRequests(mContext);
                        //update devicename first on server side
                        serverRequests.updateVehicleNameInBackground(device.getImei(),
                                userInput.getText().toString(), new ApiCallBack() {
                                    @Override
                                    public void done(int status) {
                                        // The local name changes only after the server accepts it,
                                        // so the card never shows a name the server rejected.
                                        if (status == Constants.API_SUCCESS) {
                                            // If device name is updated on server, then update local device name
                                            device.setVehicleName(userInput.getText().toString());
                                            vehicleNameTextView.setText(userInput.getText());
                                            Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_LONG).show();

                                        } else {
                                            Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_LONG).show();
                                            userLocalStore.setLastApiMessage("");
                                        }
                                    }
                                });
                    }

                })
                .setNegativeButton(R.string.cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
    /**
     * Shows an SOS alert using the framework AlertDialog. SHARE sends the vehicle's SOS location
     * as plain text through a chooser. CANCEL has no listener, so it only closes the alert.
     */
    private void showSOSMessage(String title, String body, Device device)
    {
        final UserLocalStore userLocalStore = new UserLocalStore(mContext);

        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(mContext);

        alert.setMessage(body);
        alert.setTitle(title);

        alert.setPositiveButton("SHARE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // share location
                String google_url = mContext.getString(R.string.google_map_url);

                String website = userLocalStore.getLoggedInUser().getBrandWebsite();
                String brandName = userLocalStore.getLoggedInUser().getBrandName();

                String welcome = "Welcome to " + brandName + "\nSOS Vehicle Location ";
                String msg = welcome + " (" + device.getVehicleName() + ")";
                String url = msg + " " + google_url + device.getLat() + "," + device.getLng();

                // The driver line is added only when a mobile number is present, and it uses the
                // driver name as stored.
                if(device.getDriverMobile() != null && !device.getDriverMobile().isEmpty()) {
                    url +="\n Driver: " + device.getDriverName() + ", mobile: " + device.getDriverMobile();
                }

                url += "\n From: \n " + brandName + "\n" + website;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "SOS Vehicle Location ");
                sendIntent.putExtra(Intent.EXTRA_TEXT,url);
                mContext.startActivity(Intent.createChooser(sendIntent,mContext.getString(R.string.share_location_title)));
            }
        });

        alert.setNegativeButton("CANCEL", null);
        alert.show();
    }

    /**
     * Converts Celsius to Fahrenheit as C * 9 / 5 + 32 in float arithmetic: 25 gives 225/5 + 32 =
     * 77, and -40 gives -40.
     */
    private float c2f(float degreeCelsius)
    {
        return (9*degreeCelsius)/5+32;
    }
}
