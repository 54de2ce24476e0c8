/*
 * Asks the user to confirm deleting the selected paths and, on confirm, starts the given
 * DeleteTask. Showing the dialog sets SDCardBase.mFileOpt to FileOptDelete. The cancel paths reset
 * it to FileOptNone, clear the selection and hide the toolbar on the hosting activity when it is
 * an SDCardFragment or SDCardBase. The message names a single path, choosing file or folder
 * wording, and otherwise states the count.
 */
package com.tencent.FileManager.components.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tencent.FileManager.fragments.SDCardBase;
import com.tencent.FileManager.fragments.SDCardFragment;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.util.List;

public class DeleteDialog {

    /**
     * Not instantiated; callers use the static show method.
     */
    DeleteDialog() {
    }

    public static void show(final Activity activity, List<String> selectedList, final SDCardBase.DeleteTask task) {
        SDCardBase.mFileOpt = SDCardBase.FileOptDelete;
        String text = null;
        // Exactly one path is named; any other size uses the count message, so three paths format
        // the count string with 3.
        if (1 == selectedList.size()) {
            File file = new File(selectedList.get(0));
            // isFile is false for a path that does not exist, so that case gets the folder
            // wording.
            if (file.isFile()) {
                text = String.format(activity.getString(R.string.confirm_delete), file.getName());
            } else {
                text = String.format(activity.getString(R.string.confirm_delete_dir), file.getName());
            }
        } else {
            text = String.format(activity.getString(R.string.confirm_delete_select_file), selectedList.size());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.delete))
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The task runs with null parameters; the following cancel() also fires
                        // the OnCancelListener, which clears the selection, resets mFileOpt to
                        // FileOptNone and hides the toolbar right after the task starts.
                        task.execute(null, null, null);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() also fires the OnCancelListener, so the unselect and toolbar
                        // steps run there as well.
                        dialog.cancel();
                        if (activity instanceof SDCardFragment) {
                            ((SDCardFragment) activity).unSelectAll();
                            ((SDCardFragment) activity).hideToolbar1();
                        } else if (activity instanceof SDCardBase) {
                            ((SDCardBase) activity).unSelectAll();
                            ((SDCardBase) activity).hideToolbar1();
                        }
                        SDCardBase.mFileOpt = SDCardBase.FileOptNone;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The back key or a touch outside the dialog (it is cancelable) also ends
                        // up here, as do both buttons through their cancel() calls.
                        if (activity instanceof SDCardFragment) {
                            ((SDCardFragment) activity).unSelectAll();
                        } else if (activity instanceof SDCardBase) {
                            ((SDCardBase) activity).unSelectAll();
                        }
                        SDCardBase.mFileOpt = SDCardBase.FileOptNone;
                        if (activity instanceof SDCardFragment) {
                            ((SDCardFragment) activity).hideToolbar1();
                        } else if (activity instanceof SDCardBase) {
                            ((SDCardBase) activity).hideToolbar1();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
