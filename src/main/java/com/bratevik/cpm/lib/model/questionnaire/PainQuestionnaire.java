/*
 * A Questionnaire subtype that adds no members of its own.
 */
package com.bratevik.cpm.lib.model.questionnaire;

public class PainQuestionnaire extends Questionnaire {
}
