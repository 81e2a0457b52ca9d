/*
 * Factory of toolbar menu listeners for logout, save and profile deletion. Each listener handles
 * only its own menu ID and returns false for any other, so the click can be handled elsewhere. The
 * delete listener checks the profile database so the last adult profile cannot be removed, then
 * shows a dialog. Only OK on a permitted delete removes the profile from the database and ends the
 * screen with a result carrying the deleted profile.
 */
package ralvivex.android;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.utils.LogInOutUtil;

public abstract class ToolBarItemListener {

    public static Toolbar.OnMenuItemClickListener Logout(final Activity activity) {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.MenuItemLogout) {
                    LogInOutUtil.logOut(activity, true);
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    public static Toolbar.OnMenuItemClickListener Delete(final Activity activity, final UserProfile item) {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.MenuItemDelete) {
                    // The flag stays true for child profiles and for adults when more than one
                    // adult is stored; two stored adults give size 2, so delete is allowed, while
                    // size 1 shows the error text instead.
                    boolean enabledDelete = true;

                    //Prevent deleting all Adult ProfileModels. At least one Adult must exist.
                    if (item.getType() == ProfileType.Child) {
                        enabledDelete = true;
                    } else {
                        ProfilesDBHelper db = ProfilesDBHelper.getInstance(activity);
                        List<UserProfile> resList = db.getAllProfiles(ProfileType.Adult.name());

                        if (resList.size() <= 1) {
                            enabledDelete = false;
                        }
                    }

                    // One flag picks both the message and the buttons: a confirmation with OK and
                    // Cancel, or the last-profile error with only OK.
                    showConfirmationDialog(activity, enabledDelete ? activity.getString(R.string.delete_profile_confirm, item.getName()) : activity.getString(R.string.delete_profile_err_last_profile, item.getName()), enabledDelete, item);

                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    public static Toolbar.OnMenuItemClickListener Save(final Activity activity) {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.MenuItemSave) {
                    // Save only triggers back navigation; this listener writes nothing itself.
                    activity.onBackPressed();
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    private static void showConfirmationDialog(final Activity activity, String message, boolean confirmDelete, final UserProfile item) {
        AlertDialog.Builder backBuilder = new AlertDialog.Builder(activity);
        backBuilder.setMessage(message);

        if (confirmDelete) {
            backBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                //Delete profile if Yes is pressed
                ProfilesDBHelper dbHelper = ProfilesDBHelper.getInstance(activity);
                // The row is deleted before the result is built, so the caller gets "delete" set
                // to true and the profile in passed_item and can drop it from its own list.
                dbHelper.deleteProfile(item.getId());

                Intent returnIntent = new Intent();
                returnIntent.putExtra("delete", true);
                returnIntent.putExtra("passed_item", item);
                // setResult comes before onBackPressed so the result is already in place when back
                // navigation finishes the activity.
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.onBackPressed();
            });

            backBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                //Do nothing. Just close the dialog if No is pressed
                dialog.cancel();
            });
        } else {
            // For the last adult profile, OK only closes the dialog and nothing is deleted.
            backBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                dialog.cancel();
            });
        }
        backBuilder.show();

    }
}
