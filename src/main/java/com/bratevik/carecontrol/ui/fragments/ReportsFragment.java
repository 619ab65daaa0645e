/*
 * Builds a screen for requesting a patient report: the user picks a date range, chooses
 * measurement types drawn from the patient's care plan, enters a password twice, and sends it all
 * as one background request. The patient token comes in through the arguments bundle from
 * newInstance, is read in onAttach, and drives both the care-plan lookup and the request. Check
 * box state is mirrored in mCheckedMeasurements, which addMeasurements fills and the send handler
 * reads. The request runs on a SpiceManager started in onStart and stopped in onStop, with a
 * progress dialog shown before execution and hidden by the result listener.
 */
package com.bratevik.carecontrol.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.datepicker.DatePickerBuilder;
import com.codetroopers.betterpickers.datepicker.DatePickerDialogFragment;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.CcRequestListener;
import com.bratevik.carecontrol.io.request.RequestReportRequest;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.ui.MeasurementsHistoryActivity;
import com.bratevik.carecontrol.ui.fragment.ProgressDialogFragment;
import com.bratevik.carecontrol.utils.CpmUtils;
import com.bratevik.cpm.lib.model.careplan.CarePlan;
import com.bratevik.cpm.lib.model.careplan.CarePlanItem;
import com.bratevik.cpm.lib.model.careplan.GenericPlan;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.cpm.lib.model.careplan.SurveyPlan;
import com.bratevik.cpm.lib.model.careplan.SurveyPlanItem;
import com.bratevik.cpm.lib.model.careplan.TherapyPlanItem;
import com.bratevik.cpm.lib.model.careplan.ThreapyPlan;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.client.Response;

import timber.log.Timber;

public class ReportsFragment extends Fragment {

  /**
   * Arguments key for the patient token; newInstance writes it and onAttach reads it back.
   */
  public static final String KEY_PATIENT_TOKEN = "KEY_PATIENT_TOKEN";

  /**
   * Month-first, zero-padded pattern used only for the two date labels; the request receives the
   * DateTime values themselves.
   */
  protected final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy");

  /**
   * Care-plan projects for the patient, loaded in onAttach; when null, addMeasurements adds no
   * per-type boxes and no All box.
   */
  private List<Project> mCarePlan;

  private TextView mFromDateText;
  private TextView mToDateText;
  private TextView mPassword;
  private TextView mConfirmPassword;

  private ViewGroup mMeasurementsContainer;

  /**
   * Keyed by measurement type, one key per distinct type found in the care plan, with the value
   * telling whether that type's box is ticked. Absent keys read as false, which addMeasurements
   * uses to skip duplicate types.
   */
  private SparseBooleanArray mCheckedMeasurements = new SparseBooleanArray();
  /**
   * Created only when mCarePlan is non-null; both the send handler and the per-type listener
   * dereference it.
   */
  private CheckBox mAllMeasurementsCheckBox;

  /**
   * Bounds of the report range; each setter keeps From no later than To and stores a value only if
   * it passes its checks.
   */
  private DateTime mFromDate;
  private DateTime mToDate;
  private String mPatientToken;

  private ProgressDialogFragment mProgressFragment;

  /**
   * Runs RequestReportRequest through ApiService; started in onStart and stopped in onStop.
   */
  private SpiceManager mSpiceManager = new SpiceManager(ApiService.class);

