/*
 * Shows and edits a profile's standard filter settings: three fixed switches plus one switch per
 * blocked app, built at runtime. onCreate reads the profile passed in the intent, sets every
 * switch from it and disables them all when the JP manager reports it is paired. onBackPressed
 * copies the switch states back into the profile and hands it to the caller as the activity
 * result.
 */
package ralvivex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.data.model.BlockedApp;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.utils.BlockedAppsUtil;

public class StandardFilterActivity extends BaseActivity {

    private static final String TAG = "StandardFilterActivity";

    /**
     * Key for the profile in both the incoming intent and the result intent.
     */
    static final String EXTRA_PROFILE = "profile";

    UserProfile profile;

    Switch switch_agede, switch_otf, switch_unknownPages;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard_filter);

        switch_agede          = findViewById(R.id.switch_agede);
        switch_otf            = findViewById(R.id.switch_otf);
        switch_unknownPages   = findViewById(R.id.switch_unknown_pages);

        Intent intent = getIntent();
        profile = intent.getParcelableExtra(EXTRA_PROFILE);

        Toolbar toolBar = findViewById(R.id.toolbar_standard_filter);
        // The subtitle names the logged-in session user, while the text below names the profile
        // being edited.
        toolBar.setSubtitle(getString(R.string.logged_in_as, UserSession.getInstance().getUserProfile().getName()));

        TextView textView = findViewById(R.id.textView_profileEditing);
        textView.setText(getString(R.string.settingOnProfile, profile.getName()));

        //set initial state
        switch_agede.setChecked(profile.isAgeXmlEnabled());
        switch_otf.setChecked(profile.isOTFCheckEnabled());
        switch_unknownPages.setChecked(profile.isBlockIfNoDecision());

        // When paired, the switches still show the stored values but cannot be changed.
        if (JusprogApplication.getInstance().jpManager.isJPMManagerPaired()) {
            switch_agede.setEnabled(false);
            switch_otf.setEnabled(false);
            switch_unknownPages.setEnabled(false);
        }

        LinearLayout appBlockLayout = findViewById(R.id.blocked_apps_layout);
        // Descriptions are matched to blocked apps by index, so the array needs at least as many
        // entries as getBlockedApps returns.
        String[] descriptions  = getResources().getStringArray(R.array.blocked_app_descriptions);

        ArrayList<BlockedApp> blockedApps = BlockedAppsUtil.getBlockedApps(this);
        for (int i = 0; i < blockedApps.size(); ++i) {
            BlockedApp blockedApp = blockedApps.get(i);
            // The generated id is stored on the BlockedApp so onBackPressed can find this switch
            // again.
            int viewId = View.generateViewId();
            blockedApp.setIdSwitch(viewId);

            Switch switchBtn = new Switch(this);
            switchBtn.setId(blockedApp.getIdSwitch());
            switchBtn.setText(descriptions[i]);
            // getDimension returns pixels, hence the COMPLEX_UNIT_PX unit; the padding of 20 is
            // also in pixels.
            switchBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.standard_text_size));
            int padding = 20;
            switchBtn.setPadding(0, padding, 0, padding);

            boolean blockAppEnabled = profile.isBlockAppEnabled(blockedApp.getname());
            switchBtn.setChecked(blockAppEnabled);

            if (JusprogApplication.getInstance().jpManager.isJPMManagerPaired()) {
                switchBtn.setEnabled(false);
            }

            appBlockLayout.addView(switchBtn);
        }

        // Open easy read bottom fragment
        ImageView easyRead = findViewById(R.id.btn_easyread);
        easyRead.setOnClickListener(v -> {
            EasyreadBottomsheetFragment bottomSheetDialog;
            bottomSheetDialog = EasyreadBottomsheetFragment.newInstance(R.string.et_standar_filters);
            bottomSheetDialog.show(getSupportFragmentManager(), "EasyReadBottomDialog");
        });
    }

    @Override
    public void onBackPressed() {
        // Disabled switches keep their initial state, so writing them back leaves those values
        // unchanged.
        profile.setAgeXmlEnabled(switch_agede.isChecked());
        profile.setOTFCheckEnabled(switch_otf.isChecked());
        profile.setBlockIfNoDecision(switch_unknownPages.isChecked());

        ArrayList<BlockedApp> blockedApps = BlockedAppsUtil.getBlockedApps(this);
        // Each switch is found by the id the BlockedApp reports; findViewById locates it only if
        // that id matches the one assigned in onCreate.
        for (BlockedApp blockedApp : blockedApps) {
            Switch sw = findViewById(blockedApp.getIdSwitch());
            profile.setBlockAppEnabled(blockedApp.getname(), sw.isChecked());
        }

        // The caller receives the updated profile under EXTRA_PROFILE with RESULT_OK;
        // super.finish() is called instead of the default back handling.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_PROFILE, profile);
        setResult(RESULT_OK, resultIntent);
        super.finish(); // return to caller activity
    }

}
