/*
 * Scores a questionnaire by evaluating its formula string with the expression parser, after
 * binding each enabled section's score (or, when there are no enabled sections, each enabled
 * question's score) to a variable named "{id}", and then optionally rounding the result. The score
 * is stored together with a calculated flag, and getScore throws until calculateScore has run.
 * Result and alert texts are built by replacing "{id}" placeholders in a format string with the
 * scores of the questionnaire, its sections and its questions. The question and section getters
 * remove disabled entries from the stored lists in place, so reading them changes state.
 */
package com.bratevik.cpm.lib.model.questionnaire;

import android.text.TextUtils;

import com.bratevik.cpm.lib.expr.Expr;
import com.bratevik.cpm.lib.expr.Parser;
import com.bratevik.cpm.lib.expr.SyntaxException;
import com.bratevik.cpm.lib.expr.Variable;
import com.bratevik.cpm.lib.model.BaseMeasurement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Defines questionnaire measurement.
 */
public class Questionnaire extends BaseMeasurement implements ICalculatable, IAlertable {
	/**
	 * Text that getScoreString returns when the item's getScore throws because the item was not
	 * calculated.
	 */
	private static final String NOT_CALCULATED = "-";

	/**
	 * Together with ID_END this wraps an id to form both the parser variable name and the display
	 * placeholder; for example, id "q1" becomes "{q1}".
	 */
	public static final char ID_START = '{';
	public static final char ID_END = '}';
	
	private String id;
	private String name;
	private List<Question> questions;
	private List<Section> sections;
	private String formula;
	private String image;
	private AlertOptions alertOptions;
	/**
	 * The default of -1 means calculateScore does no rounding; 0 makes getScoreString print the
	 * score as a truncated integer.
	 */
	private int fractionLength = -1;

    private String file;

    /**
     * When this is non-empty it drives both getResultString and getResultIds; otherwise only the
     * questionnaire's own score is used.
     */
    private String displayingFormat;
	private double score;
	/**
	 * Guards getScore, so a score of 0 is not mistaken for an uncalculated result.
	 */
	private boolean calculated;

	public Questionnaire() {
		setUnit("");
    }

	public Questionnaire(long time, String unit) {
		super(time, unit);
	}

    public void setFile(String file) {
        this.file = file;
    }

    @Override
	public String getId() {
		return id;
	}

	/**
	 * Gets name of questionnaire.
	 * @return String
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns enabled questions of questionnaire, disabled ones are removed from the list.
	 */
	public List<Question> getQuestions() {
		// The list is created lazily so callers never get null. Removal is permanent, so a
		// disabled question is gone from the stored list after the first call.
		if (questions == null){
			questions = new ArrayList<>();
		}

		Iterator<Question> iterator = questions.iterator();
		while (iterator.hasNext()){
			Question q = iterator.next();
			if (!q.isEnabled()) iterator.remove();
		}

		return questions;
	}

	/**
	 * Returns score of questionnaire
	 */
	@Override
	public double getScore() throws ItemNotCalculatedException {
		if (!isCalculated()) {
			throw new ItemNotCalculatedException(id);
		}
		return score;
	}

	@Override
	public void setScore(double score) {
		this.score = score;
	}

	public String getFormula() {
		return formula;
	}

	public List<Section> getSections() {
		// Unlike questions, a missing sections list stays null and is returned as null; callers go
		// through hasSections first.
		if (sections != null){
			Iterator<Section> iterator = sections.iterator();
			while (iterator.hasNext()){
				Section s = iterator.next();
				if (!s.isEnabled()) iterator.remove();
			}
		}

		return sections;
	}

	@Override
	public AlertOptions getAlertOptions() {
		return alertOptions;
	}

	@Override
	public AlertLevels getAlertLevels() {
		// Always null here; Therapy overrides this with its own levels.
		return null;
	}

	public int getFractionLength() {
		return fractionLength;
	}

	/**
	 * Use this method to calculate questionnaire's score
	 * When all answers are entered
	 * @return calculated score
	 * @throws SyntaxException if the formula can't be parsed
	 */
	public double calculateScore() throws SyntaxException {
		Timber.i("[calculateScore] Questionnaire: " + getId());

		// Uses the configured fractionLength, so with the default of -1 the score is not rounded.
		return calculateScore(getFractionLength());
	}

	@Override
	public double calculateScore(int fractionLength) throws SyntaxException {
		double score;

		// When at least one enabled section exists, sections take precedence and any top-level
		// questions are ignored.
		if (hasSections()) score = calculateScoreFromSections();
		else score = calculateScoreFromQuestions();

		// Rounds half up to fractionLength decimals; for example, with 2 and a score of 3.14159, d
		// is 100, Math.round(314.159) is 314, and 314 / 100 gives 3.14.
		if (fractionLength >= 0) {
			double d = Math.pow(10.0, fractionLength);
			score = Math.round(score * d) / d;
		}

		setScore(score);
		setCalculated(true);

		return score;
	}

