/*
 * Shows one editable card per alert in a RecyclerView, with a search filter over alert titles.
 * Rows are bound from mFilteredList, which starts as the same list as mAlertList and is replaced
 * by each filter result. A card's Save button writes the edited mobiles, data value and channel
 * flags into that row's Alert and passes it to ServerRequests.updateAlertInBackground. The active
 * and WhatsApp switches each send a small Alert holding only the new state. Replies arrive through
 * GetAlertsCallBack, which toasts the message UserLocalStore kept from the reply and clears it; a
 * failed toggle puts its switch back.
 */
package com.brisalio.live.vehicletrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Alert;

import java.util.ArrayList;

/**
 * Implements Filterable so a search box can narrow the rows; getFilter builds a new Filter on each
 * call.
 */
public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.ViewHolder> implements Filterable {

    private static final String TAG = "AlertsAdapter";
    private Context mContext;
    /**
     * The full list passed in by the caller; the filter always searches this one, never
     * mFilteredList, so widening a query brings rows back.
     */
    private ArrayList<Alert> mAlertList;
    /**
     * The list the rows show and that adapter positions index into. It is the caller's list until
     * a non-empty query replaces it with a new list, and an empty query points it back at
     * mAlertList.
     */
    private ArrayList<Alert> mFilteredList;

    /**
     * Supplies the logged-in user's mobile as the default notify number and holds the message from
     * the last API reply, which each callback shows and then resets to empty.
     */
    UserLocalStore userLocalStore = null;

    public AlertsAdapter(Context context, ArrayList<Alert> alertList) {
        this.mContext = context;
        this.mAlertList = alertList;
        // No copy is made, so both fields refer to the caller's list object until a filter
        // publishes a different one.
        this.mFilteredList = mAlertList;

        this.userLocalStore = new UserLocalStore(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card to the parent itself; the
        // parent is still passed so the card's layout params are read.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_alert_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // The click listeners below capture this bind-time position and look the alert up again in
        // mFilteredList when they fire. The server callbacks update the bound alert itself, since
        // a filter may have changed the list before the reply comes.
        final Alert alert = mFilteredList.get(position);

        viewHolder.tv_shortName.setText(mFilteredList.get(position).getAlertTitle());

        // Any casing of "yes" counts as active, such as "Yes" or "YES"; every other value shows
        // the switch off.
        if (mFilteredList.get(position).getIsActive().equalsIgnoreCase("yes")) {
            viewHolder.switch_isactive.setChecked(true);
            viewHolder.switch_isactive.setText(mContext.getResources().getString(R.string.enabled));
        } else {
            viewHolder.switch_isactive.setChecked(false);
            viewHolder.switch_isactive.setText(mContext.getResources().getString(R.string.disabled));
        }


        // WhatsApp, like the four channel checkboxes below, shows on only for the value 1; 0 or
        // any other number shows it off.
        if (alert.getWhatsapp() == 1) {
            viewHolder.switch_whatsapp.setChecked(true);
            viewHolder.switch_whatsapp.setText(mContext.getResources().getString(R.string.whatsapp_enabled));
        } else {
            viewHolder.switch_whatsapp.setChecked(false);
            viewHolder.switch_whatsapp.setText(mContext.getResources().getString(R.string.whatsapp_disabled));
        }

        // Only the "over_speed", "idle_time" and "ac_misuse" short names show the numeric field,
        // each with its own label; the names are matched case-insensitively.
        if (mFilteredList.get(position).getShortName().equalsIgnoreCase("over_speed")) {
            viewHolder.tv_dataValue.setVisibility(View.VISIBLE);
            viewHolder.tv_dataValueLabel.setVisibility(View.VISIBLE);

            // Concatenating with "" turns the number into text for the EditText, so 80 becomes
            // "80".
            viewHolder.tv_dataValue.setText(mFilteredList.get(position).getDataValue() + "");

            viewHolder.tv_dataValueLabel.setText(mContext.getResources().getString(R.string.data_value_title_overspeed));
        } else if (mFilteredList.get(position).getShortName().equalsIgnoreCase("idle_time")) {
            viewHolder.tv_dataValue.setVisibility(View.VISIBLE);
            viewHolder.tv_dataValueLabel.setVisibility(View.VISIBLE);

            viewHolder.tv_dataValue.setText(mFilteredList.get(position).getDataValue() + "");

            viewHolder.tv_dataValueLabel.setText(mContext.getResources().getString(R.string.data_value_title_idle_time));
        } else if (mFilteredList.get(position).getShortName().equalsIgnoreCase("ac_misuse")) {
            viewHolder.tv_dataValue.setVisibility(View.VISIBLE);
            viewHolder.tv_dataValueLabel.setVisibility(View.VISIBLE);

            viewHolder.tv_dataValue.setText(mFilteredList.get(position).getDataValue() + "");

            viewHolder.tv_dataValueLabel.setText(mContext.getResources().getString(R.string.data_value_title_ac_misuse_time));
        } else {
            // Other alerts hide the field with INVISIBLE, which keeps its space in the card, yet
            // still get their stored data value as text, so the Save handler has that value to
            // parse.
            viewHolder.tv_dataValue.setVisibility(View.INVISIBLE);
            viewHolder.tv_dataValueLabel.setVisibility(View.INVISIBLE);
            viewHolder.tv_dataValue.setText(mFilteredList.get(position).getDataValue() + "");
        }


        // An empty notify list falls back to the logged-in user's mobile; a null one skips the
        // test and goes to setText as it is. Save stores whatever the field shows, so the fallback
        // number is then saved as the alert's notify mobile.
        if (mFilteredList.get(position).getNotifyMobiles() != null && mFilteredList.get(position).getNotifyMobiles().isEmpty())
            viewHolder.tv_mobile.setText(userLocalStore.getLoggedInUser().getMobile());
        else
            viewHolder.tv_mobile.setText(mFilteredList.get(position).getNotifyMobiles());


        if (alert.getPush() == 1) {
            viewHolder.chk_push.setChecked(true);
        } else {
            viewHolder.chk_push.setChecked(false);
        }
        if (alert.getEmail() == 1) {
            viewHolder.chk_email.setChecked(true);
        } else {
            viewHolder.chk_email.setChecked(false);
        }
        if (alert.getSms() == 1) {
            viewHolder.chk_sms.setChecked(true);
        } else {
            viewHolder.chk_sms.setChecked(false);
        }
        if (alert.getCall() == 1) {
            viewHolder.chk_call.setChecked(true);
        } else {
            viewHolder.chk_call.setChecked(false);
        }


        // Each bind installs a new listener in place of the old one, so a recycled card's button
        // acts only on the row it now shows.
        viewHolder.btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // This is the list's own Alert object, not a copy, so the edits below change the
                // row model in place before the request goes out and stay whatever the server
                // answers.
                final Alert updatedAlert = mFilteredList.get(position);
                updatedAlert.setNotifyMobiles(viewHolder.tv_mobile.getText().toString());
                // Integer.valueOf throws NumberFormatException on empty or non-numeric text, so
                // nothing is sent until the field holds a whole number.
                try {
                    updatedAlert.setDataValue(Integer.valueOf(viewHolder.tv_dataValue.getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(mContext, "Please enter " + viewHolder.tv_dataValueLabel.getText(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each ticked checkbox becomes 1 and each unticked one 0, the same encoding the
                // bind step reads back.
                if (viewHolder.chk_sms.isChecked()) {
                    updatedAlert.setSms(1);
                } else {
                    updatedAlert.setSms(0);
                }
                if (viewHolder.chk_email.isChecked()) {
                    updatedAlert.setEmail(1);
                } else {
                    updatedAlert.setEmail(0);
                }
                if (viewHolder.chk_push.isChecked()) {
                    updatedAlert.setPush(1);
                } else {
                    updatedAlert.setPush(0);
                }
                if (viewHolder.chk_call.isChecked()) {
                    updatedAlert.setCall(1);
                } else {
                    updatedAlert.setCall(0);
                }
                // Save passes the whole row Alert, including fields the card never shows, whereas
                // the switches build a new Alert holding only a few fields.
                ServerRequests serverRequests = new ServerRequests(mContext);
                serverRequests.updateAlertInBackground(updatedAlert, new GetAlertsCallBack() {
                    @Override
                    public void done(int retCode) {
                        viewHolder.showProgress(false);
                        if (retCode == Constants.API_SUCCESS) {
                            Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                            userLocalStore.setLastApiMessage("");
                        } else {
                            Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                            userLocalStore.setLastApiMessage("");
                        }
                    }
                });

            }
        });

        viewHolder.switch_isactive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });

        // A click listener fires only on user taps, so the setChecked calls that undo a failed
        // change do not trigger it and no second request is sent. When onClick runs the switch
        // already holds its new state, so isChecked() is the state being requested.
        viewHolder.switch_isactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.switch_isactive.isChecked()) {
                    viewHolder.showProgress(true);
                    // Only id, imei, the new active state and short name are set on this object;
                    // the row's other settings are left unset.
                    Alert updatedAlert = new Alert();
                    updatedAlert.setId(mFilteredList.get(position).getId());
                    updatedAlert.setImei(mFilteredList.get(position).getImei());
                    updatedAlert.setIsActive("Yes");
                    updatedAlert.setShortName(mFilteredList.get(position).getShortName());
                    ServerRequests serverRequests = new ServerRequests(mContext);
                    serverRequests.enableDisableAlertInBackground(updatedAlert, new GetAlertsCallBack() {
                        @Override
                        public void done(int retCode) {
                            viewHolder.showProgress(false);
                            // The model is set to "Yes" only when retCode is 1; otherwise the
                            // switch goes back and the message is shown.
                            if (retCode == Constants.API_SUCCESS) {
                                viewHolder.switch_isactive.setText(mContext.getResources().getString(R.string.enabled));

                                Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                userLocalStore.setLastApiMessage("");
                                alert.setIsActive("Yes");
                            } else {
                                // Undoes the tap: the switch returns to off, and since the label
                                // changes only on success it still reads disabled.
                                viewHolder.switch_isactive.setChecked(false);
                                Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                userLocalStore.setLastApiMessage("");
                            }
                        }
                    });

                } else {
                    viewHolder.showProgress(true);
                    Alert updatedAlert = new Alert();
                    updatedAlert.setId(mFilteredList.get(position).getId());
                    updatedAlert.setImei(mFilteredList.get(position).getImei());
                    updatedAlert.setIsActive("No");
                    updatedAlert.setShortName(mFilteredList.get(position).getShortName());
                    ServerRequests serverRequests = new ServerRequests(mContext);
                    serverRequests.enableDisableAlertInBackground(updatedAlert, new GetAlertsCallBack() {
                        @Override
                        public void done(int retCode) {
                            viewHolder.showProgress(false);
                            // The model is set to "No" only when retCode is 1; otherwise the
                            // switch goes back and the message is shown.
                            if (retCode == Constants.API_SUCCESS) {
                                viewHolder.switch_isactive.setText(mContext.getResources().getString(R.string.disabled));
                                Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                userLocalStore.setLastApiMessage("");
                                alert.setIsActive("No");

                            } else {
                                // Back to on; the label was never changed, so it still reads
                                // enabled.
                                viewHolder.switch_isactive.setChecked(true);
                                Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                userLocalStore.setLastApiMessage("");
                            }
                        }
                    });
                }

            }
        });
        // Uses the same request, reply and revert steps as the active switch, but sends the
        // WhatsApp flag as 1 or 0 through enableDisableWhatsappInBackground.
        viewHolder.switch_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.switch_whatsapp.isChecked()) {
                    viewHolder.showProgress(true);
                    Alert updatedAlert = new Alert();
                    updatedAlert.setId(mFilteredList.get(position).getId());
                    updatedAlert.setImei(mFilteredList.get(position).getImei());
                    updatedAlert.setWhatsapp(1);
                    updatedAlert.setShortName(mFilteredList.get(position).getShortName());
                    ServerRequests serverRequests = new ServerRequests(mContext);
                    serverRequests.enableDisableWhatsappInBackground(updatedAlert, new GetAlertsCallBack() {
                        @Override
                        public void done(int retCode) {
                            viewHolder.showProgress(false);
                            if (retCode == Constants.API_SUCCESS) {
                                viewHolder.switch_whatsapp.setText(mContext.getResources().getString(R.string.whatsapp_enabled));

                                Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                userLocalStore.setLastApiMessage("");
                                // Writing 1 into the bound model keeps the switch on when the row
                                // is bound again, for example after scrolling away and back,
                                // because binding reads getWhatsapp().
                                alert.setWhatsapp(1);
                            } else {
                                viewHolder.switch_whatsapp.setChecked(false);
                                Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                userLocalStore.setLastApiMessage("");
                            }
                        }
                    });

                } else {
                    viewHolder.showProgress(true);
                    Alert updatedAlert = new Alert();
                    updatedAlert.setId(mFilteredList.get(position).getId());
                    updatedAlert.setImei(mFilteredList.get(position).getImei());
                    updatedAlert.setWhatsapp(0);
                    updatedAlert.setShortName(mFilteredList.get(position).getShortName());
                    ServerRequests serverRequests = new ServerRequests(mContext);
                    serverRequests.enableDisableWhatsappInBackground(updatedAlert, new GetAlertsCallBack() {
                        @Override
                        public void done(int retCode) {
                            viewHolder.showProgress(false);
                            if (retCode == Constants.API_SUCCESS) {
                                viewHolder.switch_whatsapp.setText(mContext.getResources().getString(R.string.whatsapp_disabled));
                                Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                userLocalStore.setLastApiMessage("");
                                alert.setWhatsapp(0);

                            } else {
                                viewHolder.switch_whatsapp.setChecked(true);
                                Toast.makeText(mContext, userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                userLocalStore.setLastApiMessage("");
                            }
                        }
                    });
                }

            }
        });


    }


    @Override
    public int getItemCount() {
        // Reports no rows when the list is null, as it is when the caller passed null.
        if (mFilteredList != null)
            return mFilteredList.size();
        else return 0;
    }

    /**
     * Holds one card's views, looked up once and reused across binds; it is an inner class so
     * showProgress can read mContext.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View mProgressView;
        private EditText tv_dataValue;
        private EditText tv_mobile;
        private TextView tv_shortName;
        private TextView tv_dataValueLabel;
        private Switch switch_isactive;
        private Switch switch_whatsapp;
        private Button btn_save;

        private CheckBox chk_sms;
        private CheckBox chk_email;
        private CheckBox chk_push;
        private CheckBox chk_call;

        private CheckBox chk_mon;
        private CheckBox chk_tue;
        private CheckBox chk_wed;
        private CheckBox chk_thu;
        private CheckBox chk_fri;
        private CheckBox chk_sat;
        private CheckBox chk_sun;

        private EditText tv_timestart1;
        private EditText tv_timestart2;
        private EditText tv_timeend1;
        private EditText tv_timeend2;
        private EditText tv_emails;


        public ViewHolder(View itemView) {
            super(itemView);
            tv_shortName = (TextView) itemView.findViewById(R.id.tv_shortName);
            tv_dataValueLabel = (TextView) itemView.findViewById(R.id.tv_dataValueLabel);
            tv_dataValue = (EditText) itemView.findViewById(R.id.tv_dataValue);
            tv_mobile = (EditText) itemView.findViewById(R.id.tv_mobile);

            switch_isactive = (Switch) itemView.findViewById(R.id.is_active);
            switch_whatsapp = (Switch) itemView.findViewById(R.id.whatsapp);

            btn_save = (Button) itemView.findViewById(R.id.btn_save);

            chk_sms = (CheckBox) itemView.findViewById(R.id.chk_sms);
            chk_email = (CheckBox) itemView.findViewById(R.id.chk_email);
            chk_push = (CheckBox) itemView.findViewById(R.id.chk_push);
            chk_call = (CheckBox) itemView.findViewById(R.id.chk_call);

            // The card's progress overlay, turned on by the switch handlers and off by every
            // server callback.
            mProgressView = itemView.findViewById(R.id.card_progress_bar);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        private void showProgress(final boolean show) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            }
        }
    }


    @Override
    public Filter getFilter() {

        // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
        // mFilteredList is assigned only in publishResults, so rows never see a list the
        // RecyclerView has not been told of.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // Matching ignores case because both query and title are lowercased with the
                // default locale, so "speed" and "SPEED" both match a title "Over Speed".
                String charString = charSequence.toString().toLowerCase();

                ArrayList<Alert> result;
                // An empty query returns mAlertList itself, not a copy, which makes mFilteredList
                // share the caller's list again.
                if (charString.isEmpty()) {
                    result = mAlertList;
                } else {

                    ArrayList<Alert> filteredList = new ArrayList<>();

                    for (Alert alert : mAlertList) {

                        // Substring match anywhere in the title, so the query "idle" keeps a title
                        // "Vehicle Idle Alert"; a null title would throw here.
                        if (alert.getAlertTitle().toLowerCase().contains(charString)) {
                            filteredList.add(alert);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The unchecked cast holds because performFiltering only stores an
                // ArrayList<Alert> in values. notifyDataSetChanged rebinds every visible row
                // against the new list, which also installs listeners for the new positions.
                mFilteredList = (ArrayList<Alert>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


}
