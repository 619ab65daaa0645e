/*
 * Shows a "Call to" dialog that lists this app first, then each activity that can handle a dial
 * intent, and starts whichever row the user taps. The first row forwards the original click to the
 * chat listener given in the constructor. Any other row opens that package with a dial intent for
 * the patient's phone. If the package name contains "skype" and the patient has no phone number,
 * the app is only launched instead. AppsAdapter draws the AppData list as icon-and-label rows, and
 * the dialog closes after any pick.
 */
package com.bratevik.carecontrol.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.PatientStatus;
import com.bratevik.carecontrol.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class OnVoiceChatClick implements View.OnClickListener{
    private PatientStatus mPatientStatus;
    private OnClickListener mChatClickListener;

    public OnVoiceChatClick(PatientStatus patientStatus, OnClickListener chatClickListener){
        mPatientStatus = patientStatus;
        mChatClickListener = chatClickListener;
    }

    @Override
    public void onClick(final View v) {
        // A dial intent with no number is used here only to find apps that can dial.
        // MATCH_DEFAULT_ONLY limits the results to activities that accept the default category.
        Intent dialIntent = PhoneUtils.getDialIntent(null);
        PackageManager packageManager = v.getContext()
                .getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(dialIntent, PackageManager.MATCH_DEFAULT_ONLY);

        final ArrayList<AppData> apps = new ArrayList<AppData>();
        // This entry is always added first, so position 0 is the in-app chat choice; its
        // packageName stays null.
        AppData thisApp = new AppData();
        thisApp.label = "Call to SNA";
        thisApp.icon = v.getContext().getResources().getDrawable(R.drawable.ic_launcher);
        apps.add(thisApp);

        for(ResolveInfo info : resolveInfos){
            try {
                AppData app = new AppData();
                String packageName = info.activityInfo.packageName;
                // Use the activity's own icon and label, and fall back to the application's when
                // the activity gives none.
                app.icon = info.activityInfo.loadIcon(packageManager);
                if(app.icon == null) app.icon = packageManager.getApplicationIcon(packageName);
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                app.label = info.activityInfo.loadLabel(packageManager);
                if(TextUtils.isEmpty(app.label)) app.label = packageManager.getApplicationLabel(applicationInfo);
                app.packageName = packageName;
                apps.add(app);
            } catch (PackageManager.NameNotFoundException e) {
                // An app whose package cannot be looked up is logged and left out of the list, so
                // it never shifts position 0.
                Timber.e(e, e.getMessage());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle("Call to");
        ListView lw = new ListView(v.getContext());
        final AppsAdapter appsAdapter = new AppsAdapter(apps);
        lw.setAdapter(appsAdapter);
        builder.setView(lw);
        // The cancel button has no listener, so it only closes the dialog.
        builder.setNeutralButton(android.R.string.cancel, null);
        final AlertDialog alertDialog = builder.create();
        // The listener is set after create() so the handler can dismiss the dialog that holds this
        // list.
        lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is thisApp, whose packageName is null, so it must be handled before the
                // package lookup below.
                if(position==0){
                    mChatClickListener.onClick(v);
                }else {
                    String packageName = appsAdapter.getItem(position).packageName;
                    Context context = v.getContext();
                    // Without a phone number a dial intent has nothing to call, so the skype app
                    // is simply opened to its launch screen.
                    if(packageName.contains("skype") && TextUtils.isEmpty(mPatientStatus.phone)){
                        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
                        context.startActivity(launchIntentForPackage);
                    }else {
                        Intent dialIntent = PhoneUtils.getDialIntent(mPatientStatus.phone);

                        // Limiting the intent to the chosen package sends it straight to that app,
                        // with no system chooser.
                        dialIntent.setPackage(packageName);
                        context.startActivity(dialIntent);
                    }
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reads the same list built in onClick, and uses each row's position as its id.
     */
    private class AppsAdapter extends BaseAdapter {
        ArrayList<AppData> apps;

        private AppsAdapter(ArrayList<AppData> apps){
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppData getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            TextView textView;

            // A recycled row can be cast to TextView because this adapter only ever creates
            // TextViews.
            if(convertView != null){
                textView = (TextView)convertView;
            }else {
                textView = new TextView(context);
            }

            AppData item = getItem(position);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            textView.setText(item.label);
            // 16dp converted to pixels for the screen density, e.g. 32 px at density 2.0.
            int dp16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            textView.setPadding(dp16, dp16, dp16, dp16);
            textView.setGravity(Gravity.CENTER_VERTICAL);

            return textView;
        }
    }

    /**
     * Data for one row of the dialog; packageName is null for the in-app chat entry.
     */
    private static class AppData {
        public Drawable icon;
        public CharSequence label;
        public String packageName;
    }
}
