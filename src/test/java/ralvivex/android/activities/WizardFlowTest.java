package ralvivex.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ralvivex.android.activities.ProfilesTest.db;
import static ralvivex.android.activities.ProfilesTest.snackbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleRegistry;
import androidx.viewpager.widget.ViewPager;

import at.favre.lib.crypto.bcrypt.BCrypt;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.activities.ui.wizard.PermissionFragment;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.fragments.*;
import ralvivex.android.utils.FirstRun;
import ralvivex.android.utils.Utility;
import ralvivex.android.vpn.JusProgAccessibilityService;
import stubs.JpmManagerStub;

/**
 * Jobs 2 and 3: the setup wizard as a user walks it from a fresh install, tapping the buttons of
 * the page on screen. Pages that open system screens get the intent checked and a return. The
 * pager slides with a smooth scroll that advances only while frames are drawn, so
 * {@link #frames} draws the window as the display does.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardFlowTest {
    private static final int NOT_WRITTEN = -1; // FirstRun.isFirstRun on a fresh install
    private static JpmManagerStub manager;
    private final Locale locale = Locale.getDefault();

    /** Before the app is created: the manager's URL property points at the stand-in. */
    @BeforeClass
    public static void startManager() throws Exception { manager = JpmManagerStub.start(); }

    @AfterClass
    public static void stopManager() { manager.stop(); }

    @Before
    public void setUp() { TestSupport.reset(); }

    /** The language switch sets the process-wide default locale. */
    @After
    public void restoreLocale() { LocaleList.setDefault(new LocaleList(locale)); }

    @Test
    public void standaloneWalkThroughAllTenPagesCreatesTheParentAndOpensProfileManagement() {
        WizardActivity wizard = (WizardActivity) TestSupport.launch();

        // 1 splash: the language switch rebuilds the wizard in German
        on(wizard, SplashFragment.class);
        assertEquals("\ud83c\udde9\ud83c\uddea Deutsch", text(wizard, R.id.LangSwtich));
        tap(wizard, R.id.LangSwtich);
        assertTrue(wizard.isFinishing());
        ActivityController<WizardActivity> controller =
                Robolectric.buildActivity(WizardActivity.class, shadowOf(wizard).getNextStartedActivity()).setup();
        wizard = controller.get();
        frames(wizard);
        assertEquals("de", Utility.getLocale());
        assertEquals("\ud83c\uddec\ud83c\udde7 English", text(wizard, R.id.LangSwtich));
        tap(wizard, R.id.StartButton);

        // 2 greeting: terms and privacy (links in the text) and imprint open their dialogs
        on(wizard, GreetFragment.class);
        TextView terms = page(wizard).findViewById(R.id.textViewTerms);
        Spanned spanned = (Spanned) terms.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
        links[0].onClick(terms);
        closeDialog(wizard, R.string.terms_conditions);
        links[1].onClick(terms);
        closeDialog(wizard, R.string.terms_privacy_police);
        tap(wizard, R.id.link_imprint);
        closeDialog(wizard, R.string.imprint);
        tap(wizard, R.id.button);

        // 3 accessibility consent
        on(wizard, AccesibilityConsentFragment.class);
        tap(wizard, R.id.button);

        // 4 battery optimisation: the system list opens, the user exempts the app
        on(wizard, BatteryOptimizationFragment.class);
        tap(wizard, R.id.btn_continue);
        shadowOf((PowerManager) wizard.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(wizard.getPackageName(), true);
        comeBack(controller, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Activity.RESULT_CANCELED,
                R.string.wizard_battery_success);

        // 5 permissions: VPN consent, then device admin
        on(wizard, PermissionFragment.class);
        tap(wizard, R.id.btn_continue);
        comeBack(controller, null, Activity.RESULT_OK, R.string.wizard_admin_1);
        comeBack(controller, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Activity.RESULT_OK,
                R.string.wizard_permissions_success);

        // 6 accessibility settings: back without the service on keeps the page
        on(wizard, AccessibilitySettingFragment.class);
        tap(wizard, R.id.btn_continue);
        comeBack(controller, Settings.ACTION_ACCESSIBILITY_SETTINGS, Activity.RESULT_CANCELED,
                R.string.wizard_accessibility_2);
        JusProgAccessibilityService.isAccessibilityServiceOn = true; // the system connects the service
        comeBack(controller, Settings.ACTION_ACCESSIBILITY_SETTINGS, Activity.RESULT_CANCELED,
                R.string.wizard_accessibility_success_new);

        // 7 DNS settings, 8 hint, 9 mode choice: standalone
        on(wizard, DnsSettingFragment.class);
        tap(wizard, R.id.btn_continue);
        comeBack(controller, Settings.ACTION_WIRELESS_SETTINGS, Activity.RESULT_CANCELED, R.string.wizard_dns_success);
        on(wizard, HintFragment.class);
        tap(wizard, R.id.button);
        on(wizard, SelectJpmModeFragment.class);
        tap(wizard, R.id.btn_standalone);

        // 10 parent profile
        on(wizard, CreateProfileFragment.class);
        assertEquals(NOT_WRITTEN, FirstRun.isFirstRun(wizard));
        fill(wizard, "Papa", "papa1234", "papa1234", "Bello");
        String question = ((Spinner) page(wizard).findViewById(R.id.securityQuestionSpinner)).getSelectedItem().toString();
        tap(wizard, R.id.btnSave);

        UserProfile papa = onlyAdult();
        assertTrue(BCrypt.verifyer().verify("papa1234".toCharArray(), papa.getPasswordBc()).verified);
        assertEquals(question, papa.getPasswordResetQuestion());
        assertEquals("Bello", papa.getPasswordResetAnswer());
        assertEquals(0, FirstRun.isFirstRun(wizard));
        assertTrue(wizard.isFinishing());
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertTrue(next.getBooleanExtra(ManageProfilesActivity.EXTRA_CREATE_CHILD_PROFILE, false));
        // profile management opens and goes on to the first child's profile
        Activity manage = Robolectric.buildActivity(ManageProfilesActivity.class, next).setup().get();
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
        assertEquals(NOT_WRITTEN, FirstRun.isFirstRun(first));

        // the next start opens the wizard again; the battery page's skip goes on to the permissions
        WizardActivity wizard = (WizardActivity) TestSupport.launch();
        pass(wizard, 3); // the pages walked above
        on(wizard, BatteryOptimizationFragment.class);
        tap(wizard, R.id.btn_skip);
        on(wizard, PermissionFragment.class);
        pass(wizard, 4);
        tap(wizard, R.id.btn_jpm);

        on(wizard, JpmPairFragment.class);
        // back and forth leaves no observers of the page's old view on the wizard
        int observers = ((LifecycleRegistry) wizard.getLifecycle()).getObserverCount();
        tap(wizard, R.id.back);
        on(wizard, SelectJpmModeFragment.class);
        tap(wizard, R.id.btn_jpm);
        on(wizard, JpmPairFragment.class);
        assertEquals(observers, ((LifecycleRegistry) wizard.getLifecycle()).getObserverCount());
        // the code pairs but the download is refused: the spinner goes, the user is told
        JusprogApplication.getInstance().jpManager.setToken("not-issued");
        ((EditText) page(wizard).findViewById(R.id.tf_code)).setText("4711-0815"); // stubs/data/jpm-account.json
        tap(wizard, R.id.btn_pair);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(wizard.getString(R.string.downloadFailure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page(wizard).findViewById(R.id.pb).getVisibility());
        JusprogApplication.getInstance().jpManager.setToken(null);
        tap(wizard, R.id.btn_pair);
        waitFor(wizard::isFinishing); // pairing and download run off the main thread
        assertEquals(0, FirstRun.isFirstRun(wizard));
        // login now stays instead of sending the user back to the wizard
        Activity login = TestSupport.follow(shadowOf(wizard).getNextStartedActivity());
        assertEquals(LoginOverviewActivity.class, login.getClass());
        assertFalse(login.isFinishing());
    }

    @Test
    public void parentFormRefusesIncompleteInputWithItsMessageAndSavesAValidParent() {
        WizardActivity wizard = (WizardActivity) TestSupport.launch();
        wizard.setJpmSelection(false);
        pass(wizard, 9); // the walk above taps through these pages
        on(wizard, CreateProfileFragment.class);
        String refused = wizard.getString(R.string.profile_save_err_message);

        assertRefused(wizard, refused + wizard.getString(R.string.profile_save_err_name));
        fill(wizard, "Papa", "papa1234", "papa4321", "Bello");
        assertRefused(wizard, wizard.getString(R.string.nonmatch_password));
        fill(wizard, "Papa", "papa", "papa", "Bello");
        assertRefused(wizard, wizard.getString(R.string.invalid_password));
        fill(wizard, "Papa", "papa1", "papa1", "");
        assertRefused(wizard, refused + wizard.getString(R.string.profile_save_err_secA));
        // an own question must be written out
        fill(wizard, "Papa", "papa1", "papa1", "Blau");
        ((Switch) page(wizard).findViewById(R.id.securityQuestionSwitch)).setChecked(true);
        assertRefused(wizard, refused + wizard.getString(R.string.profile_save_err_secQCust));

        // five characters are enough
        ((EditText) page(wizard).findViewById(R.id.securityQuestionCustom)).setText("Lieblingsfarbe?");
        tap(wizard, R.id.btnSave);
        UserProfile papa = onlyAdult();
        assertTrue(BCrypt.verifyer().verify("papa1".toCharArray(), papa.getPasswordBc()).verified);
        assertEquals("Lieblingsfarbe?", papa.getPasswordResetQuestion());
        assertEquals("Blau", papa.getPasswordResetAnswer());
        assertTrue(db().getAllProfiles(ProfileType.Child.name()).isEmpty());
        assertEquals(0, FirstRun.isFirstRun(wizard));
        assertEquals(ManageProfilesActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws the window frame by frame for 0.64 s (a page slide takes at most 0.6 s). */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Goes on by the pages' own next-page callback, for pages another test taps through. */
    private static void pass(WizardActivity wizard, int pages) {
        for (int i = 0; i < pages; i++) wizard.MakeProgress();
        frames(wizard);
    }

    /** The page on screen: the pager's child at its scroll position. */
    private static View page(WizardActivity wizard) {
        ViewPager pager = wizard.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX() && child.getAlpha() == 1f && child.isShown()) return child;
        }
        throw new AssertionError("no page on screen");
    }

    /** Asserts which page is on screen, and that it is the resumed one. */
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

    private static String text(WizardActivity wizard, int id) {
        return ((TextView) page(wizard).findViewById(id)).getText().toString();
    }

    private static void tap(WizardActivity wizard, int id) {
        View button = page(wizard).findViewById(id);
        assertTrue(wizard.getResources().getResourceEntryName(id) + " shown", button != null && button.isShown());
        button.performClick();
        frames(wizard);
    }

    /**
     * The system screen the page opened (action null: not checked) covers the wizard, which is
     * stopped and has its saved state written into a Parcel, as Android does. The user comes back,
     * the page then shows the message, and continue is tapped.
     */
    private static void comeBack(ActivityController<WizardActivity> controller, String action, int result, int message) {
        WizardActivity wizard = controller.get();
        IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        assertNotNull("a system screen was opened", started);
        if (action != null) assertEquals(action, started.intent.getAction());
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        assertEquals(state.keySet(), parcel.readBundle(wizard.getClassLoader()).keySet());
        parcel.recycle();
        controller.restart();
        shadowOf(wizard).receiveResult(started.intent, result, null);
        controller.resume();
        frames(wizard);
        ArrayList<View> shown = new ArrayList<>();
        page(wizard).findViewsWithText(shown, wizard.getString(message), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(wizard.getString(message), shown.stream().anyMatch(View::isShown));
        tap(wizard, R.id.btn_continue);
    }

    private static void closeDialog(WizardActivity wizard, int title) {
        frames(wizard);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(wizard.getString(title), ((TextView) dialog.findViewById(R.id.titleTxtView)).getText().toString());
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

    /** Save keeps the form, stores nothing, and the snackbar says why. */
    private static void assertRefused(WizardActivity wizard, String message) {
        tap(wizard, R.id.btnSave);
        on(wizard, CreateProfileFragment.class);
        assertTrue(db().getAllProfiles(ProfileType.Adult.name()).isEmpty());
        assertEquals(message, snackbar(wizard));
    }

    private static UserProfile onlyAdult() {
        List<UserProfile> adults = db().getAllProfiles(ProfileType.Adult.name());
        assertEquals(1, adults.size());
        return adults.get(0);
    }
}
