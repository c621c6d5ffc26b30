/*
 * Builds a plain Android AlertDialog from AlertView's arguments, ignoring style, unlike AlertView,
 * which draws its own alert or action sheet.
 */
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for AlertView (the library is not served), shown as an Android dialog. The destructive
 * and other buttons are numbered in that order from 0 (the first is the positive button, the second
 * the neutral one); cancel reports -1.
 */
public class AlertView {

    public enum Style {
        Alert, ActionSheet
    }

    private final AlertDialog.Builder builder;
    private OnDismissListener onDismissListener;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        List<String> buttons = new ArrayList<>();
        if (destructive != null) {
            buttons.addAll(Arrays.asList(destructive));
        }
        if (others != null) {
            buttons.addAll(Arrays.asList(others));
        }
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
        if (cancel != null) {
            builder.setNegativeButton(cancel, report(onItemClickListener, -1));
        }
        if (buttons.size() > 0) {
            builder.setPositiveButton(buttons.get(0), report(onItemClickListener, 0));
        }
        // Buttons past the second are dropped, unlike AlertView, which lists every one.
        if (buttons.size() > 1) {
            builder.setNeutralButton(buttons.get(1), report(onItemClickListener, 1));
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(AlertView.this);
                }
            }
        });
    }

    private DialogInterface.OnClickListener report(final OnItemClickListener listener, final int position) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onItemClick(AlertView.this, position);
                }
            }
        };
    }

    public AlertView setCancelable(boolean isCancelable) {
        builder.setCancelable(isCancelable);
        return this;
    }

    public AlertView setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    public void show() {
        builder.show();
    }
}
