/*
 * Splits one "[type=N]{...}" message into its numeric type and the JSON text after the prefix. It
 * returns null for null or blank input, and a result with type -1 and null JSON when no type
 * prefix is found.
 */
package com.android.protocol;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProtocolParser
{
	public static ParsedProtocol parse(String strResponse)
	{
		ParsedProtocol parsedProtocol = null;
		
		if((strResponse == null) || strResponse.length() == 0 || strResponse.trim().length() == 0)
		{
			return parsedProtocol;
		}
		
		String strJSON = null;						// JSON字符串部分
		int iType = -1;								// type内容
		int iStrResponseLength = strResponse.length();
		int iStrSrcLength;
		int iSrcLength;
		byte[] src = null;
		
		try
		{
			src = strResponse.getBytes("GBK");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		Log.i("ProtocolParser", "s_ProtocolParse strLen = " + iStrResponseLength + " " + strResponse);
		iSrcLength = src.length;
		Log.i("ProtocolParser", "s_ProtocolParse a = " + iSrcLength);
		
		// The lookbehind and lookahead make the match only the digits, and ^ requires the prefix
		// at the very start.
		Pattern p = Pattern.compile("(?<=^\\[type=)(\\d+)(?=\\])");
		Matcher m = p.matcher(strResponse);
		byte[] dst = new byte[iSrcLength];
		Arrays.fill(dst, (byte)0);		// 初始化

		if(m.find())
		{
			Log.i("ProtocolParser", "========group count " + m.groupCount() + "==========");
			Log.i("ProtocolParser", "========Protocol type : " + m.group() + "====================");
			iType = Integer.parseInt(m.group());
			// m.end() points at the closing bracket, so +1 skips it: for "[type=3]{}" the digits
			// end at 7 and the JSON starts at 8. The character index works as a byte offset
			// because the prefix is ASCII.
			int iJSONStartIndex = m.end() + 1;
			iStrSrcLength = iSrcLength - iJSONStartIndex;
			
			System.arraycopy(src, iJSONStartIndex, dst, 0, iStrSrcLength);
			try
			{
				strJSON = new String(dst, 0, iStrSrcLength, "GBK");
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}// if end

		parsedProtocol = new ParsedProtocol();
		parsedProtocol.type = iType;
		parsedProtocol.jsonString = strJSON;
		
		return parsedProtocol;
	}
}
