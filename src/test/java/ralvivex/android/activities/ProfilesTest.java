/*
 * Robolectric tests of the profile management a logged-in parent sees: adding, editing and
 * deleting children, the protected sole parent, cache clearing and the form's checks. The static
 * helpers below are shared with the other screen tests. prepare and store set up state. loginAs,
 * enter, next and returnTo move between activities through Robolectric shadows, copying every
 * intent through a Parcel. row, tap, dialog and snackbar read views only after running the main
 * looper, because clicks post their work there.
 */
package ralvivex.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import at.favre.lib.crypto.bcrypt.BCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.data.service.HttpCacheService;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.utils.FirstRun;
import ralvivex.android.utils.Utility;
import ralvivex.android.validation.AgeValidator;

/** Job 7: profile management. Its static helpers serve the other screen tests too. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Before
    public void setUp() {
        prepare();
    }

    @Test
    public void parentAddsEditsAndDeletesAChildThenLogsOut() {
        store(ProfileType.Adult, "Mum", "secret1", -1);
        Activity manage = loginAs("Mum", "secret1");
        // The main fab opens a menu; its child or adult fab opens an empty profile form.
        Activity add = addProfile(manage, R.id.fabChild);
        type(add, R.id.editName, "Tom");
        type(add, R.id.editPassword1, "kid");
        type(add, R.id.editPassword2, "kid");
        // Spinner positions map to age levels: position 4 is stored as 16 and position 2 as 6, as
        // the asserts below check.
        age(add, 4);
        add.findViewById(R.id.btnSave).performClick();
        // The form's result has to reach profile management before its list shows the new row.
        returnTo(manage, add);
        assertNotNull(row(manage, R.id.rcProfilesView, "Tom"));
        UserProfile tom = children().get(0);
        assertEquals(16, tom.getAgeLevel());

        Activity edit = open(manage, "Tom");
        assertEquals("Tom", text(edit, R.id.editName));
        type(edit, R.id.editName, "Tommy");
        age(edit, 2);
        edit.findViewById(R.id.btnSave).performClick();
        returnTo(manage, edit);
        assertNotNull(row(manage, R.id.rcProfilesView, "Tommy"));
        tom = children().get(0);
        assertEquals("Tommy", tom.getName());
        assertEquals(6, tom.getAgeLevel());
        // Saving the edited child, with no new password typed, drops the MD5 value and leaves a
        // bcrypt hash that verifies the original "kid".
        assertNull(tom.getPassword());
        assertTrue(BCrypt.verifyer().verify("kid".toCharArray(), tom.getPasswordBc()).verified);

        edit = open(manage, "Tommy");
        // Delete asks for confirmation with the profile's name; only the positive button removes
        // it.
        menu(edit, R.id.create_profile_toolbar, R.id.MenuItemDelete);
        assertEquals(edit.getString(R.string.delete_profile_confirm, "Tommy"), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        returnTo(manage, edit);
        assertTrue(children().isEmpty());
        assertNull(row(manage, R.id.rcProfilesView, "Tommy"));

        manage.findViewById(R.id.btnLogout).performClick();
        assertEquals(LoginOverviewActivity.class, next(manage).getClass());
        assertFalse(UserSession.getInstance().userIsLoggedIn());
    }

    @Test
    public void childStepsStartAtThePortalsOnEveryNewForm() {
        // Each new child form's next-step button must start its activity with bigportal true, even
        // after an earlier form was left with back.
        store(ProfileType.Adult, "Mum", "secret1", -1);
        Activity manage = loginAs("Mum", "secret1");
        Activity add = addProfile(manage, R.id.fabChild);
        tap(add, R.string.btn_next_step);
        assertTrue(shadowOf(add).getNextStartedActivity().getBooleanExtra("bigportal", false));
        add.findViewById(R.id.back).performClick();
        add = addProfile(manage, R.id.fabChild);
        tap(add, R.string.btn_next_step);
        assertTrue(shadowOf(add).getNextStartedActivity().getBooleanExtra("bigportal", false));
    }

    @Test
    public void aProfileHandedOnKeepsItsBcryptHash() {
        UserProfile p = new UserProfile();
        p.setPasswordBc("$2a$10$hash");
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Rewinding is needed; otherwise createFromParcel would read from the end of the data.
        parcel.setDataPosition(0);
        assertEquals("$2a$10$hash", UserProfile.CREATOR.createFromParcel(parcel).getPasswordBc());
    }

    @Test
    public void theOnlyParentIsNotDeleted() {
        store(ProfileType.Adult, "Mum", "secret1", -1);
        Activity edit = open(loginAs("Mum", "secret1"), "Mum");

        menu(edit, R.id.create_profile_toolbar, R.id.MenuItemDelete);
        AlertDialog d = dialog();
        assertEquals(edit.getString(R.string.delete_profile_err_last_profile, "Mum"), message(d));
        // With a single adult the dialog is only an error: it has no cancel button, and OK leaves
        // the form open and the profile stored.
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(edit.isFinishing());
        assertEquals(1, db().getAllProfiles(ProfileType.Adult.name()).size());
    }

    @Test
    public void clearCacheAsksThenEmptiesBothCaches() {
        store(ProfileType.Adult, "Mum", "secret1", -1);
        Activity manage = loginAs("Mum", "secret1");
        HttpCacheService.add("site.example", "agexml", "<x/>", 0);
        AgeValidator.validate("site.example");
        // The map is read by reflection and held by reference, so the final check needs the cache
        // emptied in place and not replaced.
        Map<?, ?> topLevel = (Map<?, ?>) TestSupport.get(AgeValidator.class, "topLevelCache");

        assertFalse(topLevel.isEmpty());

        manage.findViewById(R.id.clearCacheButton).performClick();
        assertEquals(manage.getString(R.string.clear_cache_confirmation), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(HttpCacheService.get("site.example", "agexml"));
        assertTrue(topLevel.isEmpty());
    }

    @Test
    public void profileFormNamesEachMissingOrWrongField() {
        store(ProfileType.Adult, "Mum", "secret1", -1);
        Activity manage = loginAs("Mum", "secret1");
        Activity add = addProfile(manage, R.id.fabAdult);
        String err = add.getString(R.string.profile_save_err_message);

        // Each save fills in one more field and expects the next message: name, password, repeat,
        // match, answer, password validity, own question. Missing fields get the common prefix; a
        // mismatch or an invalid password does not.
        assertEquals(err + add.getString(R.string.profile_save_err_name), saveMessage(add));
        type(add, R.id.editName, "Dad");
        assertEquals(err + add.getString(R.string.profile_save_err_password), saveMessage(add));
        type(add, R.id.editPassword1, "abc");
        assertEquals(err + add.getString(R.string.profile_save_err_password2), saveMessage(add));
        type(add, R.id.editPassword2, "abd");
        assertEquals(add.getString(R.string.nonmatch_password), saveMessage(add));
        type(add, R.id.editPassword2, "abc");
        assertEquals(err + add.getString(R.string.profile_save_err_secA), saveMessage(add));
        type(add, R.id.securityQuestionAnswer, "blue");
        assertEquals(add.getString(R.string.invalid_password), saveMessage(add));
        type(add, R.id.editPassword1, "abcde");
        type(add, R.id.editPassword2, "abcde");
        // The switch turns on the user's own question, which then has to be written out.
        add.findViewById(R.id.securityQuestionSwitch).performClick();
        assertEquals(err + add.getString(R.string.profile_save_err_secQCust), saveMessage(add));

        type(add, R.id.securityQuestionCustom, "Pet?");
        add.findViewById(R.id.btnSave).performClick();
        returnTo(manage, add);
        assertNotNull(row(manage, R.id.rcProfilesView, "Dad"));
        // Index 1, because Mum was stored first.
        UserProfile dad = db().getAllProfiles(ProfileType.Adult.name()).get(1);
        assertEquals("Pet?", dad.getPasswordResetQuestion());
        assertEquals("blue", dad.getPasswordResetAnswer());

        Activity edit = open(manage, "Dad");
        menu(edit, R.id.create_profile_toolbar, R.id.MenuItemDelete);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The result is delivered without idling, so the drawing below shows the list right after
        // the removal; row then idles and must no longer find Dad.
        shadowOf(manage).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), parcelled(shadowOf(edit).getResultIntent()));
        // a frame drawn while the removed row is still on screen
        RecyclerView list = manage.findViewById(R.id.rcProfilesView);
        list.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        assertNull(row(manage, R.id.rcProfilesView, "Dad"));
    }

    // ---- helpers shared by the screen tests ----

    public static void prepare() {
        // The reset comes first, so the first-run mark is written into fresh state.
        TestSupport.reset();
        FirstRun.writeFirstRun(RuntimeEnvironment.getApplication());
    }

    public static ProfilesDBHelper db() { return ProfilesDBHelper.getInstance(RuntimeEnvironment.getApplication()); }

    static List<UserProfile> children() { return db().getAllProfiles(ProfileType.Child.name()); }

    public static UserProfile store(ProfileType type, String name, String password, int age) {
        UserProfile p = new UserProfile();
        p.setType(type);
        p.setName(name);
        // Only an MD5 hash is stored, never a bcrypt one; callers pass -1 as the age for adults.
        p.setPassword(Utility.md5(password));
        p.setAgeLevel(age);
        db().insertProfile(p);
        return p;
    }

    /** Starts the app from its launcher and logs in; returns the screen the login opens. */
    public static Activity loginAs(String name, String password) {
        Activity login = TestSupport.launch();
        enter(login, name, password);
        return next(login);
    }

    /** Types the password on the named row of the login screen and presses its button. */
    public static void enter(Activity login, String name, String password) {
        // Assumes the row exists; an unknown name fails here with a NullPointerException.
        View row = row(login, R.id.rcLoginView, name);
        ((EditText) row.findViewById(R.id.password)).setText(password);
        row.findViewById(R.id.btnLogin).performClick();
        // The click's work is posted to the main looper; idling lets it start the next activity
        // before next reads it.
        idle();
    }

    static Activity addProfile(Activity manage, int fabId) {
        manage.findViewById(R.id.fab).performClick();
        manage.findViewById(fabId).performClick();
        return next(manage);
    }

    static Activity open(Activity manage, String name) {
        row(manage, R.id.rcProfilesView, name).performClick();
        return next(manage);
    }

    /** The activity that `from` started last, created as Android would. */
    public static Activity next(Activity from) { return TestSupport.follow(parcelled(shadowOf(from).getNextStartedActivity())); }

    /** Hands the result a finished activity set to the activity that started it. */
    static void returnTo(Activity caller, Activity finished) {
        // A form that refused to save is not finishing, so the test fails here and not later on a
        // missing row.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                parcelled(shadowOf(finished).getResultIntent()));
        idle();
    }

    /** Android hands intents between activities as parcels: copies, not the sender's objects. */
    static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // The copy owns its data, so the parcel can go back to the pool at once.
        p.recycle();
        return copy;
    }

    /** The list row showing the text, or null. */
    public static View row(Activity a, int listId, String text) {
        // Idling first lets the adapter lay out its rows.
        idle();
        RecyclerView list = a.findViewById(listId);
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching ignores case and accepts contained text, so "Tom" would also find a "Tommy"
            // row; the first child with a match wins.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        return null;
    }

    /** Clicks the view that shows the text, and returns it. */
    static View tap(Activity a, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        // With no match, get(0) throws IndexOutOfBoundsException.
        found.get(0).performClick();
        idle();
        return found.get(0);
    }

    /**
     * The selection listener runs on the looper, hence the idle.
     */
    static void age(Activity a, int position) { ((Spinner) a.findViewById(R.id.spinner)).setSelection(position); idle(); }

    static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    public static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void menu(Activity a, int toolbarId, int itemId) {
        ((Toolbar) a.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public static AlertDialog dialog() {
        idle();
        // Idling first lets a dialog posted by the last click show.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Dialogs show their message in the platform's android.R.id.message view.
     */
    static String message(Dialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }

    public static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static String saveMessage(Activity a) {
        a.findViewById(R.id.btnSave).performClick();
        return snackbar(a);
    }

    /**
     * The text of the snackbar on screen; then waits until it has gone, so the next one shows at
     * once: a snackbar queued behind another is held only weakly and a GC can drop it.
     */
    static String snackbar(Activity a) {
        // One second lets a snackbar posted by the last action appear before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String text = ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return text;
    }

    /**
     * Runs every task already due on the main looper without moving its clock, unlike idleFor.
     */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
