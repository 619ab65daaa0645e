/*
 * Multiple-choice question page built on QuestionFragment. It adds one check box per answer,
 * restores the answers already checked, and reports the full list of checked indices to the host
 * whenever any box changes. newInstance packs the question as JSON, the file directory and a
 * fallback image uri into the arguments that QuestionFragment.onCreateView reads back.
 */
package com.bratevik.ptdplib.ui.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.questionnaire.Answer;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.ptdplib.R;
import com.bratevik.ptdplib.ui.widget.CheckBox;

import java.io.File;

@SuppressWarnings("unused")
public class MultipleChoiceFragment extends QuestionFragment {

    /**
     * The framework re-creates fragments through this no-argument constructor, so the state has to
     * come from the arguments set by newInstance.
     */
    public MultipleChoiceFragment() {}

    /**
     * The question is stored as JSON built by the same Gson factory that QuestionFragment uses to
     * decode it, so the two must stay in step.
     */
    public static MultipleChoiceFragment newInstance(Question question, File dir, Uri imageUri) {
        MultipleChoiceFragment f = new MultipleChoiceFragment();

        Bundle args = new Bundle();
        args.putString(KEY_QUESTION, CpmLibGsonFactory.createGsonForQuestionnaire().toJson(question));
        args.putSerializable(KEY_DIR, dir);
        args.putParcelable(KEY_IMAGE_URI, imageUri);
        f.setArguments(args);

        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ptdp_fragment_multiple_choice;
    }

    @Override
    protected void initViews() {}

    @Override
    protected void populateAnswerList() {
        // In landscape the container is horizontal, so width 0 with weight 1 splits the row evenly
        // and the margin goes on the right. In portrait the margin goes below each box. The single
        // lp object is shared by every box.
        int margin = getResources().getDimensionPixelOffset(R.dimen.answer_margin);
        LinearLayout.LayoutParams lp;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
            lp.setMargins(0, 0, margin, 0);
        } else {
            lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, margin);
        }

        for(Answer answer : mQuestion.getAnswers()) {
            CheckBox cbx = new CheckBox(getActivity());
            cbx.setLayoutParams(lp);
            cbx.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_answer));
            // Reports every checked index, not only the toggled box. For example, if boxes 0 and 2
            // are checked, the host receives [0, 2].
            cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mOnAnswerCheckedListener != null)
                        mOnAnswerCheckedListener.onAnswerChecked(getChecked());
                }
            });
            cbx.setFocusableInTouchMode(true);
            // mDir lets the answer resolve its files against the same directory that
            // QuestionFragment uses for the question image.
            cbx.setAnswer(answer, mDir);
            mAnswersContainer.addView(cbx);
        }

        // The change listeners are already attached, so each box this turns on also fires
        // onAnswerChecked during population.
        setChecked(mQuestion.getChecked());

        // Initial focus goes to the middle answer: with 5 answers childCount / 2 picks index 2,
        // and with 4 answers also index 2, the third box.
        int childCount = mAnswersContainer.getChildCount();
        if (childCount > 0)
            mAnswersContainer.getChildAt(childCount / 2).requestFocus();

        // in touch mode, focusing an answer toggles it
        for (int i = 0; i < childCount; ++i) {
            View v = mAnswersContainer.getChildAt(i);
            // This listener is attached after the requestFocus above, so the initial focus does
            // not toggle anything. Later, in touch mode, gaining focus clicks the box, which
            // toggles it and fires its change listener.
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (view.isInTouchMode() && b)
                        view.performClick();
                }
            });
        }
    }

}
