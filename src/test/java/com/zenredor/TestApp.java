package com.zenredor;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app as the tests run it (robolectric.properties names it): App itself, and after each test the
 * answers still on their way are let in and the screens left open are ended, so that none of them
 * reaches the next test's fresh app.
 */
public class TestApp extends App implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Answers are let in first, while this test's screens are still there to take them, and
        // only then are the screens ended.
        TestDriver.letAnswersArrive();
        TestDriver.closeAll();
    }
}
