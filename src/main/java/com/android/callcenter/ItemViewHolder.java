/*
 * Holds a row's text view and call button so that recycled rows skip the view lookups.
 */
package com.android.callcenter;

import android.widget.Button;
import android.widget.TextView;

class ItemViewHolder {

    final CallCenterAdapter adapter;
    public TextView phoneText;
    public Button callButton;

    public ItemViewHolder(CallCenterAdapter adapter) {
        this.adapter = adapter;
    }
}
