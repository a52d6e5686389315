package com.brisalio.live.vehicletrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** Plays the host's part for tests and the start: the server stand-in, the main looper, and starting activities. */
final class AppHost {
    static final String EMAIL = "fleet.demo@example.com";
    static final String PASSWORD = "Fleet@2024";

    private AppHost() {
    }

    /** Starts the tracking-server stand-in (once) and seeds it afresh. */
    static void startServer() {
        TrackingServer.start();
        TrackingServer.reset();
    }

    /** Runs the main looper until the condition holds, for up to thirty seconds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T launch(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /** Waits for the app to start an activity, then starts it as Android would (system requests, such as for permissions, are passed over). */
    static <T extends Activity> T launchNext(Class<T> expected) {
        Intent intent = nextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            do {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        return next[0];
    }

    /** Signs in through LoginActivity's own form and opens the HomeActivity that it starts. */
    static HomeActivity signIn() {
        startServer();
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return launchNext(HomeActivity.class);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String waitForToast() {
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first TextView in the tree under root (root included) that reads text, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Selects the drawer item as a tap on it would (callers wait for what it opens). */
    static void selectDrawerItem(HomeActivity home, int id) {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    /** The toolbar's item, once the screen's menu is on the toolbar. */
    static MenuItem toolbarItem(HomeActivity home, int id) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        idleUntil(() -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    /** Waits for the toolbar's item, selects it as a tap would, runs the looper once, and returns the item. */
    static MenuItem tapToolbarItem(HomeActivity home, int id) {
        MenuItem item = toolbarItem(home, id);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idleUntil(() -> true);
        return item;
    }

    /** Sets the date picker that is showing to the day and presses OK. */
    static void pickDate(LocalDate day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
    }
}
