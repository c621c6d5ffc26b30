package com.bigkoo.alertview;

/**
 * Stand-in for AlertView's listener (the library is not served): -1 is cancel, else the index.
 */
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
