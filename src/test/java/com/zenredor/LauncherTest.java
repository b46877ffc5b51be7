package com.zenredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenredor.activities.NewLoginActivity;
import com.zenredor.sso.SSOActivity;
import com.zenredor.util.Properties;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        Intent next = launch();

        assertEquals(NewLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Properties.hasStoredProperties());
        ActivityController<NewLoginActivity> login = Robolectric.buildActivity(NewLoginActivity.class, next).setup();
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.identifier_edit).getVisibility());
        assertEquals(View.GONE, login.get().findViewById(R.id.password_edit).getVisibility());
        login.pause().stop().destroy();
    }

    @Test
    public void configWithSamlSignInOpensTheSsoScreen() {
        backend.signIn("sso_saml");

        Intent next = launch();

        assertEquals(SSOActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("saml", Properties.getInstance().getSsoProtocol());
    }

    /**
     * Starts the launcher and waits until it opens the next screen; returns that screen's intent.
     */
    private Intent launch() {
        ActivityController<DeeplinkingHandlerActivity> launcher = Robolectric.buildActivity(DeeplinkingHandlerActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(launcher.get()).peekNextStartedActivity() == null) {
            if (System.currentTimeMillis() > end) fail("the launcher opened no screen");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        launcher.pause().stop().destroy();
        return shadowOf(launcher.get()).getNextStartedActivity();
    }
}
