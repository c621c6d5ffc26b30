/*
 * Signs in a new phone-number user and drives the quick profile screen against the test server.
 * Finishing with only a nickname is refused with a toast. After an avatar upload and a gender
 * choice, a second finish closes the screen, starts MainActivity and leaves the profile stored on
 * the user record.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * A new user's first profile.
 */
public class QuickProfileTest extends AppTestBase {

    @Test
    public void newUserSetsAvatarNameAndGender() throws Exception {
        JSONObject me = signIn(newPhoneNumber());
        QuickProfileActivity profile = Robolectric.buildActivity(QuickProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.quick_profile_name)).setText("新 朋友");
        profile.findViewById(R.id.quick_profile_finish).performClick();
        assertEquals("请设置头像、昵称和性别", ShadowToast.getTextOfLatestToast());

        picture("me.png");
        profile.findViewById(R.id.quick_profile_avatar).performClick();
        pickPictures("me.png");
        // The upload runs in the background, so the test polls the stored Shun_User record until
        // it has an avatarUrl before finishing.
        waitFor("the avatar", () -> get("Shun_User", me.getString("objectId")).getString("avatarUrl") != null);
        ((RadioButton) profile.findViewById(R.id.quick_profile_girl)).setChecked(true);
        profile.findViewById(R.id.quick_profile_finish).performClick();
        waitFor("MainActivity", profile::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        JSONObject saved = get("Shun_User", me.getString("objectId"));
        // The name was typed as "新 朋友"; the stored nickname has the blank removed.
        assertEquals("新朋友", saved.getString("nickname"));
        // Choosing the girl button is stored as gender 0.
        assertEquals(0, saved.getIntValue("gender"));
        assertTrue(saved.getString("avatarUrl").startsWith("http"));
    }
}
