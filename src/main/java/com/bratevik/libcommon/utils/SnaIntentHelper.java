/*
 * Starts screens of the chat app through explicit components and passes the call URL, the caller
 * or a listener as intent extras. Each method builds a new Intent and adds FLAG_ACTIVITY_NEW_TASK
 * so that a non-Activity context can start it. Any ActivityNotFoundException from startActivity
 * passes through to the caller.
 */
package com.bratevik.libcommon.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class SnaIntentHelper {

    /**
     * The activity classes are named in the chatlib namespace, while the component's package
     * decides which installed app they are looked up in.
     */
    private static final String APP_CHAT_CONTACTS_ACTIVITY = "com.bratevik.chatlib.ui.ContactsActivity";
    private static final String APP_CHAT_INCOME_ACTIVITY = "com.bratevik.chatlib.ui.IncomingCallActivity";
    private static final String APP_CHAT_CALL_VIDEO_ACTIVITY = "com.bratevik.chatlib.ui.VideoChatActivity";
    private static final String APP_CHAT_CALL_VOICE_ACTIVITY = "com.bratevik.chatlib.ui.VoiceChatActivity";

    /**
     * Extra keys are the activity class name plus a suffix, e.g.
     * "com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL". openChat and openChatActivity
     * reuse this URL key.
     */
    public static final String APP_CHAT_INCOME_EXTRA_URL =  APP_CHAT_INCOME_ACTIVITY + ".EXTRA_URL";
    public static final String APP_CHAT_INCOME_EXTRA_CALLER = APP_CHAT_INCOME_ACTIVITY + ".EXTRA_CALLER";
    public static final String APP_CHAT_EXTRA_LISTENER = "com.bratevik.chatlib.EXTRA_LISTENER";


    /**
     * Opens the incoming call screen of the chat app
     */
    public static void receiveCall(Context context, String urlDomain, String caller) throws ActivityNotFoundException  {

            ComponentName componentChat = new ComponentName(SnaAppManager.PACKAGE_NAME_CHAT, APP_CHAT_INCOME_ACTIVITY);
            Intent intentIncomeCallToChat = new Intent();
            intentIncomeCallToChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentIncomeCallToChat.putExtra(APP_CHAT_INCOME_EXTRA_URL, urlDomain);
            intentIncomeCallToChat.putExtra(APP_CHAT_INCOME_EXTRA_CALLER, caller);
            intentIncomeCallToChat.setComponent(componentChat);
            context.startActivity(intentIncomeCallToChat);

    }

    /**
     * Opens the video or voice chat screen of the chat app
     */
    public static void openChat(Context context, String urlDomain, boolean hasVideo, String listener)
            throws ActivityNotFoundException {

            // hasVideo true picks VideoChatActivity; false picks VoiceChatActivity.
            String activityToOpen = hasVideo?APP_CHAT_CALL_VIDEO_ACTIVITY:APP_CHAT_CALL_VOICE_ACTIVITY;
            Intent intentIncomeCallToChat = new Intent();
            ComponentName componentChat = new ComponentName(SnaAppManager.PACKAGE_NAME_CHAT, activityToOpen);
            intentIncomeCallToChat.setComponent(componentChat);
            intentIncomeCallToChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentIncomeCallToChat.putExtra(APP_CHAT_INCOME_EXTRA_URL, urlDomain);
            intentIncomeCallToChat.putExtra(APP_CHAT_EXTRA_LISTENER, listener);
            context.startActivity(intentIncomeCallToChat);


    }
    /**
     * Builds the same intent as openChat, but the component's package is the caller's own. It
     * therefore succeeds only in an app whose package declares these chatlib activities; in any
     * other app startActivity throws ActivityNotFoundException.
     */
    public static void openChatActivity(Context context, String urlDomain, boolean hasVideo, String listener)
            throws ActivityNotFoundException {

        String activityToOpen = hasVideo?APP_CHAT_CALL_VIDEO_ACTIVITY:APP_CHAT_CALL_VOICE_ACTIVITY;
        Intent intentIncomeCallToChat = new Intent();
        ComponentName componentChat = new ComponentName(context.getPackageName(), activityToOpen);
        intentIncomeCallToChat.setComponent(componentChat);
        intentIncomeCallToChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentIncomeCallToChat.putExtra(APP_CHAT_INCOME_EXTRA_URL, urlDomain);
        intentIncomeCallToChat.putExtra(APP_CHAT_EXTRA_LISTENER, listener);
        context.startActivity(intentIncomeCallToChat);


    }

    /**
     * Opens the contacts screen of the chat app.
     */
    public static void callDoctor(Context context) throws ActivityNotFoundException {
            ComponentName componentChat = new ComponentName(SnaAppManager.PACKAGE_NAME_CHAT,APP_CHAT_CONTACTS_ACTIVITY);
            // Uses MAIN with the LAUNCHER category, like a home-screen launch. The setFlags call
            // below replaces all flags with NEW_TASK and RESET_TASK_IF_NEEDED rather than adding
            // to existing ones.
            Intent intentIncomeCallToChat = new Intent(Intent.ACTION_MAIN);
            intentIncomeCallToChat.addCategory(Intent.CATEGORY_LAUNCHER);
            intentIncomeCallToChat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intentIncomeCallToChat.setComponent(componentChat);
            context.startActivity(intentIncomeCallToChat);

    }
}
