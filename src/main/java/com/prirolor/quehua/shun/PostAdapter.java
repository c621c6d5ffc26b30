/*
 * Feeds a RecyclerView from a list of post records, each row showing author avatar, gender icon,
 * name, text and a countdown to the post's deadline with a badge of pending notices.
 * onCreateViewHolder inflates post_item and registers the adapter as click and long-click listener
 * on the row. onBindViewHolder fills the row, tags it with its position, computes the countdown
 * from U.serverTime and reads the notice count from ShunFragment. Clicks read the tag back and go
 * to the single registered onItemClickLister.
 */
package com.prirolor.quehua.shun;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.badgeview.BGABadgeTextView;
import cn.bingoogolapple.badgeview.BGABadgeView;
import cn.bingoogolapple.badgeview.BGABadgeViewHelper;
import cn.leancloud.AVObject;

import com.prirolor.quehua.R;
import com.prirolor.quehua.utils.U;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.Date;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "===PostAdapter";

    private List<AVObject> notices;
    private List<AVObject> postList;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Same avatar options as the comment list: memory and disk caching, EXIF orientation, circular
     * crop with a white border of width 5.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
            .build();

    public PostAdapter(List<AVObject> postList) {
        this.postList = postList;
    }

    /**
     * Both callbacks receive the position stored as the row's tag during binding.
     */
    public interface onItemClickLister {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);
    }

    public onItemClickLister mOnItemClickLister;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one row type, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.postView.setOnClickListener(this);
        holder.postView.setOnLongClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        AVObject postInfo = postList.get(position);

        imageLoader.displayImage(postInfo.getString("userAvatarUrl"), viewHolder.avatarImage, options);

        //0是女，其他是男
        int gender = postInfo.getInt("userGender");
        if (gender == 0) {
            viewHolder.genderImage.setImageResource(R.drawable.girl);
        } else {
            viewHolder.genderImage.setImageResource(R.drawable.boy);
        }
        viewHolder.userName.setText(postInfo.getString("userName"));
        viewHolder.content.setText(postInfo.getString("content"));
        // The holder keeps the post's dates so refreshEndTime can recompute the countdown later
        // without the record.
        viewHolder.updatedAt = postInfo.getUpdatedAt();
        viewHolder.liveDeadLine = postInfo.getDate("liveDeadLine");

        viewHolder.postView.setTag(position);
        // The countdown is measured against U.serverTime as it stands at bind time; calling
        // refreshEndTime again with a newer time updates the text without a rebind.
        viewHolder.refreshEndTime(U.serverTime);
        // A zero count hides the badge, which clears any badge a recycled holder still shows from
        // another post.
        viewHolder.setNoticeBadge(ShunFragment.getNoticeCountOfPost(postInfo.getObjectId()));

    }


    @Override
    public int getItemCount() {
        // There is no null check here, so postList must be non-null before the RecyclerView
        // queries the adapter.
        return postList.size();
    }


    public void setmOnItemClickLister(onItemClickLister mOnItemClickLister) {
        this.mOnItemClickLister = mOnItemClickLister;
    }


    @Override
    public void onClick(View v) {
        if (mOnItemClickLister != null) {
            mOnItemClickLister.onItemClick(v, (Integer) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnItemClickLister != null) {
            mOnItemClickLister.onItemLongPress(v, (Integer) v.getTag());
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        View postView;
        ImageView avatarImage;
        ImageView genderImage;
        TextView userName;
        BGABadgeTextView timeLeft;
        TextView content;
        BGABadgeView badgeView;

        Date updatedAt;
        Date liveDeadLine;
        /**
         * hourLeft and minLeft hold the first two entries of the array from
         * U.calculateTimeToDeathByDeadLine and are overwritten on each refreshEndTime.
         */
        int hourLeft;
        int minLeft;

        public ViewHolder(View postView) {
            super(postView);
            this.postView = postView;
            avatarImage = (ImageView) postView.findViewById(R.id.post_user_avatar);
            genderImage = (ImageView) postView.findViewById(R.id.post_user_gender);
            userName = (TextView) postView.findViewById(R.id.post_user_name);
            timeLeft = (BGABadgeTextView) postView.findViewById(R.id.post_time_left);
            content = (TextView) postView.findViewById(R.id.post_content);
            // The notice badge is attached to the time text and drawn at its right-center;
            // setNoticeBadge and clearNoticeBadge act on this same view.
            timeLeft.getBadgeViewHelper().setBadgeGravity(BGABadgeViewHelper.BadgeGravity.RightCenter);
        }

        public void refreshEndTime(Date now) {
            int[] hourAndMin = U.calculateTimeToDeathByDeadLine(liveDeadLine, now);
            hourLeft = hourAndMin[0];
            minLeft = hourAndMin[1];
            String timeStr = U.calculateTimeStringOfPostByHourAndMin(hourAndMin);
            // The formatted duration gets the suffix "后消失" appended, so it reads as the time until
            // the post disappears.
            timeLeft.setText(timeStr + "后消失");
        }

        public void setNoticeBadge(int noticeCount) {
            if (noticeCount == 0) {
                clearNoticeBadge();
            } else {
                // Any nonzero count, e.g. 3, is shown as its decimal string "3" in the badge.
                String count = noticeCount + "";
                timeLeft.showTextBadge(count);
            }
        }


        public void clearNoticeBadge() {
            timeLeft.hiddenBadge();
        }

    }

    static class NoneHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public NoneHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.none_text);
            // The placeholder text is set once at construction and is the same text the comment
            // list uses.
            textView.setText("还没有人回复你，和大家聊起来吧");
        }
    }
}
