/*
 * Shows a fixed version label plus the brand and contact details of the account the user belongs
 * to. Admins and super admins see their own profile, and every other user sees their manager's.
 * onViewCreated wires four contact buttons, requests that profile in the background and loads the
 * brand logo. When the request answers, setProfileDetails fills the text views and the _email and
 * _mobile fields that the buttons read; until then those fields are empty strings, so an early tap
 * builds its intent with empty values. onActivityCreated relies on mainActivity, which
 * onViewCreated sets earlier in the fragment lifecycle.
 */
package com.brisalio.live.vehicletrack;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class AppVersionFragment extends Fragment {
    private HomeActivity mainActivity;
    ImageButton add_contactBtn,send_emailBtn,phoneBtn,whatsappBtn;
    UserLocalStore userLocalStore = null;
    TextView brandName,email,mobile,brandWebsite;
    /**
     * Values read by the button handlers. setProfileDetails is the only code that changes _email
     * and _mobile, while _countrycode stays "91" and is prefixed to the number for WhatsApp.
     */
    String _email="",_mobile="",_countrycode="91";

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("App Version");
        setHasOptionsMenu(true);
        // The cast throws ClassCastException unless the host activity is a HomeActivity;
        // mainActivity then serves Glide, toasts, the options menu and the fab.
        mainActivity = (HomeActivity) getActivity();
        userLocalStore = new UserLocalStore(mainActivity);
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle("");
        }
        ((TextView)view.findViewById(R.id.app_version)).setText("Version RouteWatch-3.0");

        brandName=view.findViewById(R.id.brandName);
        email=view.findViewById(R.id.email);
        mobile=view.findViewById(R.id.mobile);
        brandWebsite=view.findViewById(R.id.brandWebsite);

        whatsappBtn=(ImageButton)view.findViewById(R.id.whatsapp);
        whatsappBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // Country code and number are joined with no separator, so "91" and a stored
                    // number "12345" give "9112345"; before the profile loads, only "91" is sent.
                    sendIntent.setData(Uri.parse("https://wa.me/"+_countrycode+_mobile + "?text=Hi, "));
                    startActivity(sendIntent);

                } catch(Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Unable to Open WhatsApp.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        send_emailBtn=(ImageButton)view.findViewById(R.id.send_email);
        send_emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subject holds the logged-in user's name with their mobile in parentheses, so
                // name A and mobile 123 give "GPS Query from A(123)"; the chooser offers every app
                // that handles message/rfc822.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                // Declare the e-mail MIME type
                emailIntent.setType("message/rfc822");

                // Set up recipient
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{_email});

                // Populate the subject line
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GPS Query from " + userLocalStore.getLoggedInUser().getName() + "("+userLocalStore.getLoggedInUser().getMobile()+")");

                // Populate the body
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                // Send the Intent
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });

        phoneBtn=(ImageButton)view.findViewById(R.id.phone);
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callAdminNumber();
            }
        });

        add_contactBtn=(ImageButton)view.findViewById(R.id.add_contact);
        add_contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the contacts app prefilled with the profile's email and number as work
                // entries and with the brand name shown on screen; EXTRA_FORCE_CREATE makes it
                // create a new contact instead of offering an existing one to edit.
                Intent addContact = new Intent(Intent.ACTION_INSERT_OR_EDIT, Uri.parse("tel:"+_mobile));
                addContact.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);

                addContact.putExtra(ContactsContract.Intents.Insert.EMAIL, _email).
                        putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);

                if(brandName!=null){
                    addContact.putExtra(ContactsContract.Intents.Insert.NAME, brandName.getText().toString());
                }

                addContact.putExtra(ContactsContract.Intents.Insert.PHONE, _mobile).
                        putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                addContact.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                startActivity(addContact);
            }
        });

        ImageView brandImage = (ImageView)view.findViewById(R.id.brandImage);
        User userCredentials=new User();
        // An admin or super admin flag equal to 1 selects the user's own id; anyone else gets the
        // manager's profile, whose id is parsed from managerId.
        if(userLocalStore.getLoggedInUser().isAdmin==1||userLocalStore.getLoggedInUser().isSuperAdmin==1){
            userCredentials.setId(userLocalStore.getLoggedInUser().id);
        }else{
            userCredentials.setId(Integer.valueOf(userLocalStore.getLoggedInUser().managerId));
        }
        ServerRequests serverRequest = new ServerRequests(getActivity());
        serverRequest.fetchUserProfileInBackground(userCredentials, new GetUserCallback() {
            @Override
            public void done(User returnedUser) {
                // Returns early for a null user, or when isApiResult is false and the API message
                // is empty. After that, a true isApiResult only toasts the message, and only a
                // false one with a non-empty message fills the profile fields.
                if (returnedUser == null || !returnedUser.isApiResult() && returnedUser.getApiMessage().isEmpty())
                    return;

                if (returnedUser != null && returnedUser.isApiResult()) {
                    // Show the API message
                    Toast.makeText(mainActivity, returnedUser.getApiMessage(), Toast.LENGTH_SHORT).show();
                } else if (returnedUser != null && !returnedUser.isApiResult()) {
                    setProfileDetails(returnedUser);
                }
            }
        });

        AppVersionFragment.this.clearGlideCaches();
        RequestOptions requestOptions = new RequestOptions().fitCenter().override(512, 512);
        // The logo URL ends with the same id used for the profile request plus ".png", so id 42
        // gives LOGO_URL followed by "42.png".
        if (userLocalStore.getLoggedInUser().isAdmin==1||userLocalStore.getLoggedInUser().isSuperAdmin==1){
            Glide.with(mainActivity).load(Constants.LOGO_URL+userLocalStore.getLoggedInUser().getId()+".png").apply(requestOptions).into(brandImage);
        }else{
            Glide.with(mainActivity).load(Constants.LOGO_URL+userLocalStore.getLoggedInUser().getManagerId()+".png").apply(requestOptions).into(brandImage);
        }
    }

    /**
     * Copies the profile into the text views and into _email and _mobile for the buttons. An empty
     * website hides its view, and nothing here shows it again. A null user only blanks three text
     * fields and keeps the previous _email and _mobile.
     */
    public void setProfileDetails(User returnedUser){
        if (returnedUser != null) {
            brandName.setText(returnedUser.getBrandName());
            email.setText(returnedUser.getEmail());
            mobile.setText(returnedUser.getMobile());
            if(!returnedUser.getBrandWebsite().isEmpty()){
                brandWebsite.setText(returnedUser.getBrandWebsite());
            }else{
                brandWebsite.setVisibility(View.GONE);
            }
            _email=returnedUser.getEmail();
            _mobile=returnedUser.getMobile();
        }else{
            brandName.setText("");
            email.setText("");
            mobile.setText("");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_version,container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps this fragment object, with its loaded _email and _mobile,
        // across configuration changes such as rotation.
        setRetainInstance(true);
        mainActivity.fab.hide();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mainActivity.getMenuInflater().inflate(R.menu.app_version, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about_us) {
            startActivity(new Intent(mainActivity, AboutUsActivity.class));
            return true;
        }
        if (id == R.id.action_help) {
            startActivity(new Intent(mainActivity, HelpActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Glide requires clearMemory on the main thread and clearDiskCache off it. So the first is
     * posted with zero delay to a Handler on the calling thread's looper, running after the
     * current main-thread work, and the second runs on AsyncTask's shared executor. Neither is
     * awaited.
     */
    public void  clearGlideCaches(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Glide.get(mainActivity).clearMemory();
            }
        }, 0);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Glide.get(mainActivity).clearDiskCache();
            }
        });
    }

    public void callAdminNumber() {
        Context context=getContext();
        if(context==null){
            Toast.makeText(getContext(), "Unable to process! Context not found!", Toast.LENGTH_SHORT).show();
            return;
        }

        // From Android 6.0 CALL_PHONE is a runtime permission, so the call is placed only if it is
        // already granted; otherwise a toast asks for it, and no permission request is made here.
        // Older versions grant it at install, so the number is dialled directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Set calling permission for app!", Toast.LENGTH_SHORT).show();
            } else {
                // Calling Here
                if ((_mobile != null) && (_mobile.length() > 0)) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Uri.encode escapes characters such as '#' or spaces so they stay part of the
                    // number, and FLAG_ACTIVITY_NEW_TASK keeps the start valid even from a
                    // non-activity context.
                    intent.setData(Uri.parse("tel:" + Uri.encode(_mobile)));
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "Empty Phone number! ", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if ((_mobile != null) && (_mobile.length() > 0)) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("tel:" + Uri.encode(_mobile)));
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Empty Phone number! ", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
