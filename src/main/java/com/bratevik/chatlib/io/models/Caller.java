/*
 * Gson model of a caller's profile. @SerializedName maps JSON names such as "first_name" to
 * fields; the other fields use their own names. getFullName joins the name parts that are present.
 */
package com.bratevik.chatlib.io.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Caller {

    public String id;
    @SerializedName("urlAvatar")
    public String avatar;
    @SerializedName("employee_num")
    public String employeeNum;
    public String email;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    public String username;
    public String npi;
    public String role;

    /**
     * Examples: "Ann" and "Lee" give "Ann Lee"; only "Lee" gives "Lee" with no leading space; both
     * null or empty give "".
     */
    public String getFullName() {
        StringBuilder sbFullName = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            sbFullName.append(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            if (sbFullName.length() > 0) {
                sbFullName.append(" ");
            }
            sbFullName.append(lastName);
        }
        return sbFullName.toString();
    }

    /**
     * Returns Object's default class-name-and-hash form, not the field values.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
