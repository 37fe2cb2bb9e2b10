/*
 * Callback taking the chosen sort field and an integer sort type.
 */
package ar.com.mineren.mobile.view;

public interface SortNoticeDialogListener {
	public void onSortingSelected(String sortField, int sortType);
}
