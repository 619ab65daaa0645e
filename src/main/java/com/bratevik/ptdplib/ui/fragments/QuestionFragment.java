/*
 * Abstract base for a question page. onCreateView inflates the subclass layout, decodes the
 * question from JSON arguments, and fills the title, name and optional image. It then calls
 * initViews and populateAnswerList in that order so the subclass can wire up and fill the answer
 * container. The selection lives only in the container's compound buttons: getChecked reads the
 * indices of checked children, and setChecked applies such a list. The host must implement
 * OnAnswerCheckedListener, which onAttach enforces, and the service button also casts the host to
 * MainActivity.
 */
package com.bratevik.ptdplib.ui.fragments;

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

import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.questionnaire.Exercise;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.ptdplib.R;
import com.bratevik.ptdplib.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class QuestionFragment extends Fragment {
    /**
     * Argument keys shared with each subclass's newInstance, which writes the values that
     * onCreateView reads.
     */
    protected static final String KEY_QUESTION = "KEY_QUESTION";
    protected static final String KEY_DIR = "KEY_DIR";
    protected static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";

    /**
     * Receives the container indices of all checked answers, in child order.
     */
    public interface OnAnswerCheckedListener {
        void onAnswerChecked(List<Integer> checked);
    }

    protected OnAnswerCheckedListener mOnAnswerCheckedListener;

    /**
     * Decoded as Exercise but exposed through getQuestion as a Question.
     */
    protected Exercise mQuestion;
    /**
     * Directory that getImageUri resolves image names against. It is assigned in onCreateView
     * before any image lookup or answer population.
     */
    protected File mDir;
    private ImageView mImageView;
    /**
     * Every child must be a CompoundButton, because getChecked and setChecked cast each one.
     */
    protected LinearLayout mAnswersContainer;

    public Question getQuestion() {
        return mQuestion;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnAnswerCheckedListener so we can send events to the host
            mOnAnswerCheckedListener = (OnAnswerCheckedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnAnswerCheckedListener");
        }
    }

    protected abstract int getLayoutId();
    protected abstract void initViews();
    protected abstract void populateAnswerList();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        Bundle args = getArguments();

        mDir = (File) args.getSerializable(KEY_DIR);

        // The JSON written by newInstance from a Question is decoded here as the Exercise type.
        mQuestion = CpmLibGsonFactory.createGsonForQuestionnaire().fromJson(args.getString(KEY_QUESTION), Exercise.class);
        ((TextView) v.findViewById(R.id.text_question)).setText(Html.fromHtml(mQuestion.getTitle(getActivity())));
        ((TextView) v.findViewById(R.id.tv_exercise_name)).setText(Html.fromHtml(mQuestion.getName()));

        // get imageview reference
        mImageView = ((ImageView) v.findViewById(R.id.image));

        // show the question's own image if its file exists,
        // otherwise the image uri passed in the arguments
        String imageName = mQuestion.getImage();
        Uri imageUri = getImageUri(imageName);
        if(imageUri != null) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageURI(imageUri);
        } else {
            // This fallback also applies when the question names an image that is missing; in that
            // case getImageUri has already logged and shown a toast.
            imageUri = args.getParcelable(KEY_IMAGE_URI);
            if (imageUri != null) {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageURI(imageUri);
            }
        }

        mAnswersContainer = ((LinearLayout) v.findViewById(R.id.answers_container));
        // Matches the subclasses' landscape layout params, whose weight 1 only shares width in a
        // horizontal container.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            mAnswersContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Both hooks need mAnswersContainer and mQuestion assigned above. initViews runs first so
        // that a container-level listener is in place before populateAnswerList calls setChecked.
        initViews();
        populateAnswerList();

        // A host that is not a MainActivity throws a ClassCastException on click.
        v.findViewById(R.id.btn_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showServiceRequestDialog();
            }
        });

        return v;
    }

    /**
     * Example: with four answers where the second and fourth are checked, the result is [1, 3];
     * with no answers it is an empty list.
     */
    public List<Integer> getChecked() {
        List<Integer> checked = new ArrayList<>();
        int childCount = mAnswersContainer.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            if (((CompoundButton) mAnswersContainer.getChildAt(i)).isChecked())
                checked.add(i);
        }

        return checked;
    }

    /**
     * Every child is set explicitly, so answers missing from the list are cleared. Indices at or
     * beyond the child count are ignored, and a null list fails at contains.
     */
    public void setChecked(List<Integer> list) {
        for (int i = 0, count = mAnswersContainer.getChildCount(); i < count; ++i) {
            if (list.contains(i))
                ((CompoundButton) mAnswersContainer.getChildAt(i)).setChecked(true);
            else
                ((CompoundButton) mAnswersContainer.getChildAt(i)).setChecked(false);
        }
    }

    /**
     * Returns null for a null or empty name, or for a file missing under mDir. The missing case
     * also logs an error and shows a long toast with the question id and path.
     */
    @Nullable
    protected Uri getImageUri(String imageName) {
        if (!TextUtils.isEmpty(imageName)) {
            File image = new File(mDir, imageName);

            if(image.exists())
                return Uri.fromFile(image);
            else {
                String msg = getString(R.string.msg_question_image_doesnt_exist, mQuestion.getId(), image.getPath());

                Timber.e("[onCreateView] " + msg);

                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }

        return null;
    }

}
