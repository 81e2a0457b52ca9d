/*
 * Checks the screen opened from a block notification and the unblock flow behind it, using the
 * profile helpers imported from ProfilesTest. tapNotification posts the notification through
 * NotificationHelper and follows its content intent with TestSupport.follow. Each test starts with
 * NotificationHelper's memory reset and an adult named Mum stored. The first test runs a child's
 * unblock request through the parent's login to a stored ALLOWED filter. The second checks the
 * login reason and the redirect link.
 */
package ralvivex.android.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ralvivex.android.activities.ProfilesTest.*;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ralvivex.android.R;
import ralvivex.android.TestSupport;
import ralvivex.android.activities.ChildLogedInActivity;
import ralvivex.android.activities.LoginOverviewActivity;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.validation.ValidationResult.ValidationReason;

/** Job 13: the block notification and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class BlockDetailsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        prepare();
        // Clears what NotificationHelper remembers of earlier notifications, so that state does
        // not carry over from another test.
        NotificationHelper.resetNotificationMemory();
        store(ProfileType.Adult, "Mum", "secret1", -1);
    }

    @Test
    public void blockedChildAsksAndParentAllowsThePage() {
        UserProfile tom = store(ProfileType.Child, "Tom", "kid", 12);
        assertEquals(ChildLogedInActivity.class, loginAs("Tom", "kid").getClass());

        // For the AGE reason, the details screen shows the age header, names the host in its
        // description, and offers an unblock request.
        Activity details = tapNotification("games.example", ValidationReason.AGE, "");
        assertEquals(details.getString(R.string.block_reason_age), text(details, R.id.headerText));
        assertTrue(text(details, R.id.description).contains("games.example"));
        assertEquals(details.getString(R.string.btn_request_unblock), text(details, R.id.btnRequest));

        details.findViewById(R.id.btnRequest).performClick();
        Activity login = next(details);
        assertEquals(LoginOverviewActivity.class, login.getClass());
        // The parent's login opens the rule dialog. The host is already filled in and the third
        // radio button is checked, and accepting it stores the rule.
        enter(login, "Mum", "secret1");
        AlertDialog rule = dialog();
        assertEquals("games.example", ((EditText) rule.findViewById(R.id.editFilter)).getText().toString());
        assertTrue(((RadioButton) rule.findViewById(R.id.radioButton3)).isChecked());
        press(rule, DialogInterface.BUTTON_POSITIVE);

        assertEquals(login.getString(R.string.filter_added_success, "games.example", "Tom"), ShadowToast.getTextOfLatestToast());
        // The new rule is the first filtered URL stored for Tom, with type ALLOWED.
        FilteredUrl added = db().getData(tom.getId()).getFilteredUrls().get(0);
        assertEquals("games.example", added.getUrl());
        assertEquals(FilteredUrl.FilterType.ALLOWED, added.getFilterType());
        // After the rule is added, the login returns to the child's screen.
        assertEquals(ChildLogedInActivity.class, next(login).getClass());
    }

    @Test
    public void loginReasonOpensTheLoginAndARedirectIsOffered() {
        // With the LOGIN reason and a null redirect, the request button leads to the login
        // overview instead of an unblock request.
        Activity details = tapNotification("games.example", ValidationReason.LOGIN, null);
        assertEquals(details.getString(R.string.block_reason_login), text(details, R.id.headerText));
        assertEquals(details.getString(R.string.block_description_login), text(details, R.id.description));
        details.findViewById(R.id.btnRequest).performClick();
        assertEquals(LoginOverviewActivity.class, next(details).getClass());

        // For API_OVERRULE with a redirect, the request button is hidden but keeps its space
        // (INVISIBLE), and the redirect link opens the URL with ACTION_VIEW.
        details = tapNotification("video.example", ValidationReason.API_OVERRULE, "https://safe.example");
        assertEquals(View.INVISIBLE, details.findViewById(R.id.btnRequest).getVisibility());
        assertEquals("https://safe.example", text(details, R.id.redirect_link));
        details.findViewById(R.id.redirect_link).performClick();
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://safe.example", view.getDataString());
    }

    /** Posts the block notification as the VPN service does and opens it as the user would. */
    private Activity tapNotification(String url, ValidationReason reason, String redirect) {
        // createAndShowBlockingNotification must return true here, or no notification would be
        // found under id 9999.
        assertTrue(NotificationHelper.createAndShowBlockingNotification(app, url, reason, redirect));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The content intent is a PendingIntent; its shadow gives the saved Intent, which is then
        // followed as if the notification had been tapped.
        Intent tapped = shadowOf(shadowOf(nm).getNotification(9999).contentIntent).getSavedIntent();
        return TestSupport.follow(tapped);
    }
}