	protected double calculateScoreFromQuestions() throws SyntaxException {
		Timber.i("[calculateScoreFromQuestions] Questionnaire: " + getId());

		Parser parser = new Parser(new char[]{});

		StringBuilder str = new StringBuilder();
		double qScore;
		// Each question is scored with the questionnaire's fractionLength, and its value is bound
		// to its "{id}" variable before the formula is parsed, so the expression sees every
		// question score.
		for (Question q : getQuestions()){
			// The single builder is cleared so each variable name holds only the current id.
			str.delete(0, str.length());
			Variable v = Variable.make(str.append(ID_START).append(q.getId()).append(ID_END).toString());
			parser.allow(v);

			qScore = q.calculateScore(getFractionLength());
			v.setValue(qScore);
		}

		// Parse the formula string
		Expr expr;
		try {
			// A parse failure is logged and rethrown with the parser's explanation behind a
			// survey-formula prefix.
			expr = parser.parseString(getFormula());
		} catch (SyntaxException e) {
			e.printStackTrace();

			Timber.e("[calculateScoreFromQuestions] Error during parsing questionnaire formula: " + e.explain());

			throw new SyntaxException("Error in survey formula: " + e.explain());
		}

		return expr.value();
	}

	private double calculateScoreFromSections() throws SyntaxException {
		Timber.i("[calculateScoreFromSections] Questionnaire: " + getId());

		Parser parser = new Parser(new char[]{});

		StringBuilder str = new StringBuilder();
		double sScore;
		// This works like the question path, except that each section is scored by its own formula
		// and minimum-answered rule.
		for (Section s : getSections()){
			str.delete(0, str.length());
			Variable v = Variable.make(str.append(ID_START).append(s.getId()).append(ID_END).toString());
			parser.allow(v);

			sScore = s.calculateScore(getFractionLength());
			v.setValue(sScore);
		}

		// Parse the formula string
		Expr expr;
		try {
			expr = parser.parseString(getFormula());
		} catch (SyntaxException e) {
			e.printStackTrace();

			Timber.e("[calculateScoreFromSections] Error during parsing questionnaire formula: " + e.explain());

			throw new SyntaxException("Error in survey formula: " + e.explain());
		}

		return expr.value();
	}

	public boolean hasSections(){
		// True only when at least one enabled section remains. Each getSections call also prunes
		// disabled sections.
		return (getSections() != null && getSections().size() > 0);
	}

	/**
	 * Returns string for result.
	 * @return String.
	 */
	public String getResultString(){
		// TextUtils.isEmpty treats null and "" alike, so either one falls back to the plain score
		// string.
		if (!TextUtils.isEmpty(displayingFormat)) {
			String format = getStringFromFormat(displayingFormat, getFractionLength());
			Timber.i("[getResultString] Questionnaire " + getId() + ": " + format);

			return format;
		}

		Timber.i("[getResultString] Questionnaire " + getId() + ": " + getScoreString(this, getFractionLength()));

		return getScoreString(this, getFractionLength());
	}

	public String getAlertString(){
		// alertOptions must be set before this call. Unlike the overload below, this version uses
		// the questionnaire's own fractionLength.
		String format = getAlertOptions().getText();

		// A null or empty alert text is returned unchanged.
		if (!TextUtils.isEmpty(format)) {
			format = getStringFromFormat(format, getFractionLength());
			Timber.i("[getAlertString] Questionnaire " + getId() + ": " + format);

		} else {
			Timber.i("[getAlertString] Questionnaire " + getId() + ": " + format);

		}

		return format;
	}

	@Override
	public String getAlertString(int fractionLength) {
		String format = getAlertOptions().getText();

		if (!TextUtils.isEmpty(format)) {
			format = getStringFromFormat(format, fractionLength);
			Timber.i("[getAlertString] Questionnaire " + getId() + ": " + format);

		} else {
			Timber.i("[getAlertString] Questionnaire " + getId() + ": " + format);

		}

		return format;
	}

	/**
	 * Returns formated result string which should display for result.
	 * @param format Format of displaying string,
	 *               {id of questionnaire} for questionnaire score,
	 *               {id of section} for each section score,
	 *               {id of question} for each question score.
	 *
	 * @return Formated result string
	 */
	private String getStringFromFormat(String format, int fractionLength){
		// Only the first occurrence of each placeholder is replaced, because indexOf is called
		// once per id; for example, "{a} and {a}" becomes "5.0 and {a}". Items that are not
		// calculated appear as "-".
		StringBuilder result = new StringBuilder(format);
		StringBuilder id = new StringBuilder();
		int i;

		id.append(ID_START).append(getId()).append(ID_END);

		i = result.indexOf(id.toString());
		if (i >= 0) result.replace(i, i + id.length(), getScoreString(this, fractionLength));

		// When sections exist, questions are reached only through their sections, not through the
		// questionnaire's own list.
		if (hasSections()){
			for (Section s : getSections()) {
				id.delete(0, id.length());
				id.append(ID_START).append(s.getId()).append(ID_END);

				i = result.indexOf(id.toString());
				if (i >= 0) result.replace(i, i + id.length(), getScoreString(s, fractionLength));

				for (Question q : s.getQuestions()) {
					id.delete(0, id.length());
					id.append(ID_START).append(q.getId()).append(ID_END);

					i = result.indexOf(id.toString());
					if (i >= 0) result.replace(i, i + id.length(), getScoreString(q, fractionLength));
				}
			}
		} else {
			for (Question q : getQuestions()) {
				id.delete(0, id.length());
				id.append(ID_START).append(q.getId()).append(ID_END);

				i = result.indexOf(id.toString());
				if (i >= 0) result.replace(i, i + id.length(), getScoreString(q, fractionLength));
			}
		}

		return result.toString();
	}

