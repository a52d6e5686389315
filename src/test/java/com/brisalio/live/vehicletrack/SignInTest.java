package com.brisalio.live.vehicletrack;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @Test
    public void splashWithoutUserOpensLogin() {
        AppHost.launch(SplashActivity.class);
        LoginActivity login = AppHost.launchNext(LoginActivity.class);
        assertEquals("", AppHost.text(login.getWindow().getDecorView(), R.id.email));
    }

    @Test
    public void loginWithRightPasswordOpensHome() {
        HomeActivity home = AppHost.signIn();
        UserLocalStore store = new UserLocalStore(home);
        assertEquals(true, store.getUserLoggedIn());
        assertEquals(AppHost.EMAIL, store.getLoggedInUser().getEmail());
    }
}
