/*
 * Couples a question's fixed definition, set once in the constructor, with mutable answer state:
 * visibility, the selected entry and the typed text. JsonGenerator reads that state to build the
 * answers. The class is Serializable, so the objects in entries must be serializable too for a
 * question to be written out.
 */
package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * One survey question with the visitor's answer. Sorted by order, which is unique in a survey
 * (the answer view id is 5555550 + order). Entries are in list order: an entry's order is its
 * index.
 */
public class SurveyQuestion implements Comparable<SurveyQuestion>, Serializable {

    /**
     * Fixed at 0, so the serialized form keeps the same version id until it is changed here.
     */
    private static final long serialVersionUID = 0L;

    public enum QuestionType {
        TEXT_FIELD, TEXT_AREA, CHECK_BOX, DROP_DOWN, RATING_BAR, RADIO_BUTTON
    }

    private final int id;
    // the id that answer entries name to show this question
    private final int logicId;
    private final int order;
    private final String label;
    private final QuestionType type;
    private final boolean mandatory;
    // "email", "numeric" or anything else for none
    private final String validation;
    /**
     * Kept by reference, not copied; JsonParser sorts and renumbers the list before passing it in.
     */
    private final List<AnswerEntry> entries;

    /**
     * Starts visible; JsonGenerator leaves out any question set invisible.
     */
    private boolean visible = true;
    // -1: no entry selected yet
    private int selectedPos = -1;
    // the text typed for a text question
    private String lastValue;

    public SurveyQuestion(int id, int logicId, int order, String label, QuestionType type, boolean mandatory,
                          String validation, List<AnswerEntry> entries) {
        this.id = id;
        this.logicId = logicId;
        this.order = order;
        this.label = label;
        this.type = type;
        this.mandatory = mandatory;
        this.validation = validation;
        this.entries = entries;
    }

    public int getId() {
        return id;
    }

    public int getLogicId() {
        return logicId;
    }

    public int getOrder() {
        return order;
    }

    public String getLabel() {
        return label;
    }

    public QuestionType getType() {
        return type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public String getValidation() {
        return validation;
    }

    public List<AnswerEntry> getEntries() {
        return entries;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    public void setSelectedPos(int selectedPos) {
        // An index into entries, which matches an entry's order; -1 is kept for no selection.
        this.selectedPos = selectedPos;
    }

    public String getLastValue() {
        return lastValue;
    }

    public void setLastValue(String lastValue) {
        this.lastValue = lastValue;
    }

    @Override
    public int compareTo(SurveyQuestion other) {
        // Negative when this order is lower; for example, 2 against 5 gives -3, so sorting puts
        // lower orders first, and equal orders give 0.
        return order - other.order;
    }
}
