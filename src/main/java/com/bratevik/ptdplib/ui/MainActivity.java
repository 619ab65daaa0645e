/*
 * Runs one questionnaire screen by screen. On first launch it stores the host and tokens from the
 * intent, unzips the archive into its own directory, and parses the first .json file found there
 * into a Therapy. On recreation it rebuilds the Therapy, with its answers, from JSON in the saved
 * state. All exercises are flattened into mExercises, indexed by mCurrent. ask() swaps in a choice
 * fragment and switches Back, Next and Submit, and answers come back through onAnswerChecked into
 * the current exercise. Confirm dialogs are told apart by tag in onDialogPositiveClick, and the
 * SpiceManager can run requests only between onStart and onStop.
 */
package com.bratevik.ptdplib.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.bratevik.cpm.lib.BaseActivity;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.expr.SyntaxException;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.ProviderInfo;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.questionnaire.Exercise;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.cpm.lib.model.questionnaire.Section;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;
import com.bratevik.libcommon.utils.Utils;
import com.bratevik.libcommon.utils.ZipUtil;
import com.bratevik.ptdplib.R;
import com.bratevik.ptdplib.io.GeneralRequestListener;
import com.bratevik.ptdplib.io.request.PutServiceRequest;
import com.bratevik.ptdplib.service.ApiService;
import com.bratevik.ptdplib.ui.fragments.ConfirmDialogFragment;
import com.bratevik.ptdplib.ui.fragments.MultipleChoiceFragment;
import com.bratevik.ptdplib.ui.fragments.QuestionFragment;
import com.bratevik.ptdplib.ui.fragments.SingleChoiceFragment;
import com.bratevik.ptdplib.util.FileUtil;
import com.bratevik.ptdplib.util.PrefUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

import timber.log.Timber;

