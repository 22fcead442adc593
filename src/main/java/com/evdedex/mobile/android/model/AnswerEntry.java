/*
 * A serializable answer option with a label, a checked flag, an ordering position and a list of
 * integer logic ids. Entries sort by order through compareTo, and equals and hashCode compare all
 * four fields.
 */
package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnswerEntry implements Comparable, Serializable {

    private static final long serialVersionUID = 0L;
    String label;
    boolean checked = false;
    /**
     * -1 marks an order that was never set, as with the no-argument and label-only constructors.
     */
    int order = -1;
    List<Integer> showLogicId = new ArrayList<Integer>();


    public AnswerEntry() {
    }

    public AnswerEntry(String label, boolean checked, int order, List<Integer> showLogicId) {
        this.label = label;
        this.checked = checked;
        this.order = order;
        this.showLogicId = showLogicId;
    }

    public AnswerEntry(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getOrder() {
        return order;
    }

    public List<Integer> getShowLogicId() {
        return showLogicId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * A null argument is ignored, so the current list stays in place.
     */
    public void setShowLogicId(List<Integer> showLogicId) {
        if (showLogicId != null) {
            this.showLogicId = showLogicId;
        }
    }

    @Override
    public int compareTo(Object o) {
        // Ordering is by subtraction: order 2 against order 5 gives -3, so this entry sorts first.
        // A non-AnswerEntry argument fails on the cast with ClassCastException.
        return this.order - ((AnswerEntry) o).order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnswerEntry)) return false;

        AnswerEntry that = (AnswerEntry) o;

        if (checked != that.checked) return false;
        if (order != that.order) return false;
        // label and showLogicId are dereferenced directly, so both must be non-null for equals and
        // hashCode to work.
        if (!label.equals(that.label)) return false;
        if (!showLogicId.equals(that.showLogicId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash mixes the same four fields as equals, with 31 as the multiplier, so entries
        // that are equal also hash equal.
        int result = label.hashCode();
        result = 31 * result + (checked ? 1 : 0);
        result = 31 * result + order;
        result = 31 * result + showLogicId.hashCode();
        return result;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AnswerEntry{");
        sb.append("label='").append(label).append('\'');
        sb.append(", checked=").append(checked);
        sb.append(", order=").append(order);
        sb.append(", showLogicId=").append(showLogicId);
        sb.append('}');
        return sb.toString();
    }
}
