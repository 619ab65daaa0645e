/*
 * Fields of an error body read from a failed server response.
 */
package com.bratevik.ptdplib.io.model;

public class ApiError {
    public String code;
    public String message;
}