public class MainActivity extends BaseActivity
        implements ConfirmDialogFragment.ConfirmDialogListener, QuestionFragment.OnAnswerCheckedListener {
    /**
     * Bundle keys for the serialized Therapy and the current index; file path and subtype use the
     * shared libcommon key strings instead.
     */
    private final static String KEY_QUESTIONNAIRE = "KEY_QUESTIONNAIRE";
    private final static String KEY_CURRENT = "KEY_CURRENT";

    /**
     * Fragment tags for the three confirm dialogs; onDialogPositiveClick switches on these tags to
     * decide what a positive answer does.
     */
    private final static String DLG_SUBMIT = "DLG_SUBMIT";
    private final static String DLG_CANCEL = "DLG_CANCEL";
    private final static String DLG_SERVICE_REQUEST = "DLG_SERVICE_REQUEST";

    private TextView mSectionView;
    private Button mNextBtn;
    private Button mSubmitBtn;
    private Button mBackBtn;

    /**
     * Holds the parsed questionnaire and, through the exercise objects it shares with mExercises,
     * every answer given so far; null when loading failed.
     */
    private Therapy mTherapy;
    private String mFilePath;
    private String mSubType;
    /**
     * Flat, ordered list that navigation walks; without sections it is the Therapy's own exercise
     * list, with sections it holds the same question objects taken from each section.
     */
    private List<Exercise> mExercises = new ArrayList<>();
    /**
     * Index into mExercises of the question on screen; Back, Next and ask() keep it between 0 and
     * size - 1.
     */
    private int mCurrent = 0;
    private QuestionFragment mQuestionFragment;
    /**
     * Section of the current question, or null when the Therapy has no sections; checked before
     * moving into another section.
     */
    private Section mSection;
    /**
     * Runs network requests through ApiService; started in onStart and stopped in onStop.
     */
    private final SpiceManager mSpiceManager = new SpiceManager(ApiService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ptdp_activity_main);

        if(savedInstanceState != null) {
            // Restores the index, path and subtype first, because needTherapy() and later ask()
            // depend on them.
            mCurrent = savedInstanceState.getInt(KEY_CURRENT);
            mFilePath = savedInstanceState.getString("com.bratevik.libcommon.KEY_FILE");
            mSubType = savedInstanceState.getString("com.bratevik.libcommon.KEY_SUBTYPE");
            if(needTherapy()) {
                Gson gson = CpmLibGsonFactory.createGsonForQuestionnaire();
                String therapyJson = savedInstanceState.getString(KEY_QUESTIONNAIRE);
                mTherapy = gson.fromJson(therapyJson, Therapy.class);
                // Subtype is set again from the saved value, as on the fresh-load path.
                mTherapy.setSubType(mSubType);
            }
        } else {
            Intent intent = getIntent();
            PrefUtil.setServerHost(intent.getStringExtra("com.bratevik.libcommon.KEY_HOST"));
            PrefUtil.setAccountToken(intent.getStringExtra("com.bratevik.libcommon.KEY_ACCOUNT_TOKEN"));
            PrefUtil.setPatientToken(intent.getStringExtra("com.bratevik.libcommon.KEY_PATIENT_TOKEN"));
            mFilePath = intent.getStringExtra("com.bratevik.libcommon.KEY_FILE");
            mSubType = intent.getStringExtra("com.bratevik.libcommon.KEY_SUBTYPE");
            Timber.i("[onCreate] Questionnaire file: " + mFilePath);

            // mFilePath holds the archive path here and is replaced below by the extracted json
            // path, whose parent directory later resolves images.
            File archiveFile = new File(mFilePath);
            final String questionnaireDir = archiveFile.getParent();
            // Extract zip file
            ZipUtil.unzipFile(mFilePath, questionnaireDir);
            // Looking for json file
            final String[] jsonFileNames = new File(mFilePath).getParentFile().list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".json");
                }
            });
            // Only the first json file is used
            String json_file = (jsonFileNames != null && jsonFileNames.length > 0) ? jsonFileNames[0] : null;
            // With no json file, mFilePath becomes null, mTherapy stays null and the load-failure
            // toast below is shown.
            mFilePath = json_file != null ? questionnaireDir + "/" + json_file : null;
            // Load the questionnaire
            if (!TextUtils.isEmpty(mFilePath)) {
                if(needTherapy()) {
                    mTherapy = FileUtil.parseQuestionnaire(mFilePath);
                    // Save the subType
                    mTherapy.setSubType(mSubType);
                }
            } else {
                Timber.e("[onCreate] Can not open file with empty path.");
            }
        }

        // Order matters: the list must exist before get(mCurrent), the views before ask() uses the
        // section bar and buttons, and mSection before ask() reads it. mExercises must be
        // non-empty here.
        if(mTherapy != null) {
            initQuestions();
            Question q = mExercises.get(mCurrent);
            initViews();
            mSection = findSection(q);
            ask(q);
        } else {
            Timber.e("[onCreate] Questionnaire is null.");
            Toast.makeText(this, R.string.msg_cant_load_questionnaire, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests can be executed only after start, so the service-request dialog relies on the
        // activity being started.
        mSpiceManager.start(this);
    }

    @Override
    public void onStop() {
        if (mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
        super.onStop();
    }

    /**
     * The tag routes a positive answer to the DLG_SERVICE_REQUEST branch, which executes the
     * PutServiceRequest.
     */
    public void showServiceRequestDialog() {
        DialogFragment fragment = ConfirmDialogFragment.newInstance(R.string.msg_service_request);
        fragment.show(getFragmentManager(), DLG_SERVICE_REQUEST);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = CpmLibGsonFactory.createGsonForQuestionnaire();
        // The whole Therapy, including checked answers, is saved as JSON so answers survive
        // recreation.
        outState.putString(KEY_QUESTIONNAIRE, gson.toJson(mTherapy));
        outState.putInt(KEY_CURRENT, mCurrent);
        outState.putString("com.bratevik.libcommon.KEY_FILE", mFilePath);
        outState.putString("com.bratevik.libcommon.KEY_SUBTYPE", mSubType);
    }

    /**
     * Appends to the initially empty mExercises. Each section question is cast to Exercise, so a
     * non-Exercise question would throw ClassCastException.
     */
    private void initQuestions() {
        // for no section, put it in the main list.
        if(!mTherapy.hasSections()) {
            mExercises = mTherapy.getExcercises();
        } else {
            // otherwise the exercises of the sections, in section order
            for (Section s : mTherapy.getSections()) {
                for (Question q : s.getQuestions()) {
                    mExercises.add((Exercise) q);
                }
            }
        }
    }

    private void initViews() {
        // title
        TextView title = (TextView)findViewById(R.id.text_title);
        title.setText(Html.fromHtml(mTherapy.getName()));
        // section
        mSectionView = (TextView)findViewById(R.id.text_section);
        // next button
        mNextBtn = (Button)findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A required question with nothing checked blocks moving forward.
                        Question question = mQuestionFragment.getQuestion();
                        if(question.isRequired() && mQuestionFragment.getChecked().size() == 0) {
                            Toast.makeText(MainActivity.this, R.string.msg_answer_required, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Advances only when the current question is not the last one.
                        if(mCurrent < mExercises.size() - 1 && mCurrent < mExercises.size()) {
                            Question q = mExercises.get(mCurrent + 1);
                            Section s = findSection(q);
                            // The section-minimum check runs only when crossing into a different
                            // section; moves inside one section, or with null sections, skip it.
                            if (mSection != null && s != null && !mSection.getId().equals(s.getId())) {
                                // If next question belongs to another section,
                                // check if current section is completed
                                if(!checkSectionCompleted(mSection)) {
                                    return;
                                }
                            }
                            // mCurrent and mSection change only after every check has passed, so a
                            // blocked move leaves the screen as it was.
                            mCurrent++;
                            mSection = s;
                            ask(q);
                        }
                    }
                }
        );
        // submit button
        mSubmitBtn = (Button)findViewById(R.id.btn_submit);
        mSubmitBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Question question = mQuestionFragment.getQuestion();
                        // Submit checks the last section's minimum first, then the current
                        // question's required flag; both must pass before the confirm dialog
                        // appears.
                        if(checkSectionCompleted(mSection)) {
                            if (question.isRequired() && mQuestionFragment.getChecked().size() == 0) {
                                Toast.makeText(MainActivity.this, R.string.msg_answer_required, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            DialogFragment newFragment = ConfirmDialogFragment.newInstance(
                                    R.string.dlg_msg_submit_result);
                            newFragment.show(getFragmentManager(), DLG_SUBMIT);

                        }
                    }
                }
        );
        // Back button
        mBackBtn = (Button)findViewById(R.id.btn_back);
        mBackBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Going back skips the required and section checks.
                        if (mCurrent > 0) {
                            mCurrent--;
                            if (mCurrent >= 0) {
                                Question q = mExercises.get(mCurrent);
                                mSection = findSection(q);
                                ask(q);
                            }
                        }
                    }
                }
        );
        // Cancel button
        Button cancelBtn = (Button)findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving the survey goes through a confirm dialog; only the positive
                        // answer finishes the activity.
                        DialogFragment newFragment = ConfirmDialogFragment.newInstance(
                                R.string.dlg_msg_cancel_survey);
                        newFragment.show(getFragmentManager(), DLG_CANCEL);
                    }
                }
        );
    }

    /**
     * Builds a new fragment for each question. The Back, Next and Submit visibility is derived
     * from mCurrent, so ask() must run after every change to mCurrent.
     */
    private void ask(Question q) {
        Timber.i("[ask] Question: " + q.getId());
        File questionnaireDir = new File(mFilePath).getParentFile();
        // If take survey as several sections
        if(mTherapy.hasSections()) {
            // show current section
            mSectionView.setVisibility(View.VISIBLE);
            // With sections, mSection must be non-null here; the name is rendered as HTML.
            mSectionView.setText(Html.fromHtml(mSection.getName()));
        } else {
            // hide section bar
            mSectionView.setVisibility(View.GONE);
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // "m" selects multiple choice; any other value, including null, falls to single choice.
        if("m".equals(q.getChoiceType())) {
            mQuestionFragment = MultipleChoiceFragment.newInstance(q, questionnaireDir, getImageUri(mSection));
        } else {
            mQuestionFragment = SingleChoiceFragment.newInstance(q, questionnaireDir, getImageUri(mSection));
        }
        fragmentTransaction.replace(R.id.fragment_container, mQuestionFragment);
        fragmentTransaction.commit();

        // Example with 5 exercises: at index 0 Back is hidden, and at index 4 Next is hidden and
        // Submit shown.
        if(mCurrent <= 0) {
            mBackBtn.setVisibility(View.GONE);
        } else {
            mBackBtn.setVisibility(View.VISIBLE);
        }

        if(mCurrent >= mExercises.size() - 1) {
            mNextBtn.setVisibility(View.GONE);
            mSubmitBtn.setVisibility(View.VISIBLE);
        } else {
            mNextBtn.setVisibility(View.VISIBLE);
            mSubmitBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan using List.contains, so the first section whose list holds an equal question
     * wins. Returns null when there are no sections or no match.
     */
    private Section findSection(Question question) {
        if(mTherapy.hasSections()) {
            for (Section section : mTherapy.getSections()) {
                if (section.getQuestions().contains(question)) {
                    Timber.i("[findSection] Section: " + section.getId());
                    return section;
                }
            }
        }
        Timber.i("[findSection] Section not found. Question: " + question.getId());
        return null;
    }

    /**
     * A null section counts as complete. Example: 1 answered with 2 required shows a toast with
     * both numbers and returns false.
     */
    private boolean checkSectionCompleted(Section section) {
        if(section != null) {
            int answered = section.getNumberAnswered();
            int required = section.getMinRequired();
            if (answered < required) {
                Toast.makeText(this,
                        getString(R.string.msg_section_not_completed, answered, required),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers the section image, then the questionnaire image, else returns null. A missing or
     * outside-directory section image shows a toast and still falls through to the questionnaire
     * image.
     */
    private Uri getImageUri(Section section) {
        File questionnaireDir = new File(mFilePath).getParentFile();
        if(section != null) {
            String imagePath = section.getImage();
            if (!TextUtils.isEmpty(imagePath)) {
                File image_file = new File(questionnaireDir, imagePath);
                // Relative paths are resolved against the questionnaire directory; isInsideDir
                // rejects paths such as "../x" that resolve outside it.
                if(isInsideDir(questionnaireDir, image_file) && image_file.exists()) {
                    return Uri.fromFile(image_file);
                }
                String msg = getString(R.string.msg_section_image_doesnt_exist,
                        section.getId(), image_file.getPath());
                Timber.e("[getImageUri] " + msg);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        // Will return questionnaire image if any
        String imagePath = mTherapy.getImage();
        if(!TextUtils.isEmpty(imagePath)) {
            File image_file = new File(questionnaireDir, imagePath);
            if(isInsideDir(questionnaireDir, image_file) && image_file.exists()) {
                return Uri.fromFile(image_file);
            }
            String msg = getString(R.string.msg_survey_image_doesnt_exist,
                    mTherapy.getId(), image_file.getPath());
            Timber.e("[getImageUri] " + msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

        return null;
    }

    /**
     * Compares canonical paths with a trailing separator, so dir /data/q gives base "/data/q/" and
     * /data/q2/a.png is rejected. A null dir uses the working directory, and an IOException counts
     * as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.getTag();
        switch (dialog.getTag()) {
            case DLG_CANCEL:
                finish();
                break;
            case DLG_SUBMIT:
                try {
                    // A SyntaxException from these calls is caught below and shown as a long
                    // toast; onResultOk is then not reached.
                    mTherapy.calculateScore();
                    mTherapy.prepareToBeSent();
                    if (!TextUtils.isEmpty(mFilePath)) {
                        File file = new File(mFilePath);
                        // Only the json file's name, not its directory, is stored on the Therapy.
                        mTherapy.setFile(file.getName());
                    }
                    MeasurementsDataHelper dataHelper = new MeasurementsDataHelper();
                    dataHelper.putProviderInfo(getProviderInfo());
                    putQuestionnaire(dataHelper);
                    onResultOk(dataHelper);
                    Toast.makeText(this, "Result: " + mTherapy.getResultString(), Toast.LENGTH_LONG).show();
                    Timber.i("[onDialogPositiveClick] Questionnaire result: " + mTherapy.getResultString());
                } catch (SyntaxException ex) {
                    Timber.e(ex, ex.getMessage());
                    ex.printStackTrace();
                    Utils.showVeryLongToast(this, ex.getMessage());
                }
                break;
            case DLG_SERVICE_REQUEST:
                // Uses the patient token stored from the launching intent in onCreate.
                mSpiceManager.execute(new PutServiceRequest(PrefUtil.getPatientToken(), true), new GeneralRequestListener<Response>(this) {
                    @Override
                    protected void onSuccessResult(Response result) {
                        super.onSuccessResult(result);
                        Toast.makeText(MainActivity.this, R.string.msg_service_requested, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onFailedResult(SpiceException spiceException) {
                        Toast.makeText(MainActivity.this, R.string.msg_service_not_requested, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onAnyResult() {
                        super.onAnyResult();
                    }
                });
                break;
        }
    }

    /**
     * Declining any of the three dialogs changes no state.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    /**
     * Provider name is fixed for every submission.
     */
    private ProviderInfo getProviderInfo() {
        ProviderInfo providerInfo = new ProviderInfo("GeneralSurveyDataProvider");
        return providerInfo;
    }

    private void putQuestionnaire(MeasurementsDataHelper dataHelper) {
        if(needTherapy()) {
            List<Therapy> questionnaireList = new ArrayList<>();
            // Timestamp is taken at submit time in milliseconds since the epoch.
            mTherapy.setTime(System.currentTimeMillis());
            questionnaireList.add(mTherapy);
            dataHelper.putTherapy(new ProviderMeasurements<>(questionnaireList));
        }
    }

    @Override
    public void onAnswerChecked(List<Integer> checked) {
        Timber.i("[onAnswerChecked] : " + checked);
        // Writes the checked indices onto the exercise at mCurrent, which is the same object held
        // by the Therapy or its section, so the answer is kept for scoring and saved state.
        mExercises.get(mCurrent).setChecked(checked);
    }
}
