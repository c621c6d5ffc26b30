/*
 * Checks MainActivity's tab bar, its unread badges and its behaviour when it goes to the
 * background and comes back. Tab clicks switch to a single visible fragment and recolour the tab
 * labels. Server-side inserts and updates reach the app as local broadcasts, which listen records
 * in broadcasts. A front notice makes the app reload both unread counts into the tab badges. A
 * background-and-back round records user actions, and when a ban is active it signs the user out
 * and relaunches CheckLoginActivity. Steps inside each test depend on the state the earlier steps
 * left behind.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;
import cn.leancloud.AVUser;

import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.group.GroupFragment;
import com.prirolor.quehua.yo.YoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The main tabs, their badges, LiveQuery refreshes and going to the background and back.
 */
public class MainActivityTest extends AppTestBase {

    /**
     * Holds the action of every local broadcast caught by the receivers from listen, in the order
     * they arrive. The wait conditions look for a given action in this list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private void listen(Context context, String action) {
        // Every call adds a new receiver for the one action, and each receiver records into the
        // same list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(action));
    }

    @Test
    public void tabsSwitchFragmentsAndHighlight() throws Exception {
        signInProfiled("阿青", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView groupTab = main.findViewById(R.id.add_tv);
        TextView yoTab = main.findViewById(R.id.yo_tv);
        // Before any click the group tab is the highlighted one. Highlight is #FF9300 and plain is
        // #666666.
        assertEquals(Color.parseColor("#FF9300"), groupTab.getCurrentTextColor());
        main.findViewById(R.id.tabbar_yo_layout).performClick();
        settle();
        assertEquals(Color.parseColor("#FF9300"), yoTab.getCurrentTextColor());
        assertEquals(Color.parseColor("#666666"), groupTab.getCurrentTextColor());
        List<Fragment> shown = new ArrayList<>();
        // Only visible fragments are counted, since the fragment manager may still hold hidden
        // ones from other tabs.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown.add(fragment);
            }
        }
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof YoFragment);
        main.findViewById(R.id.tabbar_add_layout).performClick();
        settle();
        // Going back to the group tab must reuse its fragment rather than add a second
        // GroupFragment.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof GroupFragment).count());
    }

    @Test
    public void unreadCountsShowAsBadgesAndLiveQueryRefreshes() throws Exception {
        JSONObject other = signInProfiled("阿黑", 0);
        // The second signInProfiled leaves me as the signed-in user, and other only serves as the
        // chat partner below.
        JSONObject me = signInProfiled("阿白", 1);
        // as after the quick profile: it has loaded the user, and the app is in front before the main screen starts
        ActivityController<QuickProfileActivity> quickProfile = Robolectric.buildActivity(QuickProfileActivity.class).setup();
        loadCurrentUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The quick profile is torn down only after MainActivity is set up, so the app never
        // counts as having gone to the background in between.
        quickProfile.pause().stop().destroy();
        MainActivity main = controller.get();
        listen(main, "com.prirolor.quehua.CONV_DID_UPDATE");
        listen(main, "com.prirolor.quehua.GROUP_USER_DID_UPDATE");
        JSONObject membership = new JSONObject();
        membership.put("user", pointer("Shun_User", me.getString("objectId")));
        membership.put("group", pointer("Shun_Group", "5f1a00000000000000000022"));
        // A one-slot array lets the lambda store the new membership's objectId for the later
        // update and delete.
        String[] membershipId = {null};
        // The third argument makes the change, and the second is the condition that must come to
        // hold afterwards.
        changeAndWaitFor("the membership event", () -> broadcasts.contains("com.prirolor.quehua.GROUP_USER_DID_UPDATE"),
                () -> membershipId[0] = rest("POST", "1.1/classes/Shun_GroupUser", membership).getString("objectId"));

        // the subscriptions are renewed after the background and still deliver
        controller.pause().stop();
        // After the restart, the test clears broadcasts so an event already received cannot
        // satisfy the next waits.
        controller.restart().resume();
        broadcasts.clear();
        changeAndWaitFor("the conversation event", () -> broadcasts.contains("com.prirolor.quehua.CONV_DID_UPDATE"), () -> {
            JSONObject conversation = new JSONObject();
            conversation.put("user1", pointer("Shun_User", other.getString("objectId")));
            // me is user2, so user2UnreadCount is my unread count. That makes 3 the number the
            // chat badge should show later.
            conversation.put("user2", pointer("Shun_User", me.getString("objectId")));
            conversation.put("user2UnreadCount", 3);
            conversation.put("user1UnreadCount", 0);
            conversation.put("lastMessage", "在吗");
            // deadTime is set five hours ahead, so the conversation is not expired while the test
            // runs.
            conversation.put("deadTime", date(hoursFromNow(5)));
            rest("POST", "1.1/classes/Shun_ChatConversation", conversation);
        });
        changeAndWaitFor("the membership update", () -> broadcasts.contains("com.prirolor.quehua.GROUP_USER_DID_UPDATE"), () -> {
            JSONObject unread = new JSONObject();
            // The update sets the membership's unread count to 2, the value the group badge is
            // expected to show.
            unread.put("unreadCount", 2);
            rest("PUT", "1.1/classes/Shun_GroupUser/" + membershipId[0], unread);
        });

        // coming back to the front reloads both counts
        BGABadgeLinearLayout chatTab = main.findViewById(R.id.tabbar_chat_container);
        BGABadgeLinearLayout groupTab = main.findViewById(R.id.tabbar_group_container);
        // Sending the front notice with isAppFront true makes both counts reload, and each badge
        // appears once its count is loaded.
        changeAndWaitFor("both badges", () -> chatTab.isShowBadge() && groupTab.isShowBadge(), () ->
                LocalBroadcastManager.getInstance(main).sendBroadcast(
                        new Intent("com.prirolor.quehua.FRONT_BACK_NOTICE").putExtra("isAppFront", true)));
        assertEquals("3", chatTab.getBadgeViewHelper().getBadgeText());
        assertEquals("2", groupTab.getBadgeViewHelper().getBadgeText());
        // Removes the membership row made earlier in this test.
        rest("DELETE", "1.1/classes/Shun_GroupUser/" + membershipId[0], null);
    }

    @Test
    public void backgroundAndBackRecordsActionsAndLogsOutABannedUser() throws Exception {
        JSONObject me = signInProfiled("阿灰", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // One background-and-back round must leave exactly two user actions for this user, with
        // ids 30001 and 30002.
        controller.pause().stop();
        controller.restart().resume();
        JSONObject where = new JSONObject();
        where.put("userId", me.getString("objectId"));
        // The actions are written asynchronously, so the count is waited for before the ids are
        // checked.
        waitFor("both user actions", () -> actions(where).size() == 2);
        assertTrue(actions(where).contains(30001));
        assertTrue(actions(where).contains(30002));

        JSONObject ban = new JSONObject();
        ban.put("user", me.getString("objectId"));
        ban.put("isActive", true);
        // A ban tied to the user, not the phone number, that lasts 24 hours, so it is in force at
        // the next return.
        ban.put("endTime", date(hoursFromNow(24)));
        rest("POST", "1.1/classes/Shun_Ban", ban);
        controller.pause().stop();
        // This second round finds the ban. It signs the user out and relaunches the app from the
        // application context, which is why the application's shadow is read.
        controller.restart().resume();
        waitFor("the logout", () -> AVUser.getCurrentUser() == null);
        Intent relaunch = shadowOf(controller.get().getApplication()).getNextStartedActivity();
        assertEquals(CheckLoginActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("isBan", false));
        // The app's cached Shun user is cleared along with the signed-in user.
        assertNull(com.prirolor.quehua.a_service.UserService.getInstance().getCurrentShunUser());
    }

    /**
     * Queries Shun_UserAction with the given where clause and collects the actionId of each
     * result, keeping duplicates.
     */
    private static List<Integer> actions(JSONObject where) {
        List<Integer> ids = new ArrayList<>();
        try {
            for (Object action : find("Shun_UserAction", where).getJSONArray("results")) {
                ids.add(((JSONObject) action).getInteger("actionId"));
            }
        } catch (Exception e) {
            // Any failure of the query becomes an AssertionError that carries the cause, so the
            // test fails with the reason attached.
            throw new AssertionError(e);
        }
        return ids;
    }
}
