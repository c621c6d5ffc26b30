/*
 * Shows a list of groups as rows inflated from group_item, each with its name, last message, time
 * and an unread badge. The adapter keeps the caller's list instead of copying it, so the caller
 * changes that list and then notifies the adapter. A tap on a row goes to the listener set through
 * setOnItemClickListener, along with the position the row was bound at.
 */
package com.prirolor.quehua.group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.badgeview.BGABadgeTextView;

import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.GroupModel;

import java.util.List;

/**
 * Rows of the group tab: name, last message, its time and the unread count as a badge.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    /**
     * Held by reference: GroupFragment clears and refills this same list object, then calls
     * notifyDataSetChanged.
     */
    private List<GroupModel> mGroups;
    private OnItemClickListener listener;

    public GroupAdapter(List<GroupModel> groups) {
        mGroups = groups;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        GroupModel group = mGroups.get(position);
        holder.name.setText(group.getName());
        holder.lastMessage.setText(group.getLastMessage());
        holder.time.setText(group.getTime());
        // Rows are reused, so a zero or negative count must hide the badge explicitly. For
        // example, a row that showed 3 and is then bound to a group with 0 would otherwise keep
        // showing 3.
        if (group.getUnreadCount() > 0) {
            holder.unreadCount.showTextBadge("" + group.getUnreadCount());
        } else {
            holder.unreadCount.hiddenBadge();
        }
        // The handler captures the position as bound here. With no listener set, a tap does
        // nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Looks up the four views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView lastMessage;
        TextView time;
        BGABadgeTextView unreadCount;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.group_item_name);
            lastMessage = itemView.findViewById(R.id.group_item_last_message);
            time = itemView.findViewById(R.id.group_item_time);
            unreadCount = itemView.findViewById(R.id.group_item_unread_count);
        }
    }
}
