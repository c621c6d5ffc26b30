/*
 * Checks the app's rules using hand-built LeanCloud objects and a few round trips to the test
 * server. It covers how the group, user, file and conversation models read fields and fall back to
 * fixed text, how U and Service turn dates and hour–minute pairs into text, and how ChatService
 * pages messages and sums unread counts. Local objects come from the object and file helpers and
 * are not saved by the test. Stored rows are created through the base class's helpers, and
 * asynchronous results are caught by observers and awaited with waitFor.
 */
package com.prirolor.quehua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.bingoogolapple.badgeview.BGABadgeLinearLayout;
import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.alibaba.fastjson.JSONObject;
import com.prirolor.quehua.a_data_model.ChatConversationModel;
import com.prirolor.quehua.a_data_model.ChatMessageModel;
import com.prirolor.quehua.a_data_model.FileModel;
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.ChatService;
import com.prirolor.quehua.a_service.GroupService;
import com.prirolor.quehua.a_service.Service;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.utils.U;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

/**
 * The rules the screens rest on: the models' parsing and fallbacks, U's time and text rules, the
 * readable times, and ChatService's paging and unread sum.
 */
public class RulesTest extends AppTestBase {

    /**
     * Builds an AVObject from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    private static AVObject object(String className, Object... keysAndValues) {
        AVObject object = new AVObject(className);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /**
     * Wraps a URL in an AVFile whose metadata map carries width and height, the sizes the models
     * read to build crop-and-thumbnail URLs; the file name is always a.png.
     */
    private static AVFile file(String url, int width, int height) {
        Map<String, Object> size = new HashMap<>();
        size.put("width", width);
        size.put("height", height);
        return new AVFile("a.png", url, size);
    }

    /**
     * Type 1 groups take their name from the linked joke's content, while type 3 groups ignore the
     * joke and use their own name or the placeholder. A group with no fields falls back to
     * placeholder text for name, notice and last message, and to "10天前" for its time.
     */
    @Test
    public void groupNamesFallbacksAndOrder() {
        AVObject joke = object("Shun_GroupJoke", "content", "笑一笑");
        assertEquals("笑一笑", new GroupModel(object("Shun_Group", "type", 1, "joke", joke)).getName());
        assertEquals("暂无群组名称", new GroupModel(object("Shun_Group", "type", 3, "joke", joke)).getName());
        assertEquals("私群", new GroupModel(object("Shun_Group", "type", 3, "name", "私群")).getName());
        GroupModel empty = new GroupModel(object("Shun_Group", "type", 1));
        assertEquals("暂无群组名称", empty.getName());
        assertEquals("暂无群公告", empty.getNotice());
        assertEquals("暂无最新消息", empty.getLastMessage());
        assertEquals("10天前", empty.getTime());

        Date now = new Date();
        // 210 minutes ago is three and a half hours, shown as "3小时前", so hours are rounded down;
        // sorting puts the more recent group first.
        GroupModel old = new GroupModel(object("Shun_Group", "type", 1, "name", "旧", "lastMessageUpdateTime", new Date(now.getTime() - 210 * 60_000)));
        GroupModel recent = new GroupModel(object("Shun_Group", "type", 1, "name", "新", "lastMessageUpdateTime", now));
        List<GroupModel> groups = new ArrayList<>(Arrays.asList(old, recent));
        Collections.sort(groups);
        assertEquals("新", groups.get(0).getName());
        assertEquals("3小时前", old.getTime());

        // a stored group without messages is timed by its last update
        String id = create("Shun_Group", new JSONObject());
        // A one-element array lets the anonymous observer hand its result back, because locals it
        // captures must be effectively final; waitFor then polls until the slot is filled.
        GroupModel[] stored = {null};
        GroupService.getInstance().loadGroup(id, new SimpleObserver<AVObject>() {
            @Override
            public void onNext(AVObject group) {
                stored[0] = new GroupModel(group);
            }
        });
        waitFor("the group", () -> stored[0] != null);
        assertEquals(stored[0].getUpdatedAt(), stored[0].lastMessageUpdateTime);
    }

