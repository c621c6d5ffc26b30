/*
 * Renders a group chat's messages in a RecyclerView, choosing one of three layouts from each
 * message's messageType: text bubbles, image bubbles and centred system text. Binding shows the
 * right-hand half of a row for the current user's messages and the left-hand half for everyone
 * else's. Avatars and pictures load through the shared Universal Image Loader instance. Avatar and
 * picture taps go to the listener given to setOnItemClickListener. Image bubbles are sized before
 * loading from width and height in the message metadata, falling back to the file model, and
 * scaled into a 400 by 400 box. The message list is kept by reference, not copied.
 */
package com.prirolor.quehua.group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.FileModel;
import com.prirolor.quehua.a_data_model.GroupMessageModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.utils.U;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;
import java.util.Map;

// 现在目前添加多类型支持后导致每个类型都要写一遍头像的点击事件，需要优化 TODO
public class GroupMessageAdapter extends RecyclerView.Adapter {
    /**
     * These values are the messageType numbers that getItemViewType returns, and
     * onCreateViewHolder switches on them to pick a layout.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMG = 2;
    public static final int TYPE_SYS = 100;

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Options for message pictures only, which are cached in memory and on disk and follow EXIF
     * orientation; avatars use U.getUserOptions instead.
     */
    DisplayImageOptions imageOptions;

    /**
     * Bounding box for image bubbles: imageSize sets the longer side to this value and scales the
     * other side to keep the aspect ratio.
     */
    public static final int maxHeight = 400;
    public static final int maxWidth = 400;

    /**
     * Every click handler checks that a listener exists before calling it, so rows still bind and
     * tap without one.
     */
    public interface onItemClickListener {
        void onImageClick(String url);
        void onAvatarClick(UserModel user);
    }

    private onItemClickListener listener;

    /**
     * The list passed to the constructor; its size and items drive getItemCount, getItemViewType
     * and binding.
     */
    private List<GroupMessageModel> mMessageList;

    public GroupMessageAdapter(List<GroupMessageModel> list){
        mMessageList = list;
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case TYPE_TEXT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false);
                return new TextViewHolder(view);

