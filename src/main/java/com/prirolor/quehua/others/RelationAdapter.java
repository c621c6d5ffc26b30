/*
 * Binds each UserModel in a shared list to a row with an avatar, a nickname and a follow button.
 * One flag given at construction sets every row's button the same way: a disabled "已关注" when true,
 * an enabled "关注" when false. The list is read but never changed, so its owner refreshes rows with
 * notify calls.
 */
package com.prirolor.quehua.others;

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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RelationAdapter extends RecyclerView.Adapter {

    private List<UserModel> mUsers;
    /**
     * This is unboxed on every bind and never reassigned.
     */
    private Boolean mIsFollower;

    public RelationAdapter(List<UserModel> users, Boolean isFollower) {
        mUsers = users;
        mIsFollower = isFollower;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.relation_item, parent, false);
        RecyclerView.ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // With an empty or null list nothing is bound and the holder keeps its inflated defaults.
        if (mUsers == null || mUsers.isEmpty()) return;

        UserModel user = mUsers.get(position);
        ViewHolder itemHolder = (ViewHolder) holder;

        // avatar
        ImageLoader.getInstance().displayImage(user.middleAvatarUrl, itemHolder.avatar, user.options);

        // name
        itemHolder.name.setText(user.nickname);

        // action
        if (mIsFollower) {
            itemHolder.actionButton.setText("已关注");
            itemHolder.actionButton.setEnabled(false);
        } else {
            itemHolder.actionButton.setText("关注");
            itemHolder.actionButton.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        View userView;
        ImageView avatar;
        TextView name;
        Button actionButton;

        /**
         * The view references are looked up once per holder and then reused on every bind.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            userView = itemView;

            avatar = itemView.findViewById(R.id.relation_avatar);
            name = itemView.findViewById(R.id.relation_user_name);
            actionButton = itemView.findViewById(R.id.relation_action_button);
        }
    }
}
