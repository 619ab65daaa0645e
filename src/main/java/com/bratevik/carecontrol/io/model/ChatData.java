package com.bratevik.carecontrol.io.model;

/**
 * Unknown JSON keys are ignored; only url is read.
 */
public class ChatData {
    public String url;		//adress of the chat server
}
