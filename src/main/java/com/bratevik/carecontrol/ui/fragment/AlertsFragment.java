/*
 * Shows either the red or the yellow alerts from an AlertsByType in a list, with a radio group
 * switching between the two. The alerts and chosen type travel through the arguments Bundle into
 * onCreate, and onCreateView then builds the list, adapter and radio group and loads the matching
 * list. Tapping a row or its marker opens an acknowledge dialog aimed back at this fragment, but
 * only when the stored credentials allow acknowledging. A confirmed dialog hands the alert token
 * to the listener given to setListener, and updateAlerts swaps in new data once the view exists.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.io.model.Alert;
import com.bratevik.carecontrol.io.model.AlertsByType;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.TimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class AlertsFragment extends Fragment implements AcknowledgeAlertDialogFragment.OnAcknowledgeConfirmedListener {
    /**
     * Argument keys shared by newInstance (writer) and onCreate (reader).
     */
    private static final String KEY_ALERTS = "patient_summary";
    private static final String KEY_ALERT_TYPE = "alert_type";

    public enum AlertTypes {
        Red,
        Yellow
    }

    public interface OnAlertsFragmentListener {
        void onAcknowledgeClick(String token);
    }

    private OnAlertsFragmentListener mListener;

    @Nullable
    private AlertsByType mAlertsByType;
    private AlertTypes mAlertType;

    private ListView mListView;
    private TextView mEmptyText;
    private AlertAdapter mAdapter;

    /**
     * Combined in getView with a timezone offset string to form each row's time text.
     */
    private DateTimeFormatter mDateFormat = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm");

    /**
     * A Bundle is attached only when at least one value is non-null, so with both null onCreate
     * finds no arguments and mAlertType stays null until onCreateView.
     */
    public static AlertsFragment newInstance(@Nullable AlertsByType patientSummary, @Nullable AlertTypes type) {
        AlertsFragment fragment = new AlertsFragment();
        if (patientSummary != null || type != null) {
            Bundle args = new Bundle();
            if (patientSummary != null) args.putSerializable(KEY_ALERTS, patientSummary);
            if (type != null) args.putString(KEY_ALERT_TYPE, type.name());
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Null when the key was never stored; setAlerts then ignores it and keeps any earlier
            // data.
            AlertsByType alerts = (AlertsByType) args.getSerializable(KEY_ALERTS);
            setAlerts(alerts);
            String typeStr = args.getString(KEY_ALERT_TYPE);
            if (typeStr != null) {
                try {
                    // valueOf throws on a name that matches no constant; the error is logged and
                    // the check below falls back to Red.
                    mAlertType = AlertTypes.valueOf(typeStr);
                } catch (IllegalArgumentException e) {
                    Timber.e(e, "Can't cast to enum");
                }
            }
            if (mAlertType == null) {
                mAlertType = AlertTypes.Red;
            }
        }
    }

    private void setAlerts(AlertsByType alerts) {
        if (alerts != null) {
            mAlertsByType = alerts;
            // Before onCreateView there is no adapter yet; onCreateView loads the data itself when
            // it creates one.
            if (mAdapter != null) {
                mAdapter.updateData();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_patient_alerts, container, false);
        mEmptyText = (TextView) root.findViewById(R.id.empty_list);
        RadioGroup rg = (RadioGroup) root.findViewById(R.id.radio_group);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.radio_red:
                        mAlertType = AlertTypes.Red;
                        break;
                    case R.id.radio_yellow:
                        mAlertType = AlertTypes.Yellow;
                        break;
                }
                // An id matching neither case leaves the type unchanged but still reloads; the
                // adapter already exists because the listener can only fire from the check below
                // or user taps.
                mAdapter.updateData();
            }
        });
        mListView = (ListView) root.findViewById(android.R.id.list);
        mListView.setEmptyView(mEmptyText);
        mAdapter = new AlertAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountCredential credential = CcPrefUtil.getCredentials();
                // Permission is read from preferences on every tap, so a credential change takes
                // effect without rebuilding the list.
                boolean canAckAlert = credential != null && credential.canAcknowledgeAlerts();
                if (canAckAlert) {
                    // Safe to index because rows exist only while the adapter's list is non-null
                    // and non-empty.
                    Alert alert = mAdapter.getItem(position);
                    AcknowledgeAlertDialogFragment fragment =
                            AcknowledgeAlertDialogFragment.newInstance(alert.title, alert.token);
                    // Lets the dialog report a confirmation back through
                    // onAlertAcknowledgeConfirmed.
                    fragment.setTargetFragment(AlertsFragment.this, 0);
                    fragment.show(getFragmentManager(), AcknowledgeAlertDialogFragment.class.getSimpleName());
                }
            }
        });
        // A null type (no arguments given) is not Red, so Yellow is checked; that check fires the
        // change listener, which then sets mAlertType to Yellow.
        if (mAlertType == AlertTypes.Red) {
            rg.check(R.id.radio_red);
        } else {
            rg.check(R.id.radio_yellow);
        }
        // RadioGroup.check only notifies when the checked id actually changes, so the list is
        // loaded here in case no callback ran.
        mAdapter.updateData();
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setListener(OnAlertsFragmentListener listener) {
        this.mListener = listener;
    }

    public void updateAlerts(AlertsByType alerts) {
        setAlerts(alerts);
        // Expects onCreateView to have run, since the adapter is used directly; a null argument
        // leaves the current alerts shown.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAlertAcknowledgeConfirmed(String alertToken) {
        // With no listener set, the confirmation is dropped.
        if (mListener != null) mListener.onAcknowledgeClick(alertToken);
    }

    private class AlertAdapter extends BaseAdapter {
        List<Alert> alerts;
        boolean canAckAlert;

        private AlertAdapter() {
            AccountCredential credential = CcPrefUtil.getCredentials();
            canAckAlert = credential != null && credential.canAcknowledgeAlerts();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the list view shows mEmptyText instead.
            return alerts == null ? 0 : alerts.size();
        }

        @Override
        public Alert getItem(int position) {
            return alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they do not stay tied to an alert when the data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // Only a newly inflated row pays for findViewById; recycled rows reuse the holder kept
            // in the tag.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_alert, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final Alert alert = getItem(position);
            // The marker colour comes from the currently selected type, not from the alert itself.
            int markerRes = mAlertType == AlertTypes.Red ? R.drawable.alert_btn_red : R.drawable.alert_btn_yellow;
            holder.marker.setImageResource(markerRes);
            // A fresh listener is attached on each bind so a recycled row acts on the alert it now
            // shows, not the one it showed before.
            holder.marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountCredential credential = CcPrefUtil.getCredentials();
                    boolean canAckAlert = credential != null && credential.canAcknowledgeAlerts();
                    if (canAckAlert) {
                        AcknowledgeAlertDialogFragment fragment = AcknowledgeAlertDialogFragment.newInstance(alert.title, alert.token);
                        fragment.setTargetFragment(AlertsFragment.this, 0);
                        fragment.show(getFragmentManager(), AcknowledgeAlertDialogFragment.class.getSimpleName());
                    }
                }
            });
            holder.title.setText(alert.title);
            String time;
            DateTime dt = alert.getDateTime();
            if (dt != null) {
                time = mDateFormat.print(dt) + " " + TimeUtils.getTimezoneOffsetString(dt);
            } else {
                // Alerts without a date show the undefined text instead of a time.
                time = getString(R.string.undefined);
            }
            holder.time.setText(time);
            return view;
        }

        /**
         * When mAlertsByType is null, alerts keeps its previous value, which starts as null and
         * gives an empty list; the empty-view text follows the selected type either way.
         */
        void updateData() {
            if (mAlertType == AlertTypes.Red) {
                if (mAlertsByType != null) alerts = mAlertsByType.redAlerts;
                mEmptyText.setText("No red alerts");
            } else {
                if (mAlertsByType != null) alerts = mAlertsByType.yellowAlerts;
                mEmptyText.setText("No yellow alerts");
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the three child views of one row so binding skips repeated lookups.
     */
    private static class ViewHolder {
        final ImageButton marker;
        final TextView title;
        final TextView time;

        ViewHolder(View view) {
            marker = (ImageButton) view.findViewById(R.id.marker);
            title = (TextView) view.findViewById(R.id.title);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
}
