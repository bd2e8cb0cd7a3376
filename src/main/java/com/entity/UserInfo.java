/*
 * Holds the fields of a login answer, each set through its own setter; only the token and the user
 * type can be read back. In the saved JSON, a guest login has usertype 1 and an accountid equal to
 * the user id the game receives, as AccountTest checks.
 */
package com.entity;

/**
 * The platform user, as the login answer saved by FileUtils gives it.
 */
public class UserInfo {
	/**
	 * Until they are set, numeric fields stay 0 and string fields stay null.
	 */
	private int code;
	private String email;
	private int isbind;
	private int isbindemail;
	private String message;
	private String mobile;
	private String nickname;
	private String realaccountname;
	private String accountid;
	private String token;
	private int usertype;

	public void setCode(int code) {
		this.code = code;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setIsbind(int isbind) {
		this.isbind = isbind;
	}

	public void setIsbindemail(int isbindemail) {
		this.isbindemail = isbindemail;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setRealaccountname(String realaccountname) {
		this.realaccountname = realaccountname;
	}

	public void setAccountid(String accountid) {
		this.accountid = accountid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
	}

	public String getToken() {
		return token;
	}

	public int getUsertype() {
		return usertype;
	}
}
