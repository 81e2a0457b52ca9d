/*
 * Wizard page that creates a parent (Adult) or child profile from a form and stores it through
 * ProfilesDBHelper. The profile type arrives as an enum ordinal in the arguments. It decides
 * whether an included layout section is hidden, which easy-read text is used, and whether the
 * security-question fields are validated and saved. On save, the form is validated unless the
 * entered credentials match the built-in default parent tester. The profile is then built,
 * inserted and passed to UserSession.validate. For the tester, a default child tester is also
 * inserted before NextPage is called.
 */
package ralvivex.android.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import ralvivex.android.AgeSpinnerAdapter;
import ralvivex.android.R;
import ralvivex.android.SecurityQSpinnerAdapter;
import ralvivex.android.WizardProgress;
import ralvivex.android.activities.WizardActivity;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.utils.Utility;

public class CreateProfileFragment extends WizardFragment {

    /**
     * Value that insertProfile returns on failure; any other value is used as the new row id.
     */
    private static final int DB_ERROR = -1;

    /**
     * Compared in isDefaultTestParent against the MD5 of the typed password.
     */
    private static final String DEFAULT_PARENT_PW_HASH = "40dc5c9b4ac6b3f1dd8b38fb58c2eea1";
    public static final String DEFAULT_PARENT_NAME = "DefaultParentTester";

    private Integer easytextid;

    /**
     * Stored as the child tester's password as given, through setPassword rather than the bcrypt
     * setter that save uses for typed passwords.
     */
    private static final String DEFAULT_CHILD_PW_HASH = "e36e3b6702163752836a6b8934fc9578";
    private static final String DEFAULT_CHILD_NAME = "DefaultChildTester";

    private Switch  securityQSwitch;
    private Spinner secQSpinner;
    private EditText nameField;
    private EditText passwordField1;
    private EditText passwordField2;
    private EditText securityQCustom;
    private EditText securityQAnswer;
    private Spinner ageSpinner;


    /**
     * Set in onCreate from the "param2" ordinal. onCreateView, save and checkFormValidity all
     * branch on it.
     */
    private ProfileType Type;

    /**
     * The profile built by the latest save that passed validation; each such save replaces it.
     */
    private UserProfile profile;

    public static CreateProfileFragment newInstance(ProfileType profiletype) {
        CreateProfileFragment fragment = new CreateProfileFragment();
        Bundle args = new Bundle();
        // The type is stored as its ordinal and rebuilt in onCreate with ProfileType.values(), so
        // both sides rely on the same enum order.
        args.putInt("param2", profiletype.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            setNextPageCallback((WizardProgress)getArguments().getSerializable("param1"));
            Type = ProfileType.values()[getArguments().getInt("param2")];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.activity_create_profile, container, false);
        Toolbar toolbar = view.findViewById(R.id.create_profile_toolbar);
        toolbar.setTitle(R.string.title_activity_create_profile);
        String[] ages = getResources().getStringArray(R.array.AgesArray);

        nameField = view.findViewById(R.id.editName);
        passwordField1 = view.findViewById(R.id.editPassword1);
        passwordField2 = view.findViewById(R.id.editPassword2);
        ageSpinner = view.findViewById(R.id.spinner);
        secQSpinner = view.findViewById(R.id.securityQuestionSpinner);
        securityQSwitch = view.findViewById(R.id.securityQuestionSwitch);
        securityQCustom = view.findViewById(R.id.securityQuestionCustom);
        securityQAnswer = view.findViewById(R.id.securityQuestionAnswer);

        RelativeLayout relativeLayout = view.findViewById(R.id.btnLayout);
        // setPadding takes raw pixels, so the 120 bottom padding is not scaled by screen density.
        relativeLayout.setPadding(0, 0, 0, 120);

        Button button = view.findViewById(R.id.btnSave);
        button.setOnClickListener(this::save);
        Button cancelButton = view.findViewById(R.id.btnCancel);
        // Cancel is disabled and removed inside the wizard; the back text view below provides the
        // in-page way back through StepBack.
        cancelButton.setClickable(false);
        cancelButton.setVisibility(View.GONE);

        if (getArguments() != null) {
            WizardProgress nextPageCallback =(WizardProgress)getArguments().getSerializable("param1");
            if(nextPageCallback==null)
            {   Log.d("onCreateFragment", "on click next was null");
            }
            setNextPageCallback(nextPageCallback);
        }

        View include = view.findViewById(R.id.include);
        // Adult profiles hide the included section and use the parent-account easy-read text.
        // Every other type keeps the section and gets the child-profile text.
        if (Type == ProfileType.Adult)
        {   easytextid= R.string.et_parent_account;
            include.setVisibility(View.GONE);
        }

        else {  easytextid= R.string.et_child_profile;
                 }

        AgeSpinnerAdapter ageAdapter = new AgeSpinnerAdapter(getActivity(), R.layout.spinner_custom, ages);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);

