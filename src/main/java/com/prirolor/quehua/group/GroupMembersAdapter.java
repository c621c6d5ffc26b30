/*
 * Binds one row per member from a list it shares with its caller: avatar, nickname, gender icon
 * and, for owners only, a remove button. Taps are forwarded to an OnItemClickListener set after
 * construction, and with none set they do nothing. The list is read directly at bind time, so the
 * caller must call a notify method after changing it.
 */
package com.prirolor.quehua.group;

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

import java.util.List;

public class GroupMembersAdapter extends RecyclerView.Adapter {

    private static final String TAG = "===GroupMembersAdapter";

    private List<UserModel> mGroupMembers;
    private OnItemClickListener listener;
    /**
     * Fixed at construction; true shows the remove button on every row.
     */
    private Boolean mIsOwner;

    /**
     * Keeps the caller's list reference, not a copy.
     */
    public GroupMembersAdapter(List<UserModel> users, Boolean isOwner) {
        mGroupMembers = users;
        mIsOwner = isOwner;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_members_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Read before the holder type check; the final local lets the click handlers below keep
        // this row's member.
        final UserModel user = mGroupMembers.get(position);
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // Avatar loading is handed to the shared image loader with the app's user display
            // options.
            ImageLoader.getInstance().displayImage(user.middleAvatarUrl,
                    viewHolder.avatarImage,
                    U.getUserOptions());
            viewHolder.username.setText(user.nickname);
            // A gender of 0 shows the girl icon. Every other value shows the boy icon.
            if (user.gender == 0) {
                viewHolder.genderImage.setImageResource(R.drawable.girl1);
            } else {
                viewHolder.genderImage.setImageResource(R.drawable.boy1);
            }

            // The avatar handler is set again on each bind, so a recycled holder reports the
            // member it now shows.
            viewHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserAvatarClick(user);
                    }
                }
            });

            // Visibility is set in both branches on every bind, so a recycled holder never keeps a
            // button state from another row.
            if (mIsOwner) {
                viewHolder.actionButton.setVisibility(View.VISIBLE);
                viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRemoveButtonClick(user, position);
                        }
                    }
                });
            } else {
                viewHolder.actionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces any earlier listener; rows bound before the call still reach the new one, since the
     * handlers read the field at tap time.
     */
    public void setOnItemClickLister(OnItemClickListener clickLister) {
        listener = clickLister;
    }

    @Override
    public int getItemCount() {
        return mGroupMembers.size();
    }

    public interface OnItemClickListener {
        void onRemoveButtonClick(UserModel user , int position);
        void onUserAvatarClick(UserModel user);
    }

    /**
     * Stores the row's views once, found by id in the inflated group_members_item layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView avatarImage;
        TextView username;
        ImageView genderImage;
        Button actionButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            avatarImage = itemView.findViewById(R.id.group_member_item_user_avatar);
            username = itemView.findViewById(R.id.group_member_item_user_name);
            genderImage = itemView.findViewById(R.id.group_member_item_gender_image);
            actionButton = itemView.findViewById(R.id.group_member_item_action_button);
        }
    }
}