    @Test
    public void userAvatarsAndFileThumbnails() {
        // The 300×200 image is cropped to a 200×200 square, its shorter side, before scaling to 80
        // for the small avatar and 800 for the big one.
        UserModel withFile = new UserModel(object("Shun_User", "avatarFile", file("http://h/a.png", 300, 200)));
        assertEquals("http://h/a.png?imageMogr2/auto-orient/gravity/Center/crop/200x200/thumbnail/80x80", withFile.smallAvatarUrl);
        assertEquals("http://h/a.png?imageMogr2/auto-orient/gravity/Center/crop/200x200/thumbnail/800x800", withFile.bigAvatarUrl);
        // A user with only a plain avatarUrl gets no middle avatar URL. A missing aboutMe falls
        // back to "ta还没说什么", but an empty one is kept as it is.
        UserModel without = new UserModel(object("Shun_User", "avatarUrl", "http://h/b.png"));
        assertNull(without.middleAvatarUrl);
        assertEquals("ta还没说什么", without.getAboutMe());
        assertEquals("", new UserModel(object("Shun_User", "aboutMe", "")).getAboutMe());

        // The expected string pins the crop a 1×500 file yields, 0x0, with the requested thumbnail
        // size of 80.
        assertEquals("http://h/c.png?imageMogr2/auto-orient/gravity/Center/crop/0x0/thumbnail/80x80",
                new FileModel(file("http://h/c.png", 1, 500)).thumbnailUrl(80.0));
        // The type code follows the MIME prefix: image 0, video 1, audio 2, and 10000 for anything
        // else.
        assertEquals(Integer.valueOf(0), FileModel.getFileType("image/png"));
        assertEquals(Integer.valueOf(1), FileModel.getFileType("video/mp4"));
        assertEquals(Integer.valueOf(2), FileModel.getFileType("audio/aac"));
        assertEquals(Integer.valueOf(10000), FileModel.getFileType("text/plain"));
    }

    @Test
    public void conversationSidesFollowTheCurrentUser() throws Exception {
        // The conversation model picks the current user's side by matching each side's lcUser
        // against the signed-in AVUser, so a real sign-in is needed.
        signInProfiled("一号", 1);
        AVUser me = AVUser.getCurrentUser();
        AVObject mine = object("Shun_User", "nickname", "我", "lcUser", me);
        AVUser them = new AVUser();
        them.setObjectId("someone-else");
        AVObject theirs = object("Shun_User", "nickname", "他", "lcUser", them);
        // As user1, the current user reads user1UnreadCount (4) and sees user2 as the other user.
        // As user2, it reads user2UnreadCount (9). With no user2 at all, theOtherUser stays null.
        ChatConversationModel asUser1 = new ChatConversationModel(object("Shun_ChatConversation",
                "user1", mine, "user2", theirs, "user1UnreadCount", 4, "user2UnreadCount", 9));
        assertTrue(asUser1.isCurrentUserUser1);
        assertEquals("他", asUser1.theOtherUser.nickname);
        assertEquals(4, asUser1.unreadCount);
        ChatConversationModel asUser2 = new ChatConversationModel(object("Shun_ChatConversation",
                "user1", theirs, "user2", mine, "user1UnreadCount", 4, "user2UnreadCount", 9));
        assertFalse(asUser2.isCurrentUserUser1);
        assertEquals(9, asUser2.unreadCount);
        assertNull(new ChatConversationModel(object("Shun_ChatConversation", "user1", mine)).theOtherUser);

        // the profile check waits for the cloud's answer: this user has an http avatar
        FutureTask<Boolean> profiled = new FutureTask<>(U::isCurrentUserProfiled);
        new Thread(profiled).start();
        waitFor("the profile check", profiled::isDone);
        assertTrue(profiled.get());
    }

