/*
 * Builds one page of a survey shown in a pager. Page 0 is a header page with the survey header and
 * an optional note about mandatory questions, and page p above 0 shows question p-1 with an answer
 * widget chosen by the question type. onCreate reads the Survey and the page position from the
 * arguments and binds the parent fragment as the navigation callback. onCreateView then builds a
 * scroll view of label, answer and button rows and wraps it in a branded bordered box. Answer
 * widgets write choices straight into the shared Survey and SurveyQuestion objects, and show-logic
 * answers change other questions' visibility. If a page cannot be built, the chat lifecycle moves
 * to the failed-alert state and no view is returned.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.AnswerEntry;
import com.evdedex.mobile.android.model.ChatBubbleConf;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;
import com.evdedex.mobile.android.ui.ViewsIds;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;
import com.evdedex.mobile.android.ui.chat.GrayBorder;

import java.util.List;

public class SurveyPageFragment extends Fragment {

    /**
     * Implemented by the parent fragment. The next and back buttons call nextPage and
     * previousPage, and a show-logic change calls updatePagerCounter with the question count plus
     * one for the header page.
     */
    public interface IOnSurveyCallback {
        public void nextPage();

        public void previousPage();

        public void updatePagerCounter(int pagerPos);
    }

    /**
     * Shared by every page built from the same arguments; the answer listeners mutate it and set
     * its new-answers flag.
     */
    Survey survey;
    /**
     * Page 0 is the header page and page p maps to question index p-1. The default of 1 stays only
     * when there are no arguments, and then question stays null and onCreateView takes its failure
     * path.
     */
    int currentPagePosition = 1;
    /**
     * Stays null on the header page.
     */
    SurveyQuestion question;
    private PxDpConverter pxDp;
    /**
     * Assigned in onCreate from the parent fragment; both navigation buttons and the show-logic
     * refresh call through it.
     */
    IOnSurveyCallback pageAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the position key is absent, so a missing position gives
            // the header page.
            survey = (Survey) getArguments().getSerializable(Survey.PRE_CHAT_SURVEY_PARAMS_NAME);
            currentPagePosition = getArguments().getInt(SurveyFragmentAdapter.PAGE_POSITION);
            if (currentPagePosition > 0) {
                // Example: position 3 gives question index 2.
                question = survey.getQuestions().get(currentPagePosition - 1);
            }
        }
        // The cast inside throws ClassCastException when the parent fragment does not implement
        // IOnSurveyCallback.
        onFragmentAttached(getParentFragment());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final Activity activity = getActivity();
        pxDp = new PxDpConverter(activity);

        // A question page without a question cannot be drawn, so the chat switches to the
        // failed-alert state. Returning null leaves this fragment without a view.
        if (question == null && currentPagePosition > 0) {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<SurveyPageFragment.onCreateView> Failed to find the question obj for position" + (currentPagePosition - 1));
            }
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
            ChatViewManager.showViewForState();
            return null;
        }

        // getMainQScrollView returns null when the question type has no answer widget, and that
        // case fails the chat the same way.
        final ScrollView mainQuestionScrollView = getMainQScrollView(activity);
        if (mainQuestionScrollView == null) {
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
            ChatViewManager.showViewForState();
            return null;
        }
        // Empty branding colours leave the ChatBubbleConf defaults. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse, and the border width is applied
        // whatever its value.
        ChatBubbleConf surveyBoxConf = new ChatBubbleConf();
        String bgColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.survey_card.background.color");
        if (!ServiceHelper.isEmpty(bgColor)) {
            surveyBoxConf.setBackgroundColor(Color.parseColor(bgColor));
        }

        String borderColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.survey_card.border.color");
        if (!ServiceHelper.isEmpty(borderColor)) {
            surveyBoxConf.setBorderColor(Color.parseColor(borderColor));
        }
        surveyBoxConf.setBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("surveys.survey_card.border.width"));

        // The scroll view is wrapped in the bordered box, which becomes the fragment's root view.
        GrayBorder boxView = new GrayBorder(activity, mainQuestionScrollView, pxDp, surveyBoxConf);

        pxDp.setPaddingDp(boxView, 10, 10, 10, 10);
        return boxView;
    }

    private void onFragmentAttached(Fragment fragment) {
        pageAction = (IOnSurveyCallback) fragment;
    }

    /**
     * Builds a table of three rows: label, answer and buttons. The table goes inside a new scroll
     * view so long answer lists can scroll. Returns null when the answer type has no widget.
     */
    protected ScrollView getMainQScrollView(Context activity) {

        ScrollView mainQuestionScrollView = new ScrollView(activity);

        TableLayout textQLayout = new TableLayout(activity);

        pxDp.setPaddingDp(textQLayout, 10, 10, 10, 10);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textQLayout.setLayoutParams(layoutParams);
        // Column 0 shrinks and stretches, so a long label wraps within the screen width instead of
        // pushing the row wider.
        textQLayout.setColumnShrinkable(0, true);
        textQLayout.setColumnStretchable(0, true);

        View labelMsg;
        TableRow labelRow = new TableRow(activity);

        String label;
        // Mandatory questions get " *" after the label, for example "Age" becomes "Age *".
        if (currentPagePosition == 0) {
            label = survey.getHeader();
        } else {
            label = question.getLabel() + (question.isMandatory() ? " *" : "");
        }

        labelMsg = newTextView(label, Typeface.BOLD, activity,
                               BrandingHandler.getEngagementBrandingFieldInt("surveys.survey_card.title.font.size"),
                               BrandingHandler.getEngagementBrandingFieldStr("surveys.survey_card.title.font.color"));

        labelRow.addView(labelMsg);
        textQLayout.addView(labelRow, tableRowAlignCenterWrapContent());

        View answerView = null;
        TableRow answerRow = new TableRow(activity);

        // On the header page the answer row holds the mandatory-questions note only when the
        // survey includes mandatory questions; otherwise the row stays empty but keeps its
        // padding.
        if (currentPagePosition == 0) {
            if (survey.isIncludeMandatoryQ()) {
                answerView = newTextView(LocalizedStringsHandler.getStringMsg("Survey.MandatoryQuestionsTitle"), Typeface.NORMAL, activity,
                                         BrandingHandler.getEngagementBrandingFieldInt("surveys.survey_card.subtitle.font.size"),
                                         BrandingHandler.getEngagementBrandingFieldStr("surveys.survey_card.subtitle.font.color"));
            }

        } else {
            answerView = getAnswerView(activity);
            if (answerView == null) {
                LPMobileLog.i("Failed to build the survey fragment - answer type is undefine, answer type is: " + question.getType());
                return null;
            }
        }

        if (answerView != null) {
            // The id is SURVEY_ANSWER_VIEW_ID (5555550) plus the question order, for example order 3 gives 5555553. The
            // header page has no question and uses -1, giving 5555549.
            answerView.setId(ViewsIds.SURVEY_ANSWER_VIEW_ID + ((question != null) ? question.getOrder() : -1));
            answerRow.addView(answerView);
        }

        pxDp.setPaddingDp(answerRow, 0, 10, 0, 10);

        textQLayout.addView(answerRow, tableRowAlignCenterWrapContent());

        // Added after the answer row so the buttons sit below the answer.
        RelativeLayout buttonSubmitRow = getButtonLayout(activity);

        textQLayout.addView(buttonSubmitRow);
        mainQuestionScrollView.addView(textQLayout);

        return mainQuestionScrollView;
    }

    /**
     * Builds the button row with next on the right and back or cancel on the left. Empty branding
     * colours and font sizes of 0 or less keep the platform defaults.
     */
    protected RelativeLayout getButtonLayout(Context ctxt) {
        final Activity activity = getActivity();
        Button next = new Button(ctxt);

        // The next button reads "Done" only when this question's order equals the order of the
        // last question in the list. The header page, whose question is null, always shows "Next".
        if (question != null && question.getOrder() == (survey.getQuestions().get(survey.getSize() - 1).getOrder())) {
            next.setText(LocalizedStringsHandler.getStringMsg("Survey.DoneButtonTitle"));
        } else {
            next.setText(LocalizedStringsHandler.getStringMsg("Survey.NextButtonTitle"));
        }
        next.setTypeface(BrandingHandler.getFont(), Typeface.BOLD);

        String textColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.survey_card.next_button.font.color");
        if (!ServiceHelper.isEmpty(textColor)) {
            next.setTextColor(Color.parseColor(textColor));
        }

        int textSize = BrandingHandler.getEngagementBrandingFieldInt("surveys.survey_card.next_button.font.size");
        if (textSize > 0) {
            next.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        GradientDrawable nextDrawable = new GradientDrawable();

        String bgColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.survey_card.next_button.background.color");
        if (!ServiceHelper.isEmpty(bgColor)) {
            nextDrawable.setColor(Color.parseColor(bgColor));
        }
        // GradientDrawable takes the corner radius in pixels, so it is not scaled by density like
        // the dp paddings.
        nextDrawable.setCornerRadius(18f);

        next.setBackgroundDrawable(nextDrawable);
        next.setClickable(true);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done also goes through nextPage, so the parent decides what happens after the
                // last question.
                pageAction.nextPage();
            }
        });
        pxDp.setPaddingDp(next, 20, 10, 20, 10);

        // On the header page this button cancels the survey; on question pages it goes back one
        // page.
        Button back = new Button(ctxt);
        if (currentPagePosition == 0) {
            back.setText(LocalizedStringsHandler.getStringMsg("Survey.CancelButtonTitle"));
        } else {
            back.setText(LocalizedStringsHandler.getStringMsg("Survey.BackButtonTitle"));
        }
        // As for the next button, empty colours and sizes of 0 or less keep the defaults.
        textColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.survey_card.cancel_button.font.color");
        if (!ServiceHelper.isEmpty(textColor)) {
            back.setTextColor(Color.parseColor(textColor));
        }
        back.setTypeface(BrandingHandler.getFont(), Typeface.BOLD);
        textSize = BrandingHandler.getEngagementBrandingFieldInt("surveys.survey_card.cancel_button.font.size");
        if (textSize > 0) {
            back.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        GradientDrawable backDrawable = new GradientDrawable();

        bgColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.survey_card.cancel_button.background.color");
        if (!ServiceHelper.isEmpty(bgColor)) {
            backDrawable.setColor(Color.parseColor(bgColor));
        }
        backDrawable.setCornerRadius(18f);
        back.setBackgroundDrawable(backDrawable);
        back.setClickable(true);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-answers flag is cleared before cancelling. The activity captured when
                // the view was built must be a ChatMainActivity, or the cast throws
                // ClassCastException.
                if (currentPagePosition == 0) {
                    survey.setNewAnswers(false);
                    ((ChatMainActivity) activity).cancelSurvey();
                } else {
                    pageAction.previousPage();
                }
            }
        });
        pxDp.setPaddingDp(back, 20, 10, 20, 10);

        RelativeLayout buttonSubmitRow = new RelativeLayout(ctxt);
        RelativeLayout.LayoutParams buttonSubmitRowLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonSubmitRow.setLayoutParams(buttonSubmitRowLayoutParams);
        // The row carries the fixed id 1009.
        buttonSubmitRow.setId(1009);

        pxDp.setPaddingDp(buttonSubmitRow, 20, 25, 20, 5);

        RelativeLayout.LayoutParams startLayoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons share the row, and the left and right parent-alignment rules keep them at
        // opposite ends.
        startLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        buttonSubmitRow.addView(next, startLayoutParam);

        startLayoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        startLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        buttonSubmitRow.addView(back, startLayoutParam);

        return buttonSubmitRow;
    }

    /**
     * Text types are prefilled with the question's last value, and the validation string selects
     * the keyboard. Any type not listed returns null, which makes the whole page fail.
     */
    private View getAnswerView(Context activity) {
        switch (question.getType()) {
            case TEXT_FIELD:
                return newTextEditView(question.getLastValue(), question.getValidation(), activity);

            case TEXT_AREA:
                return newTextBoxEditView(question.getLastValue(), question.getValidation(), activity);
            case CHECK_BOX:
                return newCheckboxView(activity);
            case DROP_DOWN:
                return newSpinnerView(activity);
            case RATING_BAR:
                return newRatingBarView(activity);
            case RADIO_BUTTON:
                return newRadioButtonView(activity);
            default:
                return null;
        }
    }

    /**
     * Returns a new params object on each call, so every row gets its own instance.
     */
    private ViewGroup.LayoutParams tableRowAlignCenterWrapContent() {
        TableRow.LayoutParams layout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER;
        return layout;
    }

    /**
     * Text colour and size come from the caller's branding values; a size of 0 or less or an empty
     * colour keeps the defaults, and the text is centred.
     */
    private View newTextView(String string, int typeface, Context activity,
                             int textSize, String textColor) {
        TextView view = new TextView(activity);
        view.setTypeface(BrandingHandler.getFont(), typeface);
        view.setText(string);
        if (textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        if (!ServiceHelper.isEmpty(textColor)) {
            view.setTextColor(Color.parseColor(textColor));
        }

        view.setGravity(Gravity.CENTER);
        pxDp.setPaddingDp(view, 5, 5, 5, 5);
        return view;
    }

    /**
     * Builds a text answer field that requests focus while it is being built. A validation of
     * "numeric" gives a number keyboard and "email" gives an email-address keyboard. Any other
     * value, null included, gives plain text.
     */
    private View newTextEditView(String text, String type, Context activity) {
        final EditText answerView = new EditText(activity);
        answerView.setText(text);
        answerView.setTypeface(BrandingHandler.getFont());

        int textSize = BrandingHandler.getEngagementBrandingFieldInt("surveys.text_field.font.size");
        if (textSize > 0) {
            answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        String textColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.text_field.font.color");
        if (!ServiceHelper.isEmpty(textColor)) {
            answerView.setTextColor(Color.parseColor(textColor));
        }

        String bgColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.text_field.background.color");
        if (!ServiceHelper.isEmpty(bgColor)) {
            answerView.setBackgroundColor(Color.parseColor(bgColor));
        }

        answerView.setFocusable(true);
        answerView.requestFocus();
        answerView.setFocusableInTouchMode(true);
        answerView.requestFocusFromTouch();
        answerView.setGravity(Gravity.TOP);
        if ("numeric".equals(type)) {
            answerView.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if ("email".equals(type)) {
            answerView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        } else {
            answerView.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The watcher is added after setText, so prefilling the last value does not mark the
        // survey as changed. Each later edit stores the whole current text as the question's last
        // value.
        answerView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                question.setLastValue(answerView.getText().toString());
                survey.setNewAnswers(true);
            }
        });

        return answerView;
    }

    /**
     * Same as the single-line field but at least four lines tall.
     */
    private View newTextBoxEditView(String text, String type, Context activity) {
        EditText answerView = (EditText) newTextEditView(text, type, activity);
        answerView.setMinLines(4);
        return answerView;
    }

    /**
     * Builds one independent checkbox per entry. Checking records that entry as the selected
     * position, but unchecking does not reset it, so it holds the most recently checked entry.
     */
    private View newCheckboxView(Context activity) {
        LinearLayout checkBoxOptionsView = new LinearLayout(activity);
        checkBoxOptionsView.setOrientation(LinearLayout.VERTICAL);

        List<AnswerEntry> entries = question.getEntries();
        for (final AnswerEntry ae : entries) {
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setText(ae.getLabel());
            checkBox.setTypeface(BrandingHandler.getFont());

            int textSize = BrandingHandler.getEngagementBrandingFieldInt("surveys.list.font.size");
            if (textSize > 0) {
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }

            String textColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.list.font.color");
            if (!ServiceHelper.isEmpty(textColor)) {
                checkBox.setTextColor(Color.parseColor(textColor));
            }

            String bgColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.list.background.color");
            if (!ServiceHelper.isEmpty(bgColor)) {
                checkBox.setBackgroundColor(Color.parseColor(bgColor));
            }

            // The initial state is set before the listener is attached, so restoring a checked
            // entry changes nothing in the model.
            checkBox.setChecked(ae.isChecked());
            // The entry's order is used as its index in the entries list, so orders must match
            // list positions 0 to n-1.
            final int position = ae.getOrder();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AnswerEntry answerEntry = question.getEntries().get(position);
                    if (answerEntry != null) {
                        answerEntry.setChecked(isChecked);
                        if (isChecked) {
                            question.setSelectedPos(position);
                        }
                        survey.setNewAnswers(true);
                        // Checking shows the questions in this entry's show-logic list and
                        // unchecking hides them, followed by a pager refresh.
                        updateLogicQuestions(answerEntry);
                    }
                }
            });

            checkBoxOptionsView.addView(checkBox);
        }

        return checkBoxOptionsView;
    }

    /**
     * Builds a drop-down with the entry labels in list order. The initial selection is the order
     * of the last checked entry, or 0 when none is checked.
     */
    private View newSpinnerView(Context activity) {

        Spinner spinner = new Spinner(activity);
        int selectionPos = 0;
        // Create an ArrayAdapter using the default spinner layout
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(BrandingHandler.getFont());
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(BrandingHandler.getFont());
                return v;
            }
        };


        List<AnswerEntry> entries = question.getEntries();
        for (AnswerEntry ae : entries) {
            spinnerArrayAdapter.add(ae.getLabel());
            if (ae.isChecked()) {
                selectionPos = ae.getOrder();
            }
        }

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        // If the listener is called for this initial position while selectedPos still holds
        // another value, such as -1 with nothing checked, that entry becomes the recorded answer.
        spinner.setSelection(selectionPos);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                       final long id) {
                // Example: selectedPos 1 and the user picks 3. Entry 1 is unchecked and its
                // show-logic questions hidden, entry 3 is checked and recorded, and entry 3's
                // show-logic is applied.
                int oldPosition = question.getSelectedPos();
                if (oldPosition != position) {
                    AnswerEntry newAnswerEntry = question.getEntries().get(position);
                    if (newAnswerEntry != null) {
                        AnswerEntry oldAnswerEntry = null;

                        if (oldPosition >= 0) {
                            oldAnswerEntry = question.getEntries().get(oldPosition);
                            if (oldAnswerEntry != null) {
                                oldAnswerEntry.setChecked(false);
                                // false skips the pager refresh here; only the new entry's update
                                // can request it, and only when that entry has show-logic ids.
                                updateLogicQuestions(oldAnswerEntry, false);
                            }
                        }

                        newAnswerEntry.setChecked(true);
                        question.setSelectedPos(position);
                        survey.setNewAnswers(true);
                        updateLogicQuestions(newAnswerEntry);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do Nothing

            }
        });

        return spinner;

    }

    /**
     * Builds a radio group where each button is stored and identified by its entry order. Orders
     * must lie in 0 to size-1 or the array index fails, and the button ids let the RadioGroup
     * track the checked one.
     */
    private View newRadioButtonView(Context activity) {
        final RadioButton[] rb = new RadioButton[question.getEntries().size()];
        RadioGroup rg = new RadioGroup(activity);
        rg.setOrientation(RadioGroup.VERTICAL);
        List<AnswerEntry> entries = question.getEntries();

        String bgColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.list.background.color");
        if (!ServiceHelper.isEmpty(bgColor)) {
            rg.setBackgroundColor(Color.parseColor(bgColor));
        }

        int fontSize = BrandingHandler.getEngagementBrandingFieldInt("surveys.list.font.size");
        String textColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.list.font.color");
        Typeface font = BrandingHandler.getFont();

        for (AnswerEntry ae : entries) {
            final int position = ae.getOrder();
            rb[position] = new RadioButton(activity);
            rb[position].setText(ae.getLabel());
            rb[position].setId(position);
            rb[position].setChecked(ae.isChecked());
            rb[position].setTypeface(font);
            // Here -1 means an unset size, whereas other widgets test for a size above 0.
            if (fontSize != -1) {
                rb[position].setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            if (!ServiceHelper.isEmpty(textColor)) {
                rb[position].setTextColor(Color.parseColor(textColor));
            }
            // When the group moves the check to another button, the old button's listener also
            // fires with false. That unchecks the old entry and hides its show-logic questions.
            rb[position].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AnswerEntry answerEntry = question.getEntries().get(position);
                    if (answerEntry != null) {
                        answerEntry.setChecked(isChecked);
                        if (isChecked) {
                            question.setSelectedPos(position);
                        }
                        survey.setNewAnswers(true);
                        updateLogicQuestions(answerEntry);
                    }
                }
            });
            rg.addView(rb[position]);
            // Keeps selectedPos in step with the entry restored as checked while building.
            if (ae.isChecked()) {
                question.setSelectedPos(position);
            }

        }
        return rg;
    }

    /**
     * Builds a five-star bar where entry order 0 is five stars and order 4 is one star, so stars =
     * 5 - order. A label under the bar shows the chosen entry's text.
     */
    private View newRatingBarView(Context activity) {

        LinearLayout rating = new LinearLayout(activity);
        rating.setOrientation(LinearLayout.VERTICAL);
        rating.setGravity(Gravity.CENTER_VERTICAL);
        final RatingBar ratingBar = new RatingBar(activity, null, android.R.attr.ratingBarStyle);
        ratingBar.setStepSize(1.0f);

        List<AnswerEntry> entries = question.getEntries();
        // -1 means no position is recorded yet, so the last checked entry is used instead and
        // stored as the selected position.
        int selectionPos = question.getSelectedPos();

        if (selectionPos == -1) {
            for (AnswerEntry ae : entries) {

                if (ae.isChecked()) {
                    selectionPos = ae.getOrder();
                    question.setSelectedPos(selectionPos);
                }
            }
        }

        // Example: selected order 1 shows 4 stars; with no selection the bar shows 0 stars.
        ratingBar.setRating((selectionPos > -1) ? (5 - selectionPos) : 0);
        ratingBar.setNumStars(5);
        ratingBar.setMax(5);
        final TextView ratingVal = new TextView(activity);

        // In the default rating-bar drawable, layer 2 is the filled stars and layer 0 the empty
        // stars. The cast fails if the progress drawable is not a LayerDrawable.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        String selectedColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.stars.selected.background.color");
        if (!ServiceHelper.isEmpty(selectedColor)) {
            stars.getDrawable(2).setColorFilter(Color.parseColor(selectedColor), PorterDuff.Mode.SRC_ATOP);
        }
        String unselectedColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.stars.unselected.background.color");
        if (!ServiceHelper.isEmpty(unselectedColor)) {
            stars.getDrawable(0).setColorFilter(Color.parseColor(unselectedColor), PorterDuff.Mode.SRC_ATOP);
        }

        AnswerEntry ae;
        // Before any choice the label stays empty.
        if ((selectionPos > -1) && (ae = question.getEntries().get(selectionPos)) != null) {
            ratingVal.setText(ae.getLabel());
        }

        String textColor = BrandingHandler.getEngagementBrandingFieldStr("surveys.stars.font.color");
        if (!ServiceHelper.isEmpty(textColor)) {
            ratingVal.setTextColor(Color.parseColor(textColor));
        }

        int fontSize = BrandingHandler.getEngagementBrandingFieldInt("surveys.stars.font.size");
        if (fontSize != -1) {
            ratingVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }

        ratingVal.setGravity(Gravity.CENTER);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {

                // Zero stars is not allowed, so the rating is raised to 1. setRating can call this
                // listener again with 1 before the outer call finishes with the same value.
                if (rating == 0) {
                    rating = 1;
                    ratingBar.setRating(rating);
                }

                // Example: 4 stars gives index round(5 - 4) = 1 and 1 star gives index 4. Rating
                // changes never apply show-logic.
                AnswerEntry ae = question.getEntries().get(Math.round(5.0f - rating));
                if (ae != null) {
                    ratingVal.setText(ae.getLabel());
                    ae.setChecked(true);

                    int oldSelected = question.getSelectedPos();
                    // the previous answer may already be the current one (e.g. after a nested rating change)
                    if (oldSelected > -1 && oldSelected != ae.getOrder()) {
                        AnswerEntry oae = question.getEntries().get(oldSelected);
                        if (oae != null) {
                            oae.setChecked(false);
                        }
                    }

                    question.setSelectedPos(ae.getOrder());
                    survey.setNewAnswers(true);

                    if (LPMobileLog.isDebug()) {
                        LPMobileLog.d("<RatingBar> selected rating is : " + rating + " the answer label is: " + ae.getLabel());
                    }
                }
            }
        });

        // Updates the label while the finger is on the bar. Returning false lets the bar still
        // handle the touch and change its rating.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            int lastRating = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int roundRating = Math.round(5.0f - ratingBar.getRating());
                // Only indexes 0 to 4 are looked up, which leaves out 0 stars (index 5).
                // lastRating skips repeat updates for the same index.
                if (roundRating > -1 && roundRating < 5) {
                    if (lastRating != roundRating) {
                        lastRating = roundRating;
                        AnswerEntry ae = question.getEntries().get(roundRating);
                        ratingVal.setText(((ae != null) ? ae.getLabel() : ""));

                        if (LPMobileLog.isDebug()) {
                            LPMobileLog.d("<RatingBar.onTouch> selected rating is : " + ratingBar.getRating() + " the event is: " + event.getAction());
                        }
                    }
                }
                return false;
            }
        });

        rating.addView(ratingBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rating.addView(ratingVal);
        rating.setGravity(Gravity.CENTER);

        return rating;
    }

    /**
     * Applies show-logic and refreshes the pager count.
     */
    private void updateLogicQuestions(final AnswerEntry answerEntry) {
        updateLogicQuestions(answerEntry, true);
    }

    /**
     * Sets each question in the entry's show-logic list visible when the entry is checked and
     * hidden when it is not. Entries without show-logic ids change nothing and trigger no refresh.
     * The count passed on is the question count plus one for the header page.
     */
    private void updateLogicQuestions(final AnswerEntry answerEntry, final boolean shouldInvalidate) {
        if (answerEntry.getShowLogicId().size() > 0) {
            for (Integer qId : answerEntry.getShowLogicId()) {
                survey.getQuestions().setQuestionVisibility(qId, answerEntry.isChecked());
            }

            if (shouldInvalidate) {
                pageAction.updatePagerCounter(survey.getSize() + 1);
            }
        }
    }
}
