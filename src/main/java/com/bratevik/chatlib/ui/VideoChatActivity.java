/*
 * Concrete, launchable form of the abstract video chat screen.
 */
package com.bratevik.chatlib.ui;

public class VideoChatActivity extends AbsVideoChatActivity {

}
