/*
 * Drives the conversation list, the chat screen and the conversation details against the test
 * server. Each test seeds users, conversations and messages through the base class's helpers, then
 * opens the real activity under Robolectric and taps its views. It then polls with waitFor until
 * the views or the stored objects reach the expected state. The two builders below make seed data:
 * conversation stores one through create and returns its id, while message only builds the JSON,
 * so a test can import messages with ids and timestamps it chooses.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.bingoogolapple.badgeview.BGABadgeTextView;
import cn.leancloud.AVObject;

import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.a_data_model.ChatConversationModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.ChatService;
import com.prirolor.quehua.me.UserActivity;
import com.prirolor.quehua.yo.MessageActivity;
import com.prirolor.quehua.yo.MessageAdapter;
import com.prirolor.quehua.yo.MessageDetailActivity;
import com.prirolor.quehua.yo.YoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * The conversation list, a chat, and a conversation's details.
 */
public class YoTest extends AppTestBase {

    /**
     * Stores a conversation and returns its id. user1's unread count is always 0 and user2's is
     * unread2, so the signed-in user must be user2 for a badge check. A null lastMessage leaves
     * the field out. hoursLeft sets deadTime relative to now, and a negative value gives a chat
     * that has already ended: -1 means it ended an hour ago.
     */
    private static String conversation(String user1, String user2, String lastMessage, int unread2, double hoursLeft) {
        JSONObject conversation = new JSONObject();
        conversation.put("user1", pointer("Shun_User", user1));
        conversation.put("user2", pointer("Shun_User", user2));
        conversation.put("user1UnreadCount", 0);
        conversation.put("user2UnreadCount", unread2);
        if (lastMessage != null) {
            conversation.put("lastMessage", lastMessage);
        }
        conversation.put("lastMessageUpdateTime", date(new Date()));
        conversation.put("deadTime", date(hoursFromNow(hoursLeft)));
        return create("Shun_ChatConversation", conversation);
    }

    private static JSONObject message(String conversationId, String from, String to, int type, String text, Date at) {
        JSONObject message = new JSONObject();
        // A 24-character id is cut from the 32 hex digits of a random UUID, so an imported message
        // carries an id the test knows and can later look up, as it does for the photo.
        message.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        message.put("conversation", pointer("Shun_ChatConversation", conversationId));
        message.put("fromUser", pointer("Shun_User", from));
        message.put("toUser", pointer("Shun_User", to));
        message.put("type", type);
        message.put("text", text);
        // createdAt and updatedAt both take the given time, which lets the chat test space
        // messages minutes apart and so decide where time rows fall.
        message.put("createdAt", date(at).getString("iso"));
        message.put("updatedAt", date(at).getString("iso"));
        return message;
    }

