/*
 * Builds an outgoing message as "[length=N][type=T]" plus the JSON text. N is the GBK byte count
 * of the type prefix and JSON, and the method returns null if GBK is unsupported.
 */
package com.android.protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ProtocolFormatter
{
	public static String formatMessage(JSONObject json, int type)
	{
		String strMessage = null;
		
		String strContent = String.format("[type=%d]", type);
		strContent = strContent + json.toString();

		try
		{
			strMessage = String.format("[length=%d]", strContent.getBytes("GBK").length) + strContent;
			
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return strMessage;
	}
}
