/*
 * Shows every field of a single alert in a dialog. newInstance serializes the alert into the
 * arguments, and onCreate reads it back. onCreateView inflates the info layout, and onViewCreated
 * fills eight text views, each built from a string resource with a placeholder and parsed as HTML.
 * onCreateDialog only sets a title on the default dialog, so all of the content comes from
 * onCreateView.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.Alert;
import com.bratevik.carecontrol.utils.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AlertInfoDialogFragment extends DialogFragment {

    //---------------------------------------------------------------------------------------------
    private static final String KEY_ALERT = "key_alert";

    //---------------------------------------------------------------------------------------------
    public static AlertInfoDialogFragment newInstance(Alert alert) {
        AlertInfoDialogFragment fragment = new AlertInfoDialogFragment();
        Bundle args = new Bundle();
        // putSerializable requires Alert to be Serializable. The bundle keeps the alert across
        // recreation, and onCreate casts it back.
        args.putSerializable(KEY_ALERT, alert);
        fragment.setArguments(args);
        return fragment;
    }

    //---------------------------------------------------------------------------------------------
    private Alert mAlert;

    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle out = getArguments();
        if (out != null) {
            // If there are no arguments, mAlert stays null and onViewCreated leaves the layout's
            // own default text in place.
            mAlert = (Alert)out.getSerializable(KEY_ALERT);
        }

    }

    //---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog machinery attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_alert_info, container, false);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mAlert != null) {
            TextView alertId = (TextView)view.findViewById(R.id.alert_id);
            TextView alertAlarmType = (TextView)view.findViewById(R.id.alert_alarm_type);
            TextView alertDateCreated = (TextView)view.findViewById(R.id.alert_date_created);
            TextView alertMessage = (TextView)view.findViewById(R.id.alert_message);
            TextView alertTimestamp = (TextView)view.findViewById(R.id.alert_timestamp);
            TextView alertTitle = (TextView)view.findViewById(R.id.alert_title);
            TextView alertToken = (TextView)view.findViewById(R.id.alert_token);
            TextView alertType = (TextView)view.findViewById(R.id.alert_type);

            Resources res = getResources();

            // Each value is put into a resource format and then parsed with Html.fromHtml, so
            // markup in either the format or the value is rendered rather than shown as literal
            // text.
            String id = res.getString(R.string.alert_info_id, mAlert.id);
            alertId.setText(Html.fromHtml(id));
            String alarmType = res.getString(R.string.alert_alarm_type, mAlert.alarm_type);
            alertAlarmType.setText(Html.fromHtml(alarmType));
            String dateCrated = res.getString(R.string.alert_date_created, mAlert.dateCreated);
            alertDateCreated.setText(Html.fromHtml(dateCrated));
            String message = res.getString(R.string.alert_message, mAlert.message);
            alertMessage.setText(Html.fromHtml(message));
            // The pattern gives month/day/year with 24-hour hours and minutes. The formatter is
            // rebuilt every time the view is created.
            DateTimeFormatter sdf = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm");
            DateTime date = mAlert.getDateTime();
            String time;
            if (date != null) {
                // The formatted date and the offset string from TimeUtils are joined with a single
                // space before they fill the placeholder.
                time = res.getString(R.string.alert_time,
                        sdf.print(date) + " " + TimeUtils.getTimezoneOffsetString(date));
            } else {
                // A null date falls back to the undefined string, so the formatter and TimeUtils
                // are never handed null.
                time = res.getString(R.string.alert_time, res.getString(R.string.undefined));
            }
            alertTimestamp.setText(Html.fromHtml(time));
            String title = res.getString(R.string.alert_title, mAlert.title);
            alertTitle.setText(Html.fromHtml(title));
            String token = res.getString(R.string.alert_token, mAlert.token);
            alertToken.setText(Html.fromHtml(token));
            String type = res.getString(R.string.alert_type, mAlert.type);
            alertType.setText(Html.fromHtml(type));

        }

    }

    //---------------------------------------------------------------------------------------------
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reuses the default dialog from DialogFragment and only sets its title; the body comes
        // from the view that onCreateView returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Alert info");
        return dialog;

    }
}
