package com.bigkoo.alertview;

/**
 * Stand-in for AlertView's dismiss listener (the library is not served).
 */
public interface OnDismissListener {
    void onDismiss(Object o);
}
