/*
 * Holds visit state read and written from several threads. The scalar fields are volatile and the
 * skill table is a nested ConcurrentHashMap, so each read sees the latest write of that field,
 * though no two fields change together atomically. getSkills hands out the table itself, so
 * callers fill and read it in place, and forgetSkills empties it.
 */
package com.evdedex.mobile.android.model;

import com.evdedex.mobile.android.service.StateHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current visit as the visit server describes it. An empty visit id and continue URL mean
 * "not launched": the next request goes to the launch URL.
 */
public class LPMobileVisit {

    private volatile String visitID = "";
    private volatile String continueURL = "";
    // seconds until the next visit request
    private volatile int nextInterval = 0;
    // the highest funnel stage sent for this visit
    private volatile StateHandler.Funnels funnel = StateHandler.Funnels.VISITTED;
    // account -> skill name -> skill; account-less skills are under Skill.DEFAULT_ACCOUNT_NAME
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> skills = new ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>>();
    /**
     * Both flags start false, and nothing here resets them, so once set they stay set for this
     * visit object.
     */
    private volatile boolean callDeflectionReported = false;
    private volatile boolean callDeflectionDurationReported = false;

    public String getVisitID() {
        return visitID;
    }

    public void setVisitID(String visitID) {
        this.visitID = visitID;
    }

    public String getContinueURL() {
        return continueURL;
    }

    public void setContinueURL(String continueURL) {
        this.continueURL = continueURL;
    }

    public int getNextInterval() {
        return nextInterval;
    }

    public void setNextInterval(int nextInterval) {
        this.nextInterval = nextInterval;
    }

    public long getNextIntervalInMilliSeconds() {
        // Multiplies as a long, so even a large interval cannot overflow int; for example, 30
        // gives 30000.
        return nextInterval * 1000L;
    }

    public StateHandler.Funnels getFunnel() {
        return funnel;
    }

    public void setFunnel(StateHandler.Funnels funnel) {
        this.funnel = funnel;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> getSkills() {
        return skills;
    }

    /**
     * The skills listed without an account, or null when there are none.
     */
    public Map<String, Skill> getDefaultSkill() {
        // Returns the inner map itself, so changes made through it also show through getSkills.
        return skills.get(Skill.DEFAULT_ACCOUNT_NAME);
    }

    public void forgetSkills() {
        // Clears every account, the default included; the visit id, continue URL, interval, funnel
        // and flags are kept.
        skills.clear();
    }

    public boolean isCallDeflectionReported() {
        return callDeflectionReported;
    }

    public void setCallDeflectionReported(boolean callDeflectionReported) {
        this.callDeflectionReported = callDeflectionReported;
    }

    public boolean isCallDeflectionDurationReported() {
        return callDeflectionDurationReported;
    }

    public void setCallDeflectionDurationReported(boolean callDeflectionDurationReported) {
        this.callDeflectionDurationReported = callDeflectionDurationReported;
    }
}
