package ralvivex.android.fragments;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;

import ralvivex.android.WizardProgress;

/**
 * Superclass for the Fragments of the wizard.
 * This class provides means to trigger the opening of the next page.<br>
 * Thus it encapsulates the callback that handles requests to open the next page.
 */
public abstract class WizardFragment extends Fragment {

    protected static final String ARG_PARAM1 = "param1";
    protected static final String ARG_PARAM2 = "param2";

    /**
     * Static, so all wizard pages share one callback and the last one set wins.
     */
    static WizardProgress onClickAction;
    /**
     * Opens the next page of the wizard
     */
    protected void NextPage() {

        // Without a callback, NextPage only logs and the wizard stays on this page.
        if(onClickAction != null){
            onClickAction.MakeProgress(getActivity());
        } else {
            Log.d("WizardFragment", "onClickAction was null");
        }
    }

    /**
     * Sets callback that can then be used within {@link #NextPage()}
     * @param action callback to open next page of the wizard
     */
    public <T extends Activity> void setNextPageCallback(WizardProgress<T> action) {
        WizardFragment.onClickAction = action;
        // getArguments() must not be null, which is why every newInstance sets an empty Bundle.
        // The callback is also kept there under ARG_PARAM1.
        getArguments().putSerializable(ARG_PARAM1, WizardFragment.onClickAction);
    }

}
