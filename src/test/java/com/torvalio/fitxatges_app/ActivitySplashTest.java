/*
 * Checks that with no stored session, the first activity the splash screen starts is the login
 * screen.
 */
package com.torvalio.fitxatges_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Test
    public void withoutSessionOpensLogin() {
        // setup runs create, start and resume, so a redirect made in any of those steps is already
        // recorded.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
    }
}
