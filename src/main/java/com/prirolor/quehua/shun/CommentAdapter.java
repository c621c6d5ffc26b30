/*
 * Feeds a RecyclerView from a list of comment records, turning each into a row with avatar, gender
 * icon, name, text and an optional quoted reply. getItemViewType picks a row type per position,
 * and onCreateViewHolder inflates the row and wires the adapter itself as click and long-click
 * listener. onBindViewHolder fills the row and tags its views with the position. The click
 * handlers read those tags back and pass them to the single registered onItemClickLister. A null
 * list yields one placeholder row instead of comments.
 */
package com.prirolor.quehua.shun;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.prirolor.quehua.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "CommentAdapter";
    private List<AVObject> mCommentList;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_POST = 1;
    public static final int TYPE_COMMENT = 2;

    /**
     * Each adapter holds its own loader handle and options; the options cache avatars in memory
     * and on disk, honor EXIF orientation and draw each avatar as a circle with a white border of
     * width 5.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
            .build();

    public CommentAdapter(List<AVObject> commentList) {
        mCommentList = commentList;
    }


    /**
     * Every callback receives the adapter position stored as the view's tag at bind time, not a
     * position looked up at click time.
     */
    public interface onItemClickLister {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);

        void onYoBtnClick(View view, int position);
    }

    /**
     * Null until setmOnItemClickLister is called; while it is null, clicks are ignored and long
     * presses are still consumed.
     */
    public onItemClickLister mOnItemClickLister;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_POST and TYPE_COMMENT build identical rows from comment_item with the same
        // listeners; only TYPE_NONE gets the placeholder layout, which has no listeners attached.
        if (viewType == TYPE_NONE) {
            View none = LayoutInflater.from(parent.getContext()).inflate(R.layout.none_item,
                    parent, false);
            NoneHolder noneHolder = new NoneHolder(none);
            return noneHolder;
        } else if (viewType == TYPE_POST) {
            View post = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
            ViewHolder holder = new PostHolder(post);
            holder.commentView.setOnClickListener(this);
            holder.commentView.setOnLongClickListener(this);
            holder.yoBtn.setOnClickListener(this);
            return holder;

        } else {
            View comment = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
            ViewHolder holder = new PostHolder(comment);
            holder.commentView.setOnClickListener(this);
            holder.commentView.setOnLongClickListener(this);
            holder.yoBtn.setOnClickListener(this);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Placeholder rows carry no data, so binding leaves them as their constructor set them up.
        if (holder instanceof NoneHolder) {
        } else {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The view type was chosen from this same position, so reaching this branch means
            // mCommentList is non-null.
            AVObject commentInfo = mCommentList.get(position);

            imageLoader.displayImage(commentInfo.getString("userAvatarUrl"), viewHolder.avatarImage, options);

            //0是女，其他是男
            int gender = commentInfo.getInt("userGender");
            if (gender == 0) {
                viewHolder.genderImage.setImageResource(R.drawable.girl);
            } else {
                viewHolder.genderImage.setImageResource(R.drawable.boy);
            }
            viewHolder.userName.setText(commentInfo.getString("userName"));
            viewHolder.content.setText(commentInfo.getString("content"));
            // This tag is the position that onClick and onLongClick cast back to Integer.
            viewHolder.commentView.setTag(position);
            if (commentInfo.get("replyContent") != null) {
                viewHolder.replyContent.setVisibility(View.VISIBLE);
                String toUserName = commentInfo.getString("toUserName");
                String replyText = commentInfo.getString("replyContent");
                // The recipient's name prefixes the reply, e.g. toUserName "Amy" and replyContent
                // "ok" give "Amy ok" with the span covering indices 0 to 3, so only "Amy" takes
                // the RGB color (18, 18, 18).
                SpannableString spannableString = new SpannableString(toUserName + " " + replyText);
                spannableString.setSpan(new ForegroundColorSpan(Color.rgb(18, 18, 18)), 0, toUserName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.replyContent.setText(spannableString);
            } else {
                // GONE must be set explicitly because holders are recycled and may still show a
                // previous row's reply.
                viewHolder.replyContent.setVisibility(View.GONE);
            }
            //不能回复自己的评论
            if (commentInfo.getString("userId").equals(AVUser.getCurrentUser().getObjectId())) {
                viewHolder.yoBtn.setVisibility(View.GONE);
            } else {
                viewHolder.yoBtn.setVisibility(View.VISIBLE);
                // The tag is set only when the button is shown, since a GONE button cannot deliver
                // a click to onClick.
                viewHolder.yoBtn.setTag(position);
            }


        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as one row so the placeholder appears, while an empty list gives zero
        // rows and no placeholder.
        return (mCommentList != null) ? mCommentList.size() : 1;

    }

    @Override
    public int getItemViewType(int position) {
        // A null list shows the single placeholder row that getItemCount counts.
        if (mCommentList == null) {
            return TYPE_NONE;
        }
        AVObject comment = mCommentList.get(position);
        // An entry whose creation time is null is also drawn as the placeholder and bound with no
        // data.
        if (comment.getCreatedAt() == null) {
            return TYPE_NONE;
        }
        // Only the presence of the commentCount key matters, not its value.
        if (comment.get("commentCount") != null) {
            return TYPE_POST;
        } else {
            return TYPE_COMMENT;
        }

    }

    public void setmOnItemClickLister(onItemClickLister mOnItemClickLister) {
        this.mOnItemClickLister = mOnItemClickLister;
    }


    @Override
    public void onClick(View v) {
        if (mOnItemClickLister != null) {
            // Both the whole row and the reply button route here, so the view id decides which
            // callback fires.
            if (v.getId() == R.id.comment_yo_btn) {
                mOnItemClickLister.onYoBtnClick(v, (Integer) v.getTag());
            } else {
                mOnItemClickLister.onItemClick(v, (Integer) v.getTag());
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnItemClickLister != null) {
            mOnItemClickLister.onItemLongPress(v, (Integer) v.getTag());
        }
        // Returning true consumes the long press, so no ordinary click is delivered for the same
        // touch.
        return true;
    }


    static class NoneHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public NoneHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.none_text);
            // The placeholder text is fixed once at construction and never changed by binding.
            textView.setText("还没有人回复你，和大家聊起来吧");
        }
    }

    /**
     * Looks up the row's child views once so each bind can reuse them without repeating
     * findViewById; PostHolder and CommentHolder add nothing to it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View commentView;
        ImageView avatarImage;
        ImageView genderImage;
        TextView userName;
        TextView replyContent;
        TextView content;
        View yoBtn;

        public ViewHolder(View commentView) {
            super(commentView);
            this.commentView = commentView;
            avatarImage = (ImageView) commentView.findViewById(R.id.comment_user_avatar);
            genderImage = (ImageView) commentView.findViewById(R.id.comment_user_gender);
            userName = (TextView) commentView.findViewById(R.id.comment_user_name);
            yoBtn = commentView.findViewById(R.id.comment_yo_btn);
            replyContent = (TextView) commentView.findViewById(R.id.reply_content);
            content = (TextView) commentView.findViewById(R.id.comment_content);
        }
    }

    private class PostHolder extends ViewHolder {

        public PostHolder(View itemView) {
            super(itemView);

        }

    }

    private class CommentHolder extends ViewHolder {

        public CommentHolder(View itemView) {
            super(itemView);

        }

    }

}
