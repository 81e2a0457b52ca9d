/*
 * Lets a user recover a profile by answering its security question and then choosing a new
 * password. onCreate loads the profile named by the intent's profileId, shows its question and
 * hides the new-password widgets. validateSecQuestion checks the typed answer through the database
 * and, on a match, keeps the returned profile in userProfile and swaps the question widgets for
 * the password ones. saveNewPassword then checks the entry, stores a bcrypt hash and returns to
 * the login overview after a short delay.
 */
package ralvivex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import ralvivex.android.R;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.db.ProfilesDBHelper;
import ralvivex.android.utils.Utility;

public class PasswordResetActivity extends BaseActivity {
    private Long profileId;
    private TextView securityQText;
    private String securityQTextValue;
    private EditText securityQA;
    private EditText password;
    private EditText repassword;
    private Button buttonSave;
    private ImageButton imageButtonEye;
    private Button buttonResetpwd;
    private TextView newPwdText;
    /**
     * Set only by validateSecQuestion from a matching lookup; saveNewPassword writes the new hash
     * into this object, so it works on the profile found by that check.
     */
    UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        Intent intent = getIntent();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_reset_password);

        securityQText = findViewById(R.id.securityQuestionText);
        newPwdText = findViewById(R.id.newpwdText);
        securityQA = findViewById(R.id.pwdResetAnswer);
        password = findViewById(R.id.newpwd);
        repassword = findViewById(R.id.re_newpwd);
        buttonSave = findViewById(R.id.buttonPwdResetSave);
        buttonResetpwd = findViewById(R.id.buttonPwdRest);
        imageButtonEye = findViewById(R.id.imageButtonEye4);
        // The new-password widgets start hidden and are revealed only after a correct answer.
        newPwdText.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        repassword.setVisibility(View.GONE);
        buttonSave.setVisibility(View.GONE);
        imageButtonEye.setVisibility(View.GONE);
        //get Intent for the click on the LoginOverview Item
        profileId = intent.getLongExtra("profileId", -1);
        // profileId falls back to -1 when the intent has no "profileId" extra; the same id later
        // scopes the answer lookup in validateSecQuestion.
        ProfilesDBHelper profilesDB = ProfilesDBHelper.getInstance(this);
        // Todo: this execute (accessing the DB) through the Main Thread
        UserProfile userprofile = profilesDB.getData(profileId);
        // The raw question is kept in securityQTextValue even when empty, because
        // validateSecQuestion passes it to the database; only the displayed text is replaced by a
        // notice.
        securityQTextValue = userprofile.getPasswordResetQuestion();
        if (!securityQTextValue.isEmpty()) {
            securityQText.setText(securityQTextValue);
        } else {
            securityQText.setText(getString(R.string.pwd_rest_secQ_empty_notice));
        }

        imageButtonEye.setImageResource(R.drawable.ic_visibility_off_black_24dp);
        // Both password fields follow the first field's state: only the exact text-plus-password
        // type counts as hidden, so any other type falls to the else branch and hides both. The
        // icon is switched to match the new state.
        imageButtonEye.setOnClickListener((View v) -> {
           EditText editText = findViewById(R.id.newpwd);
           EditText edittextSecond = findViewById(R.id.re_newpwd);
                  if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                             editText.setInputType(InputType.TYPE_CLASS_TEXT
                                     | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                     edittextSecond.setInputType(InputType.TYPE_CLASS_TEXT
                             | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                      ((ImageButton) v).setImageResource(R.drawable.ic_visibility_black_24dp);
                  } else {
                             editText.setInputType(InputType.TYPE_CLASS_TEXT
                                     | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                      edittextSecond.setInputType(InputType.TYPE_CLASS_TEXT
                              | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                      ((ImageButton) v).setImageResource(R.drawable.ic_visibility_off_black_24dp);
                  }
              });
    }

    public void validateSecQuestion(View view) {

        String answer = securityQA.getText().toString();
        ProfilesDBHelper profilesDB = ProfilesDBHelper.getInstance(this);
        // The lookup uses the id, the question shown and the typed answer; a non-null result means
        // the answer matched.
        userProfile = profilesDB.retrieveUserBySecurityQuestion(profileId, securityQTextValue, answer);
        if (userProfile != null) {
            buttonResetpwd.setVisibility(View.GONE);
            securityQText.setVisibility(View.GONE);
            securityQA.setVisibility(View.GONE);
            password.setVisibility(View.VISIBLE);
            newPwdText.setVisibility(View.VISIBLE);
            repassword.setVisibility(View.VISIBLE);
            buttonSave.setVisibility(View.VISIBLE);
            imageButtonEye.setVisibility(View.VISIBLE);
        } else {
            // setDuration(12000) overrides LENGTH_LONG, keeping the message up for 12 seconds, and
            // up to five lines are allowed so a long message is not cut off.
            Snackbar snackbar = Snackbar.make(view, getString(R.string.secQ_wrong), Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
            snackbar.setDuration(12000);
            snackbar.show();

        }
    }

    public void saveNewPassword(View view) {
        String rePassword = repassword.getText().toString();
        String newpwd = password.getText().toString();
        if (!checkPasswordRules(newpwd, rePassword, view)) {
            return;
        }
        // Only the bcrypt hash is kept; the plain password field is set to null before
        // updateProfile writes the profile.
        userProfile.setPasswordBc(Utility.bcrypt(newpwd));
        userProfile.setPassword(null);
        ProfilesDBHelper profilesDb = ProfilesDBHelper.getInstance(this);
        profilesDb.updateProfile(userProfile);

        Snackbar.make(view, getString(R.string.pwd_rest_success), Snackbar.LENGTH_LONG)
                .setAction("Action", null)
                .show();
        // The login overview opens 3000 ms later so the success message can be seen first.
        new Handler().postDelayed(() -> {
            startActivity(new Intent(getApplicationContext(), LoginOverviewActivity.class));
        }, 3000);
    }

    /**
     * Mismatch is checked before length: "abcd" against "abce" reports the mismatch, matching
     * "abcd" (4 characters) fails the minimum of 5, and "abcde" passes. Each failure shows its own
     * Snackbar and returns false.
     */
    private Boolean checkPasswordRules(String passwordValue, String rePasswordValue, View view) {
        // check if password and passwordRepeat match
        if (!passwordValue.equals(rePasswordValue)) {
            Snackbar.make(view, R.string.nonmatch_password, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }
        if (passwordValue.length() < 5) {
            Snackbar.make(view, R.string.invalid_password, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }
        return true;
    }


}
