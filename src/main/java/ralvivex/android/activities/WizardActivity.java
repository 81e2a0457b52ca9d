/*
 * Runs the first-run setup wizard as a ViewPager of fixed fragments that unlocks one page at a
 * time. The adapter starts with a single page; fragments call MakeProgress through their
 * registered callback, which raises the page count and moves forward, while StepBack lowers it.
 * Page 9 shows either the pairing fragment or the profile-creation fragment depending on
 * jpmSelection. Advancing from the last page records the first run, finishes the wizard and opens
 * either the login overview or profile management.
 */
package ralvivex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import ralvivex.android.R;
import ralvivex.android.activities.ui.wizard.PermissionFragment;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserSession;
import ralvivex.android.fragments.AccesibilityConsentFragment;
import ralvivex.android.fragments.AccessibilitySettingFragment;
import ralvivex.android.fragments.BatteryOptimizationFragment;
import ralvivex.android.fragments.CreateProfileFragment;
import ralvivex.android.fragments.DnsSettingFragment;
import ralvivex.android.fragments.GreetFragment;
import ralvivex.android.fragments.HintFragment;
import ralvivex.android.fragments.JpmPairFragment;
import ralvivex.android.fragments.SelectJpmModeFragment;
import ralvivex.android.fragments.SplashFragment;
import ralvivex.android.utils.ContextWrapper;
import ralvivex.android.utils.FirstRun;
import ralvivex.android.utils.Utility;

public class WizardActivity extends FragmentActivity {

    // number of wizard pages
    private static final int NUM_PAGES = 10;

    // the ViewPager that hosts the pages
    private ViewPager mPager;

    // the pager adapter
    private PagerAdapter pagerAdapter;

    /**
     * getItem returns these same instances, so the callbacks set in onCreate are on the fragments
     * it hands to the pager.
     */
    private CreateProfileFragment first = CreateProfileFragment.newInstance(ProfileType.Adult);
    private PermissionFragment permission1 = PermissionFragment.newInstance();
    private AccessibilitySettingFragment accessibilityOpt = AccessibilitySettingFragment.newInstance();
    private BatteryOptimizationFragment batteryOpt = BatteryOptimizationFragment.newInstance();
    private AccesibilityConsentFragment accessibilityConsent = AccesibilityConsentFragment.newInstance();
    private GreetFragment greeting = GreetFragment.newInstance();
    private SplashFragment splash = SplashFragment.newInstance();
    private HintFragment hint = HintFragment.newInstance();
    private DnsSettingFragment dns = DnsSettingFragment.newInstance();
    private SelectJpmModeFragment jpmMode = SelectJpmModeFragment.newInstance();
    private JpmPairFragment pair = JpmPairFragment.newInstance();
    private TabLayout tabLayout;
    /**
     * Chooses page 9 and the follow-up screen: true means pairing and then login, false means
     * profile creation and then profile management. Stays true unless setJpmSelection changes it.
     */
    private Boolean jpmSelection = true;

