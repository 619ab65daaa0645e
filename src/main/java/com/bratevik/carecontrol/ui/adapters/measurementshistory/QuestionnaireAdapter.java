/*
 * Measurement-history list for questionnaires, accepting a list of any Questionnaire subtype. Each
 * row's value is the questionnaire's own result string, followed by the unit the base adapter
 * appends.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.questionnaire.Questionnaire;

import java.util.List;

public class QuestionnaireAdapter extends MHBaseAdapter {

    private List<? extends Questionnaire> mList;

    public QuestionnaireAdapter(@NonNull List<? extends Questionnaire> list) {
        mList = list;
    }

    @Override
    protected BaseMeasurement getItem(int position){
        return mList.get(position);
    }

    @Override
    protected String getValueString(int position){
        return mList.get(position).getResultString();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
