/*
 * Maps feedback submission result codes to fixed user messages: code 0 means success and code 1
 * means failure, while any other code gives a null message and false from isSuccess.
 */
package com.android.callcenter.feedback;

/**
 * class used to describe the feedback messages
 */
public final class FeedbackMessages {

	public static String getFeedbackMessage(int code) {
		
		String message = null;
		
		switch (code) {
		case 0:
			message = "反馈意见提交成功";
			break;
			
		case 1:
			message = "反馈意见提交失败";
			break;
			
		default:
			break;
		}
		
		return message;
	}
	
	public static boolean isSuccess(int code) {
		
		boolean ret = false;
		
		switch (code) {
		case 0:
			ret = true;
			break;
			
		default:
			break;
		}
		
		return ret;
	}
}
