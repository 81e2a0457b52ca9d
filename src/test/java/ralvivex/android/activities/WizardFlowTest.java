package ralvivex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.activities.ui.wizard.PermissionFragment;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.fragments.AccesibilityConsentFragment;
import ralvivex.android.fragments.AccessibilitySettingFragment;
import ralvivex.android.fragments.BatteryOptimizationFragment;
import ralvivex.android.fragments.CreateProfileFragment;
import ralvivex.android.fragments.DnsSettingFragment;
import ralvivex.android.fragments.GreetFragment;
import ralvivex.android.fragments.HintFragment;
import ralvivex.android.fragments.JpmPairFragment;
import ralvivex.android.fragments.SelectJpmModeFragment;
import ralvivex.android.fragments.SplashFragment;
import ralvivex.android.utils.FirstRun;
import ralvivex.android.utils.Utility;
import ralvivex.android.vpn.JusProgAccessibilityService;
import stubs.JpmManagerStub;

/**
 * The setup wizard as a user walks it from a fresh install: each step taps the buttons of the
 * page that is on screen (the ViewPager child under its scroll position), and pages that open
 * other apps' screens (battery, accessibility and network settings, VPN consent, device admin)
 * get the intent checked and then a return, as the user comes back from those screens.
 * <p>
 * The pager slides pages with a smooth scroll that only advances while frames are drawn, so
 * {@link #frames} draws the window frame by frame as a device does; without it the scroll stays
 * where it started and the new page is off screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardFlowTest {
    private static final String PAIRING_CODE = "4711-0815"; // stubs/data/jpm-account.json
    private static final int FIRST_RUN_NOT_WRITTEN = -1; // FirstRun.isFirstRun on a fresh install
    private static JpmManagerStub manager;
    private Locale locale;

    /** Before the app is created: the manager's URL property points at the stand-in. */
    @BeforeClass
    public static void startManager() throws Exception {
        manager = JpmManagerStub.start();
    }

    @AfterClass
    public static void stopManager() {
        manager.stop();
    }

    @Before
    public void setUp() {
        TestSupport.reset();
        JusProgAccessibilityService.isAccessibilityServiceOn = false;
        locale = Locale.getDefault();
    }

    /** The language switch sets the process-wide default locale; later tests get it back. */
    @After
    public void restoreLocale() {
        LocaleList.setDefault(new LocaleList(locale));
        JusProgAccessibilityService.isAccessibilityServiceOn = false;
    }

    @Test
    public void standaloneWalkThroughAllTenPagesCreatesTheParentAndOpensProfileManagement() {
        WizardActivity wizard = (WizardActivity) TestSupport.launch();

        // 1 splash: the language switch rebuilds the wizard in German
        on(wizard, SplashFragment.class);
        Button language = page(wizard).findViewById(R.id.LangSwtich);
        assertEquals("\ud83c\udde9\ud83c\uddea Deutsch", language.getText().toString());
        tap(wizard, R.id.LangSwtich);
        assertTrue(wizard.isFinishing());
        Intent again = shadowOf(wizard).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), again.getComponent().getClassName());
        wizard = Robolectric.buildActivity(WizardActivity.class, again).setup().get();
        frames(wizard);
        on(wizard, SplashFragment.class);
        assertEquals("de", Utility.getLocale());
        assertEquals("Willkommen", wizard.getString(R.string.splash_title));
        assertTrue(texts(page(wizard)).contains("Willkommen"));
        assertEquals("\ud83c\uddec\ud83c\udde7 English",
                ((Button) page(wizard).findViewById(R.id.LangSwtich)).getText().toString());
        tap(wizard, R.id.StartButton);

        // 2 greeting: terms and privacy (links in the text) and imprint open their dialogs
        on(wizard, GreetFragment.class);
        TextView terms = page(wizard).findViewById(R.id.textViewTerms);
        ClickableSpan[] links = links(terms);
        assertEquals(2, links.length);
        links[0].onClick(terms);
        AlertDialog dialog = dialogTitled(wizard, R.string.terms_conditions);
        closeWithOk(wizard, dialog);
        links[1].onClick(terms);
        closeWithOk(wizard, dialogTitled(wizard, R.string.terms_privacy_police));
        tap(wizard, R.id.link_imprint);
        closeWithOk(wizard, dialogTitled(wizard, R.string.imprint));
        tap(wizard, R.id.button);

        // 3 accessibility consent: agree
        on(wizard, AccesibilityConsentFragment.class);
        tap(wizard, R.id.button);

        // 4 battery optimisation: continue opens the system list, the user exempts the app
        on(wizard, BatteryOptimizationFragment.class);
        tap(wizard, R.id.btn_continue);
        IntentForResult battery = nextForResult(wizard);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.intent.getAction());
        shadowOf((PowerManager) wizard.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(wizard.getPackageName(), true);
        comeBack(wizard, battery, Activity.RESULT_CANCELED);
        assertShows(wizard, R.string.wizard_battery_success);
        tap(wizard, R.id.btn_continue);

        // 5 permissions: VPN consent, then device admin, both granted
        on(wizard, PermissionFragment.class);
        tap(wizard, R.id.btn_continue);
        comeBack(wizard, nextForResult(wizard), Activity.RESULT_OK);
        tap(wizard, R.id.btn_continue);
        IntentForResult admin = nextForResult(wizard);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
        comeBack(wizard, admin, Activity.RESULT_OK);
        assertShows(wizard, R.string.wizard_permissions_success);
        tap(wizard, R.id.btn_continue);

        // 6 accessibility settings: coming back without the service on keeps the page
        on(wizard, AccessibilitySettingFragment.class);
        tap(wizard, R.id.btn_continue);
        IntentForResult accessibility = nextForResult(wizard);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.intent.getAction());
        comeBack(wizard, accessibility, Activity.RESULT_CANCELED);
        on(wizard, AccessibilitySettingFragment.class);
        tap(wizard, R.id.btn_continue);
        accessibility = nextForResult(wizard);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.intent.getAction());
        // the user switches the service on; the system connects it (onServiceConnected sets this)
        JusProgAccessibilityService.isAccessibilityServiceOn = true;
        comeBack(wizard, accessibility, Activity.RESULT_CANCELED);
        assertShows(wizard, R.string.wizard_accessibility_success_new);
        tap(wizard, R.id.btn_continue);

        // 7 DNS settings
        on(wizard, DnsSettingFragment.class);
        tap(wizard, R.id.btn_continue);
        IntentForResult dns = nextForResult(wizard);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, dns.intent.getAction());
        comeBack(wizard, dns, Activity.RESULT_CANCELED);
        assertShows(wizard, R.string.wizard_dns_success);
        tap(wizard, R.id.btn_continue);

        // 8 hint, 9 mode choice: standalone
        on(wizard, HintFragment.class);
        tap(wizard, R.id.button);
        on(wizard, SelectJpmModeFragment.class);
        tap(wizard, R.id.btn_standalone);

        // 10 parent profile
        on(wizard, CreateProfileFragment.class);
        assertFalse(wizard.isFinishing());
        assertEquals(FIRST_RUN_NOT_WRITTEN, FirstRun.isFirstRun(wizard));
        fill(wizard, "Papa", "papa1234", "papa1234", "Bello");
        String question = ((Spinner) page(wizard).findViewById(R.id.securityQuestionSpinner))
                .getSelectedItem().toString();
        tap(wizard, R.id.btnSave);

        UserProfile papa = onlyAdult();
        assertEquals("Papa", papa.getName());
        assertEquals(Utility.md5("papa1234"), papa.getPassword());
        assertEquals(question, papa.getPasswordResetQuestion());
        assertEquals("Bello", papa.getPasswordResetAnswer());
        assertEquals("Papa", UserSession.getInstance().getDisplayName());
        assertEquals(0, FirstRun.isFirstRun(wizard));
        assertTrue(wizard.isFinishing());
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(ManageProfilesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ManageProfilesActivity.EXTRA_CREATE_CHILD_PROFILE, false));
        // profile management opens and goes on to the first child's profile
        ManageProfilesActivity manage = Robolectric.buildActivity(ManageProfilesActivity.class, next).setup().get();
        assertEquals(CreateProfileActivity.class.getName(),
                shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledConsentClosesAndJpmChoicePairsThenOpensLogin() throws Exception {
        WizardActivity first = (WizardActivity) TestSupport.launch();
        tap(first, R.id.StartButton);
        tap(first, R.id.button);
        on(first, AccesibilityConsentFragment.class);
        tap(first, R.id.btnCancel);
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());
        assertEquals(FIRST_RUN_NOT_WRITTEN, FirstRun.isFirstRun(first));

        // the next start opens the wizard again; the battery page's skip goes on to the permissions
        WizardActivity wizard = (WizardActivity) TestSupport.launch();
        for (int page = 0; page < 3; page++) {
            wizard.MakeProgress(wizard);
        }
        frames(wizard);
        on(wizard, BatteryOptimizationFragment.class);
        tap(wizard, R.id.btn_skip);
        on(wizard, PermissionFragment.class);
        // the pages between are walked above
        for (int page = 4; page < 8; page++) {
            wizard.MakeProgress(wizard);
        }
        frames(wizard);
        on(wizard, SelectJpmModeFragment.class);
        tap(wizard, R.id.btn_jpm);

        on(wizard, JpmPairFragment.class);
        ((EditText) page(wizard).findViewById(R.id.tf_code)).setText(PAIRING_CODE);
        tap(wizard, R.id.btn_pair);
        waitFor(wizard::isFinishing); // pairing and download run off the main thread

        assertEquals(0, FirstRun.isFirstRun(wizard));
        List<String> names = new ArrayList<>();
        for (String type : Arrays.asList(ProfileType.Adult.name(), ProfileType.Child.name())) {
            for (UserProfile p : ProfilesDBHelper.getInstance(wizard).getAllProfiles(type)) {
                names.add(p.getName());
            }
        }
        assertEquals(Arrays.asList("Mama", "Lena"), names);
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(LoginOverviewActivity.class.getName(), next.getComponent().getClassName());
        // login now stays instead of sending the user back to the wizard
        Activity login = TestSupport.follow(next);
        assertEquals(LoginOverviewActivity.class, login.getClass());
        assertFalse(login.isFinishing());
    }

    @Test
    public void parentFormRefusesIncompleteInputWithItsMessageAndSavesAValidParent() {
        WizardActivity wizard = (WizardActivity) TestSupport.launch();
        // straight to the last page in standalone mode (the walk above covers the pages before)
        wizard.setJpmSelection(false);
        for (int page = 0; page < 9; page++) {
            wizard.MakeProgress(wizard);
        }
        frames(wizard);
        on(wizard, CreateProfileFragment.class);
        String refused = wizard.getString(R.string.profile_save_err_message);

        tap(wizard, R.id.btnSave);
        assertRefused(wizard, refused + wizard.getString(R.string.profile_save_err_name));

        fill(wizard, "Papa", "papa1234", "papa4321", "Bello");
        tap(wizard, R.id.btnSave);
        assertRefused(wizard, wizard.getString(R.string.nonmatch_password));

        fill(wizard, "Papa", "papa", "papa", "Bello");
        tap(wizard, R.id.btnSave);
        assertRefused(wizard, wizard.getString(R.string.invalid_password));

        fill(wizard, "Papa", "papa1", "papa1", "");
        tap(wizard, R.id.btnSave);
        assertRefused(wizard, refused + wizard.getString(R.string.profile_save_err_secA));

        // an own question must be written out
        fill(wizard, "Papa", "papa1", "papa1", "Blau");
        ((Switch) page(wizard).findViewById(R.id.securityQuestionSwitch)).setChecked(true);
        tap(wizard, R.id.btnSave);
        assertRefused(wizard, refused + wizard.getString(R.string.profile_save_err_secQCust));

        // five characters are enough
        EditText own = page(wizard).findViewById(R.id.securityQuestionCustom);
        assertTrue(own.isShown());
        own.setText("Lieblingsfarbe?");
        tap(wizard, R.id.btnSave);

        UserProfile papa = onlyAdult();
        assertEquals("Papa", papa.getName());
        assertEquals(ProfileType.Adult, papa.getType());
        assertEquals(Utility.md5("papa1"), papa.getPassword());
        assertEquals("Lieblingsfarbe?", papa.getPasswordResetQuestion());
        assertEquals("Blau", papa.getPasswordResetAnswer());
        assertTrue(ProfilesDBHelper.getInstance(wizard).getAllProfiles(ProfileType.Child.name()).isEmpty());
        assertTrue(wizard.isFinishing());
        assertEquals(0, FirstRun.isFirstRun(wizard));
        assertEquals(ManageProfilesActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the user's side of the screen ----

    /** Draws the window frame by frame for 0.64 s (a page slide takes at most 0.6 s), as the display does. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** The page on screen: the pager's child at its scroll position. */
    private static View page(WizardActivity wizard) {
        ViewPager pager = wizard.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX() && child.getAlpha() == 1f && child.isShown()) {
                return child;
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** Asserts which wizard page is on screen, and that it is the pager's current one. */
    private static void on(WizardActivity wizard, Class<? extends Fragment> expected) {
        View shown = page(wizard);
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            if (f.getView() == shown) {
                assertEquals(expected, f.getClass());
                assertTrue(f.isResumed());
                return;
            }
        }
        throw new AssertionError("the page on screen belongs to no fragment");
    }

    private static void tap(WizardActivity wizard, int id) {
        View button = page(wizard).findViewById(id);
        assertNotNull(wizard.getResources().getResourceEntryName(id) + " on the page", button);
        assertTrue(wizard.getResources().getResourceEntryName(id) + " visible", button.isShown());
        button.performClick();
        frames(wizard);
    }

    private static IntentForResult nextForResult(WizardActivity wizard) {
        IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        assertNotNull("a system screen was opened", started);
        return started;
    }

    /** The user leaves the other app's screen and is back in the wizard. */
    private static void comeBack(WizardActivity wizard, IntentForResult started, int result) {
        shadowOf(wizard).receiveResult(started.intent, result, null);
        frames(wizard);
    }

    private static void assertShows(WizardActivity wizard, int text) {
        assertTrue(wizard.getString(text), texts(page(wizard)).contains(wizard.getString(text)));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The links in a text, in reading order. */
    private static ClickableSpan[] links(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
        return links;
    }

    private static AlertDialog dialogTitled(WizardActivity wizard, int title) {
        frames(wizard);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(wizard.getString(title),
                ((TextView) dialog.findViewById(R.id.titleTxtView)).getText().toString());
        return dialog;
    }

    private static void closeWithOk(WizardActivity wizard, AlertDialog dialog) {
        dialog.findViewById(R.id.btn_ok).performClick();
        frames(wizard);
        assertFalse(dialog.isShowing());
    }

    private static void fill(WizardActivity wizard, String name, String password, String repeat, String answer) {
        View form = page(wizard);
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        ((EditText) form.findViewById(R.id.editPassword1)).setText(password);
        ((EditText) form.findViewById(R.id.editPassword2)).setText(repeat);
        ((EditText) form.findViewById(R.id.securityQuestionAnswer)).setText(answer);
    }

    /** The form stays, nothing is stored, and the newest snackbar says why. */
    private static void assertRefused(WizardActivity wizard, String message) {
        on(wizard, CreateProfileFragment.class);
        assertFalse(wizard.isFinishing());
        assertTrue(ProfilesDBHelper.getInstance(wizard).getAllProfiles(ProfileType.Adult.name()).isEmpty());
        List<TextView> bars = new ArrayList<>();
        collect(wizard.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, bars);
        assertFalse("a snackbar is shown", bars.isEmpty());
        assertEquals(message, bars.get(bars.size() - 1).getText().toString());
    }

    private static void collect(View view, int id, List<TextView> found) {
        if (view.getId() == id && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static UserProfile onlyAdult() {
        List<UserProfile> adults = ProfilesDBHelper.getInstance(RuntimeEnvironment.getApplication())
                .getAllProfiles(ProfileType.Adult.name());
        assertEquals(1, adults.size());
        return adults.get(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
