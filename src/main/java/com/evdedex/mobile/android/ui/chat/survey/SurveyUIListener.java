/*
 * Underline indicator under the survey pager that also enforces the survey's flow. On each page
 * change it stores the new position in the Survey. When moving forward it validates the question
 * being left, and on an error it shows a localized message and snaps back. It shows or hides the
 * soft keyboard depending on whether the page's answer view is an EditText. Dragging on the last
 * page, or calling nextPage there, submits through the ChatManager, guarded by the shared
 * StateHandler flag so only one submission is sent. When a page settles on API 16 and above, its
 * header or question label is announced for accessibility.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.ViewsIds;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.UIHelper;

public class SurveyUIListener extends UnderlinePageIndicator implements PageIndicator {

    private Survey survey;
    private Activity activity;

    public SurveyUIListener(Activity activity, Survey surveyObj) {
        super(activity);
        this.survey = surveyObj;
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        //Submit survey when the user drags on the last page of the survey
        if(!StateHandler.isSurveySubmitted() && position > 0 && position == survey.getSize()
                && mScrollState == ViewPager.SCROLL_STATE_DRAGGING){
            StateHandler.setSurveySubmitted(true);
            if (LPMobileLog.isDebug()) LPMobileLog.d("<SurveyUIListener.onPageScrolled> submit survey, survey type: " + survey.getType() + ", page position: " + position);
            submitSurvey();
        }

        // Zero offset in both units means the pager has come to rest on a page.
        if (positionOffset == 0 && positionOffsetPixels == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Announcements go through the child view tagged "UnderlinePageIndicator"; if no
                // such view is found, nothing is announced.
                View view = findViewWithTag("UnderlinePageIndicator");
                if (view != null) {
                    String msg = "";
                    if (position == 0) {
                        msg = survey.getHeader();
                    } else {
                        // Page n shows question n-1 because page 0 is the header; for example,
                        // page 2 of 3 announces "Question 2 from 3:" followed by the label.
                        SurveyQuestion surveyQuestion = survey.getQuestions().get(position - 1);
                        if (surveyQuestion != null)
                            msg = "Question " + position + " from " + survey.getSize() + ":" + surveyQuestion.getLabel();
                    }

                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    view.announceForAccessibility(msg);

                    if (LPMobileLog.isDebug()) LPMobileLog.d("<SurveyUIListener> Survey page - " + msg);
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The stored position is still the page being left. Validation runs only when leaving a
        // question page (position above 0) and moving forward. On failure the pager is sent back
        // to the old page, and that page is what gets stored below. Leaving page 0 skips the
        // parent's onPageSelected.
        int lastPosition = survey.getPagePosition();
        if(lastPosition > 0){
            SurveyQuestion lastQuestion = survey.getCurrentQuestion();
            String errorToShow;
            if(position > lastPosition && (errorToShow = validate(lastQuestion)) != null){
                position = lastPosition;
                UIHelper.showValidationErrorMsg(activity, errorToShow, "surveys", Toast.LENGTH_SHORT);
                setCurrentItem(position);
            }else{
                super.onPageSelected(position);
            }
        }
        survey.setPagePosition(position);
        SurveyQuestion nextSurveyQuestion = survey.getQuestions().get(position-1);
        if(null != nextSurveyQuestion){
            // answer views are identified by a base id plus the question order
            View answerView = activity.findViewById(ViewsIds.SURVEY_ANSWER_VIEW_ID + nextSurveyQuestion.getOrder());
            // A text answer gets the keyboard; any other answer view, or a missing one, hides it
            // using the indicator view's window.
            if(null != answerView && answerView instanceof EditText){
                // this is text input, so show keyboard
                setKeyboardVisibility(answerView, true);
            }else{
                // this is multi choice (radio or spinner), so hide keyboard
                View view =findViewWithTag("UnderlinePageIndicator");
                setKeyboardVisibility(view ,false);
            }
        }else{
            // no question on this page, so hide keyboard
            View view =findViewWithTag("UnderlinePageIndicator");
            setKeyboardVisibility(view ,false);
        }

    }


    /**
     * Sends the survey only if the current question passes validation. Otherwise it shows the
     * error, clears the submitted flag so a corrected answer can still be sent, and sends nothing.
     */
    protected void submitSurvey(){
        String errorToShow;
        if ((errorToShow = validate(survey.getCurrentQuestion())) != null) {
            UIHelper.showValidationErrorMsg(activity, errorToShow, "surveys", Toast.LENGTH_SHORT);
            StateHandler.setSurveySubmitted(false);
        } else {
            // Trigger send survey event
            ((ChatMainActivity)activity).getChatManager().submitSurvey(true);
        }
    }

    public void nextPage() {
        String errorToShow;
        // When the current question is set, it must pass validation first. While pages remain, the
        // pager advances by one; with size 3, position 2 moves to page 3. On the last page
        // (position 3), the survey is submitted if it has not been already.
        if(survey.getCurrentQuestion() != null && (errorToShow = validate(survey.getCurrentQuestion())) != null){
            // Show toast
            UIHelper.showValidationErrorMsg(activity, errorToShow, "surveys", Toast.LENGTH_SHORT);
        }else if(survey.getSize() > survey.getPagePosition()){
            setCurrentItem(survey.getPagePosition() + 1);
        }else if(survey.getSize() == survey.getPagePosition() && !StateHandler.isSurveySubmitted()){
            StateHandler.setSurveySubmitted(true);
            ((ChatMainActivity)activity).getChatManager().submitSurvey(true);
        }
    }

    /**
     * Returns the first localized error that applies, or null when the answer is valid;
     * surveyQuestion must be non-null. A mandatory question fails only when the text is empty and
     * no option is selected (-1). A non-empty answer is then checked against the question's
     * "email" or "numeric" validation type.
     */
    private String validate(SurveyQuestion surveyQuestion) {
        String answer = surveyQuestion.getLastValue();
        String errorToShow = null;

        if(surveyQuestion.isMandatory() && ServiceHelper.isEmpty(answer) && surveyQuestion.getSelectedPos() == -1){
            errorToShow = LocalizedStringsHandler.getStringMsg("Survey.ResponseAlertBody");
        }else if(!ServiceHelper.isEmpty(answer) && "email".equals(surveyQuestion.getValidation()) && !UIHelper.validateEmailAddress(answer)){
            errorToShow = LocalizedStringsHandler.getStringMsg("Survey.EmailValidationAlertBody");
        }else if(!ServiceHelper.isEmpty(answer) && "numeric".equals(surveyQuestion.getValidation()) && !UIHelper.validateNumeric(answer)){
            errorToShow = LocalizedStringsHandler.getStringMsg("Survey.NumericValidationAlertBody");
        }

        if (errorToShow != null && LPMobileLog.isDebug()) LPMobileLog.d("<SURVEY> Answer Validation failed: " + errorToShow);

        return errorToShow;
    }

    public void previousPage() {
        // Moving back is never validated, since onPageSelected checks only forward moves.
        setCurrentItem(survey.getPagePosition() - 1);
    }

    private void setKeyboardVisibility(final View view, boolean visible) {
        if (view != null) {
            if(visible){
                WindowManager mWindowManager = (WindowManager)mViewPager.getContext().getSystemService(Context.WINDOW_SERVICE);
                Display mDisplay = mWindowManager.getDefaultDisplay();
                if (LPMobileLog.isDebug()) LPMobileLog.d("Should show the keyboard, rotation state: " + mDisplay.getRotation());

                // The keyboard is shown only in the display's natural rotation; in any other
                // rotation no request to show it is made.
                if(mDisplay.getRotation() == Surface.ROTATION_0){
                    // Posted so the request runs on the view's queue after the current page-change
                    // handling. The indicator is then refreshed and the pager redrawn.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(view, 0);
                                if (LPMobileLog.isDebug()) LPMobileLog.d("end showing the keyboard - SurveyUIListener");
                            }

                            // refresh the indicator and redraw the pager
                            notifyDataSetChanged();
                            mViewPager.invalidate();
                        }
                    });
                }
            }else{
                if (LPMobileLog.isDebug()) LPMobileLog.d("Should hide the keyboard");

                // Hiding uses the window token of the given view and is posted the same way, so it
                // runs after the current callback.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            if (LPMobileLog.isDebug()) LPMobileLog.d("end hiding the keyboard - SurveyUIListener");
                        }
                    }
                });

            }
        }
    }
}
