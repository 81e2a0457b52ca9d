/*
 * Robolectric tests of the login screen: a parent whose stored bcrypt hash outranks the MD5 one, a
 * child, the support code that opens a parent's password change, and the security-question reset.
 * Each test stores profiles and launches the app through the ProfilesTest helpers. It types on a
 * profile's row with enter, follows the activity that was started with next, and reads feedback
 * with snackbar. The database, the UserSession singleton and its static parentNoticeShown flag
 * persist between steps, so the order of the steps matters.
 */
package ralvivex.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ralvivex.android.activities.ProfilesTest.*;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import at.favre.lib.crypto.bcrypt.BCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.utils.Utility;

/** Jobs 4, 5, 6: login, the support code and the security-question reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Before
    public void setUp() {
        // Resets the shared test state and writes the first-run mark, so the launcher goes to the
        // login screen and not the wizard.
        prepare();
    }

    @Test
    public void bcryptParentLogsInToProfilesWithParentNotice() {
        UserProfile dad = store(ProfileType.Adult, "Dad", "md5pass", -1);
        // Cost 4 keeps the hash quick to make; once a bcrypt hash is stored, the test expects the
        // older MD5 password to be refused.
        dad.setPasswordBc(BCrypt.withDefaults().hashToString(4, "bcpass1".toCharArray()));
        db().updateProfile(dad);
        Activity login = TestSupport.launch();

        enter(login, "Dad", "md5pass");
        assertEquals(login.getString(R.string.pw_wrong), snackbar(login));
        // A refused login starts no activity at all.
        assertNull(shadowOf(login).getNextStartedActivity());

        enter(login, "Dad", "bcpass1");
        Activity manage = next(login);
        assertEquals(ManageProfilesActivity.class, manage.getClass());
        assertTrue(UserSession.parentNoticeShown);
        assertEquals("Dad", UserSession.getInstance().getUserProfile().getName());
    }

    @Test
    public void childLogsInToChildScreenAndGetsNoSupportCode() {
        store(ProfileType.Child, "Tom", "kid", 12);
        Activity login = TestSupport.launch();
        // Child rows hide the forgot-password link, so only parents can reach the question reset.
        assertEquals(View.GONE, row(login, R.id.rcLoginView, "Tom").findViewById(R.id.linkButtonForgotPwd).getVisibility());

        // For a child the support code is only a wrong password; it opens nothing.
        enter(login, "Tom", String.valueOf(Utility.calcPwdResetFormulaCode()));
        assertEquals(login.getString(R.string.pw_wrong), snackbar(login));
        assertNull(shadowOf(login).getNextStartedActivity());

        enter(login, "Tom", "kid");
        Activity child = next(login);
        assertEquals(ChildLogedInActivity.class, child.getClass());
        assertEquals("Tom", text(child, R.id.kidName));
    }

    @Test
    public void supportCodeOpensPasswordChangeForParent() {
        store(ProfileType.Adult, "Mum", "secret1", -1);
        Activity login = TestSupport.launch();
        // The login screen shows Utility's reset base number, which the support code belongs with.
        assertEquals(String.valueOf(Utility.getPasswordResetBaseNumber()), text(login, R.id.pwdResetBaseNumber));

        // The support code in place of the password opens the profile form, not profile
        // management.
        enter(login, "Mum", String.valueOf(Utility.calcPwdResetFormulaCode()));
        Activity change = next(login);
        assertEquals(CreateProfileActivity.class, change.getClass());
        assertEquals(login.getString(R.string.set_new_password), snackbar(change));
        assertEquals("Mum", text(change, R.id.editName));
        type(change, R.id.editPassword1, "fresh1");
        type(change, R.id.editPassword2, "fresh1");
        change.findViewById(R.id.btnSave).performClick();
        assertTrue(change.isFinishing());

        // Restarting login after the form finishes leads to profile management, so the parent
        // counts as logged in after the change.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(login);
        Activity manage = next(login);
        assertEquals(ManageProfilesActivity.class, manage.getClass());
        manage.findViewById(R.id.btnLogout).performClick();
        Activity again = next(manage);
        enter(again, "Mum", "secret1");
        // The old password no longer works, while the support code still opens the form and the
        // new password logs in.
        assertEquals(login.getString(R.string.pw_wrong), snackbar(again));
        enter(again, "Mum", String.valueOf(Utility.calcPwdResetFormulaCode()));
        assertEquals(CreateProfileActivity.class, next(again).getClass());
        enter(again, "Mum", "fresh1");
        assertEquals(ManageProfilesActivity.class, next(again).getClass());
    }

    @Test
    public void securityAnswerResetsPasswordThatThenLogsIn() {
        store(ProfileType.Adult, "Mum", "secret1", -1);
        Activity login = TestSupport.launch();
        // The stored profile has no question of its own, so the reset screen shows the default
        // one.
        row(login, R.id.rcLoginView, "Mum").findViewById(R.id.linkButtonForgotPwd).performClick();
        Activity reset = next(login);
        assertEquals(UserProfile.DEFAULT_SEC_QUESTION, text(reset, R.id.securityQuestionText));

        type(reset, R.id.pwdResetAnswer, "3");
        // A wrong answer only shows the snackbar; the new-password fields stay hidden.
        assertEquals(reset.getString(R.string.secQ_wrong), click(reset, R.id.buttonPwdRest));
        assertEquals(View.GONE, reset.findViewById(R.id.newpwd).getVisibility());

        type(reset, R.id.pwdResetAnswer, UserProfile.DEFAULT_SEC_QUESTION_ANS);
        reset.findViewById(R.id.buttonPwdRest).performClick();
        assertEquals(View.VISIBLE, reset.findViewById(R.id.newpwd).getVisibility());
        type(reset, R.id.newpwd, "fresh1");
        type(reset, R.id.re_newpwd, "fresh2");
        assertEquals(reset.getString(R.string.nonmatch_password), click(reset, R.id.buttonPwdResetSave));
        type(reset, R.id.newpwd, "abc");
        type(reset, R.id.re_newpwd, "abc");
        // "abc" is refused as an invalid password, although both fields match.
        assertEquals(reset.getString(R.string.invalid_password), click(reset, R.id.buttonPwdResetSave));
        type(reset, R.id.newpwd, "fresh1");
        type(reset, R.id.re_newpwd, "fresh1");
        assertEquals(reset.getString(R.string.pwd_rest_success), click(reset, R.id.buttonPwdResetSave));

        // After success the reset screen starts login only after a delay; three seconds of looper
        // time let it do so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity again = next(reset);
        assertEquals(LoginOverviewActivity.class, again.getClass());
        enter(again, "Mum", "fresh1");
        assertEquals(ManageProfilesActivity.class, next(again).getClass());
        UserProfile mum = db().getAllProfiles(ProfileType.Adult.name()).get(0);
        // The reset clears the MD5 field, so only the bcrypt hash remains; the credential check
        // accepts the new password and returns null for the old one.
        assertNull(mum.getPassword());
        assertNotNull(db().checkUserCredentials("Mum", "fresh1"));
        assertNull(db().checkUserCredentials("Mum", "secret1"));
    }

    /**
     * Returns the snackbar text and, through snackbar, waits until it has gone, so the next
     * click's message is read.
     */
    private static String click(Activity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        return snackbar(a);
    }
}