    @Test
    public void timeAndTextRules() {
        Date now = new Date();
        // 5,400,000 ms is 90 minutes, returned as {1, 30} hours and minutes. A deadline 90 minutes
        // past gives {-1, -30}, and a null deadline gives {24, 0}.
        assertArrayEquals(new int[]{1, 30}, U.calculateTimeToDeathByDeadLine(new Date(now.getTime() + 5400_000), now));
        assertArrayEquals(new int[]{-1, -30}, U.calculateTimeToDeathByDeadLine(new Date(now.getTime() - 5400_000), now));
        assertArrayEquals(new int[]{24, 0}, U.calculateTimeToDeathByDeadLine(null, now));
        // Hour counts above 720 are capped at 720 with the minutes dropped. A zero hour or minute
        // part is left out of the text, and a negative pair reads as under a minute.
        assertEquals("720小时", U.calculateTimeStringOfPostByHourAndMin(new int[]{721, 5}));
        assertEquals("7分钟", U.calculateTimeStringOfPostByHourAndMin(new int[]{0, 7}));
        assertEquals("3小时", U.calculateTimeStringOfPostByHourAndMin(new int[]{3, 0}));
        assertEquals("3小时7分钟", U.calculateTimeStringOfPostByHourAndMin(new int[]{3, 7}));
        assertEquals("小于1分钟", U.calculateTimeStringOfPostByHourAndMin(new int[]{-1, -30}));
        // These cases count down from the given start: 70 minutes in leaves 22 h 50 m, shown as
        // "23小时后", and a start equal to now shows "24小时后". A start 23 h 50 m back leaves 10
        // minutes, shown as "30分钟后", and one 30 hours back shows "5分钟后".
        assertEquals("23小时后", U.calculateTimeToDead(new Date(now.getTime() - 70 * 60_000), now));
        assertEquals("24小时后", U.calculateTimeToDead(now, now));
        assertEquals("30分钟后", U.calculateTimeToDead(new Date(now.getTime() - (23 * 60 + 50) * 60_000), now));
        assertEquals("5分钟后", U.calculateTimeToDead(new Date(now.getTime() - 30 * 3600_000), now));
        // replaceBlank removes spaces, tabs and line breaks anywhere in the string, and maps null
        // to an empty string.
        assertEquals("ab", U.replaceBlank(" a\t\nb "));
        assertEquals("", U.replaceBlank(null));
        assertEquals(new Date(now.getTime() + 2 * 3600_000), U.addHourToDate(now, 2));
        // The expected instant is 04:00 UTC, so the assertion holds only where the string is read
        // as eight hours ahead of UTC. Text that does not match the pattern gives null.
        assertEquals(1577851200000L, U.dateFromString("2020-01-01 12:00:00").getTime());
        assertNull(U.dateFromString("tomorrow"));
        List<AVObject> list = Arrays.asList(AVObject.createWithoutData("C", "a"), AVObject.createWithoutData("C", "b"));
        // The search matches on objectId and returns the index in the list, or -1 when nothing
        // matches.
        assertEquals(1, U.searchAVObjectByObjectId(list, AVObject.createWithoutData("C", "b")));
        assertEquals(-1, U.searchAVObjectByObjectId(list, AVObject.createWithoutData("C", "z")));

        // The offsets start from Service.serverTime. Each adds one extra second so the elapsed
        // time is past the whole minute, hour or day and rounds down to it.
        Service service = Service.getInstance();
        Date serverNow = service.serverTime();
        assertEquals("刚刚", service.readableTimeString(serverNow));
        assertEquals("5分钟前", service.readableTimeString(new Date(serverNow.getTime() - 5 * 60_000 - 1000)));
        assertEquals("2小时前", service.readableTimeString(new Date(serverNow.getTime() - 2 * 3600_000 - 1000)));
        assertEquals("3天前", service.readableTimeString(new Date(serverNow.getTime() - 3 * 24 * 3600_000L - 1000)));
        // A future time two hours and thirty seconds away shows as "2小时", whole hours only; a null
        // time shows as "24小时".
        assertEquals("2小时", service.convReadableTimeString(new Date(serverNow.getTime() + 2 * 3600_000 + 30_000)));
        assertEquals("24小时", service.convReadableTimeString(null));
    }

