/*
 * Loads the call centers for one city in the background and shows them in the activity's list.
 * onPreExecute hides the error and list views, clears the shared list and shows the loading view.
 * doInBackground fills a private list through the activity's data manager. onPostExecute copies
 * that list into the shared one, shows either the list or the error view and drops the activity's
 * reference to the task. It then shows the first-use tip dialog, whose listeners carry on from
 * there, or starts the update check service directly.
 */
package com.android.callcenter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.android.callcenter.setting.CallCenterSettings;

import java.util.ArrayList;

class PhoneLoadTask extends AsyncTask {

    final CallCenterActivity activity;
    private Context context = null;
    private String city = null;
    /**
     * Result of the query: it starts true and is replaced by doLoad.
     */
    private boolean success = true;
    /**
     * The list this task clears before loading and fills afterwards; it is changed only in the
     * UI-thread callbacks.
     */
    private ArrayList numbers = null;
    // Filled on the background thread; the list on screen takes it over on the UI thread only.
    private ArrayList loaded = new ArrayList();

    public PhoneLoadTask(CallCenterActivity activity, Context context, String city, ArrayList numbers) {
        super();
        this.activity = activity;
        this.context = context;
        this.city = city;
        this.numbers = numbers;
    }

    /**
     * Runs off the UI thread, so it touches only the private list and the success flag.
     */
    protected Void doLoad(Void... params) {
        success = activity.dataManager.queryCallCenters(city, loaded);
        return null;
    }

    protected void showResult(Void result) {
        super.onPostExecute(result);
        // The copy happens on the UI thread after the background work, so the displayed list never
        // changes mid-load.
        numbers.addAll(loaded);
        ((LinearLayout)activity.findViewById(R.id.lt_loadingstatus)).setVisibility(View.INVISIBLE);
        LinearLayout errorStatus = (LinearLayout)activity.findViewById(R.id.lt_errorstatus);
        if(success)
        {
            errorStatus.setVisibility(View.INVISIBLE);
            activity.callCenterListView.setVisibility(View.VISIBLE);
            activity.callCenterAdapter.notifyDataSetChanged();
        } else
        {
            errorStatus.setVisibility(View.VISIBLE);
            activity.callCenterListView.setVisibility(View.INVISIBLE);
        }
        activity.phoneLoadTask = null;
        CallCenterSettings settings = CallCenterSettings.getInstance(context);
        // On first use the update check waits for the tip dialog and starts from TipCancelListener
        // when the dialog is cancelled, including through its button.
        if(settings.isFirstTimeUse())
        {
            new AlertDialog.Builder(context).setTitle("\u63D0\u793A").setMessage("\u8BE5\u8F6F\u4EF6\u4F7F\u7528\u8FC7\u7A0B\u4E2D\u4EA7\u751F\u7684\u8BDD\u8D39\u53CA\u7F51\u7EDC\u6D41\u91CF\u5747\u7531\u79FB\u52A8\u7535\u8BDD\u8FD0\u8425\u5546\u6536\u53D6\uff0C\u672C\u516C\u53F8\u4E0D\u6536\u53D6\u4EFB\u4F55\u8D39\u7528!").setNeutralButton("\u4E0D\u518D\u63D0\u793A", new NoMoreTipListener(this, settings)).setOnCancelListener(new TipCancelListener(this)).show();
        } else
        {
            activity.startUpdateCheckService();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Bridges the raw AsyncTask signature to doLoad.
        return doLoad((Void[])params);
    }

    protected void onPostExecute(Object result) {
        showResult((Void)result);
    }

    protected void onPreExecute() {
        super.onPreExecute();
        ((LinearLayout)activity.findViewById(R.id.lt_errorstatus)).setVisibility(View.INVISIBLE);
        activity.callCenterListView.setVisibility(View.INVISIBLE);
        // Cleared before the load, so a failed load leaves an empty list rather than the previous
        // entries.
        numbers.clear();
        ((LinearLayout)activity.findViewById(R.id.lt_loadingstatus)).setVisibility(View.VISIBLE);
    }


}
