/*
 * Asks the user to confirm before clearing cached data. OK empties the HTTP cache and then flushes
 * AgeValidator's top-level cache; Cancel just closes the dialog and changes nothing.
 */
package ralvivex.android.utils;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ralvivex.android.R;
import ralvivex.android.data.service.HttpCacheService;
import ralvivex.android.validation.AgeValidator;

public class UiUtil {
    // creates and shows dialog for confirmation of cache-clearing
    public static void clearCacheConfirmationDialog(View view) {

        // creates and show dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
        dialogBuilder.setMessage(R.string.clear_cache_confirmation)
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    HttpCacheService.emptyCache();
                    AgeValidator.flushToplevelCache();
                });

        dialogBuilder.show();
    }
}
