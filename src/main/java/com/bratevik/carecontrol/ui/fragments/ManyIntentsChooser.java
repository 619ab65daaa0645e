/*
 * Dialog that lists a caller-supplied set of intents, with each target app's icon and label on its
 * row, and starts the tapped intent before closing. The title and intents travel in the fragment
 * arguments, so a recreated dialog rebuilds the same list. The adapter resolves each intent
 * against the package manager when its row is drawn.
 */
package com.bratevik.carecontrol.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import timber.log.Timber;

public class ManyIntentsChooser extends DialogFragment {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_INTENTS = "arg_intents";

    /**
     * Intents go into the arguments as a parcelable list rather than into fields, so they survive
     * the dialog being recreated.
     */
    public static ManyIntentsChooser newInstance(final String title, final ArrayList<Intent> intentList) {
        ManyIntentsChooser managedAlertDialog = new ManyIntentsChooser();
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelableArrayList(ARG_INTENTS, intentList);
        managedAlertDialog.setArguments(args);
        return managedAlertDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final String title = arguments.getString(ARG_TITLE);
        final ArrayList<Intent> intents =
                arguments.getParcelableArrayList(ARG_INTENTS);

        final AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(title);
        final ListView listView = new ListView(getActivity());
        listView.setAdapter(new AppsAdapter(intents));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // The adapter item at the tapped position is the original intent, started as it
                // is.
                final Intent intent = (Intent) adapterView.getAdapter().getItem(i);
                startActivity(intent);
                // Dismissed after starting, so the chooser is gone when the user returns.
                dismiss();
            }
        });

        dlg.setView(listView);
        return dlg.create();
    }


    private class AppsAdapter extends BaseAdapter {
        ArrayList<Intent> apps;

        private AppsAdapter(ArrayList<Intent> apps) {
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Intent getItem(final int i) {
            return apps.get(i);
        }

        @Override
        public long getItemId(final int i) {
            // The position doubles as the id; rows have no stable identity.
            return i;
        }

        @Override
        public View getView(final int i, final View view, final ViewGroup viewGroup) {
            final Context context = viewGroup.getContext();

            TextView tv;
            // Recycled rows are cast to TextView, since every row this adapter creates is one.
            if (view != null) {
                tv = (TextView) view;
            } else {
                tv = new TextView(context);
            }

            final Intent intent = getItem(i);
            final PackageManager packageManager = context.getPackageManager();
            final ComponentName componentName = intent.resolveActivity(packageManager);
            try {
                // An intent with no matching activity goes into the same catch as a missing
                // package, so it is only logged.
                if (componentName == null) {
                    throw new PackageManager.NameNotFoundException(intent.toString());
                }
                final Drawable icon = packageManager.getApplicationIcon(componentName.getPackageName());
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                // The label comes from the package's application info, not from the resolved
                // activity.
                final ApplicationInfo ai = packageManager.getApplicationInfo(componentName.getPackageName(), PackageManager.GET_META_DATA);
                final CharSequence applicationLabel = packageManager.getApplicationLabel(ai);
                tv.setText(applicationLabel);
            } catch (PackageManager.NameNotFoundException e) {
                Timber.e(e, e.getMessage());
            }

            // 16 dp converted to pixels for the current screen, e.g. 32 px at a density of 2.0.
            final int padding16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            tv.setPadding(padding16, padding16, padding16, padding16);
            tv.setGravity(Gravity.CENTER_VERTICAL);

            return tv;
        }
    }
}
