/*
 * Builds a full-screen survey screen as a vertical stack: an animated top bar, a ViewPager of
 * survey pages, and a 4dp page indicator strip along the bottom. The pager's adapter and the
 * indicator both take the Survey object obtained from the host activity's ChatManager. The
 * indicator handles validation, keyboard and submission, and this fragment only forwards next,
 * previous and page-count requests to the indicator and adapter. A tap on the pager, meaning a
 * touch with fewer than two move events, cancels the survey through the activity. After the first
 * layout in each resume, the pager is switched to a weighted height so it fills the space between
 * the bar and the indicator.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.ui.PxDpConverter;
import com.evdedex.mobile.android.ui.ViewsIds;
import com.evdedex.mobile.android.ui.chat.AnimatedTopChatBar;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.UIHelper;

public class MainSurveyFragment extends Fragment implements SurveyPageFragment.IOnSurveyCallback {
    private GradientDrawable chatBackground;
    SurveyUIListener surveyUIListener;
    ViewPager mPager;
    SurveyFragmentAdapter mAdapter;
    private PxDpConverter pxDp;

    public MainSurveyFragment() {
        // Clears the shared submitted flag so each new fragment instance starts unsubmitted;
        // SurveyUIListener checks this flag before submitting on the last page.
        StateHandler.setSurveySubmitted(false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null && getActivity().getActionBar() != null)
            getActivity().getActionBar().hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        StateHandler.setOverlayActivityUp(true);

        // The host must be a ChatMainActivity; this cast runs before the try block, so any other
        // host makes onCreateView throw instead of returning null.
        ChatManager cm = ((ChatMainActivity) getActivity()).getChatManager();
        Survey surveyObj = cm.getSurvey();

        pxDp = new PxDpConverter(getActivity());

        try {
            LinearLayout layout = new LinearLayout(this.getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(layoutParams);

            mPager = new ViewPager(this.getActivity());
            mPager.setId(ViewsIds.SURVEY_VIEW_PAGER_ID);

            surveyUIListener = new SurveyUIListener(this.getActivity(), surveyObj);
            surveyUIListener.setId(ViewsIds.PRE_CHAT_INDICATOR_ID);

            // The indicator is a full-width strip 4dp high.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, pxDp.dpToPx(4.0F));
            surveyUIListener.setLayoutParams(params);


            mAdapter = new SurveyFragmentAdapter(getChildFragmentManager(), surveyObj);
            mPager.setAdapter(mAdapter);
            // The adapter must be set before the indicator attaches to the pager, and the pager
            // then opens on the page position already stored in the survey.
            surveyUIListener.setViewPager(mPager);
            surveyUIListener.setCurrentItem(surveyObj.getPagePosition());

            RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, pxDp.dpToPx(45.0F));
            topBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, ViewsIds.ID_TOP_BAR);
            layout.addView(topBar(getActivity()), topBarParams);

            // Counts ACTION_MOVE events between a down and an up; an up after fewer than two moves
            // counts as a tap and cancels the survey. For example, down, one move, up gives 1 and
            // cancels, while down, three moves, up gives 3 and leaves the swipe alone.
            mPager.setOnTouchListener(new View.OnTouchListener() {
                int movedEvent = 0;

                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumeEvent = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        movedEvent = 0;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        //the user is moving the view pager, lets mark it as moved view pager, and not just tapping
                        movedEvent++;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (movedEvent < 2) {
                            movedEvent = 0;
                            ((ChatMainActivity) getActivity()).cancelSurvey();
                        }
                    }
                    // Always returns false, so the ViewPager still gets every event and can swipe
                    // normally.
                    return consumeEvent;
                }
            });

            // Order of addView sets the stacking: top bar, then pager, then the indicator at the
            // bottom.
            layout.addView(mPager);
            layout.addView(surveyUIListener);

            // The background drawable is kept in a field, so a recreated view reuses the same
            // instance.
            if (chatBackground == null) {
                chatBackground = UIHelper.getChatBackground();
            }
            layout.setBackgroundDrawable(chatBackground);
            layout.setPadding(0, 0, 0, 0);

            RelativeLayout surveyUIWrapper = new RelativeLayout(this.getActivity());
            //add the layout to the survey parent layout
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The wrapper gives the content the display's pixel width and height as measured at
            // creation; later size changes do not update these params.
            ViewGroup.LayoutParams displaySize = new ViewGroup.LayoutParams(display.getWidth(), display.getHeight());
            surveyUIWrapper.addView(layout, displaySize);

            return surveyUIWrapper;

        } catch (Throwable ex) {
            // Any failure while building the views is logged and the fragment gets a null view.
            LPMobileLog.e(ex);
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewTreeObserver vto = mPager.getViewTreeObserver();
        // Runs once per resume: after the next layout pass, the pager gets height 0 with weight 1
        // so it takes the remaining vertical space. The listener then removes itself so later
        // layouts do not reset the params.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0);
                params.weight = 1.0f;
                mPager.setLayoutParams(params);

                ViewTreeObserver obs = mPager.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

            }
        });

    }

    private FrameLayout topBar(Context context) {


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Top bar with 2.5dp padding on every side; the caller replaces these params with its own
        // 45dp-high ones when adding it.
        AnimatedTopChatBar animatedNotificationBar = new AnimatedTopChatBar(context, getActivity());
        pxDp.setPaddingDp(animatedNotificationBar, 2.5F, 2.5F, 2.5F, 2.5F);
        animatedNotificationBar.setLayoutParams(params);
        animatedNotificationBar.setId(ViewsIds.ID_TOP_BAR);
        return animatedNotificationBar;
    }


    /**
     * Validation and submission rules for moving forward live in the indicator's nextPage.
     */
    public void nextPage() {
        surveyUIListener.nextPage();
    }

    public void previousPage() {
        surveyUIListener.previousPage();
    }

    public void updatePagerCounter(final int newCount) {
        // Posted to the pager's queue so the adapter count changes on the UI thread after pending
        // pager work. The adapter ignores counts outside its allowed range.
        mPager.post(new Runnable() {
            public void run() {
                mAdapter.setCount(newCount);
            }
        });
    }

}
