/*
 * Lets a user create a new adult or child profile, or edit an existing one chosen by a database id
 * in the starting intent, and returns the profile to the caller. onCreate builds the form and, for
 * edits, loads the stored profile into it. The age spinner's listener writes age-dependent filter
 * flags into the in-memory profile. Sub-screens for big portals, filter rules and standard filters
 * are opened for result with combined request codes, and onActivityResult merges their answers,
 * writing them to the database at once only when editing. save validates the form, updates or
 * inserts the profile, then calls the overridden finish, which hands the profile back as the
 * result.
 */
package ralvivex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import ralvivex.android.AgeSpinnerAdapter;
import ralvivex.android.JusprogApplication;
import ralvivex.android.R;
import ralvivex.android.SecurityQSpinnerAdapter;
import ralvivex.android.ToolBarItemListener;
import ralvivex.android.data.model.BigPortalEntry;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.utils.Utility;

public class CreateProfileActivity extends BaseActivity {
    private EditText nameField, passwordField1, passwordField2;
    private Spinner ageSpinner, secQSpinner;
    private EditText securityQCustom, securityQAnswer;
    private Switch securityQSwitch;
    private String[] securityQs;
    private ImageButton passwordEyeButton;
    private TextView backTxtViewBtn;
    private View buttonsLayout;
    /**
     * When true, the next age-spinner selection callback is swallowed and the flag reset. It
     * starts true and is cleared in onCreate for new profiles only. On edits, the first callback
     * follows the stored age being selected, and skipping it keeps the profile's stored filter
     * flags from being overwritten with that age's defaults.
     */
    boolean ignoreSpinnerListener = true;
    /**
     * Database id of the profile being edited; stays 0 for a new profile, and save uses it to
     * choose between update and insert.
     */
    private long ProfileID;
    /**
     * Set by save when the first child profile is inserted; finish then adds show_parent_notice to
     * the result.
     */
    private boolean showParentNotice = false;
    private Integer easytextid;

    public static final String EXTRA_BLOCKED_APPS = "blocked_apps";
    public static final String EXTRA_RULES = "rules";
    public static final String EXTRA_PORTALS = "portals";
    public static final String EXTRA_SUPPORT_PWD_USED = "support_pwd_used";
    public static final String EXTRA_PROFILE_ID = "dbID";
    public static final String EXTRA_TYPE = "type";

    /**
     * Request codes are the sum of a mode base and a screen offset, so each pair is distinct:
     * NEW_PROFIL + BIG_PORTAL gives 1400 and UPDATE_PROFIL + FILTER_RULE gives 2800.
     */
    private static final int STANDARD_FILTER = 200;
    private static final int FILTER_RULE = 800;
    private static final int BIG_PORTAL = 400;

    private static final int NEW_PROFIL = 1000;
    private static final int UPDATE_PROFIL = 2000;

    /**
     * Step counter for next(): 1 opens big portals, 2 opens filter rules, 3 saves.
     */
    private int childProgress = 1;
    private boolean isNewProfile;

    /**
     * Working copy that the form and sub-screen results write into; it is replaced by the database
     * copy when editing and handed back in finish.
     */
    private UserProfile profile = new UserProfile();
    private List<FilteredUrl> rules = null;
    /**
     * Type taken from the start intent; onNothingSelected and save fall back to it.
     */
    private ProfileType Type;

    private ImageButton filterRulesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent startIntent = getIntent();
        // Edit mode is decided by the presence of the id extra alone, whatever its value.
        isNewProfile = !(startIntent.hasExtra(EXTRA_PROFILE_ID));
        if(isNewProfile) {
            // For a new profile the first selection callback must run, so the default 12+ age
            // writes its flags into the profile.
            ignoreSpinnerListener = false;
        }

        setContentView(R.layout.activity_create_profile);
        // The type extra is stored in both the field and the working profile before setUpProfile
        // may replace the profile with the stored one.
        ProfileType type = (ProfileType) startIntent.getSerializableExtra(EXTRA_TYPE);
        Type = type;
        profile.setType(type);
        profile.setLoggedIn(false);

        String[] ageNames = getResources().getStringArray(R.array.AgesArray);
        this.securityQs = getResources().getStringArray(R.array.SecurityQuestions);

