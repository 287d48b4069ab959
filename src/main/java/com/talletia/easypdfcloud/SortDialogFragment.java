/*
 * Builds a single-choice AlertDialog whose checked row starts at the argument position. Taps are
 * tracked in a field, and only the positive button reports a choice.
 */
package com.talletia.easypdfcloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Single choice of the list's sort order, with the current one (argument "position") checked.
 * The positive button hands the choice to the host activity. Positions follow R.array.sort_options:
 * 0 name A–Z, 1 name Z–A, 2 newest first, 3 smallest first.
 */
public class SortDialogFragment extends DialogFragment {

	/**
	 * Implemented by the host activity, which applies the chosen order.
	 */
	public interface AlertPositiveListener {
		void onPositiveClick(int position);
	}

	/**
	 * Holds the row last tapped; it is overwritten from the arguments each time the dialog is
	 * created.
	 */
	private int position = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments must be set; a missing "position" key reads as 0, which checks the first
		// row.
		position = getArguments().getInt("position");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sort_by)
				.setSingleChoiceItems(R.array.sort_options, position,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A tap only moves the selection; nothing reaches the activity
								// until OK is pressed, and Cancel discards the choice.
								position = which;
							}
						})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AlertPositiveListener) getActivity()).onPositiveClick(position);
					}
				})
				.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
}
