/*
 * Feedback screen that sends the typed feedback and phone number to the server through the base
 * activity's socket task. A submit click checks the text, disables the button and starts the task.
 * The task then pulls the request body from getRequestData and hands replies back to
 * onTaskResponse. Every failure path ends in onTaskError, which re-enables the button.
 */
package com.android.callcenter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.android.callcenter.feedback.FeedbackMessages;
import com.android.callcenter.update.ToastUtil;
import com.android.protocol.ProtocolFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class CallCenterFeedbackActivity extends BaseAsyncNetworkTaskActivity
		implements View.OnClickListener {
	private ProgressDialog progressDialog = null;
	private String lastFeedback = null;

	private void submitFeedback() {
		EditText editText = (EditText) findViewById(R.id.et_feedback);
		String feedback = editText.getText().toString().trim();
		if (0 == feedback.length()) {
			ToastUtil.showToast("反馈意见不能为空!", this);
		} else if (feedback != null && feedback.equals(lastFeedback)) {
			ToastUtil.showToast("反馈意见不能重复提交!", this);
		} else {
			((Button) findViewById(R.id.btn_submit)).setEnabled(false);
			// Stored before sending so that a second click with the same text is refused.
			// onTaskError and a failed return code reset it to null, so the user can resend the
			// same text after any failure.
			lastFeedback = feedback;
			progressDialog = ProgressDialog.show(this, "", "反馈意见提交中...");
			// The host comes from the callcenter.server system property, which has a built-in
			// default, and the port is 6000.
			this.startTask(System.getProperty("callcenter.server", "203.0.113.1"), 6000);
		}
	}

	/**
	 * SocketTask calls this once it has connected. It reads both fields again from the views and
	 * does not reuse the text checked in submitFeedback. It returns null only when a JSONException
	 * occurs, and SocketTask then closes the socket without sending.
	 */
	@Override
	public String getRequestData() {
		JSONObject jsonObj = null;
		String message = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("userfeedback", ((EditText) findViewById(R.id.et_feedback))
					.getText().toString().trim());
			jsonObj.put("usertelephone", ((EditText) findViewById(R.id.et_telephone))
					.getText().toString().trim());
		} catch (JSONException e) {
			Log.e("CallCenterFeedbackActivity", "OnRequestGenerate() " + e.getMessage());
			jsonObj = null;
		}
		if (null == jsonObj) {
			return message;
		}
		// ProtocolFormatter wraps the JSON using message type 8192 to produce the request string
		// that SocketTask sends.
		message = ProtocolFormatter.formatMessage(jsonObj, 8192);
		Log.i("CallCenterFeedbackActivity", "OnRequestGenerate()" + message);
		return message;
	}

	@Override
	public void onTaskError(int error) {
		super.onTaskError(error);
		if (null != progressDialog) {
			progressDialog.cancel();
			progressDialog = null;
		}
		lastFeedback = null;
		((Button) findViewById(R.id.btn_submit)).setEnabled(true);
		ToastUtil.showToast("网络连接异常，提交失败", this);
	}

	@Override
	public void onTaskResponse(int messageType, String response) {
		if (-1 == messageType) {
			onTaskError(messageType);
			return;
		}
		// response must be non-null here, because an empty or blank body is treated as an error.
		if (0 == response.length() || 0 == response.trim().length()) {
			onTaskError(messageType);
			return;
		}

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(response);
			// Only type 8193 is acted on. Any other type whose body parses as JSON is ignored
			// without feedback.
			switch (messageType) {
			case 8193:
				// Setting networkError makes SocketTask leave its read loop after this batch, so
				// the connection closes once this reply is handled.
				networkError = true;
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}
				((Button) findViewById(R.id.btn_submit)).setEnabled(true);
				int ret = jsonObj.getInt("retcode");
				ToastUtil.showToast(FeedbackMessages.getFeedbackMessage(ret), this);
				// The message for retcode is shown in every case. On a non-success code
				// lastFeedback is also cleared, so the same text can be submitted again.
				if (!FeedbackMessages.isSuccess(ret)) {
					lastFeedback = null;
					ToastUtil.showToast("请稍后重新提交", this);
				}
				break;
			}
		} catch (JSONException e) {
			Log.e("CallCenterFeedbackActivity", "OnResponseProcess() " + e.getMessage());
			onTaskError(messageType);
		}
	}

	@Override
	public void onConnectionException(int type) {
		super.onConnectionException(type);
	}

	@Override
	public void onConnectionFailure(int type) {
		super.onConnectionFailure(type);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			this.finish();
			break;
		case R.id.btn_submit:
			this.submitFeedback();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_layout);
		((Button) findViewById(R.id.btn_return)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_submit)).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("CallCenterFeedbackActivity", "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back cancels the running task before closing the screen and consumes the key. Other
			// keys get the default handling.
			this.cancelTask();
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
