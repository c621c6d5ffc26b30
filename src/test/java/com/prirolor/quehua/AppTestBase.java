package com.prirolor.quehua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.leancloud.AVUser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.a_service.ChatService;
import com.prirolor.quehua.a_service.GroupService;
import com.prirolor.quehua.a_service.PoiService;
import com.prirolor.quehua.a_service.UserService;

import leancloud.standin.LeanCloudStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the LeanCloud stand-in, started once for all tests.
 * Each test signs in a user of its own, so tests share no rows but the seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static LeanCloudStandIn server;
    protected static String serverUrl;
    private static final AtomicInteger phones = new AtomicInteger((int) (System.nanoTime() % 1000000));

    @Before
    public void startServerAndSignOut() throws Exception {
        if (server == null) {
            serverUrl = LeanCloudStandIn.serverUrlOf("src/main/res/values/settings.xml");
            server = new LeanCloudStandIn(serverUrl);
            server.start("stubs/leancloud/seed.json");
        }
        AVUser.logOut();
        UserService.getInstance().reset();
        ChatService.getInstance().reset();
        GroupService.getInstance().reset();
        PoiService.getInstance().reset();
    }

    /**
     * Lets the main looper run until the condition holds, or fails after ten seconds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets pending replies arrive for a while, for checks that something did not happen.
     */
    protected static void settle() {
        long end = System.nanoTime() + 500_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String newPhoneNumber() {
        return String.format("139%08d", phones.incrementAndGet() % 100000000);
    }

    /**
     * One REST call to the stand-in, as a test's own data set-up and check.
     */
    protected static JSONObject rest(String method, String path, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path.replaceFirst("^/", "")).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return JSON.parseObject(bytes.toString("UTF-8"));
    }

    protected static JSONObject pointer(String className, String objectId) {
        JSONObject pointer = new JSONObject();
        pointer.put("__type", "Pointer");
        pointer.put("className", className);
        pointer.put("objectId", objectId);
        return pointer;
    }

    protected static JSONObject find(String className, Object where) throws IOException {
        return rest("GET", "1.1/classes/" + className + "?where=" + java.net.URLEncoder.encode(JSON.toJSONString(where), "UTF-8"), null);
    }

    /**
     * Signs a new number in through the SDK, as LoginActivity does, and answers the user's
     * Shun_User as the server holds it.
     */
    protected static JSONObject signIn(String phone) throws IOException {
        JSONObject request = new JSONObject();
        request.put("mobilePhoneNumber", phone);
        rest("POST", "1.1/requestSmsCode", request);
        AVUser.signUpOrLoginByMobilePhoneInBackground(phone, server.sentSmsCode(phone)).subscribe();
        waitFor("sign-in", () -> AVUser.getCurrentUser() != null);
        return shunUserOf(AVUser.getCurrentUser().getObjectId());
    }

    protected static JSONObject shunUserOf(String lcUserId) throws IOException {
        JSONObject where = new JSONObject();
        where.put("lcUser", pointer("_User", lcUserId));
        return find("Shun_User", where).getJSONArray("results").getJSONObject(0);
    }

    /**
     * Signs a new user in with a complete profile (nickname, gender, http avatar).
     */
    protected static JSONObject signInProfiled(String nickname, int gender) throws IOException {
        JSONObject shunUser = signIn(newPhoneNumber());
        JSONObject profile = new JSONObject();
        profile.put("nickname", nickname);
        profile.put("gender", gender);
        profile.put("avatarUrl", serverUrl + "files/avatar-of-" + nickname + ".png");
        rest("PUT", "1.1/classes/Shun_User/" + shunUser.getString("objectId"), profile);
        return shunUserOf(AVUser.getCurrentUser().getObjectId());
    }
}
