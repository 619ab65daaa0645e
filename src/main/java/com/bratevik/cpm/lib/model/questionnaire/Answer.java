package com.bratevik.cpm.lib.model.questionnaire;

/**
 * One choice of a question; score is what the question formula sees for {id} when it is checked.
 */
public class Answer {
    private String id;
    private String text;
    /** Image file name, relative to the questionnaire's directory; may be null. */
    private String image;
    private double score;

    public Answer() {
    }

    public Answer(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public double getScore() {
        return score;
    }
}
