package com.bratevik.carecontrol.io.model;

/**
* 	FC Bluetooth config received from server
*/
public class FCBConfig {
	public int logoutTimeout;		//after this time (in s) user will be logged off automatically
	public int lockScreenTimeout;	//positive value means timeout in seconds, negaitive means never lock the screen
	public boolean sensorAutoSelecting; //should sensors be selected automatically
	/**
	 * A String, so the repository number arrives as text such as "1".
	 */
	public String repository; 		//repository 1 = in-demand, 2 = rehabilitation
	public String host; 			//path to nursing forms server
	/**
	 * Seconds, like the two timeouts above.
	 */
	public int readTimeoutSeconds; 	//read timeout for http requests
}
