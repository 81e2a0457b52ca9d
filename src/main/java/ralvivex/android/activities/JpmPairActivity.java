/*
 * Pairs the device with a code the user types, then downloads data before closing. A tap on the
 * pair button shows the spinner and hands the code to PairingViewModel. A true pairing result
 * starts the download; a false one hides the spinner and shows a failure toast. A true download
 * result then closes the screen. The link opens a web page from a string resource, and the back
 * text just finishes the activity.
 */
package ralvivex.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import ralvivex.android.R;
import ralvivex.android.fragments.EasyreadBottomsheetFragment;
import ralvivex.android.viewModels.PairingViewModel;

public class JpmPairActivity extends AppCompatActivity {
    private EditText tf_pair;
    private PairingViewModel pairingViewModel;
    private ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jpm_pair);

        tf_pair = findViewById(R.id.tf_code);
        TextView jpmLink = findViewById(R.id.link);
        jpmLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with the parsed URI lets the system pick an app that can show it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.jpm_site_url)));
                startActivity(intent);
            }
        });

        TextView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button pair = findViewById(R.id.btn_pair);
        pair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pb and pairingViewModel are assigned later in onCreate, but this listener reads
                // those fields only when tapped, which is after onCreate has finished.
                pb.setVisibility(View.VISIBLE);
                // The code is passed exactly as typed, without trimming or checks.
                pairingViewModel.pairDevice(tf_pair.getText().toString());
            }
        });

        pb = findViewById(R.id.pb);

        // The view model is created directly with new, so each onCreate gets a fresh instance.
        pairingViewModel = new PairingViewModel();
        // Both observers use this activity as lifecycle owner, so results arrive only while it is
        // started, and the observers are removed when it is destroyed.
        pairingViewModel.getPairingResponse().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isPaired) {
                // The Boolean is unboxed, so a posted value must be non-null; on success the
                // spinner stays visible through the download.
                if(isPaired){
                  pairingViewModel.dowload();
                } else {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(JpmPairActivity.this, R.string.pairingFailure, Toast.LENGTH_LONG).show();
                }
            }
        });

        pairingViewModel.getDownloadResponse().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean downloadPortals) {
                // A false download result hides the spinner, says so and keeps the screen open.
                if(downloadPortals){
                    pb.setVisibility(View.GONE);
                    finish();
                } else {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(JpmPairActivity.this, R.string.downloadFailure, Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageView btn_easyread = findViewById(R.id.btn_easyread);
        btn_easyread.setOnClickListener((View view) -> {
            EasyreadBottomsheetFragment.newInstance(R.string.et_jpm_pair)
                    .show(getSupportFragmentManager(), "EasyReadBottomDialog");
        });
    }
}
