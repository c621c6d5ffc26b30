package leancloud.standin;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the LeanCloud stand-in server: the app's cloud functions and the hooks that keep the
 * data the app reads in step (a new user's Shun_User, profile copies on _User, last messages and
 * unread counts, group member counts and the group copies in each membership, the block of a
 * report with block, and a conversation's extension once both users asked for it).
 */
class CloudCode {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final List<String> USER_COPIES = Arrays.asList("nickname", "avatarUrl", "gender");
    private static final String[][] GROUP_COPIES = {{"name", "groupName"}, {"notice", "groupNotice"},
            {"owner", "groupOwner"}, {"type", "groupType"}, {"memberCount", "groupMemberCount"},
            {"isVisible", "groupIsVisible"}, {"lastMessage", "groupLastMessage"},
            {"lastMessageUpdateTime", "groupLastMessageUpdateTime"}};

    private final LeanCloudStandIn server;
    private int lastCommentId = 0;

    CloudCode(LeanCloudStandIn server) {
        this.server = server;
    }

    Object call(String name, JSONObject params) {
        switch (name) {
            case "give_me_a_conversation_id":
                return conversationId(params.getString("user_id1"), params.getString("user_id2"));
            case "howManyPostSendTimeLeft":
                return String.valueOf(postsToday(params.getString("userId")));
            case "getUserAvatarUrl":
                List<JSONObject> users = find("Shun_User", "lcUser", Store.pointer("_User", params.getString("userId")));
                String url = users.isEmpty() ? null : users.get(0).getString("avatarUrl");
                return url == null ? "" : url;
            case "getSpeakerRoomToken":
                return speakerRoomToken(params.getString("groupId"), params.getString("userId"));
            case "leaveSpeakerRoom":
                List<String> members = server.speakerRooms().get(params.getString("groupId"));
                return members != null && members.remove(params.getString("userId"));
            default:
                throw new LeanCloudStandIn.ClientError(400, 141, "Cloud function not found: " + name);
        }
    }

    /**
     * The live conversation of the two Shun_Users, or a new one that lives for 24 hours.
     */
    private String conversationId(String userId1, String userId2) {
        JSONObject[] sides = {Store.pointer("Shun_User", userId1), Store.pointer("Shun_User", userId2)};
        for (int i = 0; i < 2; i++) {
            JSONObject where = new JSONObject();
            where.put("user1", sides[i]);
            where.put("user2", sides[1 - i]);
            JSONObject alive = new JSONObject();
            alive.put("$gt", Store.date(new Date()));
            where.put("deadTime", alive);
            List<JSONObject> found = server.store().find("Shun_ChatConversation", where, "-createdAt", 0, 1);
            if (!found.isEmpty()) {
                return found.get(0).getString("objectId");
            }
        }
        JSONObject conversation = new JSONObject();
        conversation.put("user1", sides[0]);
        conversation.put("user2", sides[1]);
        conversation.put("user1UnreadCount", 0);
        conversation.put("user2UnreadCount", 0);
        conversation.put("deadTime", Store.date(new Date(new Date().getTime() + DAY)));
        return server.save("Shun_ChatConversation", null, conversation).getString("objectId");
    }

    private int postsToday(String userId) {
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        midnight.setTime(new Date());
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        JSONObject where = new JSONObject();
        where.put("userId", userId);
        JSONObject since = new JSONObject();
        since.put("$gte", Store.date(midnight.getTime()));
        where.put("createdAt", since);
        return server.store().find("Post", where, null, 0, Integer.MAX_VALUE).size();
    }

    /**
     * A room token in Qiniu's form, accessKey:sign:data, where data is the URL-safe Base64 of the
     * room JSON and sign its HMAC-SHA1 under the secret key. The user joins the room's list.
     */
    private String speakerRoomToken(String groupId, String userId) {
        JSONObject room = new JSONObject();
        room.put("appId", "quehua");
        room.put("roomName", groupId);
        room.put("userId", userId);
        room.put("expireAt", new Date().getTime() / 1000 + 3600);
        Base64.Encoder base64 = Base64.getUrlEncoder();
        String data = base64.encodeToString(room.toJSONString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(LeanCloudStandIn.RTC_SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sign = base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            List<String> members = server.speakerRooms().computeIfAbsent(groupId, k -> new ArrayList<>());
            if (!members.contains(userId)) {
                members.add(userId);
            }
            return LeanCloudStandIn.RTC_ACCESS_KEY + ":" + sign + ":" + data;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new comment is alive and gets the next number (the app's comment queries ask for id > 0).
     */
    void beforeSave(String className, JSONObject fields) {
        if (className.equals("Comment")) {
            fields.putIfAbsent("isDead", false);
            fields.put("id", ++lastCommentId);
        }
    }

    /**
     * Branches that check before == null act only on new objects, like a LeanCloud afterSave.
     * Shun_User, Shun_Group and Shun_ChatConversation also act on later saves, the work LeanCloud
     * leaves to afterUpdate.
     */
    void afterSave(String className, JSONObject before, JSONObject after, JSONObject changed) {
        String id = after.getString("objectId");
        switch (className) {
            case "_User":
                if (before == null) {
                    JSONObject shunUser = new JSONObject();
                    shunUser.put("lcUser", Store.pointer("_User", id));
                    server.save("Shun_User", null, shunUser);
                }
                break;
            case "Shun_User":
                JSONObject copies = new JSONObject();
                for (String key : USER_COPIES) {
                    if (changed.containsKey(key)) {
                        copies.put(key, after.get(key));
                    }
                }
                if (!copies.isEmpty() && after.getJSONObject("lcUser") != null) {
                    server.save("_User", after.getJSONObject("lcUser").getString("objectId"), copies);
                }
                break;
            case "Shun_ChatMessage":
                if (before == null && after.getJSONObject("conversation") != null && after.getJSONObject("toUser") != null) {
                    chatMessageSent(after);
                }
                break;
            case "Shun_GroupMessage":
                if (before == null && after.getJSONObject("group") != null && after.getJSONObject("fromUser") != null) {
                    groupMessageSent(after);
                }
                break;
            case "Comment":
                // the post counts its comments, which the comment screen pages by
                if (before == null && after.getJSONObject("post") != null) {
                    String postId = after.getJSONObject("post").getString("objectId");
                    JSONObject count = new JSONObject();
                    count.put("commentCount", server.store().get("Post", postId).getIntValue("commentCount") + 1);
                    server.save("Post", postId, count);
                }
                break;
            case "Report":
                if (before == null && after.getBooleanValue("ifBlockUser") && after.getJSONObject("user") != null) {
                    reportBlocks(after.getJSONObject("user").getString("objectId"), after.getString("userIdBeReported"));
                }
                break;
            case "Shun_ChatConversation":
                // both users asked for more time: the conversation lives 24 hours longer, once
                if (before != null && !bothAskedLonger(before) && bothAskedLonger(after) && after.getJSONObject("liveDeadLine") != null) {
                    JSONObject longer = new JSONObject();
                    Date deadLine = Store.parseIso(after.getJSONObject("liveDeadLine").getString("iso"));
                    longer.put("liveDeadLine", Store.date(new Date(deadLine.getTime() + DAY)));
                    server.save("Shun_ChatConversation", id, longer);
                }
                break;
            case "Shun_GroupUser":
                if (before == null && after.getJSONObject("group") != null) {
                    String groupId = after.getJSONObject("group").getString("objectId");
                    JSONObject membership = groupCopies(server.store().get("Shun_Group", groupId));
                    membership.put("unreadCount", 0);
                    server.save("Shun_GroupUser", id, membership);
                    countMembers(groupId);
                }
                break;
            case "Shun_Group":
                for (JSONObject membership : find("Shun_GroupUser", "group", Store.pointer("Shun_Group", id))) {
                    server.save("Shun_GroupUser", membership.getString("objectId"), groupCopies(after));
                }
                break;
            default:
                break;
        }
    }

    void afterDelete(String className, JSONObject removed) {
        if (className.equals("Shun_GroupUser") && removed.getJSONObject("group") != null) {
            countMembers(removed.getJSONObject("group").getString("objectId"));
        }
    }

    /**
     * The conversation shows the message last and counts it unread for the receiver.
     */
    private void chatMessageSent(JSONObject message) {
        JSONObject conversation = server.store().get("Shun_ChatConversation", message.getJSONObject("conversation").getString("objectId"));
        if (conversation == null) {
            return;
        }
        JSONObject update = new JSONObject();
        update.put("lastMessage", lastMessageText(message));
        update.put("lastMessageUpdateTime", Store.date(Store.parseIso(message.getString("createdAt"))));
        String receiverId = message.getJSONObject("toUser").getString("objectId");
        String side = receiverId.equals(conversation.getJSONObject("user1").getString("objectId")) ? "user1" : "user2";
        update.put(side + "UnreadCount", conversation.getIntValue(side + "UnreadCount") + 1);
        server.save("Shun_ChatConversation", conversation.getString("objectId"), update);
    }

    /**
     * The group shows the message last (its memberships follow), and every member but the sender
     * has one more unread message.
     */
    private void groupMessageSent(JSONObject message) {
        String groupId = message.getJSONObject("group").getString("objectId");
        JSONObject update = new JSONObject();
        update.put("lastMessage", lastMessageText(message));
        update.put("lastMessageUpdateTime", Store.date(Store.parseIso(message.getString("createdAt"))));
        server.save("Shun_Group", groupId, update);
        String senderId = message.getJSONObject("fromUser").getString("objectId");
        for (JSONObject membership : find("Shun_GroupUser", "group", Store.pointer("Shun_Group", groupId))) {
            if (!senderId.equals(membership.getJSONObject("user").getString("objectId"))) {
                JSONObject unread = new JSONObject();
                unread.put("unreadCount", membership.getIntValue("unreadCount") + 1);
                server.save("Shun_GroupUser", membership.getString("objectId"), unread);
            }
        }
    }

    /**
     * The reporter's Shun_User blocks the reported user's, as the app's own block saves it; both
     * come as _User ids.
     */
    private void reportBlocks(String reporterId, String reportedId) {
        List<JSONObject> reporter = find("Shun_User", "lcUser", Store.pointer("_User", reporterId));
        List<JSONObject> reported = find("Shun_User", "lcUser", Store.pointer("_User", reportedId));
        if (!reporter.isEmpty() && !reported.isEmpty()) {
            JSONObject block = new JSONObject();
            block.put("user", Store.pointer("Shun_User", reporter.get(0).getString("objectId")));
            block.put("blockedUser", Store.pointer("Shun_User", reported.get(0).getString("objectId")));
            server.save("Shun_Block", null, block);
        }
    }

    private static boolean bothAskedLonger(JSONObject conversation) {
        return conversation.getBooleanValue("requestLongByUser1") && conversation.getBooleanValue("requestLongByUser2");
    }

    private static String lastMessageText(JSONObject message) {
        return message.getIntValue("type") == 2 ? "[图片]" : message.getString("text");
    }

    private void countMembers(String groupId) {
        JSONObject count = new JSONObject();
        count.put("memberCount", find("Shun_GroupUser", "group", Store.pointer("Shun_Group", groupId)).size());
        server.save("Shun_Group", groupId, count);
    }

    private static JSONObject groupCopies(JSONObject group) {
        JSONObject copies = new JSONObject();
        for (String[] copy : GROUP_COPIES) {
            copies.put(copy[1], group.get(copy[0]));
        }
        return copies;
    }

    private List<JSONObject> find(String className, String key, Object value) {
        JSONObject where = new JSONObject();
        where.put(key, value);
        return server.store().find(className, where, null, 0, Integer.MAX_VALUE);
    }
}
