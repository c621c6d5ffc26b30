/*
 * Tests the group screens under Robolectric against the LeanCloud server started by AppTestBase.
 * Each test writes its groups, memberships and messages by REST through the small helpers at the
 * top, then opens MainActivity or a group activity with a GroupModel loaded through GroupService.
 * It drives views by clicks, touches and text, and checks both the screen and the rows the server
 * then holds. The tests cover the ordered group list with unread badge, join-code search, paged
 * chat with sending, live and image messages, push-to-talk rounds and token errors, group info
 * edits, and an owner removing members.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.leancloud.AVObject;

import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.GroupService;
import com.prirolor.quehua.group.GroupFragment;
import com.prirolor.quehua.group.GroupInfoActivity;
import com.prirolor.quehua.group.GroupMembersActivity;
import com.prirolor.quehua.group.GroupMessageActivity;
import com.prirolor.quehua.group.GroupSearchActivity;
import com.prirolor.quehua.group.SettingGroupNameActivity;
import com.prirolor.quehua.group.SettingGroupNoticeActivity;
import com.prirolor.quehua.me.UserActivity;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The group list, joining by code, group chat, push-to-talk, group info and members.
 */
public class GroupTest extends AppTestBase {

    /**
     * The join code is the first six characters of a random UUID. The owner pointer is set only
     * when ownerId is not null, so null gives an ownerless group that a member can claim. Type 3
     * is the value the private switch later writes.
     */
    private static String newGroup(String name, String ownerId, int type) throws Exception {
        JSONObject group = new JSONObject();
        group.put("name", name);
        group.put("notice", name + "的公告");
        group.put("joinCode", UUID.randomUUID().toString().substring(0, 6));
        group.put("type", type);
        if (ownerId != null) {
            group.put("owner", pointer("Shun_User", ownerId));
        }
        return create("Shun_Group", group);
    }

    /**
     * Every membership gets role 3; the returned membership id lets a test read that row's
     * unreadCount or groupName later.
     */
    private static String join(String userId, String groupId) throws Exception {
        JSONObject membership = new JSONObject();
        membership.put("user", pointer("Shun_User", userId));
        membership.put("group", pointer("Shun_Group", groupId));
        membership.put("role", 3);
        return create("Shun_GroupUser", membership);
    }

    /**
     * A text message (type 1) written by REST as if sent by userId, so the app learns of it only
     * through its own queries or live updates.
     */
    private static String say(String userId, String groupId, String text) throws Exception {
        JSONObject message = new JSONObject();
        message.put("group", pointer("Shun_Group", groupId));
        message.put("fromUser", pointer("Shun_User", userId));
        message.put("type", 1);
        message.put("text", text);
        return create("Shun_GroupMessage", message);
    }

    private static List<JSONObject> memberships(String groupId) throws Exception {
        JSONObject where = new JSONObject();
        where.put("group", pointer("Shun_Group", groupId));
        return find("Shun_GroupUser", where).getJSONArray("results").toJavaList(JSONObject.class);
    }

