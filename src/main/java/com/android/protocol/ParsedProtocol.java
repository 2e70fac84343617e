/*
 * Holds one parsed message: its type, which is -1 when absent, and its JSON body.
 */
package com.android.protocol;

/**
 * 服务器返回的协议格式：[type=0]{......} - “type=0”代表消息类型，我们通过
 * type来确定这条消息的格式{......}是什么样的，
 */
public class ParsedProtocol
{
	public int type = -1;						// type ：协议消息类型
	public String jsonString = null;			// 去掉fomat前缀以后的JSON字符串
}
