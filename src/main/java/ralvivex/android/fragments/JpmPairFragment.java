/*
 * Drives the pairing page of the wizard. Tapping pair shows the progress bar and hands the typed
 * code to PairingViewModel. A true pairing result starts the download, and a true download result
 * hides the bar and calls NextPage. A false result at either step hides the bar and shows a
 * matching toast. The page also has a link that opens a site in a browser and a back link that
 * asks WizardActivity to step back.
 */
package ralvivex.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import ralvivex.android.R;
import ralvivex.android.activities.WizardActivity;
import ralvivex.android.viewModels.PairingViewModel;

/**
 * This Fragment is a page of the wizard.
 * <br>
 * It handles the pairing process with the JPM APP
 * @see PairingViewModel
 */
public class JpmPairFragment extends WizardFragment{

    private ProgressBar pb;
    private EditText tf_pair;

    private PairingViewModel pairingViewModel;

    public static JpmPairFragment newInstance() {

        Bundle args = new Bundle();

        JpmPairFragment fragment = new JpmPairFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jpm_pair, container, false);
        tf_pair = rootView.findViewById(R.id.tf_code);

        TextView link = rootView.findViewById(R.id.link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the URL from the string resource with ACTION_VIEW, leaving the choice of
                // app to the system.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.jpm_site_url)));
                startActivity(webIntent);
            }
        });

        TextView back = rootView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WizardActivity) getActivity()).StepBack();
            }
        });

        Button btn = rootView.findViewById(R.id.btn_pair);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is hidden again when pairing or download answers.
                pb.setVisibility(View.VISIBLE);
                // The code is sent exactly as typed, without trimming; empty input is passed on as
                // an empty string.
                pairingViewModel.pairDevice(tf_pair.getText().toString());
            }
        });


        // Assigned after the click listener is set, which works because pb is only read when a
        // button is tapped or a result arrives.
        pb = rootView.findViewById(R.id.pb);


        // The view model is built directly, so each new view gets a fresh instance. The observers
        // are bound to this fragment's view, so they go with it.
        pairingViewModel = new PairingViewModel();

        pairingViewModel.getPairingResponse().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean) {
                    // The bar stays visible here; the download observer below hides it once that
                    // step answers.
                    pairingViewModel.dowload();
                } else {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.pairingFailure, Toast.LENGTH_LONG).show();
                }
            }
        });

        pairingViewModel.getDownloadResponse().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean) {
                    pb.setVisibility(View.GONE);
                    NextPage();
                } else {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.downloadFailure, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Uses requireActivity, which throws if the fragment is detached instead of returning
        // null.
        ImageView btn_easyread = rootView.findViewById(R.id.btn_easyread);
        btn_easyread.setOnClickListener(view -> EasyreadBottomsheetFragment.newInstance(R.string.et_jpm_pair)
                .show(requireActivity().getSupportFragmentManager(), EasyreadBottomsheetFragment.TAG));

        return rootView;
    }


}
