/*
 * Popup window whose content is inflated from the ballon_favour_pop_up layout during construction,
 * so callers can look up its child views right after creating it.
 */
package com.prirolor.quehua.favour;

import android.content.Context;
import android.view.View;

import com.prirolor.quehua.R;

import razerdp.basepopup.BasePopupWindow;

public class FavourPopup extends BasePopupWindow {

    public FavourPopup(Context context) {
        super(context);
        setContentView(onCreateContentView());
    }

    public View onCreateContentView() {
        return createPopupById(R.layout.ballon_favour_pop_up);
    }
}
