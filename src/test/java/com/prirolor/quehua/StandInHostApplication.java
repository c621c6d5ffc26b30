package com.prirolor.quehua;

/**
 * The app as the test host starts it: the LeanCloud stand-in is up before the app's own start, so
 * the app's LiveQuery connection finds its server (robolectric.properties names this class).
 */
public class StandInHostApplication extends QueHuaApplication {

    @Override
    public void onCreate() {
        AppTestBase.startServer();
        super.onCreate();
    }
}