            case TYPE_SYS:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.none_item, parent, false);
                return new SystemHolder(view);

            case TYPE_IMG:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_image_item, parent, false);
                return new ImageViewHolder(view);

            default:
                return null;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no messages there is nothing to bind.
        if (mMessageList == null || mMessageList.isEmpty()) return;

        GroupMessageModel message = mMessageList.get(position);

        // System rows show only the text, so the return skips the avatar and bubble logic below.
        if (holder instanceof SystemHolder) {
            ((SystemHolder) holder).setText(message.text);
            return ;
        }

        // 每种类型都需要绑定头像事件，是否可优化 TODO
        if (holder instanceof TextViewHolder) {
            TextViewHolder textHolder = ((TextViewHolder) holder);
            // A recycled holder may last have shown the other side, so both containers get their
            // visibility set on every bind.
            if (message.isFromCurrentUser) {
                textHolder.leftMessageContainer.setVisibility(View.GONE);
                textHolder.rightMessageContainer.setVisibility(View.VISIBLE);

                imageLoader.displayImage(message.fromUser.middleAvatarUrl,
                        textHolder.rightAvatar, U.getUserOptions());
                textHolder.rightMessage.setText(message.text);

                // The listener is set again on each bind so the click captures this row's message,
                // not the message a recycled holder showed before.
                textHolder.rightAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAvatarClick(message.fromUser);
                        }
                    }
                });
            } else {
                textHolder.rightMessageContainer.setVisibility(View.GONE);
                textHolder.leftMessageContainer.setVisibility(View.VISIBLE);

                imageLoader.displayImage(message.fromUser.middleAvatarUrl,
                        textHolder.leftAvatar,U.getUserOptions());
                textHolder.leftMessage.setText(message.text);

                textHolder.leftAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAvatarClick(message.fromUser);
                        }
                    }
                });
            }

        }

        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = ((ImageViewHolder) holder);
            // 先从metadata中获得宽高，没有时再从file中获取
            Map metaData = message.metaData;
            FileModel file = message.file;
            // Stays 0 by 0 when neither source has both dimensions.
            ImageSize imageSize = new ImageSize(0,0);
            // Metadata is checked first, and its values are cast to Integer, so they must be
            // stored as Integer.
            if (metaData != null && metaData.get("width") != null && metaData.get("height") != null) {
                imageSize = imageSize(((Integer) message.metaData.get("width")),
                        ((Integer) message.metaData.get("height")));
            } else if (file != null && file.width != null && file.height != null) {
                imageSize = imageSize(file.width, file.height);
            }
            if (message.isFromCurrentUser) {
                imageHolder.leftMessageContainer.setVisibility(View.GONE);
                imageHolder.rightMessageContainer.setVisibility(View.VISIBLE);

                imageLoader.displayImage(message.fromUser.middleAvatarUrl,
                        imageHolder.rightAvatar,U.getUserOptions());

                // 加载图片后重新设置ImageView的宽高

                imageLoader.displayImage(message.imageUrl,
                        imageHolder.rightImage, imageOptions);

                // Setting the layout size here reserves the scaled size before the picture
                // arrives, so the row keeps its height while it loads.
                ViewGroup.LayoutParams params = imageHolder.rightImage.getLayoutParams();

                params.height = imageSize.getHeight();
                params.width = imageSize.getWidth();
                imageHolder.rightImage.setLayoutParams(params);

                imageHolder.rightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onImageClick(message.imageUrl);
                        }
                    }
                });
                imageHolder.rightAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAvatarClick(message.fromUser);
                        }
                    }
                });

            } else {
                imageHolder.rightMessageContainer.setVisibility(View.GONE);
                imageHolder.leftMessageContainer.setVisibility(View.VISIBLE);
                imageLoader.displayImage(message.fromUser.middleAvatarUrl,
                        imageHolder.leftAvatar,U.getUserOptions());

                imageLoader.displayImage(message.imageUrl,
                        imageHolder.leftImage, imageOptions);

                // The left picture is also capped with max width and height; the right picture
                // gets only its layout size.
                imageHolder.leftImage.setMaxWidth(imageSize.getWidth());
                imageHolder.leftImage.setMaxHeight(imageSize.getHeight());

                ViewGroup.LayoutParams params = imageHolder.leftImage.getLayoutParams();

                params.height = imageSize.getHeight();
                params.width = imageSize.getWidth();
                imageHolder.leftImage.setLayoutParams(params);

                // 给一张图片设置点击事件
                imageHolder.leftImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onImageClick(message.imageUrl);
                        }
                    }
                });
                imageHolder.leftAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAvatarClick(message.fromUser);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the message's own messageType, so it must be one of the TYPE_ values
        // above.
        return mMessageList.get(position).messageType;
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }


    /**
     * Holds both halves of a text row; the views are looked up once and reused each time the
     * holder is bound.
     */
    static class TextViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout leftMessageContainer;
        RelativeLayout rightMessageContainer;
        ImageView leftAvatar;
        ImageView rightAvatar;

        TextView leftMessage;
        TextView rightMessage;

        View messageView;

        public TextViewHolder(View view) {
            super(view);
            messageView = view;
            leftMessageContainer = (RelativeLayout) view.findViewById(R.id.left_message_container);
            leftAvatar = (ImageView) view.findViewById(R.id.left_avatar);
            leftMessage = (TextView) view.findViewById(R.id.left_message);

            rightMessageContainer = (RelativeLayout) view.findViewById(R.id.right_message_container);
            rightAvatar = (ImageView) view.findViewById(R.id.right_avatar);
            rightMessage = (TextView) view.findViewById(R.id.right_message);
        }

    }

    /**
     * Same split as the text holder, using the image layout's own ids.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout leftMessageContainer;
        RelativeLayout rightMessageContainer;
        ImageView leftAvatar;
        ImageView rightAvatar;

        ImageView leftImage;
        ImageView rightImage;

        View messageView;

        public ImageViewHolder(View view) {
            super(view);
            messageView = view;
            leftMessageContainer = (RelativeLayout) view.findViewById(R.id.left_image_message_container);
            leftAvatar = (ImageView) view.findViewById(R.id.left_image_avatar);
            leftImage = (ImageView) view.findViewById(R.id.left_image);

            rightMessageContainer = (RelativeLayout) view.findViewById(R.id.right_image_message_container);
            rightAvatar = (ImageView) view.findViewById(R.id.right_image_avatar);
            rightImage = (ImageView) view.findViewById(R.id.right_image);
        }
    }

    /**
     * Single text view for centred system notices.
     */
    static class SystemHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public SystemHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.none_text);
        }

        public void setText(String msg) {
            textView.setText(msg);
        }
    }

    private void showImage() {

    }

    /**
     * Returns 0 by 0 if either side is below 1; callers pass only non-null values. The ratio is
     * width over height. A portrait image (ratio < 1) gets height 400 and width ratio × 400,
     * truncated: for example, 300×600 gives ratio 0.5 and a size of 200×400. Any other image gets
     * width 400 and height 400 / ratio, truncated: for example, 800×600 gives 400×300, and a
     * square image gives 400×400.
     */
    private ImageSize imageSize(Integer originWidth, Integer originHeight) {

        if (originWidth < 1 || originHeight < 1) {
            return new ImageSize(0, 0);
        }


        Double ratio = (originWidth*1.0) / (originHeight*1.0);

        if (ratio < 1) {

            return new ImageSize((int)(ratio*maxHeight), maxHeight);

        } else {
            return new ImageSize(maxWidth, (int)(maxWidth/ratio));
        }

    }

    /**
     * Replaces any earlier listener; rows read the field when clicked, so rows already bound pick
     * up the new one.
     */
    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }
}
