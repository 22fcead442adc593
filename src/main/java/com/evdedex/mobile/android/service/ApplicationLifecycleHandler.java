/*
 * Counts how often activities pass through each lifecycle callback, and uses those counts to
 * answer whether the app is in the foreground, stopped or destroyed. All counters and flags are
 * static, so one registered instance feeds the static queries. The constructor builds the counters
 * and sets init, and each query returns a fixed default until then. A resume marks the app
 * foreground at once, while a pause posts a delayed check that clears the flag only if resumes no
 * longer outnumber pauses. A resume also records the current activity and sorts it into
 * lastAppActivity or lpActivity.
 */
package com.evdedex.mobile.android.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.visit.VisitService;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Set only by the constructor; the queries test it first because the counters stay null until
     * an instance exists.
     */
    private static boolean init = false;
    private static final long THRESHOLD = 1000; //ms -> the delay we should check the LC callback
    private static activityState resumed;    //how many times activities entered this state
    private static activityState paused;     //how many times activities entered this state
    private static activityState created;    //how many times activities entered this state
    private static activityState destroyed;  //how many times activities entered this state
    private static activityState started;    //how many times activities entered this state
    private static activityState stopped;    //how many times activities entered this state
    /**
     * Handler() binds to the looper of the thread that first loads this class, so that thread must
     * have a looper.
     */
    private static Handler appHandler = new Handler();
    private static boolean appForeground = false;

    private static Activity currentForeGroundActivity = null;
    private static Activity lastAppActivity; //last resumed activity of the app that is not an LP activity
    public static Activity lpActivity;
    /**
     * An instance field, unlike the rest: it turns true once a TabActivity resumes and is never
     * cleared here.
     */
    private boolean lastAppActivityIsTab = false;

    /**
     * Building a second instance replaces every counter, so all counts restart from zero.
     */
    public ApplicationLifecycleHandler() {
        super();
        init = true;
        resumed = new activityState();
        paused = new activityState();
        created = new activityState();
        destroyed = new activityState();
        started = new activityState();
        stopped = new activityState();
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        created.inc();
        // Set on create and again on resume, so it follows the activity on screen.
        currentForeGroundActivity = activity;
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("ApplicationLifecycleHandler - Created " + activity.getComponentName().getShortClassName() + " created: " + created + ", destroyed: " + destroyed);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        destroyed.inc();
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("ApplicationLifecycleHandler - Destroyed " + activity.getComponentName().getShortClassName() + " created: " + created + ", destroyed: " + destroyed);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        resumed.inc();
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("ApplicationLifecycleHandler - Resume " + activity.getComponentName().getShortClassName() + " resume: " + resumed + ", paused: " + paused);
        }
        // The flag is raised before a pending background check from the previous pause runs, and
        // that check then sees the higher resume count.
        setAppForeground();
        currentForeGroundActivity = activity;
        ServiceHelper.setCurrentActivity(activity);
        if (!ServiceHelper.isLPActivity(activity)) {
        	if (activity instanceof TabActivity) {
        		 lastAppActivityIsTab = true;
        	} else if (lastAppActivityIsTab && null != activity.getParent()) {
        		 if (lastAppActivity.getLocalClassName().equals(activity.getParent().getLocalClassName())) {
        			 // Activity switch within tab
        			 return;
        		 }
        	}
            lastAppActivity = activity;
        } else {
            lpActivity = activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused.inc();
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("ApplicationLifecycleHandler - Pause " + activity.getComponentName().getShortClassName() + " resume: " + resumed + ", paused: " + paused);
        }
        setAppBackground();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.inc();
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("ApplicationLifecycleHandler - Start " + activity.getComponentName().getShortClassName() + " started: " + started + ", stopped: " + stopped);
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped.inc();
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("ApplicationLifecycleHandler - Stop " + activity.getComponentName().getShortClassName() + " started: " + started + ", stopped: " + stopped);
        }

    }

    /**
     * Holds one callback's running count and the time of its last increment.
     */
    private static class activityState {
        private int count;
        private long lastUpdate;

        public activityState() {
            count = 0;
            lastUpdate = System.currentTimeMillis();
        }

        private void inc() {
            lastUpdate = System.currentTimeMillis();
            count++;
        }

        @Override
        public String toString() {
            return "activityState{" +
                    "count=" + count +
                    ", lastUpdate=" + lastUpdate +
                    '}';
        }
    }

    /**
     * The result is resumed.count > paused.count: for example, 4 resumes and 3 pauses give true,
     * while 3 and 3 give false. It is true before init.
     */
    private static boolean isApplicationInForeground() {
        long curr = System.currentTimeMillis();
        if (init && (resumed.lastUpdate <= curr + THRESHOLD || paused.lastUpdate <= curr + THRESHOLD)) {
            boolean state = resumed.count > paused.count;
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("ApplicationLifecycleHandler.isApplicationInForeground state is:" + state + ", current time: " + curr + ", resume: " + resumed + ", paused: " + paused);
            }

            return state;
        } else {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("ApplicationLifecycleHandler.isApplicationInForeground - return default true - not init or didn't pass the threshold");
            }

            return true;
        }
    }

    /**
     * The result is destroyed.count >= created.count: for example, 2 creates and 2 destroys give
     * true. It is false before init.
     */
    public static boolean isApplicationDestroyed() {
        long curr = System.currentTimeMillis();
        if (init && (destroyed.lastUpdate <= System.currentTimeMillis() + THRESHOLD || created.lastUpdate <= System.currentTimeMillis() + THRESHOLD)) {
            boolean state = destroyed.count >= created.count;
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("ApplicationLifecycleHandler.isApplicationDestroyed state is: " + state + ", current time: " + curr + ", created: " + created + ", destroyed: " + destroyed);
            }

            return state;
        } else {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("ApplicationLifecycleHandler.isApplicationDestroyed - return default false - not init or didn't pass the threshold");
            }

            return false;
        }
    }

    public static boolean isApplicationStopped() {
        long curr = System.currentTimeMillis();
        boolean state = false;

        if (init) {
            // For example, 3 starts and 2 stops give 2 >= 2, which is true, while 3 starts and 1
            // stop give false. The result is false before init.
            state = stopped.count >= started.count - 1;
        }

        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("ApplicationLifecycleHandler.isApplicationStopped state: " + state + ", current time: " + curr + ", started: " + started + ", stopped: " + stopped);
        }
        return state;
    }

    public static boolean isMyLifecycleHandlerInit() {
        return init;
    }

    private static void setAppBackground() {
        // The check runs 150 ms later, so the next activity's onActivityResumed can raise the
        // resume count first. A switch between activities, which pauses one before resuming the
        // next, then does not read as background.
        Runnable backgroundCheck = new Runnable() {
            @Override
            public void run() {
                // The check and handleTab run on a fresh thread, not on appHandler's looper
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isApplicationInForeground()) {
                            LPMobileLog.i("<setAppBackground> START Set app to background only if all activity in pause state ");
                            appForeground = false;
                            if (VisitService.getTabOverlayHandler() != null) {
                            	VisitService.getTabOverlayHandler().handleTab();
                            }
                        }
                    }
                }).start();
            }
        };
        appHandler.postDelayed(backgroundCheck, 150);
    }

    private void setAppForeground() {
        appForeground = true;
    }

    public static boolean isAppForeground() {
        return appForeground;
    }

    public static Activity getCurrentForeGroundActivity() {
        return currentForeGroundActivity;
    }

    public static Activity getLastAppActivity() {
        return lastAppActivity;
    }
}
