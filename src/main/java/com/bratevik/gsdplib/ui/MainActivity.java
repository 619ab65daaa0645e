/*
 * Shows a questionnaire one question at a time and returns the answers when the user submits. On
 * first creation it reads an archive path from the intent, unpacks it and parses the first .json
 * file beside it as a Koos or Pain questionnaire. On re-creation it rebuilds the questionnaire,
 * the current index and the file path from the saved state. The questions of all sections are
 * flattened into mQuestions, and mCurrent and mSection track which question and section are shown.
 * ask swaps in a choice fragment for each question, answers come back through onAnswerChecked, and
 * a confirmed submit scores the questionnaire and passes it to onResultOk.
 */
package com.bratevik.gsdplib.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.BaseActivity;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.expr.SyntaxException;
import com.bratevik.cpm.lib.model.ProviderInfo;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.PainQuestionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.cpm.lib.model.questionnaire.Questionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Section;
import com.bratevik.gsdplib.R;
import com.bratevik.gsdplib.ui.fragments.ConfirmDialogFragment;
import com.bratevik.gsdplib.ui.fragments.MultipleChoiceFragment;
import com.bratevik.gsdplib.ui.fragments.QuestionFragment;
import com.bratevik.gsdplib.ui.fragments.SingleChoiceFragment;
import com.bratevik.gsdplib.util.FileUtil;
import com.bratevik.libcommon.utils.Utils;
import com.bratevik.libcommon.utils.ZipUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * An activity that shows questionnaire (in json format) as a slide show.
 */