        nameField = findViewById(R.id.editName);
        passwordField1 = findViewById(R.id.editPassword1);
        passwordField2 = findViewById(R.id.editPassword2);
        securityQCustom = findViewById(R.id.securityQuestionCustom);
        securityQAnswer = findViewById(R.id.securityQuestionAnswer);
        securityQSwitch = findViewById(R.id.securityQuestionSwitch);
        ageSpinner = findViewById(R.id.spinner);
        secQSpinner = findViewById(R.id.securityQuestionSpinner);
        passwordEyeButton = findViewById(R.id.imageButtonEye3);
        backTxtViewBtn = findViewById(R.id.back);
        buttonsLayout = findViewById(R.id.btnLayout);
        filterRulesButton = findViewById(R.id.btn_startRulesActivity);
        final Button okButton = findViewById(R.id.btnSave);

        View passingSnackView = findViewById(R.id.include);

        Toolbar toolbar = findViewById(R.id.create_profile_toolbar);
        // The subtitle names the logged-in session user, so a session profile must exist when this
        // screen opens.
        toolbar.setSubtitle(getString(R.string.logged_in_as, UserSession.getInstance().getUserProfile().getName()));

        // Adults get the parent help text and keep the security-question fields but hide the
        // included snackbar anchor view; children get the child help text and all
        // security-question views are hidden.
        if (this.Type == ProfileType.Adult) {
            easytextid = R.string.et_parent_account;
            toolbar.setTitle(R.string.create_adult_profile);
            passingSnackView.setVisibility(View.GONE);
        } else {
            easytextid = R.string.et_child_profile;
            toolbar.setTitle(R.string.create_child_profile);
            findViewById(R.id.textView13).setVisibility(View.GONE);
            securityQCustom.setVisibility(View.GONE);
            securityQAnswer.setVisibility(View.GONE);
            secQSpinner.setVisibility(View.GONE);
            securityQSwitch.setVisibility(View.GONE);
        }
        // With a paired manager the name and age are locked, and the password fields, eye button
        // and bottom buttons are hidden.
        if (JusprogApplication.getInstance().jpManager.isJPMManagerPaired())
        {
            nameField.setEnabled(false);
            passwordField1.setVisibility(View.GONE);
            passwordField2.setVisibility(View.GONE);
            ageSpinner.setEnabled(false);
            passwordEyeButton.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
        }

        /***************************************** Spinner*****************************************/

        AgeSpinnerAdapter spinnerAdapter1 = new AgeSpinnerAdapter(this, R.layout.spinner_custom, ageNames);
        spinnerAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(spinnerAdapter1);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Consumes the one skipped callback described at the field.
                if (ignoreSpinnerListener) {
                    ignoreSpinnerListener = false;
                    return;
                }

                // The spinner position indexes UserProfile.AgeLevel.ages, so the adapter's entries
                // must line up with that array.
                int age = UserProfile.AgeLevel.ages[position];
                profile.setAgeLevel(age);

                Log.d("ageSpinner", "Selected age: " + age);

