package com.bratevik.carecontrol.io.model;

/*	Container for passwords - used for change and reset password */

public class Password {
	private String first;
	private String second;

	public Password() {

	}

	/**
	 * There are no getters; the values leave only through field-based serialization.
	 */
	public Password(String first, String second){
		this();
		this.first = first;

		this.second = second;
	}
}
