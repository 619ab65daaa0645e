/*
 * Checked exception for reading a score before it has been calculated.
 */
package com.bratevik.cpm.lib.model.questionnaire;

public class ItemNotCalculatedException extends Exception {
    public ItemNotCalculatedException(String message) {
        super(message);
    }
}
