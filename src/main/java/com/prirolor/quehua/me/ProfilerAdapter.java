/*
 * Binds one UserModel to a fixed three-row settings list: an avatar row at position 0 and text
 * rows for name and gender at 1 and 2. Each row view is its own click target with the adapter as
 * listener. Every bound view is tagged with its position, and onClick reads that tag back and
 * forwards it to the registered onItemClickLister.
 */
package com.prirolor.quehua.me;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.UserModel;
import com.prirolor.quehua.utils.U;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProfilerAdapter extends RecyclerView.Adapter implements View.OnClickListener {
  private UserModel mUser;
  /**
   * View type for the avatar row; the two type values only need to differ.
   */
  private final int TEXT_IMAGE = 2;
  private final int TEXT_TEXT = 1;
  private onItemClickLister mOnItemClickLister;

  public ProfilerAdapter(UserModel mUser) {
    this.mUser = mUser;
  }

  @Override
  public int getItemViewType(int position) {
    // Example: position 0 returns TEXT_IMAGE, while positions 1 and 2 both return TEXT_TEXT.
    if (position == 0) {
      return TEXT_IMAGE;
    } else {
      return TEXT_TEXT;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TEXT_IMAGE) {
      View view = LayoutInflater.
          from(parent.getContext()).
          inflate(R.layout.text_image_right_arrow_item, parent, false);
      return new TextImageViewHolder(view);
    } else {
      View view = LayoutInflater.
          from(parent.getContext()).
          inflate(R.layout.text_text_right_arrow_item, parent, false);
      return new TextTextViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Each bind sets the listener and tag again, so a recycled view reports the position it
    // currently shows.
    if (holder instanceof TextImageViewHolder) {
      TextImageViewHolder textImageViewHolder = (TextImageViewHolder) holder;
      textImageViewHolder.leftText.setText("头像");
      // Loads middleAvatarUrl with the shared user image options from U.
      ImageLoader.getInstance().displayImage(mUser.middleAvatarUrl, textImageViewHolder.rightImage, U.getUserOptions());
      textImageViewHolder.view.setOnClickListener(this);
      textImageViewHolder.view.setTag(position);
    }
    if (holder instanceof TextTextViewHolder) {
      TextTextViewHolder textTextViewHolder = (TextTextViewHolder) holder;
      // Any text row other than 1 is treated as gender; with getItemCount fixed at 3 that is only
      // position 2.
      if (position == 1) {
        textTextViewHolder.leftText.setText("名字");
        textTextViewHolder.rightText.setText(mUser.nickname);
        textTextViewHolder.view.setOnClickListener(this);
        textTextViewHolder.view.setTag(position);
      } else {
        textTextViewHolder.leftText.setText("性别");
        // Gender 0 is shown as 女; every other value is shown as 男.
        if (mUser.gender == 0) {
          textTextViewHolder.rightText.setText("女");
        } else {
          textTextViewHolder.rightText.setText("男");
        }
        textTextViewHolder.view.setOnClickListener(this);
        textTextViewHolder.view.setTag(position);
      }
    }
  }

  static class TextImageViewHolder extends RecyclerView.ViewHolder {
    TextView leftText;
    ImageView rightImage;
    View view;
    public TextImageViewHolder(View itemView) {
      super(itemView);
      view = itemView;
      leftText = itemView.findViewById(R.id.tia_text_view);
      rightImage = itemView.findViewById(R.id.tia_image);
    }
  }

  static class TextTextViewHolder extends RecyclerView.ViewHolder {
    TextView leftText;
    TextView rightText;
    View view;
    public TextTextViewHolder(View itemView) {
      super(itemView);
      view = itemView;
      leftText = itemView.findViewById(R.id.tta_left_text);
      rightText = itemView.findViewById(R.id.tta_right_text);
    }
  }

  public void setOnItemClickLister(onItemClickLister mOnItemClickLister) {
    this.mOnItemClickLister = mOnItemClickLister;
  }

  @Override
  public void onClick(View view) {
    // Taps before a listener is set are dropped; the tag is unboxed from the Integer stored during
    // bind.
    if (mOnItemClickLister != null) {
      mOnItemClickLister.onItemClick(view, (Integer)view.getTag());
    }
  }

  public interface onItemClickLister{
    public void onItemClick(View view, int position);
  }

  @Override
  public int getItemCount() {
    // Fixed at three rows, matching the positions handled in onBindViewHolder and
    // ProfilerActivity.onItemClick.
    return 3;
  }
}
