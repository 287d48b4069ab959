/*
 * Shows the "upload from" list and starts the chosen picker activity through the host activity,
 * passing along the "position" the fragment was given. onCreateDialog reads the position from the
 * fragment arguments and builds one of two lists depending on the platform level. Each launch goes
 * through getActivity().startActivityForResult, so the result arrives at the host activity with
 * the request codes defined here.
 */
package com.talletia.easypdfcloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class UploadFilesDialogFragment extends DialogFragment {
    /**
     * Request codes the host activity receives: 0 for RequestPhotoActivity, 1 for
     * RequestPDFUploadActivity and 2 for RequestDocumentActivity.
     */
    private static final int PHOTOINTENTACTIVITY = 0;
    private static final int PDFUPLOADINTENTACTIVITY = 1;
    private static final int MSWORDUPLOADINTENTACTIVITY = 2;
    /**
     * Copied from the "position" argument each time the dialog is built, then forwarded as the
     * same extra to whichever activity is chosen.
     */
    private int sortPosition = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle extras = getArguments();
        // Arguments must be set before the dialog is shown, because they are read here without a
        // null check.
        sortPosition = extras.getInt("position");
        // From API 19 the list handles two choices: photo at index 0 and RequestDocumentActivity
        // at 1. The older list adds RequestPDFUploadActivity at index 2. Indices outside these
        // cases do nothing.
        if (Build.VERSION.SDK_INT >= 19) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Upload_from).setItems(R.array.upload_file_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    Intent requestDocuments;
                    switch (which) {
                        case 0:
                            Intent requestPhotos = new Intent(getActivity(), RequestPhotoActivity.class);
							requestPhotos.putExtra("position", sortPosition);
                            // Started from the host activity rather than from the fragment, so the
                            // host's onActivityResult gets the result with this request code.
                            getActivity().startActivityForResult(requestPhotos, PHOTOINTENTACTIVITY);
                            break;
                        case 1:
                            requestDocuments = new Intent(getActivity(), RequestDocumentActivity.class);
							requestDocuments.putExtra("position", sortPosition);
                            getActivity().startActivityForResult(requestDocuments, MSWORDUPLOADINTENTACTIVITY);
                            break;
                    }
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Upload_from)
                    .setItems(R.array.upload_file_options_oldversion, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            Intent requestDocuments;
                            Intent requestpdfUpload;
                            switch (which) {
                                case 0:
                                    Intent requestPhotos = new Intent(getActivity(), RequestPhotoActivity.class);
									requestPhotos.putExtra("position", sortPosition);
                                    getActivity().startActivityForResult(requestPhotos, PHOTOINTENTACTIVITY);
                                    break;
                                case 1:
                                    requestDocuments = new Intent(getActivity(), RequestDocumentActivity.class);
									requestDocuments.putExtra("position", sortPosition);
                                    getActivity().startActivityForResult(requestDocuments, MSWORDUPLOADINTENTACTIVITY);
                                    break;
                                case 2:
                                    requestpdfUpload = new Intent(getActivity(), RequestPDFUploadActivity.class);
									requestpdfUpload.putExtra("position", sortPosition);
                                    getActivity().startActivityForResult(requestpdfUpload, PDFUPLOADINTENTACTIVITY);
                                    break;
                            }
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
