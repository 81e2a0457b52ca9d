package ralvivex.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ralvivex.android.R;
import ralvivex.android.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WizardFlowTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void explore() {
        WizardActivity w = (WizardActivity) TestSupport.launch();
        dump(w, "start");
        click(w, R.id.StartButton); dump(w, "after start");
        click(w, R.id.button); dump(w, "after agree");
        click(w, R.id.button); dump(w, "after consent");
        click(w, R.id.btn_skip); dump(w, "after skip");
    }

    void click(WizardActivity w, int id) {
        View page = shown(w);
        View b = page.findViewById(id);
        System.out.println("click " + w.getResources().getResourceEntryName(id) + " on " + page + " -> " + b + " shown=" + (b != null && b.isShown()));
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    View shown(WizardActivity w) {
        ViewPager p = w.findViewById(R.id.pager);
        for (int i = 0; i < p.getChildCount(); i++) {
            View c = p.getChildAt(i);
            if (c.getLeft() == p.getScrollX()) return c;
        }
        return null;
    }

    void dump(WizardActivity w, String what) {
        ShadowLooper.idleMainLooper();
        ViewPager p = w.findViewById(R.id.pager);
        System.out.println("== " + what + ": current=" + p.getCurrentItem() + " count=" + p.getAdapter().getCount()
                + " scrollX=" + p.getScrollX() + " width=" + p.getWidth() + " finishing=" + w.isFinishing());
        for (int i = 0; i < p.getChildCount(); i++) {
            View c = p.getChildAt(i);
            Fragment owner = null;
            for (Fragment f : w.getSupportFragmentManager().getFragments()) if (f.getView() == c) owner = f;
            System.out.println("  child " + i + " left=" + c.getLeft() + " w=" + c.getWidth() + " alpha=" + c.getAlpha()
                    + " vis=" + c.getVisibility() + " owner=" + (owner == null ? null : owner.getClass().getSimpleName() + "/" + owner.getLifecycle().getCurrentState()));
        }
        for (Fragment f : w.getSupportFragmentManager().getFragments()) {
            System.out.println("  frag " + f.getClass().getSimpleName() + " " + f.getLifecycle().getCurrentState() + " view=" + (f.getView() != null) + " parent=" + (f.getView() == null ? null : f.getView().getParent() == p));
        }
    }
}