public class MainActivity extends BaseActivity implements ConfirmDialogFragment.ConfirmDialogListener,
        QuestionFragment.OnAnswerCheckedListener {
    /**
     * Fragment tags that let onDialogPositiveClick tell the submit confirmation from the cancel
     * confirmation.
     */
    private static final String DLG_SUBMIT = "DLG_SUBMIT";
    private static final String DLG_CANCEL = "DLG_CANCEL";
    /**
     * Bundle keys shared by onCreate (restore) and onSaveInstanceState (save).
     */
    private static final String KEY_QUESTIONNAIRE = "KEY_QUESTIONNAIRE";
    private static final String KEY_CURRENT = "KEY_CURRENT";

    private TextView mSectionView;
    private Button mNextBtn, mSubmitBtn, mBackBtn;

    private Questionnaire mQuestionnaire;
    private String mFilePath;

    /**
     * Questions in display order; for sectioned questionnaires this is every section's questions
     * concatenated.
     */
    private List<Question> mQuestions = new ArrayList<>();
    /**
     * Index into mQuestions of the question on screen; Next, Back and onAnswerChecked all key off
     * it.
     */
    private int mCurrent = 0;
    /**
     * Section of the question on screen, or null when the questionnaire has no sections or the
     * question is in none.
     */
    private Section mSection;

    /**
     * Fragment currently shown; Next and Submit read its question and checked answers to enforce
     * required questions.
     */
    private QuestionFragment mQuestionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gsdp_activity_main);

        if (savedInstanceState != null) {
            if (needKoosQuestionnaire()) {
                // The questionnaire is rebuilt from the JSON written in onSaveInstanceState. If
                // both type checks are true, the Pain type wins because it is assigned last.
                mQuestionnaire = new Gson().fromJson(savedInstanceState.getString(KEY_QUESTIONNAIRE),
                        KoosQuestionnaire.class);
            }
            if (needPainQuestionnaire()) {
                mQuestionnaire = new Gson().fromJson(savedInstanceState.getString(KEY_QUESTIONNAIRE),
                        PainQuestionnaire.class);
            }

            mCurrent = savedInstanceState.getInt(KEY_CURRENT);

            // The restored path already points at the .json file, so the unpack step below is not
            // repeated.
            mFilePath = savedInstanceState.getString("com.bratevik.libcommon.KEY_FILE");
        } else {
            mFilePath = (getIntent().getStringExtra("com.bratevik.libcommon.KEY_FILE"));
            Timber.i("[onCreate] Questionnaire file: " + mFilePath);
            File file = new File(mFilePath);
            String path = file.getParent();
            // Unpacks the archive named in the intent into the archive's own directory before the
            // directory is scanned for .json files.
            ZipUtil.unzipFile(mFilePath, path);
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".json");
                }
            };
            // Takes the first .json entry found beside the archive after unzipping. Without one,
            // mFilePath is null and the cannot-load message is shown.
            String[] jsonFiles = file.getParentFile().list(filter);
            mFilePath = (jsonFiles != null && jsonFiles.length > 0) ? path + "/" + jsonFiles[0] : null;

            if (!TextUtils.isEmpty(mFilePath)) {
                // Koos is tried first here. If neither check is true, mQuestionnaire stays null
                // and the cannot-load toast is shown.
                if (needKoosQuestionnaire()) {
                    mQuestionnaire = FileUtil.parseQuestionnaire(mFilePath, KoosQuestionnaire.class);
                } else if (needPainQuestionnaire()) {
                    mQuestionnaire = FileUtil.parseQuestionnaire(mFilePath, PainQuestionnaire.class);
                }
            } else
                Timber.e("[onCreate] Can not open file with empty path.");
        }

        if (mQuestionnaire != null) {
            // Needs at least one question, since the entry at mCurrent is read right after.
            initQuestions();
            Question q = mQuestions.get(mCurrent);

            // Views must be bound before ask, which sets the section label and button visibility.
            // mSection must likewise be set before ask reads its name.
            initViews();

            mSection = findSection(q);
            ask(q);
        } else {
            Timber.e("[onCreate] Questionnaire is null.");
            // Toast to notify user.
            Toast.makeText(this, R.string.msg_cant_load_questionnaire, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole questionnaire is saved as JSON so it can be deserialized into the same
        // concrete type on restore.
        outState.putString(KEY_QUESTIONNAIRE, new Gson().toJson(mQuestionnaire));
        outState.putInt(KEY_CURRENT, mCurrent);
        outState.putString("com.bratevik.libcommon.KEY_FILE", mFilePath);
    }

    private void initQuestions() {
        if (mQuestionnaire.hasSections()) {
            for (Section s : mQuestionnaire.getSections()) {
                // Questions are appended in section order. For example, sections of 3 and 2
                // questions give 5 entries, and index 3 is the first question of the second
                // section.
                mQuestions.addAll(s.getQuestions());
            }
        } else
            mQuestions = mQuestionnaire.getQuestions();
    }

    private void initViews() {
        TextView textView = (TextView) findViewById(R.id.text_title);
        textView.setText(Html.fromHtml(mQuestionnaire.getName()));

        mSectionView = (TextView) findViewById(R.id.text_section);

        mNextBtn = (Button) findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Question question = mQuestionFragment.getQuestion();
                // A required question blocks Next until the fragment reports at least one checked
                // answer.
                if (question.isRequired() &&
                        mQuestionFragment.getChecked().size() == 0) {
                    Toast.makeText(MainActivity.this, R.string.msg_answer_required, Toast.LENGTH_SHORT).show();
                } else {
                    // Moves only while a later question exists, so on the last question Next does
                    // nothing.
                    if (mCurrent < mQuestions.size() - 1 && mCurrent < mQuestions.size()) {
                        Question q = mQuestions.get(mCurrent + 1);
                        Section section = findSection(q);
                        // Leaving a section is allowed only when its minimum is met. Staying in
                        // the same section or lacking section data always passes. For example,
                        // with a minimum of 3 and 2 answered, checkSectionCompleted shows a toast,
                        // returns false and mCurrent stays put.
                        if (mSection == null ||
                                section == null ||
                                mSection.getId().equals(section.getId()) ||
                                checkSectionCompleted(mSection)) {
                            mCurrent++;
                            mSection = section;
                            ask(q);
                        }
                    }
                }
            }
        });

        mSubmitBtn = (Button) findViewById(R.id.btn_submit);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Question question = mQuestionFragment.getQuestion();
                // Submit checks the current section's minimum first, then the required answer. The
                // confirm dialog opens only when both pass.
                if (checkSectionCompleted(mSection))
                    if (question.isRequired() &&
                            mQuestionFragment.getChecked().size() == 0) {
                        Toast.makeText(MainActivity.this, R.string.msg_answer_required, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogFragment newFragment =
                                ConfirmDialogFragment.newInstance(R.string.dlg_msg_submit_result);
                        // The dialog's result comes back through onDialogPositiveClick, which uses
                        // this tag to choose the submit path.
                        newFragment.show(getFragmentManager(), DLG_SUBMIT);
                    }
            }
        });

        mBackBtn = (Button) findViewById(R.id.btn_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back never checks section completion; mSection is recomputed for the
                // earlier question.
                if (mCurrent > 0) {
                    mCurrent--;
                    if (mCurrent >= 0) {
                        Question q = mQuestions.get(mCurrent);
                        mSection = findSection(q);
                        ask(q);
                    }
                }
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = ConfirmDialogFragment.newInstance(R.string.dlg_msg_cancel_survey);
                // Confirming this dialog finishes the activity without sending any result.
                newFragment.show(getFragmentManager(), DLG_CANCEL);
            }
        });
    }

    private void ask(Question q) {

        Timber.i("[ask] Question: " + q.getId());

        // The folder holding the .json file is handed to the fragments along with the image URI.
        File file = new File(mFilePath);
        File dir = file.getParentFile();

        if (mQuestionnaire.hasSections()) {
            mSectionView.setVisibility(View.VISIBLE);
            // Relies on mSection being set whenever the questionnaire has sections.
            mSectionView.setText(Html.fromHtml(mSection.getName()));
        } else {
            mSectionView.setVisibility(View.GONE);
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // "m" marks a multiple choice question
        if ("m".equals(q.getChoiceType()))
            mQuestionFragment = MultipleChoiceFragment.newInstance(q, dir, getImageUri(mSection));
        else
            mQuestionFragment = SingleChoiceFragment.newInstance(q, dir, getImageUri(mSection));
        // replace keeps exactly one question fragment in the container.
        transaction.replace(R.id.fragment_container, mQuestionFragment);
        transaction.commit();

        // Change next button display and hide previous button
        if (mCurrent <= 0) {
            // Hide the previous button for the first question in the list.
            mBackBtn.setVisibility(View.GONE);
        } else {
            mBackBtn.setVisibility(View.VISIBLE);
        }

        // On the last index Submit takes Next's place. With a single question, index 0 hides both
        // Back and Next and shows only Submit.
        if (mCurrent >= mQuestions.size() - 1) {
            // Hide the next button for the last question in the list.
            // Show submit button.
            mNextBtn.setVisibility(View.GONE);
            mSubmitBtn.setVisibility(View.VISIBLE);
        } else {
            mNextBtn.setVisibility(View.VISIBLE);
            mSubmitBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search that returns the first section whose question list contains the question. It
     * returns null when the questionnaire has no sections or no section holds it.
     */
    private Section findSection(Question question) {
        if (mQuestionnaire.hasSections()) {
            for (Section section : mQuestionnaire.getSections()) {
                if (section.getQuestions().contains(question)) {
                    Timber.i("[findSection] Section: " + section.getId());
                    return section;
                }
            }
        }
        Timber.i("[findSection] Section not found. Question: " + question.getId());
        return null;
    }

    private boolean checkSectionCompleted(Section section) {
        // A null section counts as complete, so unsectioned questionnaires never block navigation.
        if (section == null) return true;
        int numberAnswered = section.getNumberAnswered();
        int numberRequired = section.getMinRequired();
        // For example, 1 answered against a minimum of 2 formats both numbers into the toast and
        // returns false.
        if (numberAnswered < numberRequired) {
            Toast.makeText(this,
                    this.getString(R.string.msg_section_not_completed, numberAnswered, numberRequired),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Resolves an image relative to the .json file's folder. A section image takes precedence, and
     * the questionnaire image is the fallback.
     */
    private Uri getImageUri(Section section) {
        File file = new File(mFilePath);
        File dir = file.getParentFile();

        // Section
        if (section != null) {
            String name = section.getImage();
            if (!TextUtils.isEmpty(name)) {
                file = new File(dir, name);
                if (file.exists()) {
                    return Uri.fromFile(file);
                } else {
                    String msg = getString(R.string.msg_section_image_doesnt_exist, section.getId(), file.getPath());
                    Timber.e("[getImageUri] " + msg);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Survey
        String name = mQuestionnaire.getImage();
        if (!TextUtils.isEmpty(name)) {
            file = new File(dir, name);
            if (file.exists()) {
                return Uri.fromFile(file);
            } else {
                String msg = getString(R.string.msg_survey_image_doesnt_exist, mQuestionnaire.getId(), file.getPath());
                Timber.e("[getImageUri] " + msg);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }

        // No image name was set, or neither named file exists.
        return null;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if (DLG_CANCEL.equals(tag)) {
            finish();

        } else if (DLG_SUBMIT.equals(tag)) {
            try {
                // Scoring can throw SyntaxException. In that case nothing is sent, the message is
                // shown, and the activity stays open.
                mQuestionnaire.calculateScore();

                mQuestionnaire.prepareToBeSent();
                if (!TextUtils.isEmpty(mFilePath)) {
                    // Only the file name, not its full path, is stored on the questionnaire.
                    mQuestionnaire.setFile(new File(mFilePath).getName());
                }

                MeasurementsDataHelper measurementsDataHelper = new MeasurementsDataHelper();
                measurementsDataHelper.putProviderInfo(getProviderInfo());
                putQuestionnaire(measurementsDataHelper);

                // The helper carries the provider info and the one-questionnaire measurement list
                // built below.
                onResultOk(measurementsDataHelper);

                Timber.i("[onDialogPositiveClick] Questionnaire result: " + mQuestionnaire.getResultString());
            } catch (SyntaxException e) {
                Timber.e(e, e.getMessage());
                e.printStackTrace();
                Utils.showVeryLongToast(this, e.getMessage());
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Nothing is required.
    }

    private ProviderInfo getProviderInfo() {
        // Fixed provider name attached to every submitted result.
        return new ProviderInfo("GeneralSurveyDataProvider");
    }

    private void putQuestionnaire(MeasurementsDataHelper dataHelper) {
        // The casts assume the questionnaire was parsed as the type that the same check selected
        // in onCreate.
        if (needKoosQuestionnaire()) {

            List<KoosQuestionnaire> questionnaires = new ArrayList<KoosQuestionnaire>();
            // The timestamp is taken at submit time, not when the questionnaire was opened.
            mQuestionnaire.setTime(System.currentTimeMillis());
            questionnaires.add((KoosQuestionnaire) mQuestionnaire);
            // The single finished questionnaire is wrapped in a one-element list, the form
            // ProviderMeasurements takes here.
            dataHelper.putKoosQuestionnaire(new ProviderMeasurements<KoosQuestionnaire>(questionnaires));
        }

        if (needPainQuestionnaire()) {

            List<PainQuestionnaire> questionnaires = new ArrayList<PainQuestionnaire>();
            mQuestionnaire.setTime(System.currentTimeMillis());
            questionnaires.add((PainQuestionnaire) mQuestionnaire);
            dataHelper.putPainQuestionnaire(new ProviderMeasurements<PainQuestionnaire>(questionnaires));
        }
    }

    @Override
    public void onAnswerChecked(List<Integer> checked) {
        Timber.i("[onAnswerChecked] : " + checked);
        // Stores the answers on the question at mCurrent, assuming the callback comes from the
        // fragment currently shown.
        Question question = mQuestions.get(mCurrent);
        question.setChecked(checked);
    }
}
