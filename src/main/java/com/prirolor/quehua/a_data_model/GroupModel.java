/*
 * Models a group for list display: update fills it from a stored group record, refresh overlays
 * values from the user's membership records, and the getters supply placeholder text for missing
 * values. Sorting uses lastMessageUpdateTime, newest first, which update fills from the record's
 * own update time when no message time is stored. getName falls back to the joke content for
 * groups whose type is not 3.
 */
package com.prirolor.quehua.a_data_model;

import cn.leancloud.AVObject;

import com.prirolor.quehua.a_service.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupModel extends DataModel implements Comparable<GroupModel>{

    private static final String TAG = "===GroupModel";

    public String name;
    public String notice;
    public Integer groupType;
    public Integer contentType;
    public Integer memberCount;
    /**
     * transient keeps the joke out of Java serialization of this model.
     */
    public transient GroupJokeModel joke;
    /**
     * Starts at 0 and changes only through refresh from a membership record.
     */
    public Integer unreadCount = 0;
    public String lastMessage;
    public Date lastMessageUpdateTime;
    public String joinCode;
    public Boolean isVisible;
    public String ownerId;
    public String ownerName;

    public GroupModel(AVObject object) {
        super(object);

        this.update(object);

    }

    private void update(AVObject object) {

        this.groupType = object.getInt("type");
        this.contentType = object.getInt("contentType");

        if (object.getAVObject("joke") != null) {
            this.joke = new GroupJokeModel(object.getAVObject("joke"));
        }

        this.lastMessage = object.getString("lastMessage");

        // Falls back to the record's update time so groups with no messages still have a time to
        // sort by.
        if (object.getDate("lastMessageUpdateTime") != null) {
            this.lastMessageUpdateTime = object.getDate("lastMessageUpdateTime");
        } else {
            this.lastMessageUpdateTime = object.getUpdatedAt();
        }

        this.name = object.getString("name");
        this.notice = object.getString("notice");
        this.joinCode = object.getString("joinCode");

        if (object.getAVObject("owner") != null) {
            // The owner's id and nickname are copied only when the owner pointer is present.
            this.ownerId = (object.getAVObject("owner")).getObjectId();
            this.ownerName = object.getAVObject("owner").getString("nickname");
        }

        this.memberCount = object.getInt("memberCount");
    }

    /**
     * Overwrites fields with the values carried by the membership record. joke, joinCode,
     * contentType and ownerName are not touched; a membership without a last message time keeps
     * the fallback time.
     */
    public void refresh(GroupUserModel groupUserModel) {
        this.lastMessage = groupUserModel.groupLastMessage;
        if (groupUserModel.groupLastMessageUpdateTime != null) {
            this.lastMessageUpdateTime = groupUserModel.groupLastMessageUpdateTime;
        }
        this.memberCount = groupUserModel.groupMemberCount;
        this.unreadCount = groupUserModel.unreadCount;
        this.name = groupUserModel.groupName;
        this.notice = groupUserModel.groupNotice;
        this.groupType = groupUserModel.groupType;
        this.isVisible = groupUserModel.groupIsVisible;
        this.ownerId = groupUserModel.groupOwnerId;
    }

    /**
     * Applies only the first membership whose group objectId equals this group's; with no match
     * the group is left unchanged, and each entry needs its group set.
     */
    public void refresh(List<GroupUserModel> list) {
        for (GroupUserModel groupUserModel:list) {
            if (groupUserModel.group.objectId.equals(this.objectId)) {
                this.refresh(groupUserModel);
                break;
            }
        }
    }

    public static List<GroupModel> groupModels(List<AVObject> objectList) {
        List<GroupModel> groups = new ArrayList<>();

        for (AVObject lAVObject:objectList) {
            groups.add(new GroupModel(lAVObject));
        }

        return groups;
    }

    // compare: later lastMessageUpdateTime sorts first, equal times are equal
    @Override
    public int compareTo(GroupModel o) {
        // Example: this at 10:00 and o at 11:00 returns 1, so o sorts before this; both times must
        // be non-null.
        if (this.lastMessageUpdateTime.before(o.lastMessageUpdateTime)) {
            return 1;
        } else if (this.lastMessageUpdateTime.after(o.lastMessageUpdateTime)) {
            return -1;
        } else {
            return 0;
        }
    }

    public String getName() {

        // Type 3 groups show only their own name or the placeholder; other types try the name,
        // then the joke content, then the placeholder.
        if (this.groupType == 3) {
            if (this.name != null) {
                return this.name;
            } else {
                return "暂无群组名称";
            }
        } else {
            if (this.name != null) {
                return this.name;
            } else if (this.joke != null && this.joke.content != null) {
                return this.joke.content;
            } else {
                return "暂无群组名称";
            }
        }
    }

    public String getNotice() {
        if (this.notice != null) {
            return this.notice;
        }
        return "暂无群公告";
    }

    public Integer getUnreadCount() {
        if (this.unreadCount != null) {
            return this.unreadCount;
        }
        return 0;
    }

    public String getLastMessage() {
        if (this.lastMessage != null) {
            return this.lastMessage;
        }
        return "暂无最新消息";
    }

    public String getMemberCount() {
        // String concatenation turns the count into text, so 12 becomes "12".
        return "" + this.memberCount;
    }

    public String getTime() {
        if (this.lastMessageUpdateTime != null) {
            return Service.getInstance().readableTimeString(this.lastMessageUpdateTime);
        }
        // Without a time, a fixed placeholder string is returned instead of a formatted time.
        return "10天前";
    }
}
