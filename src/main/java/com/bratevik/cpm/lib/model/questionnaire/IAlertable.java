/*
 * Contract for items that expose alert options, levels and a formatted alert text.
 */
package com.bratevik.cpm.lib.model.questionnaire;

public interface IAlertable {
    String getId();

    AlertOptions getAlertOptions();

    AlertLevels getAlertLevels();

    String getAlertString(int fractionLength);
}
