/*
 * Home screen for a logged-in child. It shows the profile name and offers logout, info, cache
 * clearing and an easy-read help sheet. A messenger button appears only when the session profile
 * has a non-empty xid. Pressing it fetches a messenger URL on a worker thread through the app's
 * jpManager, then either opens the URL in an external viewer on the UI thread or shows a failure
 * toast.
 */
package ralvivex.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import ralvivex.android.JusprogApplication;
import ralvivex.android.LinkButton;
import ralvivex.android.R;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.data.model.remote.model.GetMessengerUrlResponse;
import ralvivex.android.data.model.remote.model.GetMessengerUrlResult;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.utils.LogInOutUtil;
import ralvivex.android.utils.UiUtil;

public class ChildLogedInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_loged_in);

        // set version number in footer
        TextView versionText = findViewById(R.id.versionTextView);
        versionText.setText("1.3.5");

        // add name if available
        TextView kidName = findViewById(R.id.kidName);
        UserSession session = UserSession.getInstance();
        // The name is set only when the session holds a profile; otherwise the layout's default
        // text stays.
        if (session.getUserProfile() != null)
        {
            kidName.setText(session.getUserProfile().getName());
        }

        // add logout to logout button and infoView
        MaterialButton button = findViewById(R.id.btnLogout);
        // Logout passes true as the second argument; the clear-cache button below hands its view
        // to UiUtil's confirmation dialog.
        button.setOnClickListener(view -> LogInOutUtil.logOut(ChildLogedInActivity.this, true));

        LinkButton infoViewButton = findViewById(R.id.infoButton);
        infoViewButton.setOnClickListener(this::openInfoActivity);

        LinkButton clearCache = findViewById(R.id.clearCacheButton);
        clearCache.setOnClickListener(UiUtil::clearCacheConfirmationDialog);

        Button messengerButton = findViewById(R.id.btn_messenger);
        messengerButton.setVisibility(View.GONE);
        // The messenger URL is fetched off the main thread, which the network call would block.
        messengerButton.setOnClickListener(v -> new Thread(() -> openMessenger(v)).start());
        // The button starts hidden and becomes visible only for a profile whose xid has at least
        // one character.
        if (session.getUserProfile() != null && session.getUserProfile().getXid().length() > 0) {
            messengerButton.setVisibility(View.VISIBLE);
        }

        ImageView help_button = findViewById(R.id.btn_easyread);
        help_button.setOnClickListener(v -> {
            EasyreadBottomsheetFragment easyreadfragment = EasyreadBottomsheetFragment
                    .newInstance(R.string.et_child_loged_in);
            easyreadfragment.show(getSupportFragmentManager(), "EasyReadBottomDialog");
        });
    }

    private void openMessenger(View view) {
        try {
            // With no paired manager nothing happens and no toast is shown.
            if (JusprogApplication.getInstance().jpManager.isJPMManagerPaired())
            {
                // get() blocks this worker thread until the response arrives; an exception from it
                // or from the later steps lands in the catch below.
                GetMessengerUrlResponse response = JusprogApplication.getInstance().jpManager.getMessengerUrlJ(UserSession.getInstance().getUserProfile()).get();
                List<GetMessengerUrlResult> results = response.getResult();
                // An empty result list opens nothing; otherwise only the first result's URL is
                // used.
                if (results.size() > 0 ) {
                    String url = results.get(0).getUrl();

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // startActivity is posted to the UI thread because this method runs on the
                    // thread started by the click listener.
                    runOnUiThread(() -> startActivity(i));
                }
            }

        } catch (Exception e) {
            Log.w("ChildLogedInActivity", "messenger URL not received", e);
            runOnUiThread(() -> Toast.makeText(this, R.string.messengerFailure, Toast.LENGTH_LONG).show());
        }
    }

    private void openInfoActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), InfoAndSettingsActivity.class);
        // The info screen is started with extra_logout set to true.
        intent.putExtra("extra_logout", true);
        startActivity(intent);
    }
}