                // Each age sets the same three flags. For example, FROM_SIX turns on OTF checking
                // and block-if-no-decision, while FROM_TWELVE keeps OTF checking but stops
                // blocking undecided pages. Only FREE disables the filter rules button. An age not
                // listed leaves the flags unchanged.
                switch (age) {
                    case UserProfile.AgeLevel.FREE:
                        filterRulesButton.setEnabled(false);
                        profile.setOTFCheckEnabled(false);
                        profile.setBlockIfNoDecision(false);
                        profile.setAgeXmlEnabled(true);
                        break;
                    case UserProfile.AgeLevel.FROM_ZERO:
                        filterRulesButton.setEnabled(true);
                        profile.setOTFCheckEnabled(false);
                        profile.setBlockIfNoDecision(true);
                        profile.setAgeXmlEnabled(true);
                        break;
                    case UserProfile.AgeLevel.FROM_SIX:
                        filterRulesButton.setEnabled(true);
                        profile.setOTFCheckEnabled(true);
                        profile.setBlockIfNoDecision(true);
                        profile.setAgeXmlEnabled(true);
                        break;
                    case UserProfile.AgeLevel.FROM_TWELVE:
                        filterRulesButton.setEnabled(true);
                        profile.setOTFCheckEnabled(true);
                        profile.setBlockIfNoDecision(false);
                        profile.setAgeXmlEnabled(true);
                        break;
                    case UserProfile.AgeLevel.FROM_SIXTEEN:
                        filterRulesButton.setEnabled(true);
                        profile.setOTFCheckEnabled(false);
                        profile.setBlockIfNoDecision(false);
                        profile.setAgeXmlEnabled(true);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (ignoreSpinnerListener) {
                    ignoreSpinnerListener = false;
                    return;
                }
                // With nothing selected the age defaults by type: FREE for adults and FROM_TWELVE
                // for children.
                switch (Type) {
                    case Adult:
                        profile.setAgeLevel(UserProfile.AgeLevel.FREE);
                        break;
                    case Child:
                        profile.setAgeLevel(UserProfile.AgeLevel.FROM_TWELVE);
                        break;
                }
            }
        });

        /***************************************** Switch *****************************************/
        securityQSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                securityQCustom.setVisibility(View.VISIBLE);
                secQSpinner.setVisibility(View.GONE);
            } else {
                securityQCustom.setVisibility(View.GONE);
                secQSpinner.setVisibility(View.VISIBLE);
            }
        });

        /***************************************** Spinner*****************************************/
        SecurityQSpinnerAdapter spinnerAdapter2 = new SecurityQSpinnerAdapter(this, R.layout.spinner_custom, securityQs);
        spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secQSpinner.setAdapter(spinnerAdapter2);

        /**************************************** Profile Setup ***********************************/

        if (isNewProfile) {
            // Selecting 12+ here reaches the listener, which is not suppressed for new profiles,
            // so the 12+ flags are applied.
            setDefaultAgeSpinner();

        } else {
            // If the extra holds -1, setUpProfile returns without loading and ProfileID becomes
            // -1, so save later takes the insert branch.
            long id = startIntent.getLongExtra(EXTRA_PROFILE_ID, -1);
            setUpProfile(id);
            ProfileID = id;

            // set a context delete profile menu
            if (!JusprogApplication.getInstance().jpManager.isJPMManagerPaired()) {
                toolbar.inflateMenu(R.menu.context_menu);
                toolbar.setOnMenuItemClickListener(ToolBarItemListener.Delete(this, profile));
            }
            if (this.Type == ProfileType.Child) {
                toolbar.setTitle(R.string.edit_child_profile);
            } else {
                toolbar.setTitle(R.string.edit_adult_profile);
            }

            // On edits the first password field hints at changing the password, since blank
            // passwords keep the stored one.
            passwordField1.setHint(R.string.paswordChange);
        }

        backTxtViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls Activity.finish directly, bypassing the override, so no result is set and
                // the caller gets the default cancelled result.
                CreateProfileActivity.super.finish();
            }
        });

        passwordEyeButton.setOnClickListener(view -> {
            EditText mText1 = findViewById(R.id.editPassword1);
            EditText mText2 = findViewById(R.id.editPassword2);
            // Toggles both fields together between hidden and visible password input, based only
            // on the first field's current type, and swaps the eye icon to match.
            if (mText1.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                mText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                ((ImageButton) view).setImageResource(R.drawable.ic_visibility_black_24dp);
            } else {
                mText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ((ImageButton) view).setImageResource(R.drawable.ic_visibility_off_black_24dp);
            }
        });

        ImageView help_button = findViewById(R.id.btn_easyread);
        help_button.setOnClickListener(v -> {
            EasyreadBottomsheetFragment easyreadfragment = EasyreadBottomsheetFragment
                    .newInstance(easytextid);
            easyreadfragment.show(getSupportFragmentManager(), "EasyReadBottomDialog");
        });
        // When the intent reports that a support password was used, a snackbar asks for a new
        // password.
        if (startIntent.getBooleanExtra(EXTRA_SUPPORT_PWD_USED, false)) {
            Snackbar.make(passingSnackView, R.string.set_new_password, Snackbar.LENGTH_LONG)
                    .setDuration(2000)
                    .setAction("Action", null)
                    .show();
        }

        // Reset here so a result carries the parent notice only after a save in this screen
        // inserts the first child profile.
        showParentNotice = false;

    }

    /**
     * Replaces the working profile with the stored one for id and fills the form from it; an id of
     * -1 only logs and returns, leaving the form empty.
     */
    private void setUpProfile(long id) {

        if (id != -1) {
            profile = ProfilesDBHelper.getInstance(this).getData(id);

        } else {
            Log.d("ERR", "DB id was -1");
            return;
        }

        nameField.setText(profile.getName());
        // Selects the spinner entry whose age equals the stored level, without animation; with no
        // match the spinner stays on its current entry.
        for (int i = 0; i < UserProfile.AgeLevel.ages.length; i++) {
            if (UserProfile.AgeLevel.ages[i] == profile.getAgeLevel()) {
                ageSpinner.setSelection(i, false);
                break;
            }
        }

        // For adults, a preset question that matches the stored text exactly is selected in the
        // spinner. Non-empty text that matches no preset turns the switch on and fills the custom
        // field. An empty question keeps the spinner and hides the custom field.
        if (profile.getType().equals(ProfileType.Adult)) {
            boolean notFound = true;
            for (int i = 0; i < securityQs.length; i++) {
                if (profile.getPasswordResetQuestion().equals(securityQs[i])) {
                    secQSpinner.setSelection(i, false);
                    notFound = false;
                    break;
                }
            }
            if (notFound && !profile.getPasswordResetQuestion().isEmpty()) // set default custom security question
            {
                securityQSwitch.setChecked(true);
                securityQCustom.setText(profile.getPasswordResetQuestion());
            } else {
                securityQCustom.setVisibility(View.GONE);
            }

            securityQAnswer.setText(profile.getPasswordResetAnswer());
        }
    }

    /**
     * Selects the first FROM_TWELVE entry in AgeLevel.ages, without animation.
     */
    private void setDefaultAgeSpinner() {
        // set default age 12+
        for (int i = 0; i < UserProfile.AgeLevel.ages.length; i++) {
            if (UserProfile.AgeLevel.ages[i] == UserProfile.AgeLevel.FROM_TWELVE) {
                ageSpinner.setSelection(i, false);
                break;
            }
        }
    }

    /**
     * Returns the working profile as RESULT_OK, adding show_parent_notice only after a first child
     * profile was inserted. The working profile is replaced by an empty one after super.finish so
     * it is not reused. close, onBackPressed and the back text skip this override and set no
     * result.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();

        intent.putExtra("passed_item", profile);
        if (showParentNotice)
            intent.putExtra("show_parent_notice", true);


        setResult(Activity.RESULT_OK, intent);

        super.finish();
        profile = new UserProfile();

    }

    @Override
    public void onBackPressed() {
        // Back goes through close, so leaving with back never returns a profile.
        close(null);
    }

    public void close(View view) {
        super.finish();
    }


    // steps through big portals, filter rules and finally saving
    public void next(View view) {
            // The post-increment switches on the old value. Case 3 resets the counter after the
            // increment took it to 4, so every later press saves again.
            switch (childProgress++) {
                case 1:
                    startBigPortalsActivity(view);
                    break;

                case 2:
                    startFilterRulesActivity(view);
                    ((Button) view).setText(R.string.BtnSave);
                    break;
                case 3:
                    childProgress = 3;
                    save(view);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + childProgress);
            }
    }

   /**
    * Runs only when checkFormValidity passes. finish is called only when the database update
    * succeeds or the insert returns an id other than -1, so on failure the screen stays open.
    */
   public void save(View view) {
        boolean validForm = checkFormValidity(view);
        if (!validForm) return;

        profile.setName(nameField.getText().toString());

        // The security question and answer are stored for adults only; the custom text is used
        // when the switch is on.
        if (profile.getType().equals(ProfileType.Adult)) {
            String question;

            if (securityQSwitch.isChecked())
                question = securityQCustom.getText().toString();
            else
                question = secQSpinner.getSelectedItem().toString();

            String answer = securityQAnswer.getText().toString();

            profile.setPasswordResetQuestion(question);
            profile.setPasswordResetAnswer(answer);
        }

        String password;
        // A new password is hashed with bcrypt and the plain password cleared only when both
        // fields are filled, so blank fields on an edit keep the stored password. Validation has
        // already checked that the two fields match.
        if (!passwordField1.getText().toString().equals("") && !passwordField2.getText().toString().equals("")) {
            password = Utility.bcrypt(passwordField1.getText().toString());
            profile.setPasswordBc(password);
            profile.setPassword(null);
        }

        // set bigportals
        if( profile.getBigPortals().isEmpty() ) {
            List<BigPortalEntry> bigPortals = Utility.getBigPortals(profile.getAgeLevel());
            profile.setBigPortals(bigPortals);
        }

        // A positive ProfileID means edit mode with a loaded profile, so the id is written back
        // before updating.
        if (ProfileID > 0) {
            profile.setId(ProfileID);
            if (ProfilesDBHelper.getInstance(this).updateProfile(profile))
                finish();
        } else {
            // Checked before the insert, so it tells whether this will be the first child profile.
            boolean profileExisted = ProfilesDBHelper.getInstance(this).checkChildProfileExists();
            ProfileType type = profile.getType();
            // For new profiles the type comes from the intent; the field is the fallback when the
            // profile's type is null.
            if (type == null)
                type = this.Type;
            if (type != null && type.equals(ProfileType.Child) && !profileExisted) {
                showParentNotice = true;
                // Clearing this static flag lets the parent notice be shown for the new first
                // child.
                UserSession.parentNoticeShown = false;
            }

            long insertID = ProfilesDBHelper.getInstance(this).insertProfile(profile);
            if (insertID != -1) {
                profile.setId(insertID);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Log.d("Result ProfileActivity", "Profile update " + requestCode);
                // Both lists are read for every code; each case uses only the one its screen
                // returns.
                ArrayList<FilteredUrl> rules = data.getParcelableArrayListExtra(EXTRA_RULES);
                ArrayList<BigPortalEntry> portals = data.getParcelableArrayListExtra(EXTRA_PORTALS);

                switch (requestCode) {
                    case NEW_PROFIL + STANDARD_FILTER: {
                        // new profile
                        UserProfile profile = data.getParcelableExtra("profile");
                        this.profile.setAgeXmlEnabled(profile.isAgeXmlEnabled());
                        this.profile.setOTFCheckEnabled(profile.isOTFCheckEnabled());
                        this.profile.setBlockIfNoDecision(profile.isBlockIfNoDecision());
                        this.profile.setBlockedAppMap(profile.getBlockedAppEntriesMap());
                        break;
                    }
                    case NEW_PROFIL + BIG_PORTAL: {
                        // new profile
                        this.profile.setBigPortals(portals);
                        break;
                    }
                    case NEW_PROFIL + FILTER_RULE: {
                        // new profile
                        this.profile.setFilteredUrls(rules);
                        break;
                    }
                    case UPDATE_PROFIL + STANDARD_FILTER: {
                        // edit profile
                        ProfilesDBHelper dbHelper = ProfilesDBHelper.getInstance(this);
                        UserProfile profile = data.getParcelableExtra("profile");
                        this.profile.setAgeXmlEnabled(profile.isAgeXmlEnabled());
                        this.profile.setOTFCheckEnabled(profile.isOTFCheckEnabled());
                        this.profile.setBlockIfNoDecision(profile.isBlockIfNoDecision());
                        this.profile.setBlockedAppMap(profile.getBlockedAppEntriesMap());
                        // For an existing profile, the blocked apps and the three flags are
                        // persisted immediately.
                        dbHelper.insertProfileBlockedApps(this.profile.getId(), profile.getBlockedAppEntriesMap());
                        dbHelper.setSettingBooleans(this.profile.getId(), this.profile.isAgeXmlEnabled(), this.profile.isOTFCheckEnabled(), this.profile.isBlockIfNoDecision());
                        break;
                    }
                    case UPDATE_PROFIL + BIG_PORTAL: {
                        ProfilesDBHelper dbHelper = ProfilesDBHelper.getInstance(this);
                        // Here profile refers to the field, whose id is the edited profile's id.
                        dbHelper.insertProfileBigportals(profile.getId(), portals);
                        this.profile.setBigPortals(portals);
                        break;
                    }
                    case UPDATE_PROFIL + FILTER_RULE: {
                        ProfilesDBHelper dbHelper = ProfilesDBHelper.getInstance(this);
                        dbHelper.insertProfileFilteredUrls(profile.getId(), rules);
                        this.profile.setFilteredUrls(rules);
                        break;
                    }
                }
            }
        }
    }

    public void startFilterRulesActivity(View view) {
        Intent intent = new Intent(this, FilterRulesActivity.class);

        int requestCode;
        // A working profile still at ID_EMPTY selects the NEW_PROFIL code, otherwise
        // UPDATE_PROFIL, which tells onActivityResult whether to write to the database.
        if (profile.getId() == UserProfile.ID_EMPTY) //if its a new Profile
        {
            requestCode = NEW_PROFIL + FILTER_RULE;
        } else {
            requestCode = UPDATE_PROFIL + FILTER_RULE;
        }
        // The typed name is copied in first, so the sub-screen sees the current name in the passed
        // profile.
        profile.setName(nameField.getText().toString());
        intent.putExtra("profile", profile);

        startActivityForResult(intent, requestCode);
    }


    public void startBigPortalsActivity(View view) {
        // Big portals are edited in the same FilterRulesActivity, switched by the bigportal extra;
        // the request code still differs from the filter-rules one.
        Intent intent = new Intent(this, FilterRulesActivity.class);

        int requestCode;
        if (profile.getId() == UserProfile.ID_EMPTY) //if its a new Profile
        {
            requestCode = NEW_PROFIL + BIG_PORTAL;
        } else {
            requestCode = UPDATE_PROFIL + BIG_PORTAL;
        }

        profile.setName(nameField.getText().toString());
        intent.putExtra("profile", profile);
        intent.putExtra("bigportal", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Follows the same pattern as the two starters above, for the standard filter screen; its
     * result carries a whole profile whose flags and blocked apps are merged.
     */
    public void startStandardFilterActivty(View view) {
        Intent intent = new Intent(this, StandardFilterActivity.class);
        int requestCode;


        if (profile.getId() == UserProfile.ID_EMPTY) //if its a new Profile
        {
            requestCode = NEW_PROFIL + STANDARD_FILTER;
        } else {
            requestCode = UPDATE_PROFIL + STANDARD_FILTER;
        }

        profile.setName(nameField.getText().toString());
        intent.putExtra("profile", profile);

        startActivityForResult(intent, requestCode);
    }

    /**
     * Basic checks run in a fixed order, and the first failure stops the chain: name, then both
     * passwords (new profiles only), then that the passwords match, then the adult-only rules.
     * Blank passwords on an edit equal each other and pass.
     */
    private Boolean checkFormValidity(View view) {
        boolean validForm = true;
        String errorMessage = null;
        boolean noMatch = false;
        boolean invalidPassword = false;

        if (nameField.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.profile_save_err_name);
            validForm = false;
        } else if (isNewProfile && passwordField1.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.profile_save_err_password);
            validForm = false;
        } else if (isNewProfile && passwordField2.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.profile_save_err_password2);
            validForm = false;
        } else if (!passwordField1.getText().toString().equals(passwordField2.getText().toString())) {
            noMatch = true;
            validForm = false;
        } else if (profile.getType().equals(ProfileType.Adult)) {
            // An adult password of 1 to 4 characters is rejected; an empty one passes this check.
            if (!passwordField1.getText().toString().isEmpty() && passwordField1.getText().toString().length() < 5) {
                invalidPassword = true;
                validForm = false;
            }
            // These run even when the length check failed, so more than one adult problem can be
            // flagged at once.
            if (securityQSwitch.isChecked() && securityQCustom.getText().toString().isEmpty()) {
                errorMessage = getString(R.string.profile_save_err_secQCust);
                validForm = false;
            } else if (securityQAnswer.getText().toString().isEmpty()) {
                errorMessage = getString(R.string.profile_save_err_secA);
                validForm = false;
            }
        }

        // Only one snackbar shows, and errorMessage takes priority: an adult with a 3-character
        // password and an empty answer sees the answer error, not the password-length one.
        if (errorMessage != null) {
            Snackbar.make(view, getString(R.string.profile_save_err_message) + errorMessage, Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show();
        } else if (invalidPassword) {
            Snackbar.make(view, getString(R.string.invalid_password), Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show();
        } else if (noMatch) {
            Snackbar.make(view, getString(R.string.nonmatch_password), Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show();
        }
        return validForm;
    }

}
