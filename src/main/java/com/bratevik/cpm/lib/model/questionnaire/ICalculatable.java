/*
 * Contract for items that compute and store a score, where isCalculated tells whether getScore can
 * be read without ItemNotCalculatedException.
 */
package com.bratevik.cpm.lib.model.questionnaire;

import com.bratevik.cpm.lib.expr.SyntaxException;

public interface ICalculatable {

    double calculateScore(int fractionLength) throws SyntaxException;

    double getScore() throws ItemNotCalculatedException;

    void setScore(double score);

    boolean isCalculated();
}
