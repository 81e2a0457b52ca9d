/*
 * Shows the parent notice layout with a close button that finishes the activity; when destroyed,
 * by that button or any other way, it sets ManageProfilesActivity's static
 * parentNoticeShownOnResume flag to true.
 */
package ralvivex.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ralvivex.android.R;

public class ParentNoticeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_notice);

        Button btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ManageProfilesActivity.parentNoticeShownOnResume = true;
    }
}
