/*
 * Drives LoginActivity through its views and checks the result. A phone number enables the code
 * button, and a six-digit code enables the login button. A correct SMS code from the test server
 * signs in and opens MainActivity. A wrong code is refused, and the login button is re-enabled
 * with its label back. A banned number gets no code. The isBan extra shows a ban toast, and the
 * two links open AgreementActivity with or without isPrivacy. Each test opens its own activity
 * through open.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import cn.leancloud.AVUser;

import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.me.AgreementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


/**
 * Signing in by SMS code, and the checks LoginActivity makes on the way.
 */
public class LoginTest extends AppTestBase {

    private LoginActivity open(Intent intent) {
        // setup runs the whole start-up, so the views are laid out and their listeners attached
        // before the test types into them.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static Button button(LoginActivity login, int id) {
        return login.findViewById(id);
    }

    @Test
    public void signsInWithTheCodeAndOpensMain() {
        LoginActivity login = open(new Intent());
        String phone = newPhoneNumber();
        ((EditText) login.findViewById(R.id.login_phone_number)).setText(phone);
        assertTrue(button(login, R.id.verify_code_button).isEnabled());
        button(login, R.id.verify_code_button).performClick();
        // The code exists only once the click has made the app ask the server for it. The test
        // then reads the code the server recorded for this number and types it in.
        waitFor("the SMS code", () -> server.sentSmsCode(phone) != null);
        ((EditText) login.findViewById(R.id.verify_code_text)).setText(server.sentSmsCode(phone));
        assertTrue(button(login, R.id.login_button).isEnabled());
        button(login, R.id.login_button).performClick();
        waitFor("MainActivity", () -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The signed-in user's phone must be the number that was typed, not just some user.
        assertEquals(phone, AVUser.getCurrentUser().getMobilePhoneNumber());
    }

    @Test
    public void wrongCodeIsRefusedAndTheButtonComesBack() {
        LoginActivity login = open(new Intent());
        ((EditText) login.findViewById(R.id.login_phone_number)).setText(newPhoneNumber());
        ((EditText) login.findViewById(R.id.verify_code_text)).setText("000000");
        button(login, R.id.login_button).performClick();
        // The button is disabled as soon as it is clicked, while the sign-in request is still
        // pending.
        assertFalse(button(login, R.id.login_button).isEnabled());
        waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        // Once the refusal toast arrives, the button is usable again and shows its original label,
        // so a retry is possible.
        assertTrue(button(login, R.id.login_button).isEnabled());
        assertEquals("登录", button(login, R.id.login_button).getText().toString());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void numberAndCodeRules() {
        LoginActivity login = open(new Intent());
        EditText phone = login.findViewById(R.id.login_phone_number);
        EditText code = login.findViewById(R.id.verify_code_text);
        // Each of these must leave the code button disabled: 10 digits, an 11-digit number the
        // rule still refuses, a country prefix, and spaces.
        for (String bad : new String[]{"1381234567", "16012345678", "+8613812345678", "138 1234 5678"}) {
            phone.setText(bad);
            assertFalse(bad, button(login, R.id.verify_code_button).isEnabled());
        }
        // With a valid number the code button works whatever the code field holds. The login
        // button needs exactly six digits: 12345 keeps it off and 123456 turns it on.
        phone.setText("13812345678");
        code.setText("12345");
        assertTrue(button(login, R.id.verify_code_button).isEnabled());
        assertFalse(button(login, R.id.login_button).isEnabled());
        code.setText("123456");
        assertTrue(button(login, R.id.login_button).isEnabled());
    }

    @Test
    public void bannedNumberGetsNoCode() throws Exception {
        String phone = newPhoneNumber();
        JSONObject ban = new JSONObject();
        ban.put("phoneNumber", phone);
        ban.put("isActive", true);
        // The ban ends an hour from now, so it is still in force when the code is asked for.
        ban.put("endTime", date(hoursFromNow(1)));
        rest("POST", "1.1/classes/Shun_Ban", ban);
        LoginActivity login = open(new Intent());
        ((EditText) login.findViewById(R.id.login_phone_number)).setText(phone);
        button(login, R.id.verify_code_button).performClick();
        waitFor("the ban toast", () -> "手机号封禁中".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal happens before any code is requested, so the server has nothing recorded for
        // this number.
        assertNull(server.sentSmsCode(phone));
    }

    @Test
    public void banLogoutShowsTheBanAndLinksOpenTheTexts() {
        LoginActivity login = open(new Intent().putExtra("isBan", true));
        // The ban toast is shown during setup, only because of the isBan extra.
        assertEquals("用户被封禁中.", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.login_ageement).performClick();
        Intent agreement = shadowOf(login).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
        // The user-agreement link opens AgreementActivity with isPrivacy missing or false, and the
        // privacy link sets it to true.
        assertFalse(agreement.getBooleanExtra("isPrivacy", false));
        login.findViewById(R.id.login_privacy_ageement).performClick();
        assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra("isPrivacy", false));
    }
}
