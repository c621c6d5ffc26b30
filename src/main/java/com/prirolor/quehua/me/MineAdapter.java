/*
 * Fills a RecyclerView with three fixed rows describing one UserModel: position 0 shows avatar,
 * nickname and gender, position 1 the about-me text with an edit button, and position 2 a single
 * button. getItemViewType maps each position to a row type, onCreateViewHolder inflates the
 * matching layout and attaches click handlers that forward to the MineClickListener set through
 * setmOnItemClickLister, and onBindViewHolder fills each row from mUser. The isFromTabbar flag
 * given to the constructor decides whether the edit button is visible.
 */
package com.prirolor.quehua.me;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.utils.U;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MineAdapter
        extends RecyclerView.Adapter
        implements View.OnClickListener {

    public static final int TYPE_Me_INFO = 0;
    public static final int TYPE_ABOUT_ME = 1;
    public static final int TYPE_HI = 2;
    /**
     * The user shown in every row; set only in the constructor, and read again at click time by
     * the handlers.
     */
    private UserModel mUser;
    private static final String TAG = "===MineAdapter";
    public MineClickListener mClickLister;
    /**
     * True shows the edit button in the about-me row, false hides it.
     */
    private Boolean mIsFromTabbar;

    public MineAdapter(UserModel user, Boolean isFromTabbar) {
        mUser = user;
        mIsFromTabbar = isFromTabbar;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Row types come only from getItemViewType, which returns one of the three constants, so
        // one of these branches always applies.
        if (viewType == TYPE_Me_INFO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mine_info_item, parent, false);
            final MineInfoViewHolder holder = new MineInfoViewHolder(view);

            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes bigAvatarUrl, the same URL the row displays, and does nothing when no
                    // listener is set.
                    if (mClickLister != null) {
                        mClickLister.onAvatarClick(view, mUser.bigAvatarUrl);
                    }
                }
            });
            return holder;
        } else if (viewType == TYPE_ABOUT_ME) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mine_about_me_item, parent, false);
            final MineAboutMeViewHolder holder = new MineAboutMeViewHolder(view);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit and hi handlers call mClickLister directly, so a listener has to be
                    // set before these rows are shown.
                    mClickLister.onEditButtonClick(view, mUser);
                }
            });
            return holder;
        } else if (viewType == TYPE_HI) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mine_hi_item, parent, false);
            final MineHiViewHolder holder = new MineHiViewHolder(view);
            holder.hiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickLister.onHiButtonClick(view, mUser);
                }
            });
            return holder;
        }

        return null;
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof MineInfoViewHolder) {
            final MineInfoViewHolder mineInfoViewHolder = (MineInfoViewHolder) holder;
            // Every bind reloads the avatar through ImageLoader with the options from
            // U.getUserOptions().
            ImageLoader.getInstance().displayImage(mUser.bigAvatarUrl, mineInfoViewHolder.avatarImage, U.getUserOptions());
            mineInfoViewHolder.name.setText(mUser.nickname);

            // 设置性别显示
            if (mUser.gender == 0) {
                // Gender 0 selects girl1; any other value selects boy1.
                mineInfoViewHolder.genderImage.setImageResource(R.drawable.girl1);
            } else {
                mineInfoViewHolder.genderImage.setImageResource(R.drawable.boy1);
            }
        }
        if(holder instanceof MineAboutMeViewHolder) {
            final MineAboutMeViewHolder mineAboutMeViewHolder = (MineAboutMeViewHolder) holder;
            mineAboutMeViewHolder.aboutMeTextView.setText(mUser.getAboutMe());
            // 是否显示编辑按钮（仅tabbar页显示）
            if (mIsFromTabbar) {
                // E.g. an adapter created with isFromTabbar true shows the edit button; false
                // removes it with GONE, so the row leaves no space for it.
                mineAboutMeViewHolder.editButton.setVisibility(View.VISIBLE);
            } else {
                mineAboutMeViewHolder.editButton.setVisibility(View.GONE);
            }
        }
        // The hi row needs no data from mUser; its button handler was attached when the holder was
        // created.
        if (holder instanceof MineHiViewHolder) {
            final MineHiViewHolder mineHiViewHolder = (MineHiViewHolder) holder;
        }
    }

    public void setmOnItemClickLister(MineClickListener onItemClickLister) {
        this.mClickLister = onItemClickLister;
    }

    @Override
    public int getItemCount() {
        // Fixed at three rows, matching positions 0 to 2 in getItemViewType.
        return 3;
    }

    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_Me_INFO;
        } else if (position == 1) {
            return TYPE_ABOUT_ME;
        } else if (position == 2) {
            return TYPE_HI;
        }
        // Positions outside 0 to 2 fall back to the info row type; with a count of 3 they do not
        // arise.
        return TYPE_Me_INFO;
    }

    /**
     * Callbacks receive the tapped item view plus either the avatar URL or the whole user.
     */
    public interface MineClickListener {
        void onAvatarClick(View itemView, String clickImageUrl);
        void onFolloweeClick(View itemView, UserModel mUser);
        void onFollowerClick(View itemView, UserModel mUser);
        void onEditButtonClick(View itemView, UserModel mUser);
        void onHiButtonClick(View itemView, UserModel mUser);
    }

    /**
     * Holds the views of the info row; the constructor looks up the avatar, gender image and name.
     */
    static class MineInfoViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImage;
        ImageView genderImage;
        TextView name;
        TextView followerCount;
        TextView followeeCount;
        View followerContainer;
        View followeeContainer;
        View mineInfoView;
        public MineInfoViewHolder(View itemView) {
            super(itemView);
            this.mineInfoView = itemView;
            this.avatarImage = itemView.findViewById(R.id.mine_avatar);
            this.genderImage = itemView.findViewById(R.id.mine_gender_image);
            this.name = itemView.findViewById(R.id.mine_name);
        }
    }

    static class MineAboutMeViewHolder extends RecyclerView.ViewHolder {
        TextView aboutMeTextView;
        Button editButton;
        View mineAboutMeView;
        public MineAboutMeViewHolder(View itemView) {
            super(itemView);
            this.mineAboutMeView = itemView;
            this.editButton = itemView.findViewById(R.id.mine_edit_button);
            this.aboutMeTextView = itemView.findViewById(R.id.mine_about_me_text_view);
        }
    }

    static class MineHiViewHolder extends RecyclerView.ViewHolder {
        Button hiButton;
        View mineHiView;
        public MineHiViewHolder(View itemView) {
            super(itemView);
            this.mineHiView = itemView;
            this.hiButton = itemView.findViewById(R.id.mine_hi_button);
        }
    }

}
