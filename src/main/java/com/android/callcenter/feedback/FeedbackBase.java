/*
 * Declares an empty public class with no fields or methods.
 */
package com.android.callcenter.feedback;

public class FeedbackBase {
}
