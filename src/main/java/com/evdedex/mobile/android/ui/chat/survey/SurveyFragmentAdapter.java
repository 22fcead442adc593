/*
 * Supplies one SurveyPageFragment per pager page. Page 0 is the survey's opening page and each
 * later page is one question. Every fragment receives the survey and its own position as
 * arguments. Because getItemPosition always reports POSITION_NONE, each notifyDataSetChanged
 * rebuilds all pages, so a count change from setCount is shown at once.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evdedex.mobile.android.model.Survey;

public class SurveyFragmentAdapter extends FragmentStatePagerAdapter {

    public static final String PAGE_POSITION = "page_position";

    Survey survey;
    /**
     * survey pages count
     */
    private int count;

    public SurveyFragmentAdapter(FragmentManager fm, Survey surveyObj) {
        super(fm);
        this.survey = surveyObj;
        // A survey of size 3 gives 4 pages: 0 for the opening page and 1 to 3 for the questions.
        count = survey.getSize() + 1; // add counting of first page of the survey
    }

    @Override
    public Fragment getItem(int position) {
        SurveyPageFragment questionFragment	= 	new SurveyPageFragment();
        // Without a survey or its questions, the fragment is returned with no arguments.
        if(null != survey && survey.getQuestions() != null){
            Bundle data= new Bundle();
            data.putSerializable(Survey.PRE_CHAT_SURVEY_PARAMS_NAME, survey);
            data.putInt(PAGE_POSITION, position);
            questionFragment.setArguments(data);
        }
        return questionFragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public void setCount(int count) {
        // Only counts from 1 to the full question size plus one are accepted; for a full size of 5
        // that is 1 to 6. A count of 0 or 7 is dropped silently without notifying the pager.
        if (count > 0 && count <= survey.getQuestions().getFullSize() + 1) {
            this.count = count;
            notifyDataSetChanged();
        }
    }

    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
