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
    private List items = null;

    public CallCenterAdapter(CallCenterActivity activitycallcenteractivity, Context context1, List list) {
        super();
        activity = activitycallcenteractivity;
        context = context1;
        items = list;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    public long getItemId(int i) {
        return items != null ? (long)i : 0L;
    }


    public View getView(int i, View view, ViewGroup viewgroup) {
        if(items == null)
        {
            return null;
        } else
        {
            CallCenterInfo callcenterinfo = (CallCenterInfo)items.get(i);
            String s = callcenterinfo.getCallCenterName();
            if(view == null)
            {
                LayoutInflater layoutinflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutinflater.inflate(com.android.callcenter.R.layout.callcenter_item_layout, null);
                TextView textview = (TextView)view.findViewById(com.android.callcenter.R.id.tv_callcenter_telephone);
                textview.setText(s);
                Button button = (Button)view.findViewById(com.android.callcenter.R.id.btn_callcenter);
                // The row position travels with the button so the activity knows which entry was clicked
                button.setTag(Integer.valueOf(i));
                button.setOnClickListener(activity);
                ItemViewHolder itemviewholder = new ItemViewHolder(this);
                itemviewholder.phoneText = textview;
                itemviewholder.callButton = button;
                view.setTag(itemviewholder);
            } else
            {
                ItemViewHolder itemviewholder1 = (ItemViewHolder)view.getTag();
                itemviewholder1.phoneText.setText(s);
                itemviewholder1.callButton.setTag(Integer.valueOf(i));
            }
            return view;
        }
    }
}
