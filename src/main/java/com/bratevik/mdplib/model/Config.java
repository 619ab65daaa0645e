/*
 * Read-only holder for two settings: whether a sensor is auto-selected, and a read timeout in
 * seconds.
 */
package com.bratevik.mdplib.model;

public class Config {
	private boolean sensorAutoSelecting;
	private int readTimeoutSeconds;

	//region getters
	public boolean isSensorAutoSelecting() {
		return sensorAutoSelecting;
	}

	public int getReadTimeout() {
		return readTimeoutSeconds;
	}
	//endregion
}
