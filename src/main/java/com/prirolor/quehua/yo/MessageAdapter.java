/*
 * Renders a chat conversation in a RecyclerView from a list of ChatMessageModel, choosing one of
 * four row layouts per message. getItemViewType maps each message's messageType and its destroyed
 * flags to a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it. Each row layout holds both a left and a right bubble, and binding
 * hides one according to isFromCurrentUser, so the current user's messages appear on the right.
 * Avatar and image clicks are passed to listeners set through the two setters. Those listeners are
 * read when a click happens, so they can be set after rows are bound.
 */
package com.prirolor.quehua.yo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirolor.quehua.ImageShower;
import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.ChatMessageModel;
import com.prirolor.quehua.a_data_model.FileModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.utils.U;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.List;
import java.util.Map;

public class MessageAdapter extends RecyclerView.Adapter {

    private static final String TAG = "===MessageAdapter";
    private List<ChatMessageModel> mMessageList;
    private onAvatarClickListener listener;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each
     * value must stay distinct so every message maps to exactly one holder class.
     */
    public static final int TYPE_SYS = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMG = 2;
    public static final int TYPE_DESTROY = 1001;
    /**
     * Bounding box in pixels for image bubbles; imageSize scales the longer side of a picture to
     * this value and the other side by the aspect ratio.
     */
    public static final int maxHeight = 400;
    public static final int maxWidth = 400;
    /**
     * Optional callback run before the full-screen image screen opens; it stays null unless
     * setmOnImageClickLister is called.
     */
    private ImageClickLister imageClickLister;
    public interface onAvatarClickListener {
        public void onAvatarClick(UserModel userModel);
    }

    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
            .build();

