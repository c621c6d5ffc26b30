/*
 * Turns a LeanCloud AVObject that links a user to a group into plain fields. These are the nested
 * user and group records, that user's unread count, and a copy of group details such as name,
 * notice, member count, type and last message. The constructor hands the object to DataModel, then
 * fills these fields in update.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;

import java.util.Date;

public class GroupUserModel extends DataModel {

    UserModel user;
    GroupModel group;
    Integer unreadCount;

    Boolean groupIsVisible;
    String groupLastMessage;
    Date groupLastMessageUpdateTime;
    Integer groupMemberCount;
    String groupName;
    String groupNotice;
    String groupOwnerId;
    Integer groupType;


    public GroupUserModel(AVObject object){
        super(object);
        update(object);
    }

    private void update(AVObject object){
        user = new UserModel(object.getAVObject("user"));
        group = new GroupModel(object.getAVObject("group"));
        unreadCount = object.getInt("unreadCount");

        groupIsVisible = object.getBoolean("groupIsVisible");
        groupLastMessage = object.getString("groupLastMessage");
        groupLastMessageUpdateTime = object.getDate("groupLastMessageUpdateTime");
        groupMemberCount = object.getInt("groupMemberCount");
        groupName = object.getString("groupName");
        groupNotice = object.getString("groupNotice");
        // The owner pointer is optional; without it groupOwnerId stays null.
        if(object.getAVObject("groupOwner") != null){
            groupOwnerId = object.getAVObject("groupOwner").getObjectId();
        }
        groupType = object.getInt("groupType");
    }
}
