/*
 * Opens the info screen from the parent's profile list and from the child's screen, checks its
 * version, help link and legal dialogs, and follows each language switch to the restart it
 * requests. The restart target is read from the intent handed to ProcessPhoenix, and the German
 * case starts that intent afresh after reset, the way a new process would begin.
 */
package ralvivex.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ralvivex.android.activities.ProfilesTest.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.utils.Utility;

/** Job 9: the info screen and the language switch. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Before
    public void setUp() {
        prepare();
        store(ProfileType.Adult, "Mum", "secret1", -1);
    }

    @Test
    public void infoShowsVersionHelpAndLegalTexts() {
        Activity manage = loginAs("Mum", "secret1");
        manage.findViewById(R.id.linkButton).performClick();
        Activity info = next(manage);

        // Exact version text expected on screen.
        assertEquals("1.3.5", text(info, R.id.version_number));
        Spanned help = (Spanned) ((TextView) info.findViewById(R.id.helpLink)).getText();
        // The help text must carry exactly one link span.
        assertEquals(1, help.getSpans(0, help.length(), URLSpan.class).length);

        // Each row: the link to click, the dialog title it shows and its body text.
        int[][] legal = {
                {R.id.link_terms, R.string.terms_conditions, R.string.terms_of_condition_text},
                {R.id.link_privacy, R.string.terms_privacy_police, R.string.privacy_police_text},
                {R.id.link_imprint, R.string.imprint, R.string.imprint_text}};
        for (int[] l : legal) {
            info.findViewById(l[0]).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals(info.getString(l[1]), ((TextView) d.findViewById(R.id.titleTxtView)).getText().toString());
            // The body is compared as plain text after the same legacy HTML rendering, so markup
            // in the string resource doesn't count.
            assertEquals(HtmlCompat.fromHtml(info.getString(l[2]), HtmlCompat.FROM_HTML_MODE_LEGACY).toString(),
                    ((TextView) d.findViewById(R.id.mainTxtView)).getText().toString());
            // OK must dismiss the dialog before the next link is tried.
            d.findViewById(R.id.btn_ok).performClick();
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void germanSwitchRestartsIntoGermanProfileManagement() {
        Activity manage = loginAs("Mum", "secret1");
        manage.findViewById(R.id.linkButton).performClick();
        Activity info = next(manage);

        info.findViewById(R.id.LangSwitchGerman).performClick();
        // The preferred locale is stored right after the click, before any restart.
        assertEquals("de", Utility.getPreferredLocale());
        Intent restart = rebirth(info);
        // For the parent the restart goes back to profile management.
        assertEquals(ManageProfilesActivity.class.getName(), restart.getComponent().getClassName());

        TestSupport.reset(); // the new process starts without the old one's static state
        Activity reborn = TestSupport.follow(restart);
        assertEquals(ManageProfilesActivity.class, reborn.getClass());
        assertNull(shadowOf(reborn).getNextStartedActivity()); // no parent notice
        CharSequence title = ((Toolbar) reborn.findViewById(R.id.toolbar)).getTitle();
        // The title is compared with the German resource, read through a German configuration
        // context.
        assertEquals(string(Locale.GERMAN, R.string.title_activity_manage_profiles), title.toString());
    }

    @Test
    public void childSwitchLogsOutAndRestartsIntoLogin() {
        store(ProfileType.Child, "Tom", "kid", 12);
        // The child reaches info through infoButton on its own screen.
        Activity child = loginAs("Tom", "kid");
        child.findViewById(R.id.infoButton).performClick();
        Activity info = next(child);

        info.findViewById(R.id.LangSwitchEnglish).performClick();
        assertEquals("en", Utility.getPreferredLocale());
        // Switching as a child also ends the session, so the restart opens the login screen.
        assertFalse(UserSession.getInstance().userIsLoggedIn());
        assertEquals(LoginOverviewActivity.class.getName(), rebirth(info).getComponent().getClassName());
    }

    /** The intent ProcessPhoenix is asked to start in the new process. */
    private static Intent rebirth(Activity from) {
        // The switch starts ProcessPhoenix's activity, which carries the real target.
        Intent phoenix = shadowOf(from).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        assertNotNull(from.getPackageManager().resolveActivity(phoenix, 0)); // declared in the manifest
        // The first of the intents ProcessPhoenix is to start.
        return phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
    }

    private static String string(Locale locale, int id) {
        Context app = RuntimeEnvironment.getApplication();
        // A copied configuration, so the app's own resources keep their locale.
        Configuration c = new Configuration(app.getResources().getConfiguration());
        c.setLocale(locale);
        return app.createConfigurationContext(c).getString(id);
    }
}
