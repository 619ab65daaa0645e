/*
 * Read-only alert settings: type, severity, condition and text, where Question.getAlertString
 * fills the question's score into the text.
 */
package com.bratevik.cpm.lib.model.questionnaire;

public class AlertOptions {
    private String type;
    private String severity;
    private String condition;
    private String text;

    public String getType() {
        return type;
    }

    public String getSeverity() {
        return severity;
    }

    public String getCondition() {
        return condition;
    }

    public String getText() {
        return text;
    }
}
