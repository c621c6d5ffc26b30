/*
 * Models one group chat message, loaded from a stored record or built locally while sending, plus
 * a synthetic time-label row of type 100. It carries the group instead of a conversation and
 * receiver, and local media sends also keep the file path. refreshWith copies the saved record's
 * id, times, file, image url and metadata onto a locally built message.
 */
package com.prirolor.quehua.a_data_model;

import android.graphics.BitmapFactory;

import cn.leancloud.AVFile;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.prirolor.quehua.a_service.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupMessageModel extends DataModel {

    /**
     * Set only by the local media constructor, since no uploaded url exists until the file is
     * saved.
     */
    public String path; // filePath

    // type
    public Integer messageType;

    // text
    public String text;

    // img
    public String imageUrl;

    // metaData
    public Map metaData;

    // file
    public FileModel file;

    // group
    public GroupModel group;

    // userModel
    public UserModel fromUser;
    // when the current user send, it is true; else, you receive.
    public Boolean isFromCurrentUser;

    public GroupMessageModel(AVObject object) {
        super(object);

        this.update(object);
    }

    private void update(AVObject object) {

        this.messageType = object.getInt("type");

        this.text = object.getString("text");

        this.imageUrl = object.getString("imageUrl");

        this.metaData = (Map) object.get("metaData");

        if(object.getAVObject("file") != null) {
            // The linked file is read as an object, cast to AVFile and wrapped, so FileModel then
            // takes width and height from that file's metadata.
            this.file = new FileModel((AVFile) object.getAVObject("file"));
        }

        if(object.getAVObject("group") != null) {
            this.group = new GroupModel(object.getAVObject("group"));
        }

        if(object.getAVObject("fromUser") != null) {
            this.fromUser = new UserModel(object.getAVObject("fromUser"));
        }

        // Needs a sender with an lcUser pointer and a logged-in user; a message with no sender
        // counts as received.
        if(object.getAVObject("fromUser") != null && AVUser.getCurrentUser().getObjectId().equals(object.getAVObject("fromUser").getAVObject("lcUser").getObjectId())) {
            this.isFromCurrentUser = true;
        } else {
            this.isFromCurrentUser = false;
        }
    }


    // sending text message.
    public GroupMessageModel(String text, GroupModel group, AVObject currentUser, Date currentTime) {
        super(null);

        // Type 1 is the text type for local sends; loaded messages take their type from the
        // record.
        this.messageType = 1;
        this.text = text;
        this.group = group;

        this.createdAt = currentTime;
        this.updatedAt = currentTime;

        // always true
        this.isFromCurrentUser = true;

        this.fromUser = new UserModel(currentUser);
    }

    // sending photo/video message
    public GroupMessageModel(String localFilePath, int messageType, GroupModel group, AVObject currentUser, Date currentTime) {
        super(null);

        this.messageType = messageType;
        this.group = group;

        this.createdAt = currentTime;
        this.updatedAt = currentTime;

        // always true
        this.isFromCurrentUser = true;

        this.path = localFilePath;

        // construct meta data
        Map metaData = new HashMap<>();
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        // Reads only the image header for its size; an undecodable file leaves width and height at
        // -1.
        BitmapFactory.decodeFile(localFilePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        metaData.put("width",imageWidth);
        metaData.put("height",imageHeight);

        this.metaData = metaData;

        this.fromUser = new UserModel(currentUser);
    }

    // show time
    public GroupMessageModel(GroupMessageModel baseMessage, Boolean isTime) {
        super(null);

        // Only createdAt and text are set; text is the readable form of the base message's time.
        this.createdAt = baseMessage.createdAt;
        this.messageType = 100;

        this.text = Service.getInstance().readableTimeString(baseMessage.createdAt);
    }



    /**
     * Keeps the local text, type, group, sender and path, and replaces only values the server
     * assigns on save.
     */
    public void refreshWith(GroupMessageModel groupMessageModel) {
        this.objectId = groupMessageModel.objectId;
        this.createdAt = groupMessageModel.createdAt;
        this.updatedAt = groupMessageModel.updatedAt;
        this.file = groupMessageModel.file;
        this.imageUrl = groupMessageModel.imageUrl;
        this.metaData = groupMessageModel.metaData;
    }

    public static List<GroupMessageModel> groupMessages(List<AVObject> objectList) {
        List<GroupMessageModel> messages = new ArrayList<>();

        for (AVObject lAVObject:objectList) {
            messages.add(new GroupMessageModel(lAVObject));
        }

        return messages;
    }
}
