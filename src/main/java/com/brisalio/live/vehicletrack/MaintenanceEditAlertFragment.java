/*
 * Builds a form for creating or updating a vehicle maintenance alert and posts it to the server.
 * On view creation it reads the fragment arguments, or falls back to the first stored device, and
 * starts two server fetches for the state and insurance-company pickers. It then binds the views
 * and fills the fixed pickers. Bottom-sheet pickers, date dialogs and typed fields feed the str*
 * fields, and Save runs a fixed chain of checks over them before sending a parameter map with the
 * logged-in user's credentials. When editing, the stored alert is copied into the form once the
 * company list arrives, and a reply whose error flag is false closes the screen with a back press.
 */
package com.brisalio.live.vehicletrack;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.BottomSheetItem;
import com.brisalio.live.vehicletrack.models.Device;
import com.brisalio.live.vehicletrack.models.VehicleMaintenanceItem;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetMenuDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * This form creates a new maintenance alert or edits an existing one. The "isAdd" argument chooses
 * which request Save sends; with no arguments Save adds. Pickers fill the str* fields, and
 * validation and the request payload read from those fields.
 */
public class MaintenanceEditAlertFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "Maintenance";
    private static final String subTitle = "Maintenance ";
    AlertDialog alertDialog;
    long featuresAllowed;
    /**
     * The host activity, cast in onViewCreated. It supplies the shared progress bar and the menu
     * inflater, and it is the context for requests, toasts and date dialogs.
     */
    private HomeActivity mainActivity;
    /**
     * Belongs to the activity layout rather than this form, so both list fetches and both save
     * requests show and hide the same bar.
     */
    private ProgressBar progressBar;
    private boolean mShowingSimpleDialog = false;

    //View Declration
    private TextView tv_SelectVehicleValue, tv_StartDateValue, tv_EndValue, tv_AfterKm, tv_SelectRunningHours, tv_SelectInCompny, tv_SelectInLabel, tv_SelectStateValue, tv_MaintenaceValue;
    /**
     * tv_TitleValue is an editable field: validation and both payloads read its text directly as
     * shortName. et_MobileNumber's text goes out as mobileList.
     */
    private EditText tv_TitleValue, et_MobileNumber, edit_compnyName;
    private Button btn_Save;
    private LinearLayout ll_startDate, ll_EndDate;
    private BottomSheetMenuDialog mBottomSheetDialog;
    /**
     * Alert types for the string picker. The chosen string becomes strMaintanceType and is sent as
     * title.
     */
    private ArrayList<String> list_Maintance;
    /**
     * Holds the sheet opened most recently so that an item click can dismiss it. Both picker
     * methods replace it on each open.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Sources for openBottomSheetCustome. Vehicles, kilometres and hours store the item code,
     * while states and companies store the item name. The two fetched lists start empty and grow
     * as server replies arrive.
     */
    private ArrayList<BottomSheetItem> mVehicleList, mStateList, mInsuranceCompanies, mKilometerList, mRunningHoursList;

    private String imei = "";
    UserLocalStore userLocalStore = null;
    /**
     * Devices parsed from the JSON text kept in UserLocalStore. It feeds the vehicle picker, and
     * it supplies the default vehicle when no arguments are given.
     */
    private ArrayList<Device> mDeviceList = null;
    String reportType = "tripreport";
    /**
     * Assigned only in the no-argument path, to the first stored device.
     */
    Device device = null;
    String strTitle, strImei, strStartDate, strEndDate, strState, strCompny, strKmVal, strHour, strMaintanceType;
    String vehicleName;
    /**
     * The alert being edited, taken from the "Object" argument. setData copies it into the form
     * and onSendData reads its id, so update mode depends on it being present.
     */
    private VehicleMaintenanceItem vehicleMaintenanceItem;
    /**
     * Chooses which request Save sends: true posts a new alert through onDataAdd, and false
     * updates one through onSendData.
     */
    private boolean isFromAdd;

    /**
     * Only inflates the layout. Views are looked up later in init, which onViewCreated calls.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vehicle_maintenance_alert, container, false);
    }

    /**
     * Sets up the screen in a fixed order: title and menu, then host activity and stored devices,
     * then the arguments, then the two list fetches, and finally init, which binds the views and
     * fills the fixed pickers.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Throws at once if the fragment is not attached, instead of failing later on a null
        // activity.
        Objects.requireNonNull(getActivity()).setTitle("Maintenance Alerts");
        setHasOptionsMenu(true);

        // The host must be a HomeActivity, otherwise this cast throws a ClassCastException.
        mainActivity = (HomeActivity) getActivity();
        userLocalStore = new UserLocalStore(mainActivity);
        progressBar = mainActivity.findViewById(R.id.progressBar);
        Gson gson = new Gson();
        String jsonStringDevices = userLocalStore.getJsonStringDevices();
        // The anonymous TypeToken subclass keeps the generic List<Device> type for Gson, which
        // would otherwise lose the element type to erasure.
        mDeviceList = gson.fromJson(jsonStringDevices, new TypeToken<List<Device>>() {
        }.getType());
        // getArguments gives null when no arguments were set, and the next check treats that like
        // an empty bundle.
        Bundle extras = getArguments();

        // Arguments count only when the bundle holds at least one key. An empty bundle takes the
        // same default path as a missing one.
        if (null != extras && extras.size() > 0) {
            // imei, vehicleName and featuresAllowed are kept for the screen. The save payload
            // takes the vehicle from strImei instead.
            imei = extras.getString("imei", null);
            vehicleName = extras.getString("vehicleName", null);
            featuresAllowed = extras.getLong("featuresAllowed", 0);
            // Absent in add mode, which leaves the item null, so setData then skips the prefill.
            vehicleMaintenanceItem = (VehicleMaintenanceItem) extras.getSerializable("Object");
            // A passed vehicle name switches the screen title to a fixed text. The name itself is
            // not shown in the title.
            if (null != vehicleName) {
                getActivity().setTitle("Vehicle Maintenance Alert");
            }

            // Add mode is set by the mere presence of "isAdd". Its value is never read. Without
            // the key, Save sends an update of the "Object" alert.
            if (extras.containsKey("isAdd")) {
                isFromAdd = true;
            }

        } else {
            // With no arguments, the first vehicle in the stored device list is used as the
            // default. There is no alert to update, so Save adds one.
            isFromAdd = true;
            // The size check keeps get(0) from throwing on an empty list, and the null check
            // covers the case where nothing was parsed.
            if (mDeviceList != null && mDeviceList.size() > 0) {
                device = mDeviceList.get(0);
            }
            if (null != device) {
                // In this path the title becomes the default vehicle's name rather than a fixed
                // text.
                getActivity().setTitle(device.getVehicleName());
                imei = device.getImei();
                vehicleName = device.getVehicleName();
                featuresAllowed = device.getFeaturesAllowed();
                Log.d(TAG, "Using default vehicle(0)=" + device.getVehicleName());
            }
        }

        // Both requests start before init runs. Each one shows the shared progress bar and its
        // callback hides it, so the bar can disappear when the first reply lands while the other
        // is still pending.
        callStateApi();
        callInsuranceCompaniesApi();

        // init creates the picker lists that the fetch callbacks add to, and it wires the pickers,
        // date rows and Save button to onClick.
        init(view);

    }

    /**
     * Fills the state picker from the server. Without a network it only shows a toast, so the
     * state sheet opens empty and validation stops at the state step. A reply whose status is not
     * API_SUCCESS adds nothing, and a reply that fails to parse is printed and ignored.
     */
    private void callStateApi() {
        if (!Utils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        ServerRequests serverRequests = new ServerRequests(mainActivity);
        serverRequests.fetchVehicleStateData(new MaintenanceCallBack() {
            @Override
            public void done(int statusCode, String result) {
                if (Constants.API_SUCCESS == statusCode) {
                    try {
                        Gson gson = new Gson();
                        // The reply is parsed into BottomSheetItem objects, the type the custom
                        // picker displays. A picked state is stored by its name.
                        List<BottomSheetItem> items = gson.fromJson(result,
                                new TypeToken<List<BottomSheetItem>>() {
                                }.getType());

                        mStateList.addAll(items);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Hidden whatever the status, so a failed fetch does not leave the bar showing.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Fills the company picker the same way as callStateApi, and after a parsed reply it also
     * calls setData. The prefill waits for this list because setData compares the alert's company
     * against it to decide whether to show it as "Other".
     */
    private void callInsuranceCompaniesApi() {
        if (!Utils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        ServerRequests serverRequests = new ServerRequests(mainActivity);
        serverRequests.fetchVehicleInsuranceCompaniesData(new MaintenanceCallBack() {
            @Override
            public void done(int statusCode, String result) {
                if (Constants.API_SUCCESS == statusCode) {
                    try {

                        // Prints the raw reply to standard output before parsing.
                        System.out.println("Compmny deatils " + result);
                        Gson gson = new Gson();
                        List<BottomSheetItem> items = gson.fromJson(result,
                                new TypeToken<List<BottomSheetItem>>() {
                                }.getType());
                        // The list has to be filled before setData runs, because its "Other" check
                        // iterates over this list.
                        mInsuranceCompanies.addAll(items);
                        setData();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Binds the views and builds the alert-type, kilometre and running-hour lists. It then
     * registers this fragment as click listener and turns the stored devices into vehicle items.
     * The state and company lists are created here empty, and the fetches started earlier add to
     * them.
     */
    private void init(View view) {
        edit_compnyName = view.findViewById(R.id.edit_compnyName);
        tv_MaintenaceValue = view.findViewById(R.id.tv_MaintenaceValue);
        tv_SelectVehicleValue = view.findViewById(R.id.tv_SelectVehicleValue);
        tv_TitleValue = view.findViewById(R.id.tv_TitleValue);
        tv_SelectStateValue = view.findViewById(R.id.tv_SelectStateValue);
        tv_SelectInCompny = view.findViewById(R.id.tv_SelectInCompny);
        ll_startDate = view.findViewById(R.id.ll_startDate);
        tv_StartDateValue = view.findViewById(R.id.tv_StartDateValue);
        ll_EndDate = view.findViewById(R.id.ll_EndDate);
        tv_EndValue = view.findViewById(R.id.tv_EndValue);
        et_MobileNumber = view.findViewById(R.id.et_MobileNumber);
        tv_AfterKm = view.findViewById(R.id.tv_SelectAfterKm);
        tv_SelectRunningHours = view.findViewById(R.id.tv_SelectRunningHours);
        btn_Save = view.findViewById(R.id.btn_Save);
        // Of these types, only "Vehicle Insurance" contains "Insurance". It alone shows the
        // company picker and makes a company required.
        list_Maintance = new ArrayList<String>();
        list_Maintance.add("Vehicle Insurance");
        list_Maintance.add("State Tax");
        list_Maintance.add("Vehicle Fitness");
        list_Maintance.add("All India Permit");
        list_Maintance.add("Pollution");
        list_Maintance.add("Vehicle Servicing");
        list_Maintance.add("GPS Expriy");
        mVehicleList = new ArrayList<BottomSheetItem>();
        mStateList = new ArrayList<>();
        mInsuranceCompanies= new ArrayList<>();
        mKilometerList = new ArrayList<>();
        addKilometer();
        mRunningHoursList = new ArrayList<>();
        addRunningHour();
        tv_SelectInLabel = view.findViewById(R.id.tv_SelectInLabel);
        // onClick tells these views apart by id, so a view registered here also needs a case
        // there.
        tv_MaintenaceValue.setOnClickListener(this);
        tv_SelectVehicleValue.setOnClickListener(this);
        tv_SelectStateValue.setOnClickListener(this);
        tv_SelectInCompny.setOnClickListener(this);
        ll_startDate.setOnClickListener(this);
        ll_EndDate.setOnClickListener(this);
        tv_AfterKm.setOnClickListener(this);
        tv_SelectRunningHours.setOnClickListener(this);
        btn_Save.setOnClickListener(this);
        addDevice();

    }

    /**
     * Copies the edited alert into both the views and the str* fields, so pressing Save with no
     * change resends the stored values. In add mode the item is null and nothing happens.
     */
    private void setData() {
        if (vehicleMaintenanceItem != null) {
            tv_MaintenaceValue.setText(vehicleMaintenanceItem.getTitle());
            // The stored title is the maintenance type string. The "Insurance" substring checks in
            // validation and the pickers later test it.
            strMaintanceType = vehicleMaintenanceItem.getTitle();

            tv_SelectVehicleValue.setText(vehicleMaintenanceItem.getVehicleName());
            // strImei holds the IMEI, not the vehicle name. It is sent as the "imei"
            // parameter, and the vehicle picker (type 1) also stores the item code here.
            strImei = vehicleMaintenanceItem.getImei();
            tv_TitleValue.setText(vehicleMaintenanceItem.getShortName());
            strTitle = vehicleMaintenanceItem.getShortName();
            tv_SelectStateValue.setText(vehicleMaintenanceItem.getState());
            strState = vehicleMaintenanceItem.getState();
            tv_SelectInCompny.setText(vehicleMaintenanceItem.getCompany());
            strCompny = vehicleMaintenanceItem.getCompany();
            // Case-insensitive search of the fetched company names. notContains stays true when
            // the list is empty, so with no companies loaded the stored name is treated as
            // "Other".
            boolean notContains = true;
            for (int i = 0; i < mInsuranceCompanies.size(); i++) {
                if (strCompny.equalsIgnoreCase(mInsuranceCompanies.get(i).getName())) {
                    notContains = false;
                    break;
                }

            }
            // An unlisted company is shown as "Other", with its name placed in the free-text
            // field. Save reads the free text whenever the picker reads "Other", so the stored
            // name is sent back unchanged.
            if (notContains) {
                tv_SelectInCompny.setText("Other");
                strCompny = vehicleMaintenanceItem.getCompany();
                edit_compnyName.setVisibility(View.VISIBLE);
                edit_compnyName.setText(strCompny);
            }

            // dateConvert turns a stored "05-Jan-" followed by a year into that year followed by
            // "-01-05", the same form the date pickers write.
            tv_StartDateValue.setText(dateConvert(vehicleMaintenanceItem.getStartTimeDate()));
            strStartDate = dateConvert(vehicleMaintenanceItem.getStartTimeDate());
            tv_EndValue.setText(dateConvert(vehicleMaintenanceItem.getEndTimeDate()));
            strEndDate = dateConvert(vehicleMaintenanceItem.getEndTimeDate());
            // The numbers become text and go back out as afterKms and afterIgnitionHours. They
            // need not match a code in the fixed lists.
            tv_AfterKm.setText("" + vehicleMaintenanceItem.getAfterKms());
            strKmVal = vehicleMaintenanceItem.getAfterKms() + "";
            tv_SelectRunningHours.setText("" + vehicleMaintenanceItem.getStartIgnitionHours());
            strHour = vehicleMaintenanceItem.getStartIgnitionHours() + "";
            // Non-insurance alerts hide the company label, the picker and the free-text field.
            // This undoes the visibility the "Other" branch may have set.
            if(!vehicleMaintenanceItem.getTitle().contains("Insurance")){
                tv_SelectInLabel.setVisibility(View.GONE);
                tv_SelectInCompny.setVisibility(View.GONE);
                edit_compnyName.setVisibility(View.GONE);
            }


            // The stored mobile list goes back into the field that validation requires to be
            // non-empty.
            et_MobileNumber.setText(vehicleMaintenanceItem.getNotifyMobiles());

        }
    }

    /**
     * This converts a stored "dd-MMM-yyyy" date into the yyyy-MM-dd form the pickers produce. It
     * returns null when parsing fails, which leaves the date unset, so validation then asks for
     * it. MMM is parsed as English month names, whatever the device's locale.
     */
    private String dateConvert(String date) {
        Date mDate = null;
        try {
            mDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(date);
            date = new SimpleDateFormat("yyyy-MM-dd").format(mDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return date;
    }

    /**
     * Running-hour choices: the code is the hour count sent as afterIgnitionHours, and the name is
     * what the sheet shows. A week is 168 = 7 × 24 hours and a month is counted as 720 = 30 × 24.
     * Each later month adds 720, so 3 months is 2160, and the year entry is 8640 = 12 × 720.
     */
    private void addRunningHour() {
        BottomSheetItem bottomSheetItem=  new BottomSheetItem();
        bottomSheetItem.setName("168 Hour(1 Week) ");
        bottomSheetItem.setCode("168");
        mRunningHoursList.add(bottomSheetItem);

        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setName("360 Hour(2 Week) ");
        bottomSheetItem.setCode("360");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("720");
        bottomSheetItem.setName("720 Hour(1 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("1440");
        bottomSheetItem.setName("1440 Hour(2 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("2160");
        bottomSheetItem.setName("2160 Hour(3 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("2880");
        bottomSheetItem.setName("2880 Hour(4 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("3600");
        bottomSheetItem.setName("3600 Hour(5 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("4320");
        bottomSheetItem.setName("4320 Hour(6 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("5040");
        bottomSheetItem.setName("5040 Hour(7 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("5760");
        bottomSheetItem.setName("5760 Hour(8 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("6480");
        bottomSheetItem.setName("6480 Hour(9 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("7200");
        bottomSheetItem.setName("7200 Hour(10 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("7920");
        bottomSheetItem.setName("7920 Hour(11 Month) ");
        mRunningHoursList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("8640");
        bottomSheetItem.setName("8640 Hour(1 Year) ");
        mRunningHoursList.add(bottomSheetItem);
    }

    /**
     * Kilometre choices. Picker type 4 stores the code, such as "1000", in strKmVal, which is sent
     * as afterKms.
     */
    private void addKilometer() {
        BottomSheetItem bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setName("500 Kms");
        bottomSheetItem.setCode("500");
        mKilometerList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("1000");
        bottomSheetItem.setName("1000 Kms");
        mKilometerList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("2000");
        bottomSheetItem.setName("2000 Kms");
        mKilometerList.add(bottomSheetItem);
        bottomSheetItem =  new BottomSheetItem();
        bottomSheetItem.setCode("3000");
        bottomSheetItem.setName("3000 Kms");
        mKilometerList.add(bottomSheetItem);

    }

    /**
     * Adds one vehicle item per stored device, in stored order. The name is the vehicle name and
     * the code is the device's IMEI, which is what the vehicle picker puts into strImei.
     */
    private void addDevice() {
        for (int i = 0; i < mDeviceList.size(); i++) {
            BottomSheetItem bottomSheetItem = new BottomSheetItem();
            bottomSheetItem.setName(mDeviceList.get(i).getVehicleName());
            bottomSheetItem.setCode(mDeviceList.get(i).getImei());
            mVehicleList.add(bottomSheetItem);

        }
    }

    /**
     * Dispatches clicks by view id. The number passed to openBottomSheetCustome comes back in its
     * callback and decides which field the choice fills: 1 vehicle, 2 state, 3 company, 4
     * kilometres, 5 hours.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_MaintenaceValue:
                openBottomSheetMenu(list_Maintance,tv_MaintenaceValue);
                break;
            // isFromAdd, set in onViewCreated, decides between creating and updating.
            case R.id.btn_Save:
                if(isFromAdd){
                    onDataAdd();
                }else {
                    onSendData();
                }
                break;
            case R.id.ll_startDate:
                showStartDatePicker();
                break;
            case R.id.ll_EndDate:
                showEndDatePicker();
                break;
            case  R.id.tv_SelectVehicleValue:
                openBottomSheetCustome(mVehicleList,tv_SelectVehicleValue,1);
                break;
            case R.id.tv_SelectStateValue:
                openBottomSheetCustome(mStateList,tv_SelectStateValue,2);
                break;
            case  R.id.tv_SelectInCompny:
                openBottomSheetCustome(mInsuranceCompanies,tv_SelectInCompny,3);
                break;
            case R.id.tv_SelectAfterKm:
                openBottomSheetCustome(mKilometerList,tv_AfterKm,4);
                break;
            case R.id.tv_SelectRunningHours:
                openBottomSheetCustome(mRunningHoursList,tv_SelectRunningHours,5);
                break;
                default:
                    break;
        }

    }

    /**
     * Sends a new alert. The steps run in a set order: network check, then the "Other" company
     * text, then validation, then the payload. A failed check only shows a toast and nothing is
     * sent, so the user can fix the field and press Save again.
     */
    private void onDataAdd() {
        if (!Utils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
            return;
        }
        // If the picker reads "Other", the typed name is taken before validation. The insurance
        // company check and the payload then use the typed text, so an empty text fails the check.
        // The picker still reads "Other", so a later Save takes the text again.
        if(tv_SelectInCompny.getText().toString().equalsIgnoreCase("Other")){
           strCompny = edit_compnyName.getText().toString();
        }

        // Nothing below runs unless validation passes, and the progress bar is shown only once a
        // request is about to go out.
        if (onAddValidation()){
            progressBar.setVisibility(View.VISIBLE);
            // The account id, email and stored password token of the logged-in user go out as
            // credentials with both save requests.
            String user_id = String.valueOf(userLocalStore.getLoggedInUser().getId());
            Map<String, String> postParam = new HashMap<String, String>();

            postParam.put("email", userLocalStore.getLoggedInUser().getEmail());
            postParam.put("account_id", user_id);
            postParam.put("password_token", userLocalStore.getLoggedInUser().getPassword());

            postParam.put("imei", strImei);
            postParam.put("startdate", strStartDate);
            postParam.put("enddate", strEndDate);
            postParam.put("state", strState);
            // A type other than insurance can leave strCompny null, and in that case an empty
            // string is sent instead.
            if(TextUtils.isEmpty(strCompny)){
                postParam.put("company", "");
            }else {
                postParam.put("company", strCompny);
            }
            // The short name is read from the title text field at send time, not from a stored
            // field.
            postParam.put("shortName", tv_TitleValue.getText().toString());
            postParam.put("afterKms", strKmVal);
            postParam.put("afterIgnitionHours", strHour);
            postParam.put("mobileList", et_MobileNumber.getText().toString());
            postParam.put("title", strMaintanceType);
            // This form collects no email recipients, so emailList goes out empty.
            postParam.put("emailList","");

            ServerRequests serverRequests = new ServerRequests(mainActivity);
            // The callback expects a JSON object with "message" and "error". The message is shown
            // either way, and the screen goes back only when error is false. A non-success status
            // only hides the bar, and a missing key or bad JSON is printed and ignored.
            serverRequests.addMaintenanceData(postParam, new MaintenanceCallBack() {
                @Override
                public void done(int statusCode, String result) {
                    if (Constants.API_SUCCESS == statusCode) {
                        try {
                            JSONObject mObject = new JSONObject(result);
                            String msg = mObject.getString("message");
                            boolean error = mObject.getBoolean("error");
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            if (!error) {
                                getActivity().onBackPressed();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first gap with a toast naming it: vehicle,
     * start date, end date, state, company for insurance, alert type, kilometres, hours, mobile
     * number and title. For example, a form with a vehicle but no start date returns false and
     * shows "Please select start date". Only emptiness is tested.
     */
    private boolean onAddValidation() {
        if (!TextUtils.isEmpty(strImei)) {
            if (!TextUtils.isEmpty(strStartDate)) {
                if(!TextUtils.isEmpty(strEndDate)){
                    if(!TextUtils.isEmpty(strState)){
                        if(hasCompanyIfInsurance()) {
                            if (!TextUtils.isEmpty(strMaintanceType)) {
                                if (!TextUtils.isEmpty(strKmVal)) {
                                    if (!TextUtils.isEmpty(strHour)) {
                                        if (!TextUtils.isEmpty(et_MobileNumber.getText().toString())) {
                                            if (!TextUtils.isEmpty(tv_TitleValue.getText().toString())) {
                                                return true;
                                            }else {
                                                Toast.makeText(getActivity(), "Please Enter Title", Toast.LENGTH_SHORT).show();
                                                return false;
                                            }
                                        }else {
                                            Toast.makeText(getActivity(), "Please Enter Mobile Number", Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Please select alert me after running hours", Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Please select alert me after Kms type", Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                            } else {
                                Toast.makeText(getActivity(), "Please select maintenance alert type", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                        }else {
                            Toast.makeText(getActivity(), "Please select company ", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }else {
                        Toast.makeText(getActivity(), "Please select state  ", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                }else {
                    Toast.makeText(getActivity(), "Please select end date ", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }else {
                Toast.makeText(getActivity(), "Please select start date ", Toast.LENGTH_SHORT).show();
                return false;
            }

        } else {
            Toast.makeText(getActivity(), "Please select vehicle ", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * Runs the same checks in the same order as onAddValidation, for the update path. The only
     * difference is the trailing spaces of the company message.
     */
    private boolean onEditValidation() {
        if (!TextUtils.isEmpty(strImei)) {
            if (!TextUtils.isEmpty(strStartDate)) {
                if(!TextUtils.isEmpty(strEndDate)){
                    if(!TextUtils.isEmpty(strState)){
                        if(hasCompanyIfInsurance()) {
                            if (!TextUtils.isEmpty(strMaintanceType)) {
                                if (!TextUtils.isEmpty(strKmVal)) {
                                    if (!TextUtils.isEmpty(strHour)) {
                                        if (!TextUtils.isEmpty(et_MobileNumber.getText().toString())) {
                                            if (!TextUtils.isEmpty(tv_TitleValue.getText().toString())) {
                                                return true;
                                            }else {
                                                Toast.makeText(getActivity(), "Please Enter Title", Toast.LENGTH_SHORT).show();
                                                return false;
                                            }
                                        }else {
                                            Toast.makeText(getActivity(), "Please Enter Mobile Number", Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Please select alert me after running hours", Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Please select alert me after Kms type", Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                            } else {
                                Toast.makeText(getActivity(), "Please select maintenance alert type", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                        }else {
                            Toast.makeText(getActivity(), "Please select company  ", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }else {
                        Toast.makeText(getActivity(), "Please select state  ", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                }else {
                    Toast.makeText(getActivity(), "Please select end date ", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }else {
                Toast.makeText(getActivity(), "Please select start date ", Toast.LENGTH_SHORT).show();
                return false;
            }

        } else {
            Toast.makeText(getActivity(), "Please select vehicle ", Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * Requires a company only when the type contains "Insurance", and the test is case-sensitive.
     * For example, "Vehicle Insurance" with strCompny empty returns false, while "Pollution"
     * returns true whatever strCompny holds.
     */
    private boolean hasCompanyIfInsurance() {
        // An unselected type is reported by the following validation step
        if(!TextUtils.isEmpty(strMaintanceType) && strMaintanceType.contains("Insurance")){
           if(!TextUtils.isEmpty(strCompny)){
               return true;
           }else {
               return false;
           }
        }else {
            return true;
        }

    }

    /**
     * Updates the alert loaded from the "Object" argument. It follows the same steps as onDataAdd,
     * adds the alert id and an enabled flag, prints the parameters and posts through
     * postMaintenanceData.
     */
    private void onSendData() {

        if (!Utils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
            return;
        }
        // As in onDataAdd, the free-text company replaces a picked "Other" before validation reads
        // strCompny.
        if(tv_SelectInCompny.getText().toString().equalsIgnoreCase("Other")){
            strCompny = edit_compnyName.getText().toString();
        }

        if (onEditValidation()){
            progressBar.setVisibility(View.VISIBLE);
            String user_id = String.valueOf(userLocalStore.getLoggedInUser().getId());
            Map<String, String> postParam = new HashMap<String, String>();

            postParam.put("email", userLocalStore.getLoggedInUser().getEmail());
            postParam.put("account_id", user_id);
            postParam.put("password_token", userLocalStore.getLoggedInUser().getPassword());
            // The id names the alert to update. Update mode relies on the "Object" argument having
            // set vehicleMaintenanceItem.
            postParam.put("id", String.valueOf(vehicleMaintenanceItem.getId()));
            postParam.put("imei", strImei);
            // Saving an edit sends the alert as enabled, and this form has no control to send it
            // disabled.
            postParam.put("enabled", "1");
            postParam.put("startdate", strStartDate);
            postParam.put("enddate", strEndDate);
            postParam.put("state", strState);
            if(TextUtils.isEmpty(strCompny)){
                postParam.put("company", "");
            }else {
                postParam.put("company", strCompny);
            }
            postParam.put("shortName", tv_TitleValue.getText().toString());
            postParam.put("afterKms", strKmVal);
            postParam.put("afterIgnitionHours", strHour);
            postParam.put("mobileList", et_MobileNumber.getText().toString());
            postParam.put("title", strMaintanceType);
            postParam.put("emailList","");
            // Prints each parameter to standard output in HashMap order, which is unspecified.
            for (Map.Entry mapElement : postParam.entrySet()) {
                String key = (String)mapElement.getKey();

                // keep the password token out of the output
                String values = "password_token".equals(key) ? "***" : (String)mapElement.getValue();

                System.out.println(key + " = "
                        + values);

            }

            ServerRequests serverRequests = new ServerRequests(mainActivity);
            // Handles the reply the same way as the add request: a message toast, and a back press
            // when error is false.
            serverRequests.postMaintenanceData(postParam, new MaintenanceCallBack() {
                @Override
                public void done(int statusCode, String result) {
                    if (Constants.API_SUCCESS == statusCode) {
                        try {
                            JSONObject mObject = new JSONObject(result);
                            String msg = mObject.getString("message");
                            boolean error = mObject.getBoolean("error");
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            if (!error) {
                                getActivity().onBackPressed();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Shows a plain string list in a bottom sheet and is used for the alert type. A tap writes the
     * string to the given view and to strMaintanceType, whatever view was passed.
     */
    public void openBottomSheetMenu(ArrayList<String> list_data, TextView mTextview) {
        bottomSheetDialog = new BottomSheetDialog(getActivity());
        // The platform's one-line list item layout shows each string in its text1 view.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, list_data);
        final View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet, null);
        ListView lv_languages = sheetView.findViewById(R.id.lv_languages);
        lv_languages.setAdapter(arrayAdapter);
        lv_languages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mTextview.setText(list_data.get(i));
                strMaintanceType = list_data.get(i);

                // dismiss bottom sheet
                bottomSheetDialog.dismiss();
                // The company row follows the same "Insurance" substring test that validation
                // uses, so it is shown for the type that requires a company. The free-text field's
                // visibility is left as it was.
                if(list_data.get(i).contains("Insurance")){
                    tv_SelectInLabel.setVisibility(View.VISIBLE);
                    tv_SelectInCompny.setVisibility(View.VISIBLE);
                }else {
                    tv_SelectInLabel.setVisibility(View.GONE);
                    tv_SelectInCompny.setVisibility(View.GONE);

                }
            }
        });
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();
    }
    /**
     * Shows BottomSheetItem names in a bottom sheet through BottomSheetAdaptor. The adaptor gets
     * the types number and hands it back with the tapped position. The switch below then stores
     * the code or the name in the matching str* field, and a types value outside 1 to 5 only
     * updates the view text.
     */
    public void openBottomSheetCustome(ArrayList<BottomSheetItem> list_data, TextView mTextview, int types) {
        // Logs each item name to standard output before the sheet opens.
        for (int i = 0;i<list_data.size();i++){
            System.out.println("Name is the " + list_data.get(i).getName());
        }
        bottomSheetDialog = new BottomSheetDialog(getActivity());

        BottomSheetAdaptor  bottomSheetAdaptor = new BottomSheetAdaptor(list_data,getActivity(), new BottomSheetAdaptor.onClickItem() {
            @Override
            public void setOnclickItem(int position,int type) {
                // The view shows the name for every type, even where the code is what gets stored.
                mTextview.setText(list_data.get(position).getName());
                String code = list_data.get(position).getCode();

                // dismiss bottom sheet
                bottomSheetDialog.dismiss();
                switch (type){
                    case 1:
                        strImei = code ;
                        break;
                    case 2:
                        // States and companies store the display name rather than the item code.
                        strState = list_data.get(position).getName();
                        break;
                    case 3:
                        strCompny = list_data.get(position).getName();
                        // Picking "Other", in any letter case, reveals the free-text field. Save
                        // then sees the picker text "Other" and reads that field instead.
                        if(strCompny.equalsIgnoreCase("other")){
                            edit_compnyName.setVisibility(View.VISIBLE);
                        }else {
                            edit_compnyName.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        strKmVal = code;
                        break;
                    case 5:
                        strHour = code;
                        break;
                }

            }
        },types);
        // The same sheet layout as the string picker, with the custom adaptor in its list.
        final View sheetView = getLayoutInflater().inflate(R.layout.layout_bottom_sheet, null);
        ListView lv_languages = sheetView.findViewById(R.id.lv_languages);
        lv_languages.setAdapter(bottomSheetAdaptor);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();
    }
    /**
     * The picked date is built as yyyy-MM-dd, the same pattern dateConvert produces for a stored
     * alert, so both paths send one format. The picker month is 0-based, so month 0 and day 5 end
     * in "-01-05". The local date is reused to hold the year, then the full string.
     */
    public void showStartDatePicker() {
        // The dialog opens on today's date from the default calendar.
        final Calendar mCalendar = Calendar.getInstance();
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog mDatePickerDialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String date = "";
                String yearMonth = "";
                // Shifts the 0-based picker month to 1-based before padding. December arrives as
                // 11 and is written "-12", with no zero added.
                month = month + 1;

                // Each part below 10 gets one leading zero, so day 7 becomes "-07".
                if (year < 10) {
                    date = "0" + year;
                } else {
                    date = "" + year;
                }
                if (month < 10) {
                    yearMonth = date + "-0" + month;
                } else {
                    yearMonth = date + "-" + month;
                }
                if (dayOfMonth < 10) {
                    date = yearMonth + "-0" + dayOfMonth;
                } else {
                    date = yearMonth + "-" + dayOfMonth;
                }

                // The view and strStartDate get the same string, and validation only tests that it
                // is non-empty.
                tv_StartDateValue.setText(date);
                strStartDate = date;
            }
        }, year, month, day);

        mDatePickerDialog.setTitle("Start Date");
        mDatePickerDialog.show();
    }


    /**
     * Built the same way as showStartDatePicker, but it writes the end date view and strEndDate.
     */
    public void showEndDatePicker() {
        final Calendar mCalendar = Calendar.getInstance();
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog mDatePickerDialog = new DatePickerDialog(mainActivity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String date = "";
                        String yearMonth = "";
                        // Same 0-based month shift and zero padding as the start picker, so a pick
                        // of month 0, day 9 ends in "-01-09".
                        month = month + 1;

                        if (year < 10) {
                            date = "0" + year;
                        } else {
                            date = "" + year;
                        }
                        if (month < 10) {
                            yearMonth = date + "-0" + month;
                        } else {
                            yearMonth = date + "-" + month;
                        }
                        if (dayOfMonth < 10) {
                            date = yearMonth + "-0" + dayOfMonth;
                        } else {
                            date = yearMonth + "-" + dayOfMonth;
                        }

                        tv_EndValue.setText(date);
                        strEndDate = date;
                    }
                }, year, month, day);

        mDatePickerDialog.setTitle("End Date");
        mDatePickerDialog.show();


    }

    /**
     * Called because onViewCreated set setHasOptionsMenu(true). It inflates the app_version menu
     * with the activity's inflater rather than the one passed in.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mainActivity.getMenuInflater().inflate(R.menu.app_version, menu);
    }


}
