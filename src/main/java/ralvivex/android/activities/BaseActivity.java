/*
 * Base for the app's activities: before the context is attached, it is wrapped by
 * ContextWrapper.wrap with a Locale built from Utility.getPreferredLocale().
 */
package ralvivex.android.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import ralvivex.android.utils.ContextWrapper;
import ralvivex.android.utils.Utility;

public class BaseActivity extends AppCompatActivity {


    @Override
    protected void attachBaseContext(Context newBase) {
        String preferredLocale = Utility.getPreferredLocale();
        super.attachBaseContext(ContextWrapper.wrap(newBase , new Locale(preferredLocale)));
    }


}
