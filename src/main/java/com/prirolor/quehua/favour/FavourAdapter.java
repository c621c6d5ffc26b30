/*
 * Binds a list of BookModel items to RecyclerView rows showing a cached cover image, name, author,
 * and a filled or outline like icon chosen by isLiked. Each row's root view carries its current
 * position as a tag. The adapter's single onClick turns a tap into a call on the registered item
 * listener with that position. The list is held by reference, so the owner can change it and then
 * call notifyDataSetChanged.
 */
package com.prirolor.quehua.favour;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prirolor.quehua.R;
import com.prirolor.quehua.a_data_model.BookModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FavourAdapter  extends RecyclerView.Adapter implements View.OnClickListener {
    private static final String TAG ="===FavourAdapter";


    ImageLoader imageLoader = ImageLoader.getInstance();

    //显示图片的配置
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    static class ViewHolder extends RecyclerView.ViewHolder {
        View favourView;
        ImageView bookImage;
        TextView bookName;
        TextView bookAuthor;
        ImageView likeImage;
        /**
         * Reference to the views for each data item.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            favourView = itemView;
            bookImage = (ImageView)itemView.findViewById(R.id.favour_book_image);
            bookName = (TextView)itemView.findViewById(R.id.favour_book_name);
            bookAuthor = (TextView)itemView.findViewById(R.id.favour_book_author);
            likeImage = (ImageView)itemView.findViewById(R.id.favour_like_image);
        }
    }

    private List<BookModel> bookList;

    public FavourAdapter(List<BookModel> books) {
        // Keeps the caller's list instance, not a copy, so later changes to it show after a
        // notify.
        bookList = books;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favour_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The adapter itself is the click listener for every row, so one onClick serves them all.
        holder.favourView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        BookModel book = bookList.get(position);
        imageLoader.displayImage(book.imgUrl, viewHolder.bookImage, options);
        viewHolder.bookAuthor.setText(book.author);
        viewHolder.bookName.setText(book.name);
        // Set again on each bind so a recycled row reports the position it now shows, not the one
        // it was created for.
        viewHolder.favourView.setTag(position);
        if (book.isLiked) {
            viewHolder.likeImage.setImageResource(R.drawable.like_button);
        } else {
            viewHolder.likeImage.setImageResource(R.drawable.like_button_normal);
        }
    }

    @Override
    public int getItemCount() {
        return bookList.size();
    }

    public interface onItemClickLister {
        void onItemClick(View view, int position);
    }

    public onItemClickLister mOnItemClickLister;

    public void setmOnItemClickLister(onItemClickLister listener) {
        mOnItemClickLister = listener;
    }

    @Override
    public void onClick(View view) {
        if (mOnItemClickLister != null) {
            // The Integer tag is unboxed to the position set in onBindViewHolder; with no listener
            // registered the tap is ignored.
            mOnItemClickLister.onItemClick(view, (int)view.getTag());
        }
    }
}
