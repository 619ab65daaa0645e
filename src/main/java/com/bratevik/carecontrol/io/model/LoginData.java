package com.bratevik.carecontrol.io.model;

/**
 * 	Login data - to send to server
 */
public class LoginData {
	/**
	 * Field names are the JSON keys, so renaming user, pw or host changes the request.
	 */
	public String user;		// 	user name for login
	public String pw;		//  password for login
	public String host;		//	adress of rest (sna) server
}
