/*
 * Shows a question with at most one selected answer, as radio buttons placed in a RadioGroup. Like
 * the multiple choice screen, it packs the question as JSON with the media folder and fallback
 * image. It then builds one button per answer, restores the saved selection, focuses the middle
 * answer and turns a focusing tap into a click. Selection changes are reported through the group's
 * listener rather than a listener on each button.
 */
package com.bratevik.gsdplib.ui.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.model.questionnaire.Answer;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.gsdplib.R;
import com.bratevik.gsdplib.ui.widget.RadioButton;

import java.io.File;

public class SingleChoiceFragment extends QuestionFragment {
    /**
     * The question is stored as a Gson JSON string, so the base fragment rebuilds its own copy in
     * onCreateView.
     */
    public static SingleChoiceFragment newInstance(Question q, File dir, Uri imageUri) {
        SingleChoiceFragment f = new SingleChoiceFragment();

        Bundle args = new Bundle();
        args.putString(KEY_QUESTION, new Gson().toJson(q));
        args.putSerializable(KEY_DIR, dir);
        args.putParcelable(KEY_IMAGE_URI, imageUri);

        f.setArguments(args);

     return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_single_choice;
    }

    /**
     * The layout's answers_container must be a RadioGroup, or this cast throws. The listener is
     * set before populateAnswerList, so restoring a saved answer there may also report to the
     * host. The reported list comes from getChecked rather than checkedId.
     */
    @Override
    protected void initViews() {
        ((RadioGroup) mAnswersContainer).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mOnAnswerCheckedListener != null) {
                    mOnAnswerCheckedListener.onAnswerChecked(getChecked());
                }
            }
        });
    }

    @Override
    protected void populateAnswerList() {
        int margin = getResources().getDimensionPixelOffset(R.dimen.answer_margin);

        RadioGroup.LayoutParams lp;

        // In landscape the container is a horizontal row, so zero width with weight 1 gives each
        // button an equal share, with a right gap. In portrait buttons wrap their content, with a
        // bottom gap.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp = new RadioGroup.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT, 1.0f);
            lp.setMargins(0, 0, margin, 0);
        } else {
            lp = new RadioGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, margin);
        }

        // Populating question's possible answers
        for (Answer a : mQuestion.getAnswers()) {
            RadioButton rb = new RadioButton(getActivity());
            // Set layout params
            rb.setLayoutParams(lp);

            // Sets the size of the text for this widget. Must be a dimension value,
            // in which case the value is converted to pixels using the metrics from
            // the resource.
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_answer));

            // Being focusable in touch mode means a first tap only takes focus; the focus listener
            // below converts that into a click.
            rb.setFocusableInTouchMode(true);

            rb.setAnswer(a, mDir);

            mAnswersContainer.addView(rb);
        }

        // Saved checked answers
        setChecked(mQuestion.getChecked());

        // Focus goes to the middle answer: three answers give index 1, and six give index 3.
        int childCount = mAnswersContainer.getChildCount();
        if (childCount > 0) {
            mAnswersContainer.getChildAt(childCount / 2).requestFocus();
        }

        // These are attached after the initial requestFocus, so the starting focus does not select
        // an answer. Later focus gained by touch performs a click and checks that button.
        for (int i = 0; i < childCount; i++) {
            View childAt = mAnswersContainer.getChildAt(i);
            childAt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (v.isInTouchMode() && hasFocus) {
                        v.performClick();
                    }
                }
            });
        }
    }
}