  /**
   * Stores the token in the arguments bundle, which the framework keeps when it re-creates the
   * fragment.
   */
  public static ReportsFragment newInstance(String patientToken) {
    ReportsFragment reportsFragment = new ReportsFragment();

    Bundle args = new Bundle();
    args.putString(KEY_PATIENT_TOKEN, patientToken);
    reportsFragment.setArguments(args);

    return reportsFragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // With no arguments the token stays null and is passed on that way to the care-plan lookup and
    // the request.
    Bundle arguments = getArguments();
    if (arguments != null) {
      mPatientToken = arguments.getString(KEY_PATIENT_TOKEN);
    }

    // onAttach runs before onViewCreated, so this list is ready when addMeasurements reads it.
    mCarePlan = CpmUtils.getCarePlan(activity, mPatientToken);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_reports, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Opens the measurement history screen for this patient with fixed arguments, independent of
    // the report form.
    final View dailyWatch = view.findViewById(R.id.daily_watch);
    dailyWatch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MeasurementsHistoryActivity.startActivity(getActivity(), mPatientToken, 5,
            null, 1);
      }
    });

    mPassword = (TextView) view.findViewById(R.id.password);
    mConfirmPassword = (TextView) view.findViewById(R.id.confirm_password);

    final View dateFrom = view.findViewById(R.id.date_from_card);
    mFromDateText = (TextView) view.findViewById(R.id.date_from);
    dateFrom.setOnClickListener(mOnDateFromClicked);

    final View dateTo = view.findViewById(R.id.date_to_card);
    mToDateText = (TextView) view.findViewById(R.id.date_to);
    dateTo.setOnClickListener(mOnDateToClicked);

    // To is set before From: with mFromDate still null, setToDate accepts today without a
    // comparison, and setFromDate then checks today minus seven days against it and passes both
    // tests.
    DateTime today = new DateTime();
    setToDate(today);
    DateTime todayMinusWeek = today.minusDays(7);
    setFromDate(todayMinusWeek);

    // Must be assigned before addMeasurements, which appends one check box per type plus the All
    // box to this container.
    mMeasurementsContainer = (ViewGroup) view.findViewById(R.id.measurements_container);
    addMeasurements();

    final View sendMeasurements = view.findViewById(R.id.send_request_card);
    sendMeasurements.setOnClickListener(mOnSendClick);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Started with the activity as context; onStop stops it, so each visible period gets its own
    // start.
    mSpiceManager.start(getActivity());
  }

  @Override
  public void onStop() {
    super.onStop();

    // Checks isStarted so shouldStop is called only on a running manager.
    if (mSpiceManager.isStarted()) {
      mSpiceManager.shouldStop();
    }
  }

  /**
   * Walks each project's generic plan and, for every care, therapy and survey item, adds one check
   * box per distinct measurement type, ticked by default and tagged with the type so the shared
   * listener can update mCheckedMeasurements. Example: items with types 4, 0 and 4 give two boxes
   * and entries {0: true, 4: true}. The All box is appended last, unticked.
   */
  private void addMeasurements() {
    // The map outlives the view; without clearing, types from an earlier view would read as
    // present and the new container would get no boxes for them.
    mCheckedMeasurements.clear();
    if (mCarePlan != null) {
      for (Project project : mCarePlan) {
        if (project != null) {
          GenericPlan genericPlan = project.genericPlan;
          if (genericPlan != null) {
            CarePlan care = genericPlan.care;

            if (care != null) {
              List<CarePlanItem> carePlans = care.items;
              if (carePlans != null) {

                for (CarePlanItem carePlan : carePlans) {
                  int measurementType = carePlan.getMeasurementType();

                  // The same duplicate test runs in all three loops, so a type shared by care,
                  // therapy and survey items still gets a single box.
                  if (!mCheckedMeasurements.get(measurementType)) {
                    mCheckedMeasurements.put(measurementType, true);

                    final CheckBox checkBox = new CheckBox(getActivity());
                    checkBox.setText(measurementLabelForType(measurementType));
                    checkBox.setChecked(true);
                    checkBox.setFocusable(true);
                    checkBox.setBackgroundResource(R.drawable.focus_selector);
                    // The tag is read back as an Integer by mOnMeasurementsCheckChanged, so it
                    // must stay the int type.
                    checkBox.setTag(measurementType);
                    checkBox.setOnCheckedChangeListener(mOnMeasurementsCheckChanged);

                    mMeasurementsContainer.addView(checkBox);
                  }
                }
              }
            }

            ThreapyPlan therapy = genericPlan.therapy;
            if (therapy != null) {
              List<TherapyPlanItem> therapyPlans = therapy.items;

              if (therapyPlans != null) {
                for (TherapyPlanItem therapyPlan : therapyPlans) {
                  int measurementType = therapyPlan.getMeasurementType();

                  if (!mCheckedMeasurements.get(measurementType)) {
                    mCheckedMeasurements.put(measurementType, true);

                    final CheckBox checkBox = new CheckBox(getActivity());
                    checkBox.setText(measurementLabelForType(measurementType));
                    checkBox.setChecked(true);
                    checkBox.setFocusable(true);
                    checkBox.setBackgroundResource(R.drawable.focus_selector);
                    checkBox.setTag(measurementType);
                    checkBox.setOnCheckedChangeListener(mOnMeasurementsCheckChanged);

                    mMeasurementsContainer.addView(checkBox);
                  }
                }
              }
            }

            SurveyPlan surveys = genericPlan.survey;
            if (surveys != null) {
              List<SurveyPlanItem> surveyPlans = surveys.items;

              if (surveyPlans != null) {
                for (SurveyPlanItem surveyPlan : surveyPlans) {
                  int measurementType = surveyPlan.getMeasurementType();

                  if (!mCheckedMeasurements.get(measurementType)) {
                    mCheckedMeasurements.put(measurementType, true);

                    final CheckBox checkBox = new CheckBox(getActivity());
                    checkBox.setText(measurementLabelForType(measurementType));
                    checkBox.setChecked(true);
                    checkBox.setFocusable(true);
                    checkBox.setBackgroundResource(R.drawable.focus_selector);
                    checkBox.setTag(measurementType);
                    checkBox.setOnCheckedChangeListener(mOnMeasurementsCheckChanged);

                    mMeasurementsContainer.addView(checkBox);
                  }
                }
              }
            }
          }
        }
      }

      // Added after the per-type boxes, so it is the last child of the container.
      mAllMeasurementsCheckBox = new CheckBox(getActivity());
      mAllMeasurementsCheckBox.setText("All");
      mAllMeasurementsCheckBox.setChecked(false);
      mAllMeasurementsCheckBox.setFocusable(true);
      mAllMeasurementsCheckBox.setBackgroundResource(R.drawable.focus_selector);
      // Ticking All unticks every other box; each of those changes reaches
      // mOnMeasurementsCheckChanged and stores false for its type, so the map ends all false.
      // Unticking All changes nothing else.
      mAllMeasurementsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            final int childCount = mMeasurementsContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
              View childAt = mMeasurementsContainer.getChildAt(i);
              // Skips itself so its own loop does not untick it.
              if ((childAt instanceof CheckBox) && (childAt != buttonView)) {
                ((CheckBox) childAt).setChecked(false);
              }
            }
          }
        }
      });

      mMeasurementsContainer.addView(mAllMeasurementsCheckBox);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Only the date labels are released; setFromDate and setToDate write to them, so those setters
    // depend on a live view.
    mFromDateText = null;
    mToDateText = null;
  }

  /**
   * Both date cards share showDatePicker and differ only in which handler receives the chosen
   * date.
   */
  private final View.OnClickListener mOnDateFromClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showDatePicker(mOnFromDateSet);
    }
  };

  private final View.OnClickListener mOnDateToClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showDatePicker(mOnToDateSet);
    }
  };

  /**
   * Stores the tagged type with its new state; ticking a single type also unticks All, so after a
   * tick of either kind the other kind is cleared.
   */
  private final CompoundButton.OnCheckedChangeListener mOnMeasurementsCheckChanged =
      new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      int type = (Integer) buttonView.getTag();
      mCheckedMeasurements.put(type, isChecked);
      if (isChecked) {
        mAllMeasurementsCheckBox.setChecked(false);
      }
    }
  };

  /**
   * Shows a light-themed picker that requires a year and reports the chosen date to the given
   * handler.
   */
  private void showDatePicker(DatePickerDialogFragment.DatePickerDialogHandler dateSetListener) {
    DatePickerBuilder dpb = new DatePickerBuilder().setFragmentManager(getFragmentManager())
        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
        .setYearOptional(false)
        .addDatePickerDialogHandler(dateSetListener);
    dpb.show();
  }

  private final DatePickerDialogFragment.DatePickerDialogHandler mOnFromDateSet =
      new DatePickerDialogFragment.DatePickerDialogHandler() {
        @Override
        public void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth) {
          // The picker's month is zero-based while Joda's is one-based, so monthOfYear 0 becomes
          // month 1; the time is midnight in the default time zone.
          DateTime time = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0, 0);
          setFromDate(time);
        }
      };

  private final DatePickerDialogFragment.DatePickerDialogHandler mOnToDateSet =
      new DatePickerDialogFragment.DatePickerDialogHandler() {
        @Override
        public void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth) {
          DateTime time = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0, 0);
          setToDate(time);
        }
      };

  /**
   * Rejects a date after the current moment or after To, showing a toast and keeping the previous
   * value; only an accepted date updates both the label and mFromDate. Midnight of today passes
   * the first check because it is not after now.
   */
  private void setFromDate(DateTime time) {
    if (time.isAfterNow()) {
      String message = "'From date' can not be later than current time";
      Timber.d(message);
      Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    } else if (mToDate != null && time.isAfter(mToDate)) {
      String message = "'From date' can not be later than 'To date'";
      Timber.d(message);
      Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    } else {
      mFromDateText.setText(DATE_FORMAT.print(time));
      mFromDate = time;
    }
  }

  private void setToDate(DateTime time) {
    // Compares only with From, so a To date later than now is accepted; a rejected date leaves
    // both the label and the field unchanged.
    if (mFromDate != null && time.isBefore(mFromDate)) {
      String message = "'To date' can not be earlier than 'From date'";
      Timber.d(message);
      Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    } else {
      mToDateText.setText(DATE_FORMAT.print(time));
      mToDate = time;
    }
  }

  /**
   * Validates the two password fields, builds the type array and starts the request; nothing is
   * sent unless every check passes.
   */
  private View.OnClickListener mOnSendClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      boolean verified = true;

      String password1 = mPassword.getText().toString();
      // Each empty field gets its own error, so both can be flagged at once.
      if (TextUtils.isEmpty(password1)) {
        mPassword.setError("Password can not be empty");
        verified = false;
      }

      String password2 = mConfirmPassword.getText().toString();
      if (TextUtils.isEmpty(password2)) {
        mConfirmPassword.setError("Password can not be empty");
        verified = false;
      }

      // The mismatch error is set only when neither field was empty; for example "abc" and ""
      // yields just the empty error on the confirm field.
      if (!password1.equals(password2)) {
        if (verified) {
          mPassword.setError("Passwords are not the same");
          mConfirmPassword.setError("Passwords are not the same");
          verified = false;
        }
      }

      if (verified) {
        List<Integer> typesList = new ArrayList<Integer>();

        if (mAllMeasurementsCheckBox.isChecked()) {
          // -1 requests every measurement type
          typesList.add(-1);
        } else {
          // Collects each key whose value is true, in SparseBooleanArray's ascending key order; if
          // every box is unticked the array is empty and the request is still sent.
          for (int i = 0; i < mCheckedMeasurements.size(); i++) {
            if (mCheckedMeasurements.valueAt(i)) {
              typesList.add(mCheckedMeasurements.keyAt(i));
            }
          }
        }

        // Copies the boxed list into the int array that RequestReportRequest takes.
        int[] types = new int[typesList.size()];
        for (int i = 0; i < types.length; i++) {
          types[i] = typesList.get(i);
        }

        // Shown before execute; the listener hides it in onAnyResult.
        showProgress();
        // Only the first password value is sent; the second served just for comparison.
        mSpiceManager.execute(new RequestReportRequest(mPatientToken, password1, mFromDate, mToDate,
            types), mOnSendRequestListener);
      }
    }
  };

  /**
   * Handles the report request outcome: onAnyResult hides progress, success shows a toast and
   * failure shows a cancelable alert, and each UI step first checks that the fragment still has an
   * activity.
   */
  private CcRequestListener<Response> mOnSendRequestListener =
      new CcRequestListener<Response>(getActivity()) {
        @Override
        protected void onAnyResult() {
          super.onAnyResult();
          hideProgress();
        }

        @Override
        protected void onSuccessResult(Response result) {
          super.onSuccessResult(result);
          Activity activity = ReportsFragment.this.getActivity();
          if (activity != null) {
            Toast.makeText(activity, "Report requested successfully. Check your e-mail.",
                Toast.LENGTH_SHORT).show();
          }
        }

        @Override
        protected void onFailedResult(SpiceException spiceException) {
          super.onFailedResult(spiceException);
          Activity context = ReportsFragment.this.getActivity();
          if (context != null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("Error");
            alertBuilder.setMessage("Sending report request failed. Please, try again later");
            alertBuilder.setCancelable(true);
            alertBuilder.show();
          }
        }
      };

  /**
   * Maps a measurement type to its check-box label; any type not listed gets an empty label.
   */
  private String measurementLabelForType(int type) {
    String label = "";
    switch (type) {
      case 5:
        label = "Activity";
        break;
      case 4:
        label = "Blood Pressure";
        break;
      case 2:
        label = "ECG";
        break;
      case 7:
        label = "Glucose";
        break;
      case 8:
        label = "Presence";
        break;
      case 10:
        label = "KOOS Survey";
        break;
      case 3:
        label = "Pulse";
        break;
      case 9:
        label = "Safety";
        break;
      case 6:
        label = "SpO2";
        break;
      case 1:
        label = "Temperature";
        break;
      case 0:
        label = "Weight";
        break;
      case 12:
        label = "TKA";
        break;
      case 11:
        label = "TUG";
        break;
      case 14:
        label = "Therapy";
        break;
      case 13:
        label = "Pain Survey";
        break;
    }

    return label;
  }

  /**
   * Shows at most one progress dialog; a call while one is already open does nothing.
   */
  private void showProgress() {
    if (mProgressFragment == null) {
      String message = getString(R.string.loading);
      mProgressFragment = ProgressDialogFragment.newInstance(message);
      mProgressFragment.show(getFragmentManager(), ProgressDialogFragment.class.getSimpleName());
    }
  }

  /**
   * Dismisses and clears the reference so the next showProgress creates a fresh dialog; with none
   * shown the call does nothing.
   */
  private void hideProgress() {
    if (mProgressFragment != null) {
      mProgressFragment.dismiss();
      mProgressFragment = null;
    }
  }
}
