/*
 * Checks that a fresh install opens the wizard: after reset clears static state left by earlier
 * tests, launch follows the launcher intent through finishing activities and returns the one left
 * on screen.
 */
package ralvivex.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralvivex.android.activities.WizardActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void freshInstallOpensTheWizardFromTheLauncher() {
        Activity shown = TestSupport.launch();

        assertEquals(WizardActivity.class, shown.getClass());
    }
}
