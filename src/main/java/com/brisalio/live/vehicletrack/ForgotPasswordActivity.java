/*
 * Checks the entered email and posts a password-reset request through ServerRequests. The screen
 * closes when the server confirms, or when the back-to-login link is tapped. The progress bar is
 * shown just before the request and hidden in its callback, so the two always come in pairs per
 * request.
 */
package com.brisalio.live.vehicletrack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Sends a password-reset request for the entered email. The progress bar is hidden once the
 * request ends; a failed request or an unreadable reply shows an error.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    // UI references.
    private Button send_email_sign;
    private TextView txt_back_to_login;
    private AutoCompleteTextView mEmailView;
    private ProgressBar login_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setTitle(getResources().getString(R.string.app_name) + " - Forgot Password");
        // Must run after setContentView, or the view lookups find nothing.
        init();
    }

    private void init() {
        send_email_sign = (Button) findViewById(R.id.send_email_sign);
        txt_back_to_login = (TextView) findViewById(R.id.txt_back_to_login);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        txt_back_to_login.setOnClickListener(this);
        send_email_sign.setOnClickListener(this);
        login_progress = (ProgressBar) findViewById(R.id.login_progress);
    }

    @Override
    public void onClick(View view) {

        // One listener serves both views and switches on the clicked view's id.
        switch (view.getId()) {

            case R.id.send_email_sign:
                // Store values at the time of the request.
                String email = mEmailView.getText().toString().trim();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid email
                if (TextUtils.isEmpty(email)) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    focusView = mEmailView;
                    cancel = true;
                } else if (!isEmailValid(email)) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    cancel = true;
                    focusView = mEmailView;
                }

                if (cancel) {
                    // There was an error; don't send the request and focus the
                    // form field with an error.
                    focusView.requestFocus();

                } else {
                    // Shown only on the path that actually sends a request.
                    login_progress.setVisibility(View.VISIBLE);
                    ServerRequests serverRequest = new ServerRequests(this);
                    serverRequest.forgotPasswordInBackground(email, new MaintenanceCallBack() {
                        @Override
                        public void done(int result, String response) {
                            login_progress.setVisibility(View.GONE);
                            if (result == Constants.API_SUCCESS) {
                                try {
                                    // The response body is JSON, and its "message" field is shown
                                    // to the user. A parse failure is printed and shown as an
                                    // error.
                                    String message = new JSONObject(response).getString("message");
                                    Toast.makeText(ForgotPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                                    // The screen closes only when the message matches this
                                    // confirmation text exactly, ignoring case; any other message
                                    // is toasted and the form stays open for another try.
                                    if (message.equalsIgnoreCase("Reset Password email has been sent to you!")) {
                                        onfinish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(ForgotPasswordActivity.this, "Reset request failed - Server Error!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ForgotPasswordActivity.this, "Reset request failed - Server Error!", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
                break;

            case R.id.txt_back_to_login:
                finish();
                break;
        }
    }

    private boolean isEmailValid(String email) {
        // Any text containing '@' passes; for example "a@" is accepted and "ab" is rejected.
        return email.contains("@");
    }

    private void onfinish() {
        finish();
    }
}
