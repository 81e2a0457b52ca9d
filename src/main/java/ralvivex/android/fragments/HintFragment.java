/*
 * Shows the wizard's hint page, whose button calls NextPage and whose easy-read icon opens the
 * hint text in a bottom sheet.
 */
package ralvivex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import ralvivex.android.R;

/**
 * This Fragment shows the hint page of the wizard
 */
public class HintFragment extends WizardFragment{

    public static HintFragment newInstance() {

        Bundle args = new Bundle();

        HintFragment fragment = new HintFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hint, container, false);

        Button btn_continue = rootView.findViewById(R.id.button);
        btn_continue.setOnClickListener(view -> NextPage());

        ImageView btn_easyread = rootView.findViewById(R.id.btn_easyread);
        // The sheet is shown through the hosting activity's fragment manager, so it is added to
        // the activity rather than as a child of this page.
        btn_easyread.setOnClickListener(view -> EasyreadBottomsheetFragment.newInstance(R.string.et_hint)
                .show(getActivity().getSupportFragmentManager(), EasyreadBottomsheetFragment.TAG));

        return rootView;
    }
}
