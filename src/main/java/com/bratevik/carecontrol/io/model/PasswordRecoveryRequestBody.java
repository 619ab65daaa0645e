/*
 * Request body carrying a username and an email. The username is sent under the JSON key login, as
 * set by SerializedName.
 */
package com.bratevik.carecontrol.io.model;

import com.google.gson.annotations.SerializedName;

public class PasswordRecoveryRequestBody {

	@SerializedName("login")
    private String username;

	private String email;

    public PasswordRecoveryRequestBody() {
    }

    public PasswordRecoveryRequestBody(String username, String email) {
        this.username = username;
        this.email = email;
    }
}
