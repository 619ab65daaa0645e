package com.bratevik.carecontrol.io.model;

/**
* 	App config received from server
*/
public class Config {
	public String defaultPassword;	//default password for local account
	public String defaultUser;		//default username for local account
	public int logoutTimeout;		//after this time (in s) user will be logged off automatically
	public boolean showRSSI;		//should we show RSSI values or not;
	/**
	 * Zero fits neither stated case, so each reader decides what it means.
	 */
	public int lockScreenTimeout;	//positive value means timeout in seconds, negaitive means never lock the screen
}
