/*
 * Walks the parent, child and wizard screens, tapping each easy-read button and checking that the
 * sheet it opens shows that screen's text and closes again. The first test stores an adult and a
 * child of 12 and moves between screens with the helpers imported from ProfilesTest. The second
 * steps through the wizard's pages with MakeProgress and takes the page on screen to be the
 * resumed fragment's view.
 */
package ralvivex.android.activities;

import static org.junit.Assert.*;
import static ralvivex.android.activities.ProfilesTest.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.data.model.ProfileType;

/** Job 10: each screen's easy-read button opens the sheet with that screen's text. */
@RunWith(RobolectricTestRunner.class)
public class EasyReadTest {

    @Test
    public void parentAndChildScreensShowTheirTexts() {
        prepare();
        store(ProfileType.Adult, "Mum", "secret1", -1);
        store(ProfileType.Child, "Tom", "kid", 12);
        // The login activity is kept and used again for the child login at the end.
        Activity login = TestSupport.launch();
        sheet(login, R.string.et_login_overview);
        enter(login, "Mum", "secret1");
        Activity manage = next(login);
        sheet(manage, R.string.et_profiles);
        // Opening the parent's own entry from the list shows the parent-account text.
        sheet(open(manage, "Mum"), R.string.et_parent_account);

        Activity tom = open(manage, "Tom");
        sheet(tom, R.string.et_child_profile);
        // The standard-filter, portal and rule screens are opened from Tom's profile in turn, each
        // checked on the activity just started.
        tap(tom, R.string.title_standard_filter);
        sheet(next(tom), R.string.et_standar_filters);
        tap(tom, R.string.big_portals);
        sheet(next(tom), R.string.et_big_portals);
        tom.findViewById(R.id.btn_startRulesActivity).performClick();
        sheet(next(tom), R.string.et_filter_rules);

        manage.findViewById(R.id.linkButton).performClick();
        Activity info = next(manage);
        sheet(info, R.string.et_info_settings);
        info.findViewById(R.id.link_terms).performClick();
        // The terms dialog has its own easy-read button, so its decor view is searched rather than
        // the activity's.
        sheet(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.et_terms);
        manage.findViewById(R.id.jpmLinkButton).performClick();
        sheet(next(manage), R.string.et_jpm_pair);

        enter(login, "Tom", "kid");
        sheet(next(login), R.string.et_child_loged_in);
    }

    @Test
    public void wizardPagesShowTheirTexts() {
        // Only reset and nothing stored, so launch returns the wizard, which the cast relies on.
        TestSupport.reset();
        WizardActivity wizard = (WizardActivity) TestSupport.launch();
        // One text per MakeProgress call, in page order; the first call moves from the splash to
        // the welcome page.
        int[] texts = {R.string.et_welcome, R.string.et_accessibility_perimission, R.string.et_battery,
                R.string.et_vpn_permission, R.string.et_bypass, R.string.et_dns_settings, R.string.et_hint,
                R.string.et_pairing_mode, R.string.et_jpm_pair};
        for (int text : texts) {
            wizard.MakeProgress(); // the pages' own next-page callback; page 0 (splash) has no button
            idle();
            sheet(currentPage(wizard), text);
            // The welcome page's imprint link opens a dialog with its own easy-read sheet.
            if (text == R.string.et_welcome) {
                currentPage(wizard).findViewById(R.id.link_imprint).performClick();
                sheet(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.et_info);
            }
        }
        // back from the pairing page to the mode choice, then the parent's profile page
        currentPage(wizard).findViewById(R.id.back).performClick();
        idle();
        // Choosing standalone leads to the parent's profile page, which shows the parent-account
        // text.
        currentPage(wizard).findViewById(R.id.btn_standalone).performClick();
        idle();
        sheet(currentPage(wizard), R.string.et_parent_account);
    }

    /**
     * The decor view covers the whole window, so the button is found wherever the layout puts it.
     */
    private static void sheet(Activity a, int textId) { sheet(a.getWindow().getDecorView(), textId); }

    /** Taps the easy-read button under root, checks the sheet's text and closes the sheet. */
    private static void sheet(View root, int textId) {
        root.findViewById(R.id.btn_easyread).performClick();
        idle();
        // The latest dialog is the sheet only if the tap opened one; otherwise the assertion reads
        // some other dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(textId),
                ((TextView) sheet.findViewById(R.id.txt_content)).getText().toString());
        sheet.findViewById(R.id.btn_close).performClick();
        idle();
        assertFalse(sheet.isShowing());
    }

    /**
     * The first resumed fragment with a view, in the fragment manager's list order.
     */
    private static View currentPage(WizardActivity wizard) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            if (f.isResumed() && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page on screen");
    }
}
