package com.brisalio.live.vehicletrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Sign-in screen. A successful login stores the returned user, marks it logged in and opens
 * HomeActivity; an error reply shows the server's message and stays here.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    // UI references.
    private Button email_sign_in_button;
    private TextView txt_forgot_password;
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private ProgressBar login_progress;
    UserLocalStore userLocalStore = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userLocalStore = new UserLocalStore(this);
        init();
    }

    private void init() {
        email_sign_in_button = (Button) findViewById(R.id.email_sign_in_button);
        txt_forgot_password = (TextView) findViewById(R.id.txt_forgot_password);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);

        txt_forgot_password.setOnClickListener(this);
        email_sign_in_button.setOnClickListener(this);
        login_progress = (ProgressBar) findViewById(R.id.login_progress);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.email_sign_in_button:
                // Store values at the time of the login attempt.
                String email = mEmailView.getText().toString().trim();
                String password = mPasswordView.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // The password is checked first, so when both fields fail the focus ends on the
                // email field above it.
                if (TextUtils.isEmpty(password)) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                    focusView = mPasswordView;
                    cancel = true;
                }

                // Check for a valid email
                if (TextUtils.isEmpty(email)) {
                    mEmailView.setError(getString(R.string.error_field_required));
                    focusView = mEmailView;
                    cancel = true;
                } else if (!isEmailValid(email)) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    focusView = mEmailView;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the form field with an
                    // error.
                    focusView.requestFocus();

                } else {
                    login_progress.setVisibility(View.VISIBLE);
                    ServerRequests serverRequest = new ServerRequests(this);
                    serverRequest.fetchUserDataInBackground(new User(email, password, 0), new GetUserCallback() {
                        @Override
                        public void done(User returnedUser) {
                            login_progress.setVisibility(View.GONE);
                            if (returnedUser.isApiResult()) {
                                // An error reply: show the server's message and stay here.
                                Toast.makeText(LoginActivity.this, returnedUser.getApiMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                userLocalStore.storeUserData(returnedUser);
                                userLocalStore.setUserLoggedIn(true);
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                }
                break;

            case R.id.txt_forgot_password:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
        }
    }

    private boolean isEmailValid(String email) {
        // The only check is that "@" appears somewhere.
        return email.contains("@");
    }
}