    @Test
    public void conversationListShowsLiveChatsWithUnreadAndTimeLeft() throws Exception {
        // The friend is created with gender 0, which the row later checks against the girl1
        // drawable.
        String friend = newShunUser("老友", 0);
        String stranger = newShunUser("路人", 1);
        JSONObject me = signInProfiled("我呀", 1);
        // Only this conversation should be listed: the second has no last message and the third
        // ended an hour ago. The signed-in user is user2 here, so its 2 unread show as the badge,
        // and 5.5 hours left reads as starting with 5小时.
        String alive = conversation(friend, me.getString("objectId"), "明天见", 2, 5.5);
        conversation(stranger, me.getString("objectId"), null, 0, 5);
        conversation(stranger, me.getString("objectId"), "过期了", 1, -1);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tabbar_yo_layout).performClick();
        settle();
        // Keeps the last YoFragment among the manager's fragments; if none was added, yo stays
        // null and the next line fails.
        YoFragment yo = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            yo = fragment instanceof YoFragment ? (YoFragment) fragment : yo;
        }
        RecyclerView list = yo.getView().findViewById(R.id.yo_recycler);
        waitFor("the conversation", () -> list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("老友", text(row, R.id.yo_user_name));
        assertEquals("明天见", text(row, R.id.yo_content));
        assertTrue(text(row, R.id.yo_time_left).startsWith("5小时"));
        assertEquals("2", ((BGABadgeTextView) row.findViewById(R.id.yo_item_unread_count)).getBadgeViewHelper().getBadgeText());
        assertEquals(R.drawable.girl1, shadowOf(((ImageView) row.findViewById(R.id.yo_user_gender)).getDrawable()).getCreatedFromResId());
        // Tapping the row must start the chat with this conversation's id, and tapping the avatar
        // must start the friend's profile, with the user model passed as a Serializable extra.
        row.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(alive, chat.getStringExtra("convId"));
        row.findViewById(R.id.yo_user_avatar).performClick();
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("老友", ((UserModel) user.getSerializableExtra("user")).nickname);

        // once the chat has ended it leaves the list and the tips come back
        View tips = yo.getView().findViewById(R.id.no_chat_tips);
        // Moving deadTime six minutes into the past through the REST API must both empty the list
        // and show the no-chat tips again, without any action on the screen.
        changeAndWaitFor("the ended chat gone", () -> list.getAdapter().getItemCount() == 0 && tips.getVisibility() == View.VISIBLE, () -> {
            JSONObject ended = new JSONObject();
            ended.put("deadTime", date(hoursFromNow(-0.1)));
            rest("PUT", "1.1/classes/Shun_ChatConversation/" + alive, ended);
        });

        // a closed list leaves no receiver of conversation updates behind
        controller.destroy();
        // LocalBroadcastManager keeps registered actions in its private mActions map and drops an
        // action's entry when its last receiver is unregistered, so a missing key after destroy
        // shows nothing still listens.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertFalse(((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(main))).containsKey("com.prirolor.quehua.CONV_DID_UPDATE"));
    }

    @Test
    public void chatPagesSendsReceivesAndBurnsImages() throws Exception {
        String other = newShunUser("对面", 0);
        JSONObject me = signInProfiled("这边", 1);
        String myId = me.getString("objectId");
        loadCurrentUser();
        // A one-element array lets the observer hand the conversation out of the callback; waitFor
        // then polls until it is set.
        ChatConversationModel[] opened = {null};
        ChatService.getInstance().getOrCreateConversation(myId, other, new SimpleObserver<ChatConversationModel>() {
            @Override
            public void onNext(ChatConversationModel conversation) {
                opened[0] = conversation;
            }
        });
        waitFor("the conversation", () -> opened[0] != null);
        String convId = opened[0].getObjectId();
        // Messages start an hour ago, one a minute apart. Message 21 is pushed ten more minutes
        // on, to minute 31, and the photo sits at minute 32, which makes 23 messages in all.
        long start = new Date().getTime() - 60 * 60_000;
        for (int i = 0; i < 22; i++) {
            server.importObject("Shun_ChatMessage", message(convId, other, myId, 1, "旧话" + i,
                    new Date(start + i * 60_000L + (i == 21 ? 10 * 60_000L : 0))));
        }
        JSONObject photo = message(convId, other, myId, 2, null, new Date(start + 32 * 60_000L));
        photo.put("imageUrl", serverUrl + "files/photo.png");
        JSONObject size = new JSONObject();
        size.put("width", 40);
        size.put("height", 30);
        photo.put("metaData", size);
        server.importObject("Shun_ChatMessage", photo);
        JSONObject unread = new JSONObject();
        // Which field belongs to the signed-in user depends on how the conversation was created,
        // so this unread count gets 4. The opposite field is the one checked after a send.
        unread.put(opened[0].isCurrentUserUser1 ? "user1UnreadCount" : "user2UnreadCount", 4);
        rest("PUT", "1.1/classes/Shun_ChatConversation/" + convId, unread);

        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("convId", convId)).setup().get();
        assertEquals("对面", ((TextView) chat.findViewById(R.id.message_nav_title)).getText().toString());
        RecyclerView list = chat.findViewById(R.id.message_recycler);
        // the newest 20, oldest first, with a time row first and before the message ten minutes on
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 22);
        // The first page holds messages 3 to 21 plus the photo, 20 in all. With a time row at 0
        // and another at 19 before message 21, that makes 22 items, and the photo is last at 21.
        assertEquals(MessageAdapter.TYPE_SYS, list.getAdapter().getItemViewType(0));
        assertEquals("旧话3", text(row(list, 1), R.id.left_message));
        assertEquals(MessageAdapter.TYPE_SYS, list.getAdapter().getItemViewType(19));
        assertEquals(MessageAdapter.TYPE_IMG, list.getAdapter().getItemViewType(21));
        // Opening the chat must reset the signed-in user's unread count on the server to 0.
        waitFor("the unread count cleared", () -> get("Shun_ChatConversation", convId)
                .getIntValue(opened[0].isCurrentUserUser1 ? "user1UnreadCount" : "user2UnreadCount") == 0);

        // Tapping the received photo must open ImageShower marked destroyable, turn its row into
        // the burnt type with the image container hidden, and mark the stored message
        // isToUserDestroyed.
        row(list, 21).findViewById(R.id.chat_left_image).performClick();
        Intent shown = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageShower.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("isDestroyable", false));
        assertEquals(MessageAdapter.TYPE_DESTROY, list.getAdapter().getItemViewType(21));
        assertEquals(View.GONE, row(list, 21).findViewById(R.id.destroy_right_image_message_container).getVisibility());
        waitFor("the burnt image", () -> get("Shun_ChatMessage", photo.getString("objectId")).getBooleanValue("isToUserDestroyed"));

        Button send = chat.findViewById(R.id.message_rpl_btn);
        ((EditText) chat.findViewById(R.id.message_edit_text)).setText(" \n ");
        assertFalse(send.isEnabled());
        ((EditText) chat.findViewById(R.id.message_edit_text)).setText("你好呀");
        send.performClick();
        // After the send, the conversation's lastMessage becomes the text, the other user's unread
        // count becomes 1, and the list grows by one to 23.
        waitFor("the conversation's last message", () -> "你好呀".equals(get("Shun_ChatConversation", convId).getString("lastMessage")));
        assertEquals(1, get("Shun_ChatConversation", convId)
                .getIntValue(opened[0].isCurrentUserUser1 ? "user2UnreadCount" : "user1UnreadCount"));
        assertEquals(23, list.getAdapter().getItemCount());

        // chat-photo.png is prepared by picture and chosen through pickPictures after the gallery
        // button is tapped; the image message must show up as [图片] in lastMessage.
        picture("chat-photo.png");
        chat.findViewById(R.id.message_image_galley).performClick();
        pickPictures("chat-photo.png");
        waitFor("the image message", () -> "[图片]".equals(get("Shun_ChatConversation", convId).getString("lastMessage")));

        // The message is created through the REST API without id or dates, so the server assigns
        // them. 25 is the 23 items plus the image and this message, and the new message must be
        // the last row.
        changeAndWaitFor("a live message", () -> list.getAdapter().getItemCount() >= 25, () -> {
            JSONObject live = message(convId, other, myId, 1, "在线", new Date());
            live.remove("objectId");
            live.remove("createdAt");
            live.remove("updatedAt");
            create("Shun_ChatMessage", live);
        });
        assertEquals("在线", text(row(list, list.getAdapter().getItemCount() - 1), R.id.left_message));

        // pulling down loads the older page, which starts with its own time row
        int loaded = list.getAdapter().getItemCount();
        SwipeRefreshLayout swipe = chat.findViewById(R.id.message_swipe_refresh_layout);
        pullDown(swipe);
        // Three messages, 0 to 2, are older than the first page. With their time row the list
        // grows by 4, which puts that row at 0 and message 0 at 1.
        waitFor("the older page", () -> list.getAdapter().getItemCount() == loaded + 4);
        assertEquals(MessageAdapter.TYPE_SYS, list.getAdapter().getItemViewType(0));
        assertEquals("旧话0", text(row(list, 1), R.id.left_message));

        // a failed load stops the spinner; a failed send takes its row back and says so
        whileUnreachable(() -> {
            pullDown(swipe);
            waitFor("the spinner stopped", () -> !swipe.isRefreshing());
            ((EditText) chat.findViewById(R.id.message_edit_text)).setText("没发出去");
            send.performClick();
            waitFor("the failure", () -> "发送失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        });
        // Neither the failed page nor the failed message may leave a row behind, so the count must
        // still be what the older page left.
        assertEquals(loaded + 4, list.getAdapter().getItemCount());
    }

    @Test
    public void detailsShowTheOtherUserAndRequestMoreTime() throws Exception {
        signInProfiled("申请人", 1);
        // The conversation is stored with the signed-in user as id1 and a deadline 22 hours away.
        // The other side has already asked for more time through requestLongByUser2.
        JSONObject conv = new JSONObject();
        conv.put("id1", cn.leancloud.AVUser.getCurrentUser().getObjectId());
        conv.put("user2Name", "对方");
        conv.put("user2Gender", 0);
        conv.put("beginTime", date(hoursFromNow(-2)));
        Date deadLine = hoursFromNow(22);
        conv.put("liveDeadLine", date(deadLine));
        conv.put("isDoubleYes", true);
        conv.put("requestLongByUser2", true);
        String id = create("Shun_ChatConversation", conv);
        AVObject stored = AVObject.createWithoutData("Shun_ChatConversation", id);
        // The fetch fills the AVObject from the server, and waitFor polls for user2Name because
        // the fetch completes later. The object's toString form is what the details screen takes
        // as serializedConv.
        stored.fetchInBackground().subscribe(new SimpleObserver<AVObject>());
        waitFor("the conversation", () -> stored.getString("user2Name") != null);

        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent().putExtra("serializedConv", stored.toString())).setup().get();
        assertEquals("对方", ((TextView) detail.findViewById(R.id.message_detail_name)).getText().toString());
        assertFalse(((TextView) detail.findViewById(R.id.message_detail_end_time)).getText().toString().isEmpty());
        Button request = detail.findViewById(R.id.request_longer);
        assertTrue(request.isEnabled());
        // Pressing must store requestLongByUser1, show the toast saying the other side already
        // asked and the chat gains 24 hours, and disable the button.
        request.performClick();
        waitFor("the request", () -> get("Shun_ChatConversation", id).getBooleanValue("requestLongByUser1"));
        waitFor("the answer", () -> "对方已点击该按钮，Yo延长24小时".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(request.isEnabled());
        // both asked: the chat lives 24 hours longer, once
        waitFor("the longer chat", () -> liveDeadLine(id) == deadLine.getTime() + 24 * 3600_000L);
        // Setting requestLongByUser1 again through the REST API must not add a second 24 hours;
        // the deadline is read right after the PUT.
        JSONObject again = new JSONObject();
        again.put("requestLongByUser1", true);
        rest("PUT", "1.1/classes/Shun_ChatConversation/" + id, again);
        assertEquals(deadLine.getTime() + 24 * 3600_000L, liveDeadLine(id));
    }

    /**
     * The server returns liveDeadLine as a date object, and its iso string is parsed to epoch
     * milliseconds for comparison.
     */
    private static long liveDeadLine(String conversationId) {
        return java.time.Instant.parse(get("Shun_ChatConversation", conversationId).getJSONObject("liveDeadLine").getString("iso")).toEpochMilli();
    }
}
