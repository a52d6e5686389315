/*
 * Robolectric tests of sign-in and account flows against TrackingServer, started in setUp: splash
 * routing with and without a stored user, login, password reset, logout after an FCM token
 * refresh, and password change. Screens are opened with AppHost.launch, and the activity a screen
 * starts is taken with AppHost.launchNext, so the order of those calls follows the app's own
 * navigation. Each test checks its outcome in up to three places: the toast text, UserLocalStore,
 * and the server's own state such as its account, its list of reset requests and its logged-in
 * flag.
 */
package com.brisalio.live.vehicletrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        // No sign-in here, unlike the report tests: each test decides whether a user exists.
        AppHost.startServer();
    }

    @Test
    public void splashWithoutUserOpensLogin() {
        AppHost.launch(SplashActivity.class);
        LoginActivity login = AppHost.launchNext(LoginActivity.class);
        // With no stored user the email field starts empty.
        assertEquals("", AppHost.text(login.getWindow().getDecorView(), R.id.email));
    }

    @Test
    public void splashWithUserShowsBrandFetchesDevicesAndOpensHome() {
        AppHost.signIn();
        UserLocalStore store = new UserLocalStore(RuntimeEnvironment.getApplication());
        // Clears the stored devices so the check below proves the splash fetched them again.
        store.saveJsonStringDevices("[]");
        SplashActivity splash = AppHost.launch(SplashActivity.class);
        // The splash shows the stored user's brand name before moving on.
        assertEquals(store.getLoggedInUser().getBrandName(), AppHost.text(splash.getWindow().getDecorView(), R.id.company_name));
        AppHost.launchNext(HomeActivity.class);
        // The fetch also records when the last request was made.
        assertTrue(store.getLastApiHitTime() > 0);
        assertTrue(store.getJsonStringDevices().contains("358735070000011"));
    }

    @Test
    public void loginWithRightPasswordStoresUserAndOpensHome() {
        HomeActivity home = AppHost.signIn();
        UserLocalStore store = new UserLocalStore(home);
        assertTrue(store.getUserLoggedIn());
        // The stored user keeps the server's token in its password field, not the typed password.
        assertEquals(TrackingServer.account().token, store.getLoggedInUser().getPassword());
    }

    @Test
    public void loginWithWrongPasswordShowsServerMessageAndStays() {
        LoginActivity login = AppHost.launch(LoginActivity.class);
        AppHost.type(login, R.id.email, AppHost.EMAIL);
        AppHost.type(login, R.id.password, "wrong");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The toast shows the server's refusal text.
        assertEquals("Invalid Password", AppHost.waitForToast());
        assertFalse(new UserLocalStore(login).getUserLoggedIn());
        // No activity was started, so the login screen stays.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordForKnownEmailToastsAndReturnsToLogin() {
        LoginActivity login = AppHost.launch(LoginActivity.class);
        login.findViewById(R.id.txt_forgot_password).performClick();
        ForgotPasswordActivity forgot = AppHost.launchNext(ForgotPasswordActivity.class);
        AppHost.type(forgot, R.id.email, AppHost.EMAIL);
        forgot.findViewById(R.id.send_email_sign).performClick();
        assertEquals("Reset Password email has been sent to you!", AppHost.waitForToast());
        // Finishing the reset screen returns to the login screen beneath it.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordChecksEmailBeforeAnyRequest() {
        ForgotPasswordActivity forgot = AppHost.launch(ForgotPasswordActivity.class);
        forgot.findViewById(R.id.send_email_sign).performClick();
        EditText email = forgot.findViewById(R.id.email);
        // An empty field is refused with the required-field error.
        assertEquals(forgot.getString(R.string.error_field_required), email.getError().toString());
        AppHost.type(forgot, R.id.email, "nobody");
        forgot.findViewById(R.id.send_email_sign).performClick();
        // Text without the shape of an address gets the invalid-email error.
        assertEquals(forgot.getString(R.string.error_invalid_email), email.getError().toString());
        // Neither refusal shows the spinner.
        assertFalse(forgot.findViewById(R.id.login_progress).isShown());
        AppHost.type(forgot, R.id.email, "nobody@example.com");
        forgot.findViewById(R.id.send_email_sign).performClick();
        assertEquals("Email address is not registered with us!", AppHost.waitForToast());
        assertFalse(forgot.isFinishing());
        // The server records no reset for the unregistered address.
        assertTrue(TrackingServer.passwordResetRequests().isEmpty());
    }

    @Test
    public void loginAndPasswordResetWhileServerIsDownShowAnErrorAndStopTheSpinner() {
        // Every request made from here on fails as a server error.
        TrackingServer.setDown(true);
        LoginActivity login = AppHost.launch(LoginActivity.class);
        AppHost.type(login, R.id.email, AppHost.EMAIL);
        AppHost.type(login, R.id.password, AppHost.PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Login failed - Server Error!", AppHost.waitForToast());
        // The spinner is hidden again after the failure.
        assertFalse(login.findViewById(R.id.login_progress).isShown());
        assertFalse(new UserLocalStore(login).getUserLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());

        ForgotPasswordActivity forgot = AppHost.launch(ForgotPasswordActivity.class);
        AppHost.type(forgot, R.id.email, AppHost.EMAIL);
        forgot.findViewById(R.id.send_email_sign).performClick();
        AppHost.idleUntil(() -> ShadowToast.showedToast("Reset request failed - Server Error!"));
        assertFalse(forgot.findViewById(R.id.login_progress).isShown());
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void plusAddressedEmailLoadsVehiclesAndReportsAndResetsPassword() {
        String email = "fleet+demo@example.com";
        // The server account takes an address with a plus, so login, device fetch, reports and
        // reset all use it.
        TrackingServer.account().email = email;
        LoginActivity login = AppHost.launch(LoginActivity.class);
        AppHost.type(login, R.id.email, email);
        AppHost.type(login, R.id.password, AppHost.PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        HomeActivity home = AppHost.launchNext(HomeActivity.class);
        UserLocalStore store = new UserLocalStore(home);
        AppHost.idleUntil(() -> store.getJsonStringDevices().contains("358735070000011"));
        AppHost.selectDrawerItem(home, R.id.nav_distance_summary);
        // Opening the daily report fills the stored report events for this account.
        AppHost.idleUntil(() -> !store.getJsonStringDailyReportEvents().isEmpty());

        ForgotPasswordActivity forgot = AppHost.launch(ForgotPasswordActivity.class);
        AppHost.type(forgot, R.id.email, email);
        forgot.findViewById(R.id.send_email_sign).performClick();
        AppHost.idleUntil(() -> ShadowToast.showedToast("Reset Password email has been sent to you!"));
        // Exactly one reset, recorded with the plus address intact.
        assertEquals(List.of(email), TrackingServer.passwordResetRequests());
    }

    @Test
    public void logoutAfterTokenRefreshClearsStoreAndOpensLoginOnce() {
        HomeActivity home = AppHost.signIn();
        UserLocalStore store = new UserLocalStore(home);
        // The FCM key is stored only after sign-in registers it.
        AppHost.idleUntil(() -> store.getFcmKey() != null);
        FirebaseInstanceId.getInstance().rotateToken();
        // The service is created and its refresh callback called directly after the token changes.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        AppHost.selectDrawerItem(home, R.id.nav_logout);
        // Logout opens the login screen and finishes home.
        AppHost.launchNext(LoginActivity.class);
        assertTrue(home.isFinishing());
        // The server's logged-in flag is cleared by the logout request.
        AppHost.idleUntil(() -> !TrackingServer.isLoggedIn());
        assertFalse(store.getUserLoggedIn());
        // Nothing else was started, so the login screen opened once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppHost.launch(SplashActivity.class);
        // With the store cleared, the splash now routes to login.
        AppHost.launchNext(LoginActivity.class);
    }

    @Test
    public void passwordChangePostsGoodPairAndRefusesMismatch() {
        HomeActivity home = AppHost.signIn();
        fillPasswordDialog(home, "NewPass1", "Other");
        // fillPasswordDialog has already waited for a toast, so it can be read at once.
        assertEquals("Password and Confirm Password does not match!", ShadowToast.getTextOfLatestToast());
        // The server password is still the seeded one after the mismatch.
        assertEquals("Fleet@2024", TrackingServer.account().password);

        fillPasswordDialog(home, "NewPass1", "NewPass1");
        // Only the matching pair reaches the server.
        AppHost.idleUntil(() -> "NewPass1".equals(TrackingServer.account().password));
        UserLocalStore store = new UserLocalStore(home);
        // The toast shows the message the app stored from the change reply.
        AppHost.idleUntil(() -> ShadowToast.showedToast(store.getLastApiMessage()));
    }

    private static void fillPasswordDialog(HomeActivity home, String password, String confirm) {
        AppHost.selectDrawerItem(home, R.id.nav_password_reset);
        // The drawer item opens the password dialog, which is the latest dialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_new_password)).setText(password);
        ((TextView) dialog.findViewById(R.id.et_new_password_confirm)).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns only once some toast has been shown.
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
