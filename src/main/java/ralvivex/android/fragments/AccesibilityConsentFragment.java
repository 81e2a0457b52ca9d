/*
 * Shows the accessibility consent page of the wizard. The consent button moves on with NextPage,
 * and the cancel button finishes the hosting activity. The easy-read icon opens a bottom sheet
 * with the accessibility permission text. The privacy-terms phrase inside the consent text is made
 * tappable and opens a text dialog.
 */
package ralvivex.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ralvivex.android.R;
import ralvivex.android.utils.TextDialog;

public class AccesibilityConsentFragment extends WizardFragment {
    /**
     * Creates the fragment with an empty argument bundle; this class never reads anything back
     * from it.
     */
    public static AccesibilityConsentFragment newInstance() {
        Bundle args = new Bundle();
        AccesibilityConsentFragment fragment = new AccesibilityConsentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accesibility_consent,container,false);
        ImageView easyRead = view.findViewById(R.id.btn_easyread);
        easyRead.setOnClickListener(x -> {
            EasyreadBottomsheetFragment.newInstance(R.string.et_accessibility_perimission)
                    .show(getActivity().getSupportFragmentManager(), "EasyReadBottomDialog");
        });
        Button control = view.findViewById(R.id.button);
        control.setOnClickListener(x -> NextPage());

        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(x -> getActivity().finish());

        // Kept in a final local because the anonymous ClickableSpan below refers to it when
        // tapped.
        final Context context = this.getContext();
        Spannable span = new SpannableString(this.getString(R.string.wizard_accesibility_consent_terms));
        String subStr = this.getString(R.string.terms_privacy_police);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                TextDialog.showTextDialog(context, R.string.privacy_police_text, R.string.terms_privacy_police,
                        true, null, null );
            }
        };
        // The link phrase is searched case-insensitively, so the link text must appear somewhere
        // in the terms text in any letter case. For example, "Privacy Policy" is found inside
        // "…accept the privacy policy…". The span then covers subStr.length() characters from that
        // start.
        int start = span.toString().toLowerCase().indexOf(subStr.toLowerCase());
        int end = start + subStr.length();
        span.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = view.findViewById(R.id.textViewTerms);
        tv.setText(span);
        // LinkMovementMethod makes the ClickableSpan react to taps. The transparent highlight
        // hides the selection colour that would otherwise show while the span is pressed.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);

        return view;
    }
}