    /**
     * GroupModel is what the group activities take as the serializable "group" extra.
     */
    private static GroupModel groupModel(String groupId) {
        GroupModel[] group = {null};
        GroupService.getInstance().loadGroup(groupId, new SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject avObject) {
                group[0] = new GroupModel(avObject);
            }
        });
        waitFor("the group", () -> group[0] != null);
        return group[0];
    }

    /**
     * Fills UserService with the signed-in user first, since no MainActivity runs before this chat
     * screen.
     */
    private static ActivityController<GroupMessageActivity> openChat(String groupId) {
        loadCurrentUser();
        Intent intent = new Intent().putExtra("group", groupModel(groupId));
        return Robolectric.buildActivity(GroupMessageActivity.class, intent).setup();
    }

    @Test
    public void groupListShowsNewestFirstWithUnreadCounts() throws Exception {
        JSONObject me = signInProfiled("组员甲", 1);
        String other = newShunUser("组员乙", 0);
        String early = newGroup("早群", null, 1);
        String late = newGroup("晚群", null, 1);
        for (String group : new String[]{early, late}) {
            join(me.getString("objectId"), group);
            join(other, group);
        }
        // a group without messages is timed by its last update, before the messages below
        join(me.getString("objectId"), newGroup("静群", null, 1));
        // The short sleeps give the group update and the two messages distinct times, so the
        // expected order late, early, quiet is fixed.
        Thread.sleep(5);
        say(other, early, "早上好");
        Thread.sleep(5);
        say(other, late, "晚上好");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GroupFragment fragment = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            fragment = f instanceof GroupFragment ? (GroupFragment) f : fragment;
        }
        RecyclerView list = fragment.getView().findViewById(R.id.group_recycler);
        waitFor("the three groups", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("晚群", text(row(list, 0), R.id.group_item_name));
        assertEquals("晚上好", text(row(list, 0), R.id.group_item_last_message));
        assertEquals("早群", text(row(list, 1), R.id.group_item_name));
        assertEquals("静群", text(row(list, 2), R.id.group_item_name));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.no_group_tips).getVisibility());
        // Two unread messages are expected: one from the other member in each of the two shared
        // groups.
        assertEquals("2", ((cn.bingoogolapple.badgeview.BGABadgeLinearLayout) main.findViewById(R.id.tabbar_group_container))
                .getBadgeViewHelper().getBadgeText());

        row(list, 0).performClick();
        // getNextStartedActivity consumes the intent, so the search click below is checked against
        // the next started activity.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(late, ((GroupModel) chat.getSerializableExtra("group")).getObjectId());
        fragment.getView().findViewById(R.id.group_search_entry).performClick();
        assertEquals(GroupSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void joinCodeFindsTheGroupAndJoins() throws Exception {
        JSONObject me = signInProfiled("新人", 1);
        GroupSearchActivity search = Robolectric.buildActivity(GroupSearchActivity.class).setup().get();
        EditText code = search.findViewById(R.id.group_search_edit_text);
        Button searchButton = search.findViewById(R.id.group_search_button);
        // The search button starts disabled while the code field is empty.
        assertFalse(searchButton.isEnabled());
        code.setText("no-such-code");
        searchButton.performClick();
        waitFor("the miss", () -> "没有找到该群组".equals(ShadowToast.getTextOfLatestToast()));

        // Join code 1001 belongs to a group in the seeded data, whose name and owner the next
        // assertions check.
        code.setText("1001");
        searchButton.performClick();
        View result = search.findViewById(R.id.search_result_container);
        waitFor("the result", () -> result.getVisibility() == View.VISIBLE);
        assertEquals("群组名称:读书会", text(search.getWindow().getDecorView(), R.id.seach_result_group_name));
        assertEquals("群主:老周", text(search.getWindow().getDecorView(), R.id.seach_result_group_owner));
        search.findViewById(R.id.join_button).performClick();
        waitFor("joining", search::isFinishing);
        boolean joined = false;
        for (JSONObject membership : memberships("5f1a00000000000000000021")) {
            // ORs over all memberships, so the order of the results does not matter.
            joined |= membership.getJSONObject("user").getString("objectId").equals(me.getString("objectId"));
        }
        assertTrue(joined);
    }

    @Test
    public void groupChatPagesSendsAndReceives() throws Exception {
        JSONObject me = signInProfiled("聊天甲", 1);
        String other = newShunUser("聊天乙", 0);
        String group = newGroup("闲聊群", null, 3);
        join(me.getString("objectId"), group);
        String otherMembership = join(other, group);
        // history: 22 messages a minute apart, then one ten minutes later
        long start = new Date().getTime() - 60 * 60_000;
        for (int i = 0; i < 23; i++) {
            JSONObject message = new JSONObject();
            // importObject keeps the given objectId, createdAt and updatedAt, which a REST create
            // would set itself; the id is 24 characters.
            message.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            message.put("group", pointer("Shun_Group", group));
            message.put("fromUser", pointer("Shun_User", other));
            message.put("type", 1);
            message.put("text", "旧消息" + i);
            // Message i is i minutes after start, and message 22 gets ten minutes more, so it
            // lands 32 minutes in and has a gap before it.
            String at = date(new Date(start + i * 60_000L + (i == 22 ? 10 * 60_000L : 0))).getString("iso");
            message.put("createdAt", at);
            message.put("updatedAt", at);
            server.importObject("Shun_GroupMessage", message);
        }
        GroupMessageActivity chat = openChat(group).get();
        // The title for this type-3 group carries the (私) mark and the count of its two members.
        assertEquals("(私)闲聊群(2)", ((TextView) chat.findViewById(R.id.group_message_nav_title)).getText().toString());
        RecyclerView list = chat.findViewById(R.id.group_message_recycler);
        // the newest 20, oldest first: a time row before the first and before the one ten minutes on
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 22);
        // 22 rows = messages 3 to 22 plus two time rows (type 100): one at position 0, and one at
        // 20 before message 22 because of its ten-minute gap.
        assertEquals(100, list.getAdapter().getItemViewType(0));
        assertEquals("旧消息3", text(row(list, 1), R.id.left_message));
        assertEquals(100, list.getAdapter().getItemViewType(20));
        assertEquals("旧消息22", text(row(list, 21), R.id.left_message));
        // pulling down loads the older page
        pullDown(chat.findViewById(R.id.group_message_swipe_refresh_layout));
        // the older page starts with its own time row
        waitFor("the older page", () -> list.getAdapter().getItemCount() == 26);
        assertEquals(100, list.getAdapter().getItemViewType(0));
        // The older messages are put in front, so message 0 is now directly under the new time
        // row.
        assertEquals("旧消息0", text(row(list, 1), R.id.left_message));

        ((EditText) chat.findViewById(R.id.group_message_edit_text)).setText("大家好");
        chat.findViewById(R.id.group_message_rpl_btn).performClick();
        waitFor("the group's last message", () -> "大家好".equals(get("Shun_Group", group).getString("lastMessage")));
        // The sent message adds exactly one row and no time row.
        assertEquals(27, list.getAdapter().getItemCount());
        // The send raises the other member's unreadCount from its default to 1.
        assertEquals(1, get("Shun_GroupUser", otherMembership).getIntValue("unreadCount"));
        assertFalse(chat.findViewById(R.id.group_message_rpl_btn).isEnabled());
        // a failed load stops the spinner; a failed send takes its row back and says so
        SwipeRefreshLayout swipe = chat.findViewById(R.id.group_message_swipe_refresh_layout);
        whileUnreachable(() -> {
            pullDown(swipe);
            waitFor("the spinner stopped", () -> !swipe.isRefreshing());
            ((EditText) chat.findViewById(R.id.group_message_edit_text)).setText("没发出去");
            chat.findViewById(R.id.group_message_rpl_btn).performClick();
            waitFor("the failure", () -> "发送失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The count stays 27: the failed load added nothing and the failed send's row was taken
        // back.
        assertEquals(27, list.getAdapter().getItemCount());

        // changeAndWaitFor settles first, so the app's live subscription is in place before the
        // message is written by REST.
        changeAndWaitFor("a live message", () -> list.getAdapter().getItemCount() >= 28, () -> say(other, group, "欢迎"));
        assertEquals("欢迎", text(row(list, 27), R.id.left_message));

        // The photo picker lists the Pictures folder; pickPictures checks the box with this name
        // and presses OK.
        picture("group-photo.png");
        chat.findViewById(R.id.group_message_image_galley).performClick();
        pickPictures("group-photo.png");
        // An image message sets the group's lastMessage to the placeholder text "[图片]".
        waitFor("the image message", () -> "[图片]".equals(get("Shun_Group", group).getString("lastMessage")));

        // Row 27 is the live message from the other member, so its avatar opens UserActivity with
        // that member's UserModel.
        row(list, 27).findViewById(R.id.left_avatar).performClick();
        Intent user = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("聊天乙", ((UserModel) user.getSerializableExtra("user")).nickname);
        chat.findViewById(R.id.group_message_nav_more).performClick();
        assertEquals(GroupInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushToTalkJoinsPublishesAndReportsBadTokens() throws Exception {
        JSONObject me = signInProfiled("对讲甲", 1);
        String group = newGroup("对讲群", null, 1);
        join(me.getString("objectId"), group);
        ActivityController<GroupMessageActivity> controller = openChat(group);
        GroupMessageActivity chat = controller.get();
        Button speaker = chat.findViewById(R.id.speaker_button);
        TextView local = chat.findViewById(R.id.local_speaker_info_text);
        // the room is joined again after a pause; a gesture the system cancels stops too
        for (int round = 0; round < 2; round++) {
            // Waits for the success line the activity logs under its tag after joining the room.
            waitFor("the room", () -> logged("连接成功"));
            // ACTION_DOWN at time 0 presses the speaker; the matching release comes ten
            // milliseconds later.
            speaker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertTrue(speaker.isActivated());
            waitFor("publishing", () -> "对讲中...".equals(local.getText().toString()));
            assertEquals(View.VISIBLE, chat.findViewById(R.id.local_speaker_info_container).getVisibility());
            // Round 0 releases with ACTION_UP and round 1 with ACTION_CANCEL; both must deactivate
            // the button and hide the info box.
            speaker.dispatchTouchEvent(MotionEvent.obtain(0, 10, round == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL, 10, 10, 0));
            assertFalse(speaker.isActivated());
            assertEquals(View.GONE, chat.findViewById(R.id.local_speaker_info_container).getVisibility());
            // Clearing the log makes the next round wait for a fresh connection line after pause
            // and resume.
            ShadowLog.reset();
            controller.pause().resume();
        }

        // A separate engine with the chat as listener joins with a malformed token, so the chat's
        // error handling logs the token message.
        QNRTCEngine.createEngine(chat, new QNRTCSetting(), chat).joinRoom("access-key:sign:%%%");
        waitFor("the token error", () -> logged("roomToken 错误，请检查后重新生成，再加入房间"));

        // a rejoin planned just before the chat closes does not run on the destroyed engine
        chat.onError(10004, "token expired");
        controller.pause().stop().destroy();
        // Advances the main looper's clock two seconds so any delayed rejoin comes due after
        // destroy; a rejoin that touched the destroyed engine would fail here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Matches exactly one message among Robolectric's captured logs for the activity's tag.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("===GroupMessageActivity")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void groupInfoRenamesClaimsSwitchesAndLeaves() throws Exception {
        JSONObject me = signInProfiled("认领人", 1);
        loadCurrentUser();
        String group = newGroup("无主群", null, 1);
        String membership = join(me.getString("objectId"), group);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("group", groupModel(group))).setup().get();
        RecyclerView rows = info.findViewById(R.id.group_info_recycler);
        // The adapter is checked for null because it is set only after the data arrives; six rows
        // are expected.
        waitFor("the rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 6);
        assertEquals("无主群", text(row(rows, 0), R.id.tta_right_text));
        // Row 3 shows the member count, 1 for the signed-in user alone.
        assertEquals("1", text(row(rows, 3), R.id.tta_right_text));

        Button claim = row(rows, 2).findViewById(R.id.tia_action_button);
        assertEquals("认领", claim.getText().toString());
        claim.performClick();
        // The ownerless group has no owner pointer until the claim is saved.
        waitFor("ownership", () -> get("Shun_Group", group).getJSONObject("owner") != null);
        // row() lays out again on each poll, since the claimed row is rebound with its second
        // button.
        waitFor("the open button", () -> row(rows, 2).findViewById(R.id.tia_action1_button).getVisibility() == View.VISIBLE);
        Button open = row(rows, 2).findViewById(R.id.tia_action1_button);
        assertEquals("改为私有", open.getText().toString());
        open.performClick();
        // "改为私有" writes type 3, and the button label then switches to "改为公开".
        waitFor("the private group", () -> get("Shun_Group", group).getIntValue("type") == 3);
        waitFor("the new label", () -> "改为公开".equals(((Button) row(rows, 2).findViewById(R.id.tia_action1_button)).getText().toString()));

        row(rows, 0).performClick();
        Intent rename = shadowOf(info).getNextStartedActivity();
        assertEquals(SettingGroupNameActivity.class.getName(), rename.getComponent().getClassName());
        // The activity is built from the captured intent, so it gets the same extras
        // GroupInfoActivity put in.
        SettingGroupNameActivity naming = Robolectric.buildActivity(SettingGroupNameActivity.class, rename).setup().get();
        ((EditText) naming.findViewById(R.id.edit_name_edit_text)).setText("有主群");
        naming.findViewById(R.id.edit_name_finish_btn).performClick();
        // A new name is checked on this user's membership row (groupName), not on Shun_Group.
        waitFor("the new name", () -> "有主群".equals(get("Shun_GroupUser", membership).getString("groupName")));

        row(rows, 1).performClick();
        Intent notice = shadowOf(info).getNextStartedActivity();
        SettingGroupNoticeActivity noticing = Robolectric.buildActivity(SettingGroupNoticeActivity.class, notice).setup().get();
        ((EditText) noticing.findViewById(R.id.edit_name_edit_text)).setText("周末聚会");
        noticing.findViewById(R.id.edit_name_finish_btn).performClick();
        // The notice is checked on Shun_Group itself.
        waitFor("the new notice", () -> "周末聚会".equals(get("Shun_Group", group).getString("notice")));

        row(rows, 3).performClick();
        assertEquals(GroupMembersActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // Row 5 leaves the group: the activity finishes and the server keeps no membership, with
        // memberCount at 0.
        row(rows, 5).performClick();
        waitFor("leaving", info::isFinishing);
        assertTrue(memberships(group).isEmpty());
        assertEquals(0, get("Shun_Group", group).getIntValue("memberCount"));
    }

    @Test
    public void ownerRemovesAMember() throws Exception {
        // The signed-in user owns this group, so each other member's row shows a remove button.
        JSONObject me = signInProfiled("群主", 1);
        loadCurrentUser();
        String group = newGroup("管理群", me.getString("objectId"), 1);
        join(me.getString("objectId"), group);
        join(newShunUser("成员一", 0), group);
        join(newShunUser("成员二", 1), group);
        GroupMembersActivity members = Robolectric.buildActivity(GroupMembersActivity.class,
                new Intent().putExtra("group", groupModel(group))).setup().get();
        RecyclerView list = members.findViewById(R.id.group_members_recycler);
        waitFor("the members", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("成员一", text(row(list, 1), R.id.group_member_item_user_name));
        // A member saved with gender 0 shows the girl1 image.
        assertEquals(R.drawable.girl1, shadowOf(((ImageView) row(list, 1).findViewById(R.id.group_member_item_gender_image)).getDrawable()).getCreatedFromResId());
        // two rows removed before the first removal's reply arrives
        View second = row(list, 2).findViewById(R.id.group_member_item_action_button);
        row(list, 1).findViewById(R.id.group_member_item_action_button).performClick();
        second.performClick();
        waitFor("the removals", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("已移除", ShadowToast.getTextOfLatestToast());
        assertEquals("群主", text(row(list, 0), R.id.group_member_item_user_name));
        List<String> names = new ArrayList<>();
        for (JSONObject membership : memberships(group)) {
            names.add(get("Shun_User", membership.getJSONObject("user").getString("objectId")).getString("nickname"));
        }
        // Only the owner's membership remains on the server, and memberCount matches it.
        assertEquals(Arrays.asList("群主"), names);
        assertEquals(1, get("Shun_Group", group).getIntValue("memberCount"));
    }
}
