/*
 * Base for question screens: it unpacks a question, a media folder and an optional fallback image
 * from arguments, shows the question text and image, and leaves the answer widgets to subclasses.
 * onCreateView works in a fixed order: it reads the arguments and sets up mAnswersContainer, then
 * calls initViews and populateAnswerList, which rely on those fields. Answers are identified by
 * their child position in the container, and getChecked and setChecked translate these to and from
 * lists of indices. The host activity must implement OnAnswerCheckedListener, which is enforced on
 * attach.
 */
package com.bratevik.gsdplib.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.gsdplib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class QuestionFragment extends Fragment {
    /**
     * These argument keys are shared with the subclasses' newInstance factories, which fill the
     * same Bundle this class reads.
     */
    protected static final String KEY_QUESTION = "KEY_QUESTION";
    protected static final String KEY_DIR = "KEY_DIR";
    protected static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";

    // Callback to answer checked
    protected OnAnswerCheckedListener mOnAnswerCheckedListener;

    protected Question mQuestion;
    protected File mDir;
    /**
     * This is null until onCreateView runs, so getChecked and setChecked need the view to have
     * been created.
     */
    protected LinearLayout mAnswersContainer;
    private ImageView mImageView;

    protected abstract int getLayoutId();

    protected abstract void populateAnswerList();

    protected abstract void initViews();

    public Question getQuestion() {
        return mQuestion;
    }

    /**
     * Receives the positions of all currently checked answers, in ascending order, each time a
     * selection changes.
     */
    public interface OnAnswerCheckedListener {
        void onAnswerChecked(List<Integer> answers);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails on attach when the host lacks the interface, so once attach succeeds the listener
        // is the host activity.
        try {
            mOnAnswerCheckedListener = (OnAnswerCheckedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAnswerCheckedListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);

        Bundle args = getArguments();
        mDir = (File) args.getSerializable(KEY_DIR);
        // A new Question is deserialized each time the view is created, replacing any previous
        // instance.
        mQuestion = new Gson().fromJson(args.getString(KEY_QUESTION), Question.class);

        // Setting question's text
        TextView textQuestion = (TextView) v.findViewById(R.id.text_question);
        String qText = mQuestion.getText();
        // The question text is interpreted as HTML, not shown as plain text.
        textQuestion.setText(Html.fromHtml(qText));

        // Question image
        mImageView = (ImageView) v.findViewById(R.id.image);

        String imageName = mQuestion.getImage();
        // An image named by the question and present in mDir takes priority. The argument URI is
        // used only when the name is empty or the file is missing. If neither is available, the
        // view keeps the visibility set by its layout.
        Uri imageUri = getImageUri(imageName);
        if (imageUri != null) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageURI(imageUri);
        } else {
            Uri argImageUri = args.getParcelable(KEY_IMAGE_URI);
            if (argImageUri != null) {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageURI(argImageUri);
            }
        }

        mAnswersContainer = (LinearLayout) v.findViewById(R.id.answers_container);

        // Landscape lays the answers out in a row, which the subclasses' weighted layout params
        // depend on.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAnswersContainer.setOrientation(LinearLayout.HORIZONTAL);
        }

        // initViews runs before the answers are added, so any container listener it sets sees the
        // selection that populateAnswerList restores.
        initViews();
        populateAnswerList();

        return v;
    }

    /**
     * Returns the indices of checked children. For example, four answers with the second and
     * fourth checked give [1, 3]. Every child must be a CompoundButton, or the cast throws.
     */
    public List<Integer> getChecked() {
        List<Integer> checked = new ArrayList<>();

        for (int i = 0; i < mAnswersContainer.getChildCount(); i++) {
            if (((CompoundButton) mAnswersContainer.getChildAt(i)).isChecked()) {
                checked.add(i);
            }
        }

        return checked;
    }

    /**
     * An empty list unchecks every answer, and indices at or beyond the child count are ignored.
     * Any listener on the buttons fires for each state change made here.
     */
    public void setChecked(List<Integer> list) {
        for (int i = 0; i < mAnswersContainer.getChildCount(); i++) {
            if (list.contains(i)) {
                ((CompoundButton) mAnswersContainer.getChildAt(i)).setChecked(true);
            } else {
                ((CompoundButton) mAnswersContainer.getChildAt(i)).setChecked(false);
            }
        }
    }

    @Nullable
    protected Uri getImageUri(String imageName) {
        // Returns null silently for a null or empty name. For a name whose file is absent under
        // mDir, it logs and shows a long toast naming the question id and path, then returns null.
        if (!TextUtils.isEmpty(imageName)) {
            File image = new File(mDir, imageName);
            if (image.exists()) {
                return Uri.fromFile(image);
            } else {
                String msg = getString(R.string.msg_question_image_doesnt_exist, mQuestion.getId(), image.getPath());
                Timber.e("[onCreateView] " + msg);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }

        return null;
    }
}
