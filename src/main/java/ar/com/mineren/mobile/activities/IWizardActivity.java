/*
 * Declares forward and backward page navigation for wizard-style activities.
 */
package ar.com.mineren.mobile.activities;

public interface IWizardActivity {

    void moveNextPage();
    void movePreviousPage();

}
