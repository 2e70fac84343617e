/*
 * Backs a list of call-center entries: each row shows the entry's name from CallCenterInfo and a
 * button whose tag holds the row position, with the activity as its click handler. Rows are
 * recycled through an ItemViewHolder kept in the view's tag, so a reused row only gets new text
 * and a new position. The adapter reads the list it was given on every call, so changes to that
 * list show once notifyDataSetChanged is called.
 */
package com.android.callcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.callcenter.data.CallCenterInfo;

import java.util.List;

class CallCenterAdapter extends BaseAdapter {

    final CallCenterActivity activity;
    private Context context = null;
    /**
     * A null list is treated as empty by every method below: no rows, no items and no views.
     */
    private List items = null;

    public CallCenterAdapter(CallCenterActivity activity, Context context, List items) {
        super();
        this.activity = activity;
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    public long getItemId(int position) {
        // The position itself serves as the id, so row 3 has id 3.
        return items != null ? position : 0L;
    }


    public View getView(int position, View view, ViewGroup parent) {
        if(items == null)
        {
            return null;
        } else
        {
            // The cast assumes every element is a CallCenterInfo, and the entry's name, not a
            // number, is what fills the row's text view.
            CallCenterInfo callCenterInfo = (CallCenterInfo)items.get(position);
            String phoneNumber = callCenterInfo.getCallCenterName();
            if(view == null)
            {
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.callcenter_item_layout, null);
                TextView phoneText = (TextView)view.findViewById(R.id.tv_callcenter_telephone);
                phoneText.setText(phoneNumber);
                Button button = (Button)view.findViewById(R.id.btn_callcenter);
                // The row position travels with the button so the activity knows which entry was clicked
                button.setTag(Integer.valueOf(position));
                button.setOnClickListener(activity);
                ItemViewHolder holder = new ItemViewHolder(this);
                holder.phoneText = phoneText;
                holder.callButton = button;
                view.setTag(holder);
            } else
            {
                // A recycled row must carry the holder set in the branch above. The button's tag
                // is refreshed as well, or a click would report the row this view showed before.
                ItemViewHolder holder = (ItemViewHolder)view.getTag();
                holder.phoneText.setText(phoneNumber);
                holder.callButton.setTag(Integer.valueOf(position));
            }
            return view;
        }
    }
}
