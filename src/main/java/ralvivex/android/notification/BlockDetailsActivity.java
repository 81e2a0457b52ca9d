/*
 * Shows why a page was blocked, using the URL, block reason and optional redirect passed as intent
 * extras. The reason picks the heading, the description text and what the main button does:
 * request unblocking for LIST, API, AGE and OTF, open the login screen for LOGIN, or no button
 * otherwise. A redirect button appears only when a non-empty redirect was passed. Opening this
 * screen clears NotificationHelper's repeat-suppression memory, so the next block raises a new
 * notification.
 */
package ralvivex.android.notification;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.lang.reflect.Field;

import ralvivex.android.R;
import ralvivex.android.activities.BaseActivity;
import ralvivex.android.activities.LoginOverviewActivity;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.validation.ValidationResult;

public class BlockDetailsActivity extends BaseActivity {
    private static final String TAG = "BlockDetails";

    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_REASON = "extra_reason";
    public static final String EXTRA_REDIRECT = "extra_redirect";

    /**
     * These defaults are overwritten in onCreate, and getStringExtra yields null when an extra is
     * missing, so the redirect is checked for null as well as empty.
     */
    private String blocked_url = "";
    private ValidationResult.ValidationReason blocked_reason = ValidationResult.ValidationReason.DEFAULT;
    private String blocked_redirect = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_block_details);

        Intent intent = getIntent();
        blocked_url = intent.getStringExtra(EXTRA_URL);
        // The reason extra is required: getDescription and getButtonAction switch on it, and a
        // switch on a null enum throws NullPointerException.
        blocked_reason = (ValidationResult.ValidationReason) intent.getSerializableExtra(EXTRA_REASON);
        blocked_redirect = intent.getStringExtra(EXTRA_REDIRECT);

        TextView heading = findViewById(R.id.headerText);
        heading.setText(getHeading(blocked_reason));

        TextView description = findViewById(R.id.description);
        description.setText(getDescription(blocked_reason, blocked_url));

        TextView redirectDescription = findViewById(R.id.redirect_description);
        Button redirectButton = findViewById(R.id.redirect_link);
        if (blocked_redirect != null && !blocked_redirect.equals("")) {
            redirectDescription.setText(R.string.block_redirect_description);
            redirectButton.setOnClickListener(new BlockDetailsActivity.RedirectBtnOnClickListener());
            redirectButton.setText(blocked_redirect);
            redirectDescription.setVisibility(View.VISIBLE);
            redirectButton.setVisibility(View.VISIBLE);
        } else {
            redirectDescription.setVisibility(View.GONE);
            redirectButton.setVisibility(View.GONE);
        }

        Button requestButton = findViewById(R.id.btnRequest);
        ButtonAction buttonAction = getButtonAction(blocked_reason);

        // NONE and any unexpected value fall through to the same hidden state, so only the two
        // listed actions ever show the button.
        switch (buttonAction){
            case REQUEST_ACCESS: {
                requestButton.setText(getString(R.string.btn_request_unblock));
                requestButton.setOnClickListener(new BlockDetailsActivity.RequestBtnOnClickListener());
                requestButton.setVisibility(View.VISIBLE);
                break;
            }
            case OPEN_LOGIN: {
                requestButton.setText(getString(R.string.btn_open_login));
                requestButton.setOnClickListener(new BlockDetailsActivity.LoginBtnOnClickListener());
                requestButton.setVisibility(View.VISIBLE);
                break;
            }
            case NONE:
            default: {
                // hide the button but keep its space in the layout
                requestButton.setVisibility(View.INVISIBLE);
                requestButton.setText("");
                break;
            }
        }

        // Clearing the memory here lets the next block notification show even for the same URL or
        // within the 5 second window.
        NotificationHelper.resetNotificationMemory();
    }

    // returns the heading string for the block reason, looked up by name in R.string
    private String getHeading(ValidationResult.ValidationReason reason) {
        try {
            // When the string from getReason() matches no field in R.string, getField throws and
            // the catch returns the default heading instead.
            Field f = R.string.class.getField(reason.getReason());
            int headingId = f.getInt(null);
            return getResources().getString(headingId);
        } catch (Exception e) {
            Log.e(TAG, "Failure to get heading id.", e);
            return getResources().getString(R.string.block_reason_default);
        }
    }

    // returns the appropriate string depending on block reason and url
    private CharSequence getDescription(ValidationResult.ValidationReason reason, String url) {
        // Blockable reasons get the template that mentions requesting access, with the URL filled
        // in and parsed as HTML. API_OVERRULE and DEFAULT get the template without a request.
        // LOGIN ignores the URL. Any other reason uses the no-request template as plain text
        // without HTML parsing.
        switch (reason) {
            case LIST:
            case API:
            case AGE:
            case OTF: {
                return HtmlCompat.fromHtml(getResources().getString(R.string.block_description_with_request, url), HtmlCompat.FROM_HTML_MODE_LEGACY);
            }
            case API_OVERRULE: {
                return HtmlCompat.fromHtml(getResources().getString(R.string.block_description_without_request, url), HtmlCompat.FROM_HTML_MODE_LEGACY);
            }
            case LOGIN: {
                return getResources().getString(R.string.block_description_login);
            }
            case DEFAULT: {
                return HtmlCompat.fromHtml(getResources().getString(R.string.block_description_without_request, url), HtmlCompat.FROM_HTML_MODE_LEGACY);
            }
            default: {
                return getResources().getString(R.string.block_description_without_request, url);
            }
        }
    }

    // returns the appropriate ButtonAction depending on block reason
    private ButtonAction getButtonAction(ValidationResult.ValidationReason reason) {
        // Keep this list in step with getDescription: the four reasons whose text mentions a
        // request are exactly those that get the request button.
        switch (reason) {
            case LIST:
            case API:
            case AGE:
            case OTF: {
                return ButtonAction.REQUEST_ACCESS;
            }
            case LOGIN: {
                return ButtonAction.OPEN_LOGIN;
            }
            default: {
                return ButtonAction.NONE;
            }
        }
    }

    private class RequestBtnOnClickListener implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
            // Starts the login overview in a cleared task, passing the current profile id and the
            // blocked URL; UserSession must hold a profile id, since longValue() is called on it
            // directly.
            Intent intent = new Intent(getApplicationContext(), LoginOverviewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("profile_id", UserSession.getInstance().getProfileId().longValue());
            intent.putExtra("url_wish", blocked_url);
            startActivity(intent);
        }
    }

    private class RedirectBtnOnClickListener implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only attached when a non-empty redirect exists, so the parsed URI opens in whatever
            // app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(blocked_redirect));
            startActivity(intent);
        }
    }

    private class LoginBtnOnClickListener implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), LoginOverviewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private enum ButtonAction {
        REQUEST_ACCESS,
        OPEN_LOGIN,
        NONE
    }
}
