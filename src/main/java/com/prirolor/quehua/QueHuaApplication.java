/*
 * Sets up the SDK, image loader and realtime connection once per process, then counts started
 * activities to tell when the app as a whole comes to the front or goes to the back. Registration
 * for lifecycle callbacks comes last in onCreate, so the count starts at zero with the first
 * activity. Only the 0→1 and 1→0 changes of the count reach onAppFrontChanged, which broadcasts,
 * records the action and, on coming to the front, checks the current user for a ban record.
 */
package com.prirolor.quehua;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.leancloud.AVOSCloud;
import cn.leancloud.AVObject;
import cn.leancloud.session.AVConnectionManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prirolor.quehua.a_service.UserService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.UUID;

/**
 * Starts LeanCloud (from the settings in res), the image loader and the LiveQuery connection. It
 * follows the app going to the background and back: each change is broadcast to MainActivity as
 * FRONT_BACK_NOTICE and recorded as a user action, and a user found banned on coming back is
 * logged out.
 */
public class QueHuaApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities between onStart and onStop; the app counts as in front while this is
     * above zero.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Comes first because the later steps and every service use the SDK.
        AVOSCloud.initialize(this, getString(R.string.leancloud_app_id), getString(R.string.leancloud_app_key),
                getString(R.string.leancloud_server_url));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // realtime-core looks for a stored subscribe id before the first LiveQuery subscription.
        SharedPreferences keyZone = getSharedPreferences("livequery_keyzone", MODE_PRIVATE);
        // The id is made only when none is stored, so later launches keep the same value.
        if (!keyZone.contains("subscribeId")) {
            keyZone.edit().putString("subscribeId", UUID.randomUUID().toString()).apply();
        }
        AVConnectionManager.getInstance().startConnection();
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Called only when the started count crosses zero, so it runs once per change and never twice
     * in a row for the same state.
     */
    private void onAppFrontChanged(boolean isAppFront) {
        Intent intent = new Intent("com.prirolor.quehua.FRONT_BACK_NOTICE");
        intent.putExtra("isAppFront", isAppFront);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The action code tells front from back: 30001 when coming to the front, 30002 when going
        // to the back.
        UserService.getInstance().submitUserAction(isAppFront ? 30001 : 30002);
        if (isAppFront) {
            // Logout happens only for an emitted record; if the lookup emits none or fails, the
            // session is left as it is.
            UserService.getInstance().getCurrentUserBanRecord(new Observer<AVObject>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(AVObject record) {
                    UserService.getInstance().logout(QueHuaApplication.this, true);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old count, so only the first start (0 → 1) reports the
        // front. Moving between screens starts the new activity before the old one stops, so the
        // count goes 1 → 2 → 1 and nothing is reported.
        if (startedActivities++ == 0) {
            onAppFrontChanged(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new count, so only the stop that brings it back to 0 reports
        // the back.
        if (--startedActivities == 0) {
            onAppFrontChanged(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