	/**
	 * With fractionLength 0 the score is cast to int and so truncated, turning 7.8 into "7".
	 * Otherwise String.valueOf(double) is used, giving for example "7.8" or "7.0". An uncalculated
	 * item yields "-".
	 */
	public static String getScoreString(ICalculatable item, int fractionLength){
		String score = NOT_CALCULATED;

		try {
			if (fractionLength == 0) score = String.valueOf((int) item.getScore());
			else score = String.valueOf(item.getScore());
		} catch (ItemNotCalculatedException e){}


		return score;
	}

	protected void setCalculated(boolean calculated) {
		this.calculated = calculated;
	}

	@Override
	public boolean isCalculated() {
		return calculated;
	}

	/**
	 * The search runs through the questionnaire, then each section followed by that section's
	 * questions, and the first match wins. An unknown id gives false.
	 */
	public boolean isCalculated(String id){
		if (TextUtils.equals(getId(), id)) return isCalculated();

		if (hasSections()) {
			for (Section s : getSections()) {
				if (s.getId().equals(id)) return s.isCalculated();

				for (Question q : s.getQuestions()) {
					if (q.getId().equals(id)) return q.isCalculated();
				}
			}
		} else {
			for (Question q : getQuestions()) {
				if (q.getId().equals(id)) return q.isCalculated();
			}
		}

		return false;
	}

	/**
	 * An unknown id returns 0 rather than throwing, while a known but uncalculated item throws
	 * ItemNotCalculatedException.
	 */
	public double getScore(String id) throws ItemNotCalculatedException {
		if (TextUtils.equals(getId(), id)) return getScore();

		if (hasSections()) {
			for (Section s : getSections()) {
				if (s.getId().equals(id)) return s.getScore();

				for (Question q : s.getQuestions()) {
					if (q.getId().equals(id)) return q.getScore();
				}
			}
		} else {
			for (Question q : getQuestions()) {
				if (q.getId().equals(id)) return q.getScore();
			}
		}

		return 0;
	}

	public List<String> getResultIds(){
		Timber.i("[getResultIds] Questionnaire " + getId() + " displayingFormat: " + displayingFormat);

		List<String> ids = new ArrayList<>();

		// With a format, ids are collected in the same order that getStringFromFormat visits them,
		// and only those whose "{id}" placeholder appears in the format are kept.
		if (!TextUtils.isEmpty(displayingFormat)) {
			StringBuilder id = new StringBuilder();

			id.append(ID_START).append(getId()).append(ID_END);
			if (displayingFormat.contains(id.toString())) ids.add(getId());

			if (hasSections()) {
				for (Section s : getSections()) {
					id.delete(0, id.length());
					id.append(ID_START).append(s.getId()).append(ID_END);
					if (displayingFormat.contains(id.toString())) ids.add(s.getId());

					for (Question q : s.getQuestions()) {
						id.delete(0, id.length());
						id.append(ID_START).append(q.getId()).append(ID_END);
						if (displayingFormat.contains(id.toString())) ids.add(q.getId());
					}
				}
			} else {
				for (Question q : getQuestions()) {
					id.delete(0, id.length());
					id.append(ID_START).append(q.getId()).append(ID_END);
					if (displayingFormat.contains(id.toString())) ids.add(q.getId());
				}
			}
		} else {
			// Without a format, only the questionnaire's own score is reported.
			ids.add(getId());
		}

		Timber.i("[getResultIds] Questionnaire " + getId() + ": " + ids);

		return ids;
	}

	public void prepareToBeSent() {
		formula = null;

		// Only the list chosen by hasSections is pruned and has its children stripped; the other
		// list is left as it is.
		if (hasSections()){
			List<Section> enabledSections = getSections();

			for (Section s : enabledSections) s.prepareToBeSent();

			sections = enabledSections;
		} else {
			List<Question> enabledQuestions = getQuestions();

			for (Question q: enabledQuestions) q.prepareToBeSent();

			questions = enabledQuestions;
		}
		image = null;
	}

	public String getImage() {
		return image;
	}
}
