package com.prirolor.quehua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;
import cn.leancloud.session.AVConnectionManager;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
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

    /**
     * Starts the stand-in once, before the first application starts (see StandInHostApplication).
     */
    static void startServer() {
        if (server == null) {
            try {
                serverUrl = LeanCloudStandIn.serverUrlOf("src/main/res/values/settings.xml");
                server = new LeanCloudStandIn(serverUrl);
                server.start("stubs/leancloud/seed.json");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Before
    public void signOut() throws Exception {
        // the app connects to LiveQuery as it starts; the first test lets that finish
        waitFor("the LiveQuery connection", () -> AVConnectionManager.getInstance().isConnectionEstablished());
        // A new process each test: no broadcast receivers left from the screens of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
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
     * An observer for a test to pick the answer it needs.
     */
    protected static class SimpleObserver<T> implements io.reactivex.Observer<T> {
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
        }

        public void onNext(T t) {
        }

        public void onError(Throwable e) {
        }

        public void onComplete() {
        }
    }

    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Makes a change once the app's pending replies (its LiveQuery subscriptions among them) have
     * arrived, then waits for its effect.
     */
    protected static void changeAndWaitFor(String what, BooleanSupplier effect, Step change) throws Exception {
        settle();
        change.run();
        waitFor(what, effect);
    }

    /**
     * Pulls a list down, as a user does to load older items.
     */
    protected static void pullDown(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Runs a step while the cloud can't be reached, as on a network failure.
     */
    protected static void whileUnreachable(Step step) throws Exception {
        server.setUnreachable(true);
        try {
            step.run();
        } finally {
            server.setUnreachable(false);
        }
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
    protected static JSONObject rest(String method, String path, Object body) {
        try {
            return call(method, path, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject call(String method, String path, Object body) throws IOException {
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

    protected static JSONObject date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject value = new JSONObject();
        value.put("__type", "Date");
        value.put("iso", format.format(date));
        return value;
    }

    protected static Date hoursFromNow(double hours) {
        return new Date(new Date().getTime() + (long) (hours * 3600_000));
    }

    protected static JSONObject find(String className, Object where) {
        return rest("GET", "1.1/classes/" + className + "?where=" + URLEncoder.encode(JSON.toJSONString(where), StandardCharsets.UTF_8), null);
    }

    /**
     * Signs a new number in through the SDK, as LoginActivity does, and answers the user's
     * Shun_User as the server holds it.
     */
    protected static JSONObject signIn(String phone) {
        AVUser.logOut();
        JSONObject request = new JSONObject();
        request.put("mobilePhoneNumber", phone);
        rest("POST", "1.1/requestSmsCode", request);
        AVUser.signUpOrLoginByMobilePhoneInBackground(phone, server.sentSmsCode(phone)).subscribe();
        waitFor("sign-in", () -> AVUser.getCurrentUser() != null);
        return shunUserOf(AVUser.getCurrentUser().getObjectId());
    }

    protected static JSONObject shunUserOf(String lcUserId) {
        JSONObject where = new JSONObject();
        where.put("lcUser", pointer("_User", lcUserId));
        return find("Shun_User", where).getJSONArray("results").getJSONObject(0);
    }

    /**
     * Another user, not signed in here, with a complete profile: answers their Shun_User's id.
     */
    protected static String newShunUser(String nickname, int gender) {
        JSONObject lcUser = new JSONObject();
        String phone = newPhoneNumber();
        lcUser.put("username", phone);
        lcUser.put("mobilePhoneNumber", phone);
        String id = shunUserOf(create("_User", lcUser)).getString("objectId");
        JSONObject profile = new JSONObject();
        profile.put("nickname", nickname);
        profile.put("gender", gender);
        profile.put("avatarUrl", serverUrl + "files/avatar-of-" + nickname + ".png");
        rest("PUT", "1.1/classes/Shun_User/" + id, profile);
        return id;
    }

    /**
     * Loads the signed-in user's Shun_User into UserService, as MainActivity does at the start.
     */
    protected static AVObject loadCurrentUser() {
        AVObject[] user = {null};
        UserService.getInstance().getCurrentShunUser(new SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject avObject) {
                user[0] = avObject;
            }
        });
        waitFor("the current user", () -> user[0] != null);
        return user[0];
    }

    protected static String create(String className, JSONObject fields) {
        return rest("POST", "1.1/classes/" + className, fields).getString("objectId");
    }

    protected static JSONObject get(String className, String objectId) {
        return rest("GET", "1.1/classes/" + className + "/" + objectId, null);
    }

    /**
     * The item view at a position of a list, laid out.
     */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static byte[] download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Puts a small PNG into the device's Pictures folder, where the photo picker looks.
     */
    protected static File picture(String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Checks the named pictures in the open picker dialog and presses OK.
     */
    protected static void pickPictures(String... names) {
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<String> wanted = Arrays.asList(names);
        checkBoxes(picker.getWindow().getDecorView(), wanted);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void checkBoxes(View view, List<String> wanted) {
        if (view instanceof CheckBox && wanted.contains(((CheckBox) view).getText().toString())) {
            ((CheckBox) view).setChecked(true);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkBoxes(((ViewGroup) view).getChildAt(i), wanted);
            }
        }
    }

    /**
     * Signs a new user in with a complete profile (nickname, gender, http avatar).
     */
    protected static JSONObject signInProfiled(String nickname, int gender) {
        String phone = newPhoneNumber();
        JSONObject shunUser = signIn(phone);
        JSONObject profile = new JSONObject();
        profile.put("nickname", nickname);
        profile.put("gender", gender);
        profile.put("avatarUrl", serverUrl + "files/avatar-of-" + nickname + ".png");
        rest("PUT", "1.1/classes/Shun_User/" + shunUser.getString("objectId"), profile);
        // signing in again brings the profile copies on _User into the current AVUser
        return signIn(phone);
    }
}
