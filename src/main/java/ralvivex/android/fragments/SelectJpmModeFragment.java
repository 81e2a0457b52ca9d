package ralvivex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import ralvivex.android.R;
import ralvivex.android.activities.WizardActivity;

/**
 * This Fragment is a page of the wizard
 * <br>
 * In this Page the user gets to select the app mode.
 * <b>standalone</b>: The App is not paired with JPM.
 * <br><b>JPM</b>: The app gets paired with JPM.
 * The selection is passed to the {@link WizardActivity}.
 */
public class SelectJpmModeFragment extends WizardFragment{

    public static SelectJpmModeFragment newInstance() {

        Bundle args = new Bundle();
        SelectJpmModeFragment fragment = new SelectJpmModeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_jpm_mode, container, false);

        ImageView btn_easyread = rootView.findViewById(R.id.btn_easyread);
        btn_easyread.setOnClickListener(view -> EasyreadBottomsheetFragment.newInstance(R.string.et_pairing_mode)
                .show(getActivity().getSupportFragmentManager(), EasyreadBottomsheetFragment.TAG));

        // The choice is stored in the activity before NextPage, so the following steps can read
        // it. The host must be WizardActivity, or the cast throws.
        Button btn_jpm = rootView.findViewById(R.id.btn_jpm);
        btn_jpm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WizardActivity)getActivity()).setJpmSelection(true);
                NextPage();
            }
        });

        // Same flow as the JPM button, with false recorded for standalone mode.
        Button btn_standalone = rootView.findViewById(R.id.btn_standalone);
        btn_standalone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WizardActivity)getActivity()).setJpmSelection(false);
                NextPage();
            }
        });

        return rootView;
    }
}
