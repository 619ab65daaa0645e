/*
 * Shows a question whose answers can be checked in any combination, one check box per answer. The
 * factory packs the question, media folder and fallback image into arguments, which the base
 * fragment unpacks before calling populateAnswerList here. This class then builds the rows,
 * restores the saved selection and reports every change to the host as the full list of checked
 * positions.
 */
package com.bratevik.gsdplib.ui.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.bratevik.cpm.lib.model.questionnaire.Answer;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.gsdplib.R;
import com.bratevik.gsdplib.ui.widget.CheckBox;

import java.io.File;

public class MultipleChoiceFragment extends QuestionFragment {
    /**
     * The question travels as a Gson JSON string, so the fragment later works on a deserialized
     * copy rather than the caller's object.
     */
    public static MultipleChoiceFragment newInstance(Question q, File dir, Uri imageUri) {
        MultipleChoiceFragment f = new MultipleChoiceFragment();

        Bundle args = new Bundle();
        args.putString(KEY_QUESTION, new Gson().toJson(q));
        args.putSerializable(KEY_DIR, dir);
        args.putParcelable(KEY_IMAGE_URI, imageUri);

        f.setArguments(args);

        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_multiple_choice;
    }

    /**
     * Nothing needs setting up before answers are added, because each check box gets its own
     * change listener in populateAnswerList.
     */
    @Override
    protected void initViews() {
    }

    @Override
    protected void populateAnswerList() {
        int margin = getResources().getDimensionPixelOffset(R.dimen.answer_margin);

        LinearLayout.LayoutParams lp;

        // The base fragment makes the container horizontal in landscape, so zero width with weight
        // 1 shares the row equally, with a gap on the right. In portrait each answer wraps its
        // content, with a gap below. One params instance is reused for every box.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp = new LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT, 1.0f);
            lp.setMargins(0, 0, margin, 0);
        } else {
            lp = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, margin);
        }

        // Populating multiple choice question's possible answers
        for (Answer a : mQuestion.getAnswers()) {
            CheckBox cbx = new CheckBox(getActivity());
            // Set layout params
            cbx.setLayoutParams(lp);

            // Sets the size of the text for this widget. Must be a dimension value,
            // in which case the value is converted to pixels using the metrics from
            // the resource.
            cbx.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_answer));

            // This is registered before setChecked below, so restoring saved answers also reports
            // to the host whenever a box changes state. Each report carries all checked positions,
            // not just this box.
            cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mOnAnswerCheckedListener != null) {
                        mOnAnswerCheckedListener.onAnswerChecked(getChecked());
                    }
                }
            });
            cbx.setFocusableInTouchMode(true);

            cbx.setAnswer(a, mDir);
            mAnswersContainer.addView(cbx);
        }

        // Saved checked answers
        setChecked(mQuestion.getChecked());

        // Focuses the middle answer: with 5 answers childCount / 2 is 2, the third box, and with 4
        // answers it is also 2.
        int childCount = mAnswersContainer.getChildCount();
        if (childCount > 0) {
            mAnswersContainer.getChildAt(childCount / 2).requestFocus();
        }

        // These listeners are added only after the initial requestFocus, so that focus does not
        // click the middle box. Boxes are focusable in touch mode, so a first tap only moves
        // focus, and performClick turns that tap into a toggle.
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
