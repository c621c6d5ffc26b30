/*
 * Builds the rows of a group's info screen from a list of row labels and one group.
 * getItemViewType sends position 2 to an image row and every other position to a two-text row.
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it, with positions 0,
 * 1, 3, 4 and 5 mapped to fixed group fields. Row taps reach the adapter's own onClick through the
 * position stored as each row's tag, and the two button handlers forward to the listener set by
 * setOnItemClickLister, doing nothing while none is set. The image row looks up the owner
 * asynchronously and shows owner-only controls by comparing the group's owner id with the current
 * user's id.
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
import com.prirolor.quehua.a_data_model.GroupModel;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.a_service.UserService;
import com.prirolor.quehua.utils.U;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * The adapter is also the click listener for every row, so this one instance handles all row taps.
 */
public class GroupInfoAdapter extends RecyclerView.Adapter
implements View.OnClickListener {

    /**
     * Row labels, whose size sets the row count; each text row shows the entry at its own position
     * on the left.
     */
    private List<String> mData;
    /**
     * Group whose fields fill the right-hand side of the rows; it is read on every bind, so it
     * must be set before any row is bound.
     */
    private GroupModel mGroup;
    /**
     * Null until setOnItemClickLister is called; every callback checks it, so taps before then are
     * ignored.
     */
    private onItemClickLister mOnItemClickLister;

    /**
     * View type ids returned by getItemViewType and tested in onCreateViewHolder; any value other
     * than TEXT_IMAGE gets the text layout.
     */
    private final int TEXT_IMAGE = 2;
    private final int TEXT_TEXT = 1;


    /**
     * Keeps both references as given, so later edits to the list show once a notify method is
     * called.
     */
    public GroupInfoAdapter(List<String> mData, GroupModel mGroup){
        this.mData = mData;
        this.mGroup = mGroup;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder
            (@NonNull ViewGroup parent, int viewType) {
        if(viewType == TEXT_IMAGE){
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.text_image_right_arrow_item, parent, false);
            return new TextImageViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.text_text_right_arrow_item, parent, false);
            return new TextTextViewHolder(view);
        }
    }

    /**
     * Picks the filling by holder class, not by position, so the image branch runs for position 2
     * only because getItemViewType gave that position the image holder.
     */
    @Override
    public void onBindViewHolder
            (@NonNull RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof TextImageViewHolder){
            final TextImageViewHolder textImageHolder = (TextImageViewHolder) holder;
            // The image row's left label is fixed and does not come from mData.
            textImageHolder.leftText.setText("群主");
            // With an owner set, the action button is hidden and the owner's avatar is loaded;
            // without one, the else branch shows the claim button and hides the open button.
            if(mGroup.ownerId != null){
                textImageHolder.actionButton.setVisibility(View.GONE);
                // The avatar arrives later in onNext and is drawn into this holder's image; a
                // failed lookup is ignored and leaves the image the view already had.
                UserService.getInstance().getUserUsingCache(mGroup.ownerId, new Observer<UserModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(UserModel userModel) {
                        ImageLoader.getInstance().displayImage(userModel.middleAvatarUrl,
                                textImageHolder.rightImage,
                                U.getUserOptions());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
                // The current user is read synchronously here, unlike the Observer-based lookup
                // above; only the owner sees the open button.
                String currentUserId = UserService.getInstance().getCurrentShunUser().getObjectId();
                if(mGroup.ownerId.equals(currentUserId)){
                    textImageHolder.openButton.setVisibility(View.VISIBLE);
                    textImageHolder.openButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mOnItemClickLister != null){
                                mOnItemClickLister.onOpenButtonClick();
                            }
                        }
                    });
                    // Group types 1 and 2 get the make-private label and every other type gets the
                    // make-public label; the button only raises onOpenButtonClick and leaves the
                    // change to the listener.
                    if(mGroup.groupType == 1 || mGroup.groupType == 2){
                        textImageHolder.openButton.setText("改为私有");
                    }else {
                        textImageHolder.openButton.setText("改为公开");
                    }
                }else {
                    textImageHolder.openButton.setVisibility(View.GONE);
                }
            }else {
                textImageHolder.actionButton.setVisibility(View.VISIBLE);
                textImageHolder.actionButton.setText("认领");
                textImageHolder.openButton.setVisibility(View.GONE);
                textImageHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mOnItemClickLister != null){
                            mOnItemClickLister.onOwnButtonClick();
                        }
                    }
                });
            }

            // The tag carries the bound position for the shared onClick, which casts it back to
            // Integer.
            textImageHolder.view.setOnClickListener(this);
            textImageHolder.view.setTag(position);
        }
        if(holder instanceof TextTextViewHolder){
            TextTextViewHolder textTextHolder = (TextTextViewHolder) holder;
            textTextHolder.leftText.setText(mData.get(position));
            textTextHolder.view.setOnClickListener(this);
            textTextHolder.view.setTag(position);
            // Each position maps to one group field; for example, position 3 turns memberCount
            // into text, so 12 members shows "12". Case 2 never runs here because position 2
            // always gets the image holder, and positions above 5 match no case and set no right
            // text.
            switch (position){
                case 0:textTextHolder.rightText.setText(mGroup.getName());break;
                case 1:textTextHolder.rightText.setText(mGroup.getNotice());break;
                case 2:break;
                case 3:textTextHolder.rightText.setText(mGroup.memberCount + "");break;
                case 4:textTextHolder.rightText.setText(mGroup.joinCode);break;
                case 5:textTextHolder.rightText.setText("");break;
            }
        }

    }

    /**
     * One row per label, so a list with fewer than 3 entries never shows the owner row.
     */
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnItemClickLister(onItemClickLister lister){
        mOnItemClickLister = lister;
    }

    /**
     * One callback per tap target: the row, the open button and the claim button.
     */
    public interface onItemClickLister{
        void onItemClick(View view, int position);
        void onOpenButtonClick();
        void onOwnButtonClick();
    }

    /**
     * Only row views get this listener, and each was tagged with its position when it was bound.
     */
    @Override
    public void onClick(View v) {
        if(mOnItemClickLister != null){
            mOnItemClickLister.onItemClick(v, (Integer)v.getTag());
        }
    }

    /**
     * Only position 2 is the image row; every other position is a text row, including any beyond
     * the fields mapped in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 2){
            return TEXT_IMAGE;
        }else {
            return TEXT_TEXT;
        }
    }

    /**
     * Caches the two text views of a text row so binding needs no repeated lookups.
     */
    static class TextTextViewHolder extends RecyclerView.ViewHolder{
        TextView leftText;
        TextView rightText;
        View view;

        public TextTextViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            leftText = itemView.findViewById(R.id.tta_left_text);
            rightText = itemView.findViewById(R.id.tta_right_text);
        }
    }

    /**
     * Holds the image row's views; the two buttons are shown or hidden on each bind by the owner
     * checks.
     */
    static class TextImageViewHolder extends RecyclerView.ViewHolder{
        TextView leftText;
        ImageView rightImage;
        Button actionButton;
        Button openButton;
        View view;

        public TextImageViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            leftText = itemView.findViewById(R.id.tia_text_view);
            rightImage = itemView.findViewById(R.id.tia_image);
            actionButton = itemView.findViewById(R.id.tia_action_button);
            openButton = itemView.findViewById(R.id.tia_action1_button);
        }
    }
}
