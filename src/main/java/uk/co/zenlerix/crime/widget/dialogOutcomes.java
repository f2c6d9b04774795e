/*
 * Shows a one-button alert with the outcomes title and explanation; the OK button has no listener,
 * so tapping it only dismisses the dialog.
 */
package uk.co.zenlerix.crime.widget;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import uk.co.zenlerix.crime.R;

/**
 * Explains what a crime's outcomes are.
 */
public class dialogOutcomes {

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.Outcomes)
                .setMessage(R.string.OutcomesText)
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
