/*
 * Launches the app through TestDriver against the backend replacement and checks which sign-in
 * activity opens and what the loaded configuration holds.
 */
package com.zenredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.view.View;

import com.zenredor.activities.NewLoginActivity;
import com.zenredor.sso.SSOActivity;
import com.zenredor.util.Properties;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started from its launcher against the backend replacement: it loads the configuration
 * and opens the sign-in screen the configuration selects.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void startLoadsTheConfigAndOpensTheNewLoginScreen() {
        // With the backend's default configuration, the launch must end on NewLoginActivity with
        // stored properties, showing the identifier field and keeping the password field hidden.
        Activity login = TestDriver.launch();

        assertTrue(login instanceof NewLoginActivity);
        assertTrue(Properties.hasStoredProperties());
        assertEquals(View.VISIBLE, login.findViewById(R.id.identifier_edit).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.password_edit).getVisibility());
    }

    @Test
    public void configWithSamlSignInOpensTheSsoScreen() {
        // Called before launch, so the configuration the app loads at start already reflects it.
        backend.signIn("sso_saml");

        assertTrue(TestDriver.launch() instanceof SSOActivity);
        assertEquals("saml", Properties.getInstance().getSsoProtocol());
    }
}