    public void setJpmSelection(Boolean jpmSelection) {
        this.jpmSelection = jpmSelection;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tab_layout);
        // The second argument makes the tabs follow adapter changes, so a tab appears each time
        // progress() raises the count.
        tabLayout.setupWithViewPager(mPager, true);

        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The pager adapter, which provides the pages to the view pager widget.
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);

        // register callbacks for fragments
        batteryOpt.setNextPageCallback(WizardActivity::MakeProgress);
        permission1.setNextPageCallback(WizardActivity::MakeProgress);
        accessibilityOpt.setNextPageCallback(WizardActivity::MakeProgress);
        first.setNextPageCallback(WizardActivity::MakeProgress);
        greeting.setNextPageCallback(WizardActivity::MakeProgress);
        splash.setNextPageCallback(WizardActivity::MakeProgress);
        dns.setNextPageCallback(WizardActivity::MakeProgress);
        jpmMode.setNextPageCallback(WizardActivity::MakeProgress);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with the preferred locale makes the wizard load its resources
        // in that language rather than the system one.
        String preferredLocale = Utility.getPreferredLocale();
        super.attachBaseContext(ContextWrapper.wrap(base, new Locale(preferredLocale)));
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Number of pages the pager may show; starting at 1 leaves only the splash page reachable
         * until a fragment reports progress.
         */
        int mCount = 1;

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        void progress() {
            // Grows only up to NUM_PAGES and only while the user is on the last unlocked page: at
            // item 0 with mCount 1, 1 <= 1 so mCount becomes 2; a second call without moving fails
            // 2 <= 1 and keeps 2.
            if (mCount < NUM_PAGES && mCount <= mPager.getCurrentItem() + 1) {
                mCount++;
                notifyDataSetChanged();
            }
        }

        void stepBack() {
            // The count never drops below one page.
            if (mCount > 1) {
                mCount--;
                notifyDataSetChanged();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Show the tabs once the page after the splash screen is requested
            if (position == 1) {
                activateTabs();
            }

            // Positions map to fixed fragments; the default branch serves only positions outside 0
            // to 9.
            switch (position) {
                case 0: return splash;
                case 1: return greeting;
                case 2: return accessibilityConsent;
                case 3: return batteryOpt;
                case 4: return permission1;
                case 5: return accessibilityOpt;
                case 6: return dns;
                case 7: return hint;
                case 8: return jpmMode;
                // Decided when the pager asks for page 9, so jpmSelection must be set before then;
                // because getItemPosition returns POSITION_NONE, a later change shows after the
                // next notifyDataSetChanged.
                case 9: return jpmSelection ? pair : first;
                default: return PermissionFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild its pages on every notifyDataSetChanged, which
            // picks up both the new count and the page 9 choice.
            return POSITION_NONE;
        }
    }

    public void MakeProgress() {
        ((ScreenSlidePagerAdapter) pagerAdapter).progress();
        // The count was raised first, so the next page exists; from item 9, i becomes 10 and the
        // wizard ends.
        int i = mPager.getCurrentItem()+1;
        Log.d("pagerPos", String.valueOf(i));
        mPager.setCurrentItem(i);
        if (i == NUM_PAGES) {
           // Reached only from the last page: the first run is recorded, this activity finishes
           // and the follow-up screen is opened.
           FirstRun.writeFirstRun(this);
            // start the followUpActivit
            this.finish();
            openFollowUpActivity(this);
        }
    }

    public void StepBack() {
        ((ScreenSlidePagerAdapter) pagerAdapter).stepBack();
        // No move is requested here: after stepBack lowers the count, the current item is set
        // again as it is.
        int i = mPager.getCurrentItem();
        Log.d("pagerPos", String.valueOf(i));
        mPager.setCurrentItem(i);
    }

    public void activateTabs() {
        // Show forward tabs
        if (tabLayout.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
            // Converts 50 dp to pixels with rounding: at density 2.0, 50 * 2 + 0.5 = 100.5, cast
            // to 100. The bottom margin makes room for the tabs shown below the pager.
            int pixel = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, pixel);
            mPager.setLayoutParams(layoutParams);
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    private class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            // Position 0 is the centred page, while -1 and 1 are one page width to the left or
            // right.
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For position 0.1, scale = max(0.85, 0.9) = 0.9, a page 1000 px tall gets
                // vertMargin 50, and alpha = 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67. From an absolute
                // position of 0.15 on, scale and alpha stay at 0.85 and 0.5.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The shift pulls a shrunken page back toward the centre: pages on the left move
                // right, pages on the right move left.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    // check if is first profile creation
    private Boolean defaultParentCreated() {
        // Compares the session's display name with a fixed name; openFollowUpActivity uses the
        // result to decide on the create-child flag.
        return UserSession.getInstance().getDisplayName().equals("DefaultParentTester");
    }

    // determine which activity should be started
    private void openFollowUpActivity(Context context) {
        // Takes the same branch that page 9 used: login after pairing, otherwise profile
        // management.
        if (jpmSelection) {
            // start the login activity
            Intent intent = new Intent(context, LoginOverviewActivity.class);
            startActivity(intent);
        } else {
            // start the profile activity
            Intent intent = new Intent(context, ManageProfilesActivity.class);
            // The create_child_profile extra is added only when the session's display name differs
            // from the fixed name in defaultParentCreated.
            if (!defaultParentCreated()) {
                intent.putExtra("create_child_profile", true);
            }
            startActivity(intent);
        }
    }

}
