/*
 * Wraps a stored one-to-one conversation and resolves it from the logged-in user's side: which
 * participant is the other user and which unread counter belongs to this user. The side is found
 * by comparing the current user's objectId with the lcUser pointer inside user1. conversations
 * maps record lists in order, and getReadableDeadTime formats deadTime through the shared Service.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.prirolor.quehua.a_service.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatConversationModel extends DataModel {

    public boolean isCurrentUserUser1;
    public UserModel theOtherUser;
    public String lastMessage;
    public int unreadCount;
    public Date lastMessageUpdateTime;
    public Date deadTime;

    public ChatConversationModel(AVObject object) {
        super(object);
        
        // If either participant or the login is missing, the side stays unresolved: theOtherUser
        // null, unreadCount 0 and isCurrentUserUser1 false.
        if (object.get("user1") != null && object.get("user2") != null && AVUser.getCurrentUser() != null) {
            // Example: current user id "a" and user1's lcUser id "a" make user2 the other user and
            // use user1UnreadCount; any other id takes the mirror branch, so a non-matching user
            // is treated as user2.
            if (AVUser.getCurrentUser().getObjectId().equals(object.getAVObject("user1").getAVObject("lcUser").getObjectId())) {
                this.theOtherUser = new UserModel(object.getAVObject("user2"));
                this.unreadCount = object.getInt("user1UnreadCount");
                this.isCurrentUserUser1 = true;
            } else {
                this.theOtherUser = new UserModel(object.getAVObject("user1"));
                this.unreadCount = object.getInt("user2UnreadCount");
                this.isCurrentUserUser1 = false;
            }
        }

        this.lastMessage = object.getString("lastMessage");
        this.lastMessageUpdateTime = object.getDate("lastMessageUpdateTime");
        this.deadTime = object.getDate("deadTime");
    }

    public static List<ChatConversationModel> conversations(List<AVObject> objectList) {
        List<ChatConversationModel> conversations = new ArrayList<>();

        for (AVObject lAVObject:objectList) {
            conversations.add(new ChatConversationModel(lAVObject));
        }

        return conversations;
    }

    public String getReadableDeadTime() {
        return Service.getInstance().convReadableTimeString(this.deadTime);
    }
}
