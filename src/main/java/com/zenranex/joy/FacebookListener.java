/*
 * Callbacks through which Facebook reports each operation's outcome, as a success flag or response
 * text.
 */
package com.zenranex.joy;

public interface FacebookListener {
	//初始化
	void onFbInitFinished(boolean success);
	//登陆
	void onFbLoginFinished(boolean success);
	//分享
	void onFbSharedFinished(boolean success, String source);
	//获取自己账号信息
	void onFbGetMyMSGFinished(String strMsg);
	//获取好友信息
	void onFbGetFriendsMSGFinished(String strMsg);

	void onFbInviteFinished(boolean success);
}