        String[] securityQArray = getResources().getStringArray(R.array.SecurityQuestions);
        SecurityQSpinnerAdapter securityQAdapter = new SecurityQSpinnerAdapter(getActivity(), R.layout.spinner_custom, securityQArray);
        securityQAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secQSpinner.setAdapter(securityQAdapter);

        // Switch on means a custom question is typed into securityQCustom; switch off means a
        // question is picked from the spinner. save and checkFormValidity read whichever one
        // matches the switch state.
        securityQSwitch.setOnCheckedChangeListener((compoundButton, bln) -> {
            if (bln) {
                securityQCustom.setVisibility(View.VISIBLE);
                secQSpinner.setVisibility(View.GONE);
            }

            else {
                securityQCustom.setVisibility(View.GONE);
                secQSpinner.setVisibility(View.VISIBLE);
            }

        });

        ImageButton eyeBtn = view.findViewById(R.id.imageButtonEye3);
        eyeBtn.setImageResource(R.drawable.ic_visibility_off_black_24dp);
        eyeBtn.setOnClickListener(v -> {
            EditText textview1 = view.findViewById(R.id.editPassword1);
            EditText textview2 = view.findViewById(R.id.editPassword2);
            // show the password in plain text
            if (textview1.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                textview1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                textview2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                ((ImageButton) v).setImageResource(R.drawable.ic_visibility_black_24dp);
            } else {
                // to hide password
                textview1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                textview2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ((ImageButton) v).setImageResource(R.drawable.ic_visibility_off_black_24dp);
            }
        });
        TextView back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                ((WizardActivity)getActivity()).StepBack();
            }
        });

        ImageView easyRead = view.findViewById(R.id.btn_easyread);
        easyRead.setOnClickListener(x -> {
            EasyreadBottomsheetFragment.newInstance(easytextid)
                    .show(getActivity().getSupportFragmentManager(), "EasyReadBottomDialog");
        });

        return view;
    }

    /**
     * Here is the code for Close button
     */
    public void close(View view) {
        getActivity().finish();
    }

    /**
     * Here is the code for Save button. Validates the form (skipped for the default parent tester),
     * stores the profile and, if that succeeds, goes to the next page.
     */
    private void save(View view) {

        // The tester check runs first, so tester credentials skip checkFormValidity entirely. For
        // example, the tester name with a password whose MD5 equals the stored hash is accepted
        // even when the second password field is empty.
        Boolean shouldCreateCTester = isDefaultTestParent();
        boolean canCreate = shouldCreateCTester || checkFormValidity(view);

        if (!canCreate) {
            return;
        }

        profile = new UserProfile();
        profile.setName(nameField.getText().toString());
        // The typed password is stored as a bcrypt hash. For the tester, this is the same password
        // that passed the MD5 check.
        profile.setPasswordBc(Utility.bcrypt(passwordField1.getText().toString()));
        profile.setType(this.Type);
        profile.setOTFCheckEnabled(false);
        profile.setLoggedIn(true);
        profile.setAgeLevel(UserProfile.AgeLevel.FREE);
        profile.setBlockIfNoDecision(true);


        // A security question and answer are stored only for a real Adult profile; the tester and
        // child profiles get none.
        if (!shouldCreateCTester && profile.getType().equals(ProfileType.Adult)) {
            // With the switch on, the custom text is used; otherwise the spinner's selected item
            // string is used.
            String psrq = securityQSwitch.isChecked() ? securityQCustom.getText().toString() : secQSpinner.getSelectedItem().toString();
            profile.setPasswordResetQuestion(psrq);
            profile.setPasswordResetAnswer(securityQAnswer.getText().toString());
        }

        // The returned row id becomes the profile id, and only then is the profile handed to
        // UserSession.validate. On DB_ERROR neither step happens and the page stays open.
        long id_profile = ProfilesDBHelper.getInstance(getActivity()).insertProfile(profile);
        if (id_profile != DB_ERROR) {
            Log.d("CreateProfileFragment", "The DB id:" + id_profile);
            profile.setId(id_profile);
            UserSession.getInstance().validate(profile);
            // The child tester is inserted after the parent is stored. NextPage follows whatever
            // boolean createDefaultChildTester returns.
            if (shouldCreateCTester) {
                createDefaultChildTester();
            }
            NextPage();
        }
    }

    /**
     * Creates the default child tester profile, stored together with the default parent tester.
     */
    private Boolean createDefaultChildTester() {

        // Unlike the logged-in FREE parent saved just before, the child tester is logged out, uses
        // age level FROM_TWELVE and has age XML enabled.
        UserProfile profileChild = new UserProfile();
        profileChild.setName(DEFAULT_CHILD_NAME);
        profileChild.setPassword(DEFAULT_CHILD_PW_HASH);
        profileChild.setType(ProfileType.Child);
        profileChild.setOTFCheckEnabled(false);
        profileChild.setLoggedIn(false);
        profileChild.setAgeLevel(UserProfile.AgeLevel.FROM_TWELVE);
        profileChild.setBlockIfNoDecision(true);
        profileChild.setAgeXmlEnabled(true);

        long id = ProfilesDBHelper.getInstance(getActivity()).insertProfile(profileChild);
        profileChild.setId(id);
        // The id is set on the local object even when it equals DB_ERROR; the caller only receives
        // the success flag.
        return id != DB_ERROR;
    }

    /**
     * Checks whether the entered name and password belong to the default parent tester.
     * The MD5 hash of its password is stored directly in the java code.
     *
     * @return true if it's the default parent tester
     */
    private Boolean isDefaultTestParent() {

        // An empty name or password returns false before any hashing, so an empty form never
        // counts as the tester.
        if (nameField.getText().toString().isEmpty()) {
            return false;
        }
        if (passwordField1.getText().toString().isEmpty()) {
            return false;
        }
        // Both the exact name and the password hash must match; a correct name with any other
        // password falls through to normal validation in save.
        return nameField.getText().toString().equals(DEFAULT_PARENT_NAME) && Utility.md5(passwordField1.getText().toString()).equals(DEFAULT_PARENT_PW_HASH);
    }

    /**
     * Checks that the data in the text view fields are valid and complete.
     * To be used before trying to create the userProfile
     *
     */
    private Boolean checkFormValidity(View currentView) {
        // The checks form an else-if chain, so only the first missing field or mismatch is
        // reported. The length and security-question checks run only when both passwords match and
        // the type is Adult.
        String errorMessage = null;
        boolean errNoMatch = false;
        boolean errLength = false;

        if (nameField.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.profile_save_err_name);

        } else if (passwordField1.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.profile_save_err_password);

        } else if (passwordField2.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.profile_save_err_password2);

        } else if (!passwordField1.getText().toString().equals(passwordField2.getText().toString())) {
            errNoMatch = true;

        } else {
            if (Type.equals(ProfileType.Adult)) {
                // For Adult, a password shorter than 5 characters sets errLength, but the
                // security-question checks still run and their message is shown first. For
                // example, password "abc" with an empty answer shows the missing-answer message,
                // not the length one.
                if (passwordField1.getText().toString().length() < 5) errLength = true;

                // The custom question is required only while the switch is on. The answer is
                // required with either question source once the question itself is present.
                if (securityQSwitch.isChecked() && securityQCustom.getText().toString().isEmpty()) {
                    errorMessage = getString(R.string.profile_save_err_secQCust);

                } else if (securityQAnswer.getText().toString().isEmpty())
                    errorMessage = getString(R.string.profile_save_err_secA);
            }
        }

        //An error has occurred
        if (errorMessage != null) {
            // Field errors are shown behind the generic save-error prefix. The Snackbar's "Action"
            // button has no listener attached.
            Snackbar.make(currentView, getString(R.string.profile_save_err_message) + errorMessage, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }
        // Reached only when no field message was set, so a short password is reported only on an
        // otherwise complete Adult form.
        if (errLength) {
            Snackbar.make(currentView, getString(R.string.invalid_password), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;


        }
        if (errNoMatch) {
            Snackbar.make(currentView, getString(R.string.nonmatch_password), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;

        }
        // True only when every check above passed; save then builds and stores the profile.
        return true;
    }
}
