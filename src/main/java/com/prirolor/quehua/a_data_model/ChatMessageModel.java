/*
 * Models one direct chat message, either loaded from a stored record or built locally while
 * sending, plus a synthetic time-label row. Loaded messages copy type, text, media urls, metadata,
 * file, conversation, sender and receiver, and note whether the logged-in user sent them. Local
 * messages are made before saving, stamped with the given time and without an objectId, and
 * refreshWith later copies in the saved record's id, times and file data. destroy flags deletion
 * only for the side the current user is on.
 */
package com.prirolor.quehua.a_data_model;

import android.graphics.BitmapFactory;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.prirolor.quehua.a_service.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageModel extends DataModel {

    // type
    public int messageType;

    // text
    public String text;

    // img
    public String imageUrl;
    public String blurImageUrl;

    // audio
    public String audioUrl;

    // video
    public String videoUrl;

    // metaData
    public Map metaData;

    // file
    public FileModel file;

    // chatConversation
    public ChatConversationModel conv;

    // userModel
    public UserModel fromUser;
    public UserModel toUser;
    // when the current user send, it is true; else, you receive.
    public Boolean isFromCurrentUser;
    // true -> that side has destroyed the message
    public Boolean isFromUserDestroyed;
    public Boolean isToUserDestroyed;

    // built from a stored message object
    public ChatMessageModel(AVObject object) {
        super(object);

        this.messageType = object.getInt("type");

        this.text = object.getString("text");

        if (object.getString("imageUrl") != null) {
            this.imageUrl = object.getString("imageUrl");
            // blurImageUrl is derived only when imageUrl exists, by appending an image-processing
            // query to the same url; otherwise both stay null.
            this.blurImageUrl = this.imageUrl + "?imageMogr2/blur/100x1000";
        }

        this.audioUrl = object.getString("audioUrl");
        this.videoUrl = object.getString("videoUrl");

        // Kept as the raw map; for local media sends it holds integer "width" and "height".
        this.metaData = (Map) object.get("metaData");

        if(object.getAVFile("file") != null) {
            this.file = new FileModel(object.getAVFile("file"));
        }

        if(object.getAVObject("conversation") != null) {
            this.conv = new ChatConversationModel(object.getAVObject("conversation"));
        }

        if(object.getAVObject("fromUser") != null) {
            this.fromUser = new UserModel(object.getAVObject("fromUser"));
            // current user
            if(object.getAVObject("fromUser").getAVObject("lcUser").getObjectId().equals(AVUser.getCurrentUser().getObjectId())) {
                this.isFromCurrentUser = true;
            } else {
                this.isFromCurrentUser = false;
            }
        } else {
            this.isFromCurrentUser = false;
        }

        if(object.getAVObject("toUser") != null) {
            this.toUser = new UserModel(object.getAVObject("toUser"));
        }

        // Each side has its own destroyed flag, so a message can be hidden for one participant and
        // still shown to the other.
        this.isFromUserDestroyed = object.getBoolean("isFromUserDestroyed");
        this.isToUserDestroyed = object.getBoolean("isToUserDestroyed");
    }


    // sending text message.
    public ChatMessageModel(String text, ChatConversationModel conv, AVObject currentUser, Date currentTime) {
        // No stored record exists yet, so objectId stays unset until refreshWith copies it from
        // the saved message.
        super(null);

        // Type 1 is the text type for local sends; loaded messages take their type from the
        // record.
        this.messageType = 1;
        this.text = text;
        this.conv = conv;

        this.createdAt = currentTime;
        this.updatedAt = currentTime;

        // always true
        this.isFromCurrentUser = true;

        this.fromUser = new UserModel(currentUser);
        // The receiver comes from the conversation, so conv must already have theOtherUser
        // resolved, or toUser is null.
        this.toUser = this.conv.theOtherUser;
    }

    // sending photo/video message
    public ChatMessageModel(String localFilePath, int messageType, ChatConversationModel conv, AVObject currentUser, Date currentTime) {
        super(null);

        this.messageType = messageType;
        this.conv = conv;

        this.createdAt = currentTime;
        this.updatedAt = currentTime;

        // always true
        this.isFromCurrentUser = true;

        // construct meta data
        Map metaData = new HashMap<>();
        // inJustDecodeBounds reads only the image header, so the size is known without loading
        // pixels; if the file cannot be decoded, outWidth and outHeight come back as -1.
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(localFilePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // Example: a 1080x1920 photo stores width 1080 and height 1920.
        metaData.put("width",imageWidth);
        metaData.put("height",imageHeight);

        this.isFromUserDestroyed = false;
        this.isToUserDestroyed = false;

        this.metaData = metaData;

        this.fromUser = new UserModel(currentUser);
        this.toUser = this.conv.theOtherUser;
    }

    // show time
    public ChatMessageModel(ChatMessageModel baseMessage, Boolean isTime) {
        super(null);

        this.createdAt = baseMessage.createdAt;
        // Type 100 marks a time-label row; only createdAt and text are set, both taken from the
        // message it labels.
        this.messageType = 100;

        this.text = Service.getInstance().readableTimeString(baseMessage.createdAt);
    }


    /**
     * Example: a received message sets isToUserDestroyed and leaves isFromUserDestroyed unchanged.
     */
    public void destroy() {
        if(isFromCurrentUser) {
            this.isFromUserDestroyed = true;
        } else {
            this.isToUserDestroyed = true;
        }
    }

    /**
     * Used after a locally built message is saved: takes the server id, times, file, image urls
     * and metadata from the saved copy while keeping the local text, type, users and flags.
     */
    public void refreshWith(ChatMessageModel chatMessageModel) {
        this.objectId = chatMessageModel.objectId;
        this.createdAt = chatMessageModel.createdAt;
        this.updatedAt = chatMessageModel.updatedAt;
        this.file = chatMessageModel.file;
        this.imageUrl = chatMessageModel.imageUrl;
        this.blurImageUrl = chatMessageModel.blurImageUrl;
        this.metaData = chatMessageModel.metaData;
    }

    public static List<ChatMessageModel> chaMessages(List<AVObject> objectList) {
        List<ChatMessageModel> messages = new ArrayList<>();

        for (AVObject lAVObject:objectList) {
            messages.add(new ChatMessageModel(lAVObject));
        }

        return messages;
    }
}
