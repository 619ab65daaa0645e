/*
 * Single-choice question page built on QuestionFragment. Answers are radio buttons added to a
 * container that must be a RadioGroup, and one group-level listener reports the checked indices to
 * the host on each change. Arguments are packed the same way as for the multiple-choice page and
 * decoded by QuestionFragment.onCreateView.
 */
package com.bratevik.ptdplib.ui.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.questionnaire.Answer;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.ptdplib.R;
import com.bratevik.ptdplib.ui.widget.RadioButton;

import java.io.File;

@SuppressWarnings("unused")
public class SingleChoiceFragment extends QuestionFragment {

    /**
     * The framework re-creates fragments through this no-argument constructor, so the state has to
     * come from the arguments set by newInstance.
     */
    public SingleChoiceFragment() {}

    /**
     * The question is stored as JSON from the same Gson factory that QuestionFragment decodes
     * with.
     */
    public static SingleChoiceFragment newInstance(Question question, File dir, Uri imageUri) {
        SingleChoiceFragment f = new SingleChoiceFragment();

        Bundle args = new Bundle();
        args.putString(KEY_QUESTION, CpmLibGsonFactory.createGsonForQuestionnaire().toJson(question));
        args.putSerializable(KEY_DIR, dir);
        args.putParcelable(KEY_IMAGE_URI, imageUri);
        f.setArguments(args);

        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ptdp_fragment_single_choice;
    }

    @Override
    protected void initViews() {
        ((RadioGroup) mAnswersContainer).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Sends the full list from getChecked rather than checkedId, so the host gets
                // indices in the same form as for the multiple-choice page.
                if (mOnAnswerCheckedListener != null)
                    mOnAnswerCheckedListener.onAnswerChecked(getChecked());
            }
        });
    }

    @Override
    protected void populateAnswerList() {
        int margin = getResources().getDimensionPixelOffset(R.dimen.answer_margin);
        // RadioGroup.LayoutParams are used because the children go into a RadioGroup. Landscape
        // gives equal weighted widths with a right margin; portrait gives a bottom margin. One
        // instance is shared by all buttons.
        RadioGroup.LayoutParams lp;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
            lp.setMargins(0, 0, margin, 0);
        } else {
            lp = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, margin);
        }

        for(Answer answer : mQuestion.getAnswers()) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setLayoutParams(lp);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_answer));
            // Lets a button take focus by touch, which the focus listeners below turn into a
            // click.
            rb.setFocusableInTouchMode(true);
            rb.setAnswer(answer, mDir);
            mAnswersContainer.addView(rb);
        }

        // Restores the answers saved in the question, using child order as the index.
        setChecked(mQuestion.getChecked());

        // Focuses the middle answer: 3 answers give index 1, and 6 answers give index 3.
        int childCount = mAnswersContainer.getChildCount();
        if (childCount > 0)
            mAnswersContainer.getChildAt(childCount / 2).requestFocus();

        // in touch mode, focusing an answer selects it
        for (int i = 0; i < childCount; ++i) {
            // Attached after the initial requestFocus, so only later focus changes count. In touch
            // mode, gaining focus clicks the button and selects it through the group.
            View v = mAnswersContainer.getChildAt(i);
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
