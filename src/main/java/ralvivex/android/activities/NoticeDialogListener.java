/*
 * Callbacks for a dialog's positive click, plain or with an item position for updates.
 */
package ralvivex.android.activities;

import androidx.fragment.app.DialogFragment;

interface NoticeDialogListener {
    public void onDialogPositiveClick(DialogFragment dialog);
    public void onDialogPositiveClickUpdate(DialogFragment dialog, int position);
}
