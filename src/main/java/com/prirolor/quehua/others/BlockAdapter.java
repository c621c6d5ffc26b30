/*
 * Renders each blocked user as a row with an avatar, a nickname and an action button, reading from
 * a list that the caller owns and changes. Taps are not handled here. Both the avatar and the
 * button pass the row's user to the one registered OnItemClickListener, which decides what
 * happens. Until setOnItemClickLister is called, taps do nothing.
 */
package com.prirolor.quehua.others;

import android.util.Log;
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

public class BlockAdapter extends RecyclerView.Adapter {

    private static final String TAG = "===BlockAdapter";

    /**
     * This is the same list instance the activity passes in, and the adapter never edits it. The
     * owner must call a notify method after changing it, or the rows will not update.
     */
    private List<UserModel> mBlockedUsers;
    /**
     * This is null until setOnItemClickLister runs. Each click handler reads it when the tap
     * happens, not when the row is bound, so a listener set after binding still gets clicks.
     */
    private OnItemClickListener listener;

    public BlockAdapter(List<UserModel> mBlockedUsers) {
        this.mBlockedUsers = mBlockedUsers;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The row is inflated against parent so its XML layout params apply. attachToRoot is false
        // because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_list_item, parent, false);

        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // RecyclerView supplies the position, which falls within 0 to getItemCount() minus 1 for
        // the list as it is at bind time.
        final UserModel blockedUser = mBlockedUsers.get(position);
        if (holder instanceof ViewHolder) {
            ViewHolder itemHolder = (ViewHolder) holder;

            // Loads middleAvatarUrl through the shared ImageLoader, using the display options from
            // U.getUserOptions().
            ImageLoader.getInstance().displayImage(blockedUser.middleAvatarUrl, itemHolder.avatarImage, U.getUserOptions());
            itemHolder.username.setText(blockedUser.nickname);

            Log.d(TAG, "onBindViewHolder: blockedUser" + blockedUser.avatarUrl + blockedUser.nickname);

            // New listeners are set on every bind and replace those from the holder's previous
            // row, so a recycled holder never reports an earlier user.
            itemHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onBlockUserAvatarClick(blockedUser);
                    }
                }
            });

            // The position is captured at each bind; BlockListActivity removes the user itself,
            // so a removal whose reply is still on its way can't make it stale.
            itemHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRemoveButtonClick(blockedUser, position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mBlockedUsers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarImage;
        TextView username;
        Button actionButton;
        View view;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            avatarImage = itemView.findViewById(R.id.blocked_user_avatar);
            username = itemView.findViewById(R.id.blocked_user_name);
            actionButton = itemView.findViewById(R.id.blocked_user_action_button);
        }
    }

    public void setOnItemClickLister(OnItemClickListener mlistener) {
        listener = mlistener;
    }

    /**
     * The owner implements this. onRemoveButtonClick receives the user and the position from bind
     * time, and onBlockUserAvatarClick receives only the user.
     */
    public interface OnItemClickListener {
        void onRemoveButtonClick(UserModel user, int position);

        void onBlockUserAvatarClick(UserModel user);
    }
}
