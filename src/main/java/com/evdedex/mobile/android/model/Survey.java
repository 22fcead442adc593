/*
 * A serializable survey of a given type (pre-chat, offline or post-chat) with an id, a header and
 * questions held in a SurveyLogicQuestionList. setQuestionsInOrder sorts the questions and hides
 * those named in a logic-id list. The survey also tracks a page position that getCurrentQuestion
 * maps to a question, a flag for new answers, and a cached check for mandatory questions.
 */
package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Survey implements Serializable {

    private static final long serialVersionUID = 0L;

    public enum SurveyTypes {
        PRECHAT, OFFLINE, POSTCHAT,;
    }

    public static String PRE_CHAT_SURVEY_PARAMS_NAME = "pre_chat_survey_param";

    int id;
    SurveyTypes type;
    String header;

    /**
     * Page 0 comes before any question; page n shows the question at index n-1.
     */
    private int pagePosition = 0;
    /**
     * null means not computed yet; isIncludeMandatoryQ fills this in on its first call.
     */
    private Boolean includeMandatoryQ = null;
    private SurveyLogicQuestionList questions = new SurveyLogicQuestionList();
    private boolean newAnswers = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SurveyTypes getType() {
        return type;
    }

    public void setType(SurveyTypes type) {
        this.type = type;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public SurveyLogicQuestionList getQuestions() {
        return questions;
    }

    public void setQuestionsInOrder(List<SurveyQuestion> questions, ArrayList<Integer> generalLogicQList) {
        // Collections.sort reorders the caller's list in place, using SurveyQuestion's own
        // ordering.
        Collections.sort(questions);
        this.questions = new SurveyLogicQuestionList(questions);

        for (Integer qLogicId : generalLogicQList) {
            // Each listed logic id starts hidden; other logic may make it visible later.
            this.questions.setQuestionVisibility(qLogicId, false);
        }
    }

    public int getSize() {
        return questions.size();
    }

    public int getPagePosition() {
        return pagePosition;
    }

    public void setPagePosition(int pagePosition) {
        this.pagePosition = pagePosition;
    }

    public boolean isIncludeMandatoryQ() {

        // The result is computed once and then cached, so questions set after the first call do
        // not change it.
        if (includeMandatoryQ == null) {
            includeMandatoryQ = false;

            for(SurveyQuestion q : questions) {
                if (q.isMandatory()) {
                    includeMandatoryQ = true;
                    break;
                }
            }
        }

        return includeMandatoryQ;
    }

    public SurveyQuestion getCurrentQuestion() {
        // pagePosition 3 returns the question at index 2, the third one; 0 or a negative value
        // returns null.
        if (pagePosition > 0)
            return questions.get(pagePosition - 1);
        else
            return null;
    }

    public boolean isNewAnswers() {
        return newAnswers;
    }

    public void setNewAnswers(boolean newAnswers) {
        this.newAnswers = newAnswers;
    }
}