    /**
     * Options for chat pictures: cached in memory and on disk and rotated by EXIF, but with no
     * circular displayer, so pictures keep their shape while avatars use U.getUserOptions().
     */
    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * The adapter stores the caller's list reference, not a copy, so changes the caller makes
     * appear once RecyclerView is notified. The context argument is not kept.
     */
    public MessageAdapter(List<ChatMessageModel> messageList, Context context) {
        mMessageList = messageList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == TYPE_SYS){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.none_item, parent, false);
            return new SystemHolder(view);
        }
        if (viewType == TYPE_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false);
            return new TextViewHolder(view);
        }
        if (viewType == TYPE_IMG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_image_item, parent, false);
            return new ImageViewHolder(view);
        }
        if (viewType == TYPE_DESTROY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_destroy_image_message, parent, false);
            return new DestriedImageViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // getItemCount returns 0 for a null or empty list, so this guard only matters if binding
        // happens while the list is being emptied.
        if(mMessageList == null || mMessageList.isEmpty()){return;}
        final ChatMessageModel message = mMessageList.get(position);
        //系统信息
        if(holder instanceof SystemHolder) {
            ((SystemHolder) holder).setText(message.text);
        }
        //文字聊天
        if (holder instanceof TextViewHolder) {
            final TextViewHolder textHolder = (TextViewHolder) holder;
            // Because holders are recycled, both containers are always set here; otherwise a
            // reused row could still show the bubble from the other side.
            if (message.isFromCurrentUser) {
                textHolder.leftMessageContainer.setVisibility(View.GONE);
                textHolder.rightMessageContainer.setVisibility(View.VISIBLE);
                imageLoader.displayImage(message.fromUser.middleAvatarUrl, textHolder.rightAvatar, U.getUserOptions());
                textHolder.rightMessage.setText(message.text);
                // A new listener is attached on every bind so the click reports the message now
                // shown in this recycled row, not an earlier one.
                textHolder.rightAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onAvatarClick(message.fromUser);
                        }
                    }
                });

            } else {
                textHolder.rightMessageContainer.setVisibility(View.GONE);
                textHolder.leftMessageContainer.setVisibility(View.VISIBLE);
                imageLoader.displayImage(message.fromUser.middleAvatarUrl, textHolder.leftAvatar, U.getUserOptions());
                textHolder.leftMessage.setText(message.text);
                textHolder.leftAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onAvatarClick(message.fromUser);
                        }
                    }
                });
            }
        }
        //图片聊天
        if (holder instanceof ImageViewHolder) {
            final ImageViewHolder imageHolder = (ImageViewHolder) holder;
            // Display size comes from metaData width/height first, then from the file's
            // width/height, and otherwise stays 0x0, which is the size the bubble then gets.
            Map metaData = message.metaData;
            FileModel file = message.file;
            ImageSize im = new ImageSize(0,0);
            if(metaData != null && metaData.get("width") != null && metaData.get("height") != null){
                // The raw Map values are cast to int, so they must be Integer objects; any other
                // numeric type, such as Long or Double, throws ClassCastException here.
                im = imageSize((int) message.metaData.get("width"), (int)message.metaData.get("height"));
            }else if(file != null && file.width != null && file.height != null){
                im = imageSize(file.width, file.height);
            }
            if (message.isFromCurrentUser) {
                imageHolder.leftMessageContainer.setVisibility(View.GONE);
                imageHolder.rightMessageContainer.setVisibility(View.VISIBLE);
                imageLoader.displayImage(message.fromUser.middleAvatarUrl, imageHolder.rightAvatar, U.getUserOptions());
                // The bubble shows the blurred image URL; only the click below passes the full
                // imageUrl to ImageShower.
                imageLoader.displayImage(message.blurImageUrl, imageHolder.rightImage, imageOptions);
                ViewGroup.LayoutParams layoutParams = imageHolder.rightImage.getLayoutParams();
                // The computed size is written into the existing layout params so the bubble keeps
                // its aspect ratio before the bitmap finishes loading.
                layoutParams.height = im.getHeight();
                layoutParams.width = im.getWidth();
                imageHolder.rightImage.setLayoutParams(layoutParams);
                imageHolder.rightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(imageClickLister != null){
                            // The callback runs first and gets the position given at bind time,
                            // and then ImageShower is started whether or not a callback is set.
                            imageClickLister.imageClick(v, position);
                        }
                        Intent intent = new Intent(v.getContext(), ImageShower.class);
                        intent.putExtra("imageUrl", message.imageUrl);
                        // isDestroyable is always sent as true, whether the image was sent or
                        // received.
                        intent.putExtra("isDestroyable", true);
                        v.getContext().startActivity(intent);
                    }
                });
                imageHolder.rightAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onAvatarClick(message.fromUser);
                        }
                    }
                });

            } else {
                imageHolder.rightMessageContainer.setVisibility(View.GONE);
                imageHolder.leftMessageContainer.setVisibility(View.VISIBLE);
                imageLoader.displayImage(message.fromUser.middleAvatarUrl, imageHolder.leftAvatar, U.getUserOptions());
                imageLoader.displayImage(message.blurImageUrl, imageHolder.leftImage, imageOptions);
                // Only the left (received) image also gets max bounds; the right image is sized by
                // its layout params alone.
                imageHolder.leftImage.setMaxWidth(im.getWidth());
                imageHolder.leftImage.setMaxHeight(im.getHeight());
                ViewGroup.LayoutParams layoutParams = imageHolder.leftImage.getLayoutParams();
                layoutParams.height = im.getHeight();
                layoutParams.width = im.getWidth();
                imageHolder.leftImage.setLayoutParams(layoutParams);
                imageHolder.leftImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(imageClickLister != null){
                            imageClickLister.imageClick(v, position);
                        }
                        Intent intent = new Intent(v.getContext(), ImageShower.class);
                        intent.putExtra("imageUrl", message.imageUrl);
                        intent.putExtra("isDestroyable", true);
                        v.getContext().startActivity(intent);
                    }
                });
                imageHolder.leftAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onAvatarClick(message.fromUser);
                        }
                    }
                });
            }
        }
        //不可查看的闪图
        if(holder instanceof DestriedImageViewHolder){
            final DestriedImageViewHolder destriedImageViewHolder = (DestriedImageViewHolder) holder;

            if(message.isFromCurrentUser){
                destriedImageViewHolder.leftMessageContainer.setVisibility(View.GONE);
                destriedImageViewHolder.leftImage.setVisibility(View.GONE);
                destriedImageViewHolder.leftAvatar.setVisibility(View.GONE);

                destriedImageViewHolder.rightMessageContainer.setVisibility(View.VISIBLE);
                destriedImageViewHolder.rightImage.setVisibility(View.VISIBLE);
                destriedImageViewHolder.rightAvatar.setVisibility(View.VISIBLE);
                imageLoader.displayImage(message.fromUser.middleAvatarUrl, destriedImageViewHolder.rightAvatar, U.getUserOptions());

            }else {
                destriedImageViewHolder.rightMessageContainer.setVisibility(View.GONE);
                destriedImageViewHolder.rightImage.setVisibility(View.GONE);
                destriedImageViewHolder.rightAvatar.setVisibility(View.GONE);

                destriedImageViewHolder.leftMessageContainer.setVisibility(View.VISIBLE);
                destriedImageViewHolder.leftImage.setVisibility(View.VISIBLE);
                destriedImageViewHolder.leftAvatar.setVisibility(View.VISIBLE);
                imageLoader.displayImage(message.fromUser.middleAvatarUrl, destriedImageViewHolder.leftAvatar, U.getUserOptions());

            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessageModel message = mMessageList.get(position);
        //文字聊天信息
        if (message.messageType == 1) {
           return TYPE_TEXT;
        //图片聊天信息
        } else if (message.messageType == 2) {
            //当前用户是发送方，且发送方已销毁
            if(message.isFromUserDestroyed && message.isFromCurrentUser){
                return TYPE_DESTROY;
            //当前用户是接收方，且接收方已销毁
            }else if(message.isToUserDestroyed && !message.isFromCurrentUser){
                return TYPE_DESTROY;
            }else{
                return TYPE_IMG;
            }
        } else if(message.messageType == 100){
            return TYPE_SYS;
        }else {
            return TYPE_TEXT;
        }
    }

    @Override
    public int getItemCount() {
        if(mMessageList == null || mMessageList.isEmpty()){
            return 0;
        }else {
            return this.mMessageList.size();
        }
    }

    public void setmOnImageClickLister(ImageClickLister lister){
        this.imageClickLister = lister;
    }

    /**
     * Fits a picture into maxWidth x maxHeight while keeping its aspect ratio. Example: 800x400
     * gives ratio 2.0, so the result is 400x200; 300x600 gives ratio 0.5, so the result is
     * 200x400; a square image gives 400x400. Both arguments are unboxed, so callers must not pass
     * null.
     */
    private ImageSize imageSize(final Integer width, final Integer height){
        // Zero or negative sizes return 0x0 here, so the ratio below never divides by zero.
        if(width < 1 || height < 1){
            return new ImageSize(0, 0);
        }
        Double ratio = width * 1.0 / (height * 1.0);
        if(ratio < 1){
            return new ImageSize((int)(ratio * maxWidth), maxHeight);
        }else{
            return new ImageSize(maxWidth, (int)(maxHeight / ratio));
        }

    }

    public void setOnAvatarClickListener(onAvatarClickListener listener){
        this.listener = listener;
    }

    /**
     * Holds both sides of a text row; onBindViewHolder shows one container and hides the other.
     */
    static class TextViewHolder extends RecyclerView.ViewHolder {

        View messageView;
        RelativeLayout leftMessageContainer;
        ImageView leftAvatar;
        TextView leftMessage;

        RelativeLayout rightMessageContainer;
        ImageView rightAvatar;
        TextView rightMessage;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            this.messageView = itemView;
            leftMessageContainer = (RelativeLayout) itemView.findViewById(R.id.left_message_container);
            leftAvatar = (ImageView) itemView.findViewById(R.id.left_avatar);
            leftMessage = (TextView) itemView.findViewById(R.id.left_message);

            rightMessageContainer = (RelativeLayout) itemView.findViewById(R.id.right_message_container);
            rightAvatar = (ImageView) itemView.findViewById(R.id.right_avatar);
            rightMessage = (TextView) itemView.findViewById(R.id.right_message);
        }
    }

    /**
     * Row for messageType 100 notices, which show only the message text with no avatar or side.
     */
    static class SystemHolder extends RecyclerView.ViewHolder{
        TextView textView;
        public SystemHolder(@NonNull View itemView){
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.none_text);
        }

        public void setText(String text){
            textView.setText(text);
        }
    }

    /**
     * Callback for clicks on image bubbles, given the clicked view and its adapter position.
     */
    public interface ImageClickLister{
        void imageClick(View v, int position);
    }
    /**
     * Holds both sides of an image row, looked up by their chat_*_image ids.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {

        View messageView;
        RelativeLayout leftMessageContainer;
        ImageView leftAvatar;
        ImageView leftImage;

        RelativeLayout rightMessageContainer;
        ImageView rightAvatar;
        ImageView rightImage;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.messageView = itemView;
            leftMessageContainer = (RelativeLayout) itemView.findViewById(R.id.chat_left_image_message_container);
            leftAvatar = (ImageView) itemView.findViewById(R.id.chat_left_image_avatar);
            leftImage = (ImageView) itemView.findViewById(R.id.chat_left_image);

            rightMessageContainer = (RelativeLayout) itemView.findViewById(R.id.chat_right_image_message_container);
            rightAvatar = (ImageView) itemView.findViewById(R.id.chat_right_image_avatar);
            rightImage = (ImageView) itemView.findViewById(R.id.chat_right_image);
        }
    }

    /**
     * Holds both sides of a row for an image that can no longer be viewed; binding toggles the
     * visibility of each view on each side.
     */
    static class DestriedImageViewHolder extends RecyclerView.ViewHolder{
        View messageView;
        RelativeLayout leftMessageContainer;
        ImageView leftAvatar;
        ImageView leftImage;

        RelativeLayout rightMessageContainer;
        ImageView rightAvatar;
        ImageView rightImage;

        public DestriedImageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.messageView = itemView;
            leftMessageContainer = (RelativeLayout) itemView.findViewById(R.id.destroy_left_image_message_container);
            leftAvatar = (ImageView) itemView.findViewById(R.id.destroy_left_image_avatar);
            leftImage = (ImageView) itemView.findViewById(R.id.destroy_left_image);

            rightMessageContainer = (RelativeLayout) itemView.findViewById(R.id.destroy_right_image_message_container);
            rightAvatar = (ImageView) itemView.findViewById(R.id.destroy_right_image_avatar);
            rightImage = (ImageView) itemView.findViewById(R.id.destroy_right_image);
        }
    }
}
