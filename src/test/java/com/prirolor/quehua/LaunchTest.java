/*
 * Runs CheckLoginActivity in four states and checks where it sends the user each time. With no
 * sign-in it starts LoginActivity and passes the isBan extra along. After signIn with a fresh
 * number it starts QuickProfileActivity, and after signInProfiled it starts MainActivity. With the
 * server unreachable it shows a toast and finishes. Each state builds on the one before, so the
 * order of the steps matters.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * CheckLoginActivity routes by sign-in and profile.
 */
public class LaunchTest extends AppTestBase {

    @Test
    public void routesByUserAndProfile() throws Exception {
        // This first launch comes before any sign-in in the test, and the routing is read straight
        // after create, with no wait.
        CheckLoginActivity launcher = Robolectric.buildActivity(CheckLoginActivity.class,
                new Intent().putExtra("isBan", true)).create().get();
        Intent login = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The extra only reaches LoginActivity if the launcher copies it from its own intent.
        assertEquals(true, login.getBooleanExtra("isBan", false));

        signIn(newPhoneNumber());
        CheckLoginActivity second = Robolectric.buildActivity(CheckLoginActivity.class).create().get();
        // Once someone is signed in, the started activity is only read after the launcher begins
        // finishing.
        waitFor("routing", () -> second.isFinishing());
        assertEquals(QuickProfileActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        signInProfiled("小林", 1);
        CheckLoginActivity third = Robolectric.buildActivity(CheckLoginActivity.class).create().get();
        waitFor("routing", () -> third.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());

        // a profile that can't be fetched is told, and the launcher closes
        whileUnreachable(() -> {
            CheckLoginActivity offline = Robolectric.buildActivity(CheckLoginActivity.class).create().get();
            // Here the launcher closes without starting anything, so the toast is the only sign of
            // the failure.
            waitFor("closing", () -> offline.isFinishing());
            assertEquals("加载失败，请检查网络", ShadowToast.getTextOfLatestToast());
        });
    }
}
