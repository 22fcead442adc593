package com.evdedex.mobile.android.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class represents the array of survey questions after applying conditional logic
 * on the full original list of survey questions.
 * This is only a view for the original questions list, no need to keep its state or 
 * any data for the questions inside it. The purpose of the class is to expose only 
 * the questions whose visibility is set to <i>true</i>. 
 *
 */
public class SurveyLogicQuestionList extends ArrayList<SurveyQuestion> {
	/**
	 * Cached count of visible questions only; null means it must be recounted. The loops below
	 * test isVisible themselves, so they rely on iteration walking every element, hidden ones
	 * included.
	 */
	Integer size = null;
	
	public SurveyLogicQuestionList() {
		super();
	}
	
	public SurveyLogicQuestionList(Collection<? extends SurveyQuestion> collection) {
		super(collection);
		// Fills the size cache from the visibility of the copied questions.
		this.size();
	}
	
	
	/**
	 * Returns the element at the specified position index in this list.<br/>
	 * Each access to an element, iterate over the list searching for the element
	 * with the matching index, ignoring fields that their visibility is <i>false</i>.
	 */
	@Override
	public SurveyQuestion get(int index){
		// The index counts visible questions only. With visibility [true, false, true], get(1)
		// returns the third element. An index past the visible count returns null instead of
		// throwing.
		int i = 0;
		for(SurveyQuestion q : this){
			if(q.isVisible()){
				if(index == i){
					return q;
				}
				i++;
			}
		}
		
		return null;		
	}
	

	/**
	 * Returns the size of list (number of elements in it)<br/>
	 * Iterate over the list and sums all elements which their visibility
	 * is set to <i>true</i>.<br/> It is saving the number (i.e. list size) 
	 * as optimization so each next access will fast enough.<br/>
	 * The cached number should be invalidated (reset to null)
	 * when something relevant to the size had been modified.
	 */
	@Override
	public int size(){
		// Recounts only when the cache is null. add, remove or calling setVisible on a question
		// directly leave it unchanged, so callers must call invalidate() afterwards.
		if(size == null){			
			size = 0;
			for(SurveyQuestion q : this){
				if(q.isVisible())
					size++;
			}
		}
		return size;
	}
	
	
	/**
	 * Assign given visibility to the first element with the given logic id.<br/>
	 * Each change of visibility recalculates the cached size of the list.
	
	 * @param questionLogicId the survey question logic id
	 * @param isVisible the new visibility status 'true' or 'false' to apply
	 * 
	 */	
	public void setQuestionVisibility(int questionLogicId, boolean isVisible) {	
		// Only the first question with this logic id changes. With no match, both the list and the
		// cache stay as they are.
		for (SurveyQuestion sq : this) {
			if (sq.getLogicId() == questionLogicId) {
				sq.setVisible(isVisible);
				invalidate();
				break;
			}
		}
	}
		
	
	/**
	 * Returns the total number of elements in this list.<br/>
	 * Including invisible (survey questions that their visibility status
	 * is set to false). In contrary, the method size() returns only the count
	 * of visible questions.
	 * @return the full size of the survey questions
	 */
	public int getFullSize() {
		// Calls the ArrayList count directly, bypassing the visible-only override.
		return super.size();
	}
	
	
	/**
	 * Invalidate the cached size of the list and recalculate it
	 */
	public void invalidate() {
		// Reset first, or size() would return the stale count.
		size = null;
		size();
	}
}
