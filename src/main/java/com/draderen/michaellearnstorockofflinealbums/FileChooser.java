package com.draderen.michaellearnstorockofflinealbums;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * A dialog to choose a local file by its path, started at a given path, with OK and Cancel.
 */
final class FileChooser {
    /**
     * onDialogResult gets the typed path and the button (DialogInterface.BUTTON_*);
     * onFileSelected gets the file when OK is pressed on a path that names an existing file.
     */
    interface FileChooserListener {
        void onFileSelected(SelectedFile selectedFile);

        void onDialogResult(String path, int button);
    }

    private FileChooser() {
    }

    static AlertDialog show(final Context context, final String startPath, final FileChooserListener listener) {
        final EditText pathInput = new EditText(context);
        pathInput.setSingleLine(true);
        pathInput.setText(startPath != null ? startPath : "");
        final DialogInterface.OnClickListener onButton = (dialog, button) -> {
            final String path = pathInput.getText().toString();
            listener.onDialogResult(path, button);
            if (button == DialogInterface.BUTTON_POSITIVE) {
                final File file = new File(path);
                if (file.isFile()) {
                    listener.onFileSelected(new SelectedFile(file.getAbsolutePath()));
                } else {
                    Toast.makeText(context, context.getString(R.string.no_such_file, path), Toast.LENGTH_LONG).show();
                }
            }
        };
        return new AlertDialog.Builder(context)
                .setTitle(R.string.choose_file)
                .setView(pathInput)
                .setPositiveButton(android.R.string.ok, onButton)
                .setNegativeButton(android.R.string.cancel, onButton)
                .show();
    }
}
