/*
 * Binds a list of chat conversations to a RecyclerView. Each row is either a placeholder
 * (none_item), for entries whose getCreatedAt() is null, or a conversation row (yo_item) with
 * avatar, gender icon, name, last message, time left and an unread badge. The adapter itself is
 * the click and long-click listener for every conversation row. Each bind stores the row's
 * position as the view's tag, and the shared handlers read it back and pass it to an optional item
 * listener. Avatar taps go through a second optional listener with the conversation's other user.
 * The list is kept by reference, so the caller edits it and then notifies.
 */
package com.prirolor.quehua.yo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.badgeview.BGABadgeTextView;

import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.ChatConversationModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

public class YoAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {


    private static final String TAG = "YoAdapter";

    public static final int TYPE_NONE = 0;
    public static final int TYPE_CONV = 1;

    private List<ChatConversationModel> mConvs;
    private onItemClickLister mOnItemClickLister;
    private onAvatarClickListener mOnAvatarClickListener;


    public YoAdapter(List<ChatConversationModel> mConvs) {
        this.mConvs = mConvs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        System.out.println("===viewType::" + viewType);
        // Any view type other than TYPE_NONE gets the conversation layout. Listeners are attached
        // once per created holder, not per bind, and the handler is this adapter, so the item
        // position must come from the tag set in onBindViewHolder.
        switch (viewType) {
            case TYPE_NONE:
                View noneView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.none_item, parent, false);
                NoneHolder noneHolder = new NoneHolder(noneView);
                return noneHolder;

            default:
                View convView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.yo_item, parent, false);
                ViewHolder convHolder = new ViewHolder(convView);
                convHolder.yoView.setOnClickListener(this);
                convHolder.yoView.setOnLongClickListener(this);
                return convHolder;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The entry is fetched for every row, but placeholder holders get nothing bound; their
        // text is set once when the holder is created.
        ChatConversationModel conv = mConvs.get(position);
        if (holder instanceof ViewHolder) {
            ViewHolder convHolder = (ViewHolder) holder;
            ImageLoader.getInstance().displayImage(conv.theOtherUser.middleAvatarUrl,
                    convHolder.avatarImage, conv.theOtherUser.options);
            // Gender 0 picks the girl icon; every other value picks the boy icon.
            if (conv.theOtherUser.gender == 0) {
                convHolder.genderImage.setImageResource(R.drawable.girl1);
            } else {
                convHolder.genderImage.setImageResource(R.drawable.boy1);
            }

            convHolder.userName.setText(conv.theOtherUser.nickname);
            int unreadCount = conv.unreadCount;
            // Zero or negative counts hide the badge; only positive counts reach setNoticeBadge.
            if (unreadCount > 0) {
                convHolder.setNoticeBadge(unreadCount);
            } else {
                convHolder.clearNoticeBadge();
            }
            convHolder.content.setText(conv.lastMessage);
            convHolder.deadLine = conv.deadTime;
            convHolder.timeLeft.setText(conv.getReadableDeadTime());

            // The tag is reset on every bind, so a recycled row reports its current position to
            // onClick and onLongClick rather than the one it first held.
            convHolder.yoView.setTag(position);
            // A new listener is made on each bind to capture this row's conversation. It checks
            // mOnAvatarClickListener at tap time, so a listener set after binding still gets taps.
            convHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnAvatarClickListener != null) {
                        mOnAvatarClickListener.onAvatarClick(conv.theOtherUser);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null creation time marks an entry as a placeholder, which renders none_item instead of
        // yo_item.
        if (mConvs.get(position).getCreatedAt() == null) {
            return TYPE_NONE;
        } else {
            return TYPE_CONV;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are requested; getItemViewType and
        // onBindViewHolder assume the list is present.
        if (mConvs != null) {
            return mConvs.size();
        } else {
            return 0;
        }
    }

    public void setmOnItemClickLister(onItemClickLister onItemClickLister) {
        this.mOnItemClickLister = onItemClickLister;
    }

    public void setOnAvatarClickListener(onAvatarClickListener listener) {
        this.mOnAvatarClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickLister != null) {
            // The tag holds the Integer set during binding; unboxing it gives the position at that
            // bind.
            mOnItemClickLister.onItemClick(v, (int) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnItemClickLister != null) {
            mOnItemClickLister.onItemLongPress(v, (int) v.getTag());
        }
        // Returning true consumes the long press even when no listener is set, so no plain click
        // follows it.
        return true;
    }

    public interface onItemClickLister{
        void onItemClick(View itemView, int position);
        void onItemLongPress(View itemView, int position);
    }

    public interface onAvatarClickListener{
        void onAvatarClick(UserModel user);
    }

    /**
     * Caches the child views of one conversation row, looked up once by yo_item's ids, and wraps
     * the unread badge.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        View yoView;
        ImageView avatarImage;
        ImageView genderImage;
        TextView userName;
        TextView timeLeft;
        TextView content;
        BGABadgeTextView unreadCount;
        Date deadLine;

        public ViewHolder(View yoView) {
            super(yoView);

            this.yoView = yoView;
            this.avatarImage = yoView.findViewById(R.id.yo_user_avatar);
            this.genderImage = yoView.findViewById(R.id.yo_user_gender);
            this.userName = yoView.findViewById(R.id.yo_user_name);
            this.timeLeft = yoView.findViewById(R.id.yo_time_left);
            this.content = yoView.findViewById(R.id.yo_content);
            this.unreadCount = yoView.findViewById(R.id.yo_item_unread_count);
        }

        /**
         * A zero count hides the badge instead of showing "0"; any other count, e.g. 3, is shown
         * as the text "3".
         */
        public void setNoticeBadge(int count) {
            if (count == 0) {
                clearNoticeBadge();
                return;
            }
            unreadCount.showTextBadge("" + count);
        }

        public void clearNoticeBadge() {
            unreadCount.hiddenBadge();
        }

    }

    /**
     * Placeholder row whose text is fixed when it is built, so binding never touches it.
     */
    static class NoneHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public NoneHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.none_text);
            textView.setText("没有聊天，和感兴趣的人说Hi吧");
        }
    }
}
