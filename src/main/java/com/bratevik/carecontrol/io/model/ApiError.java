/*
 * Holds an error's code and message, both as strings.
 */
package com.bratevik.carecontrol.io.model;

public class ApiError {
    public String code;
    public String message;
}
