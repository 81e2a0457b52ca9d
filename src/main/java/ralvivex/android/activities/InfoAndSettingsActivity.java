/*
 * Builds the info and settings screen: a version label, a tappable help link, three buttons that
 * open text dialogs, two language switches and an easy-read button. Each language switch stores
 * the chosen language and sets the parent-notice override on UserSession. It then restarts the app
 * process with ProcessPhoenix into a start screen picked by the signed-in profile type: adults go
 * to profile management, and every other profile is logged out and sent to the login overview.
 */
package ralvivex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;

import ralvivex.android.R;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.utils.LogInOutUtil;
import ralvivex.android.utils.TextDialog;
import ralvivex.android.utils.Utility;

public class InfoAndSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_settings);
        final TextView versionNumber = findViewById(R.id.version_number);

        // The version text is a fixed literal, not read from the package info.
        versionNumber.setText("1.3.5");

        TextView helpLink = findViewById(R.id.helpLink);
        // Without this movement method, the anchors that Html.fromHtml parses below would show but
        // not react to taps.
        helpLink.setMovementMethod(LinkMovementMethod.getInstance());
        helpLink.setText(Html.fromHtml(getString(R.string.link_help)));


        final Button termsBtn = findViewById(R.id.link_terms);
        termsBtn.setOnClickListener((View view) -> {
            // The three dialogs differ only in their text, title and easy-read resources, the
            // boolean flag and the drawable; only the imprint passes a drawable, and the others
            // pass null.
            TextDialog.showTextDialog(this, R.string.terms_of_condition_text, R.string.terms_conditions, false, R.string.et_terms, null);
        });

        final Button privacyPoliceBtn = findViewById(R.id.link_privacy);
        privacyPoliceBtn.setOnClickListener((View view) -> {
            TextDialog.showTextDialog(this, R.string.privacy_police_text, R.string.terms_privacy_police, true, R.string.et_privacy, null);
        });

        final Button imprintBtn = findViewById(R.id.link_imprint);
        imprintBtn.setOnClickListener((View view) -> {
            TextDialog.showTextDialog(this, R.string.imprint_text, R.string.imprint, false, R.string.et_info, R.drawable.imprint_logo);
        });

        final Button langCodeGerman = findViewById(R.id.LangSwitchGerman);
        langCodeGerman.setOnClickListener((View view) -> {
            Utility.switchLang("de");
            UserSession.overrideParentNotice = true;
            Intent intent;
            // getType() is called on the session profile directly, so a profile must be signed in
            // when the button is tapped.
            if (UserSession.getInstance().getUserProfile().getType().equals(ProfileType.Adult)) {
                intent = new Intent(InfoAndSettingsActivity.this, ManageProfilesActivity.class);
                intent.putExtra("override-parent-notice", true);
            } else {
                // Only non-adult profiles are logged out; the adult path keeps the session and
                // passes the override flag as an intent extra instead.
                LogInOutUtil.logOut(this, false);
                intent = new Intent(InfoAndSettingsActivity.this, LoginOverviewActivity.class);
            }
            // triggerRebirth ends the current process and starts a new one with this intent, so
            // the app comes back up on the chosen screen.
            ProcessPhoenix.triggerRebirth(this,intent);

        });

        final Button langCodeEnglish = findViewById(R.id.LangSwitchEnglish);
        langCodeEnglish.setOnClickListener((View view) -> {
            // Same flow as the German button with only the language code changed; a change to one
            // handler needs the same change in the other.
            Utility.switchLang("en");
            UserSession.overrideParentNotice = true;
            Intent intent;
            if (UserSession.getInstance().getUserProfile().getType().equals(ProfileType.Adult)) {
                intent = new Intent(InfoAndSettingsActivity.this, ManageProfilesActivity.class);
                intent.putExtra("override-parent-notice", true);
            } else {
                LogInOutUtil.logOut(this, false);
                intent = new Intent(InfoAndSettingsActivity.this, LoginOverviewActivity.class);
            }
            ProcessPhoenix.triggerRebirth(this, intent);
        });

        ImageView btn_easyread = findViewById(R.id.btn_easyread);
        btn_easyread.setOnClickListener((View view) -> {
            EasyreadBottomsheetFragment.newInstance(R.string.et_info_settings)
                    .show(getSupportFragmentManager(), "EasyReadBottomDialog");
        });
    }
}
