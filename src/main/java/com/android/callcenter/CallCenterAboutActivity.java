/*
 * Shows the about screen with the app version from ToastUtil.getVersionName, prefixed with "V ",
 * and closes on the OK button or the back key.
 */
package com.android.callcenter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.android.callcenter.update.ToastUtil;

public class CallCenterAboutActivity extends Activity 
 {

	@ Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super .onCreate(savedInstanceState);
		// 不显示标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_layout);
		findViewById(R.id.btn_ok).setOnClickListener(new FinishClickListener(this));
		((TextView)findViewById(R.id.tv_version)).setText("V "+ ToastUtil.getVersionName(this));
	}

	 @ Override
	protected void onDestroy()
	{
		 super .onDestroy();
		Log.i("CallCenterAboutActivity", "onDestroy");
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){
	    // The back key is consumed here by finish() and returning true, and other keys fall
	    // through to the default handling.
	    if(keyCode==KeyEvent. KEYCODE_BACK){
	    	finish();
			return  true ;
		}
		return  super .onKeyDown(keyCode, event);
    }
	
}