    /**
     * The signed-in user is user2 in three conversations with 2, 0 and 5 unread on that side. The
     * badge sum is therefore 7, while user1's count of 1 in each does not enter it.
     */
    @Test
    public void chatPagingAndUnreadSum() throws Exception {
        String other = newShunUser("聊友", 0);
        JSONObject me = signInProfiled("我方", 1);
        String myId = me.getString("objectId");
        String[] conversations = new String[3];
        int[] unread = {2, 0, 5};
        for (int i = 0; i < 3; i++) {
            JSONObject conversation = new JSONObject();
            conversation.put("user1", pointer("Shun_User", other));
            conversation.put("user2", pointer("Shun_User", myId));
            conversation.put("user1UnreadCount", 1);
            conversation.put("user2UnreadCount", unread[i]);
            conversation.put("lastMessage", "消息" + i);
            conversation.put("deadTime", date(hoursFromNow(3)));
            conversations[i] = create("Shun_ChatConversation", conversation);
        }
        long start = new Date().getTime() - 3600_000;
        // Twenty-five messages are imported into the first conversation with createdAt set one
        // second apart, starting an hour ago, which fixes their order. Each objectId is 24 hex
        // characters cut from a random UUID with its dashes removed.
        for (int i = 0; i < 25; i++) {
            JSONObject message = new JSONObject();
            message.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            message.put("conversation", pointer("Shun_ChatConversation", conversations[0]));
            message.put("fromUser", pointer("Shun_User", other));
            message.put("type", 1);
            message.put("text", "第" + i + "条");
            message.put("createdAt", date(new Date(start + i * 1000L)).getString("iso"));
            server.importObject("Shun_ChatMessage", message);
        }
        List<List<ChatMessageModel>> pages = new ArrayList<>();
        SimpleObserver<List<ChatMessageModel>> collect = new SimpleObserver<List<ChatMessageModel>>() {
            @Override
            public void onNext(List<ChatMessageModel> page) {
                pages.add(page);
            }
        };
        // with the cloud out of reach, loading the conversations fails instead of waiting forever
        UserService.getInstance().reset();
        Throwable[] failed = {null};
        whileUnreachable(() -> {
            ChatService.getInstance().loadConvs(new SimpleObserver<List<ChatConversationModel>>() {
                @Override
                public void onError(Throwable e) {
                    failed[0] = e;
                }
            });
            waitFor("the failure", () -> failed[0] != null);
        });
        // A null cursor asks for the newest page: 20 messages, 第5条 through 第24条, oldest first.
        ChatService.getInstance().loadMessage(conversations[0], null, collect);
        waitFor("the newest page", () -> pages.size() == 1);
        assertEquals(20, pages.get(0).size());
        assertEquals("第5条", pages.get(0).get(0).text);
        assertEquals("第24条", pages.get(0).get(19).text);
        // Passing the createdAt of the first message on that page as the cursor returns only older
        // ones, the remaining 5 starting at 第0条.
        ChatService.getInstance().loadMessage(conversations[0], pages.get(0).get(0).getCreatedAt(), collect);
        waitFor("the older page", () -> pages.size() == 2);
        assertEquals(5, pages.get(1).size());
        assertEquals("第0条", pages.get(1).get(0).text);

        // MainActivity is set up first so its chat tab exists when loadConvsForUnread reports 2 +
        // 0 + 5 = 7 as the badge text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BGABadgeLinearLayout chatTab = main.findViewById(R.id.tabbar_chat_container);
        ChatService.getInstance().loadConvsForUnread();
        waitFor("the chat badge", chatTab::isShowBadge);
        assertEquals("7", chatTab.getBadgeViewHelper().getBadgeText());
    }
}
