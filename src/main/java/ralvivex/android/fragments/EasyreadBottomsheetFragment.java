/*
 * Shows a bottom sheet with one easy-read text whose string resource id is passed in through the
 * arguments. newInstance stores the id, and onCreateDialog keeps the dialog and makes it open
 * fully expanded. onViewCreated then puts the text in place and wires the close icon to dismiss
 * that dialog.
 */
package ralvivex.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ralvivex.android.R;

public class EasyreadBottomsheetFragment extends BottomSheetDialogFragment
{
    public static final String TAG = "EasyReadBottomDialog";
    private Dialog dialog;

    public static EasyreadBottomsheetFragment newInstance(Integer res){
        Bundle bundle = new Bundle();
        // The id is unboxed here, so the caller must pass a non-null Integer; onViewCreated reads
        // it back under the same key.
        bundle.putInt("TRES", res);
        EasyreadBottomsheetFragment easyreadBottomsheetFragment = new EasyreadBottomsheetFragment();
        easyreadBottomsheetFragment.setArguments(bundle);
        return easyreadBottomsheetFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.easy_read_bottomsheet_layout, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
       // Kept in a field so the close icon can dismiss it; onCreateDialog runs before the view is
       // created, so the field is set by the time the listener exists.
       dialog = super.onCreateDialog(savedInstanceState);
       dialog.setOnShowListener(new DialogInterface.OnShowListener() {
           @Override
           public void onShow(DialogInterface dialogInterface) {
               BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
               ConstraintLayout constraintLayout = d.findViewById(R.id.root);
               // The behavior belongs to the parent of the layout root, which is the sheet
               // container, not to the root itself.
               BottomSheetBehavior<View> b = BottomSheetBehavior.from((View) constraintLayout.getParent());
               b.setState(BottomSheetBehavior.STATE_EXPANDED);
               // Skipping the collapsed state means a downward drag hides the sheet rather than
               // stopping at the peek height.
               b.setSkipCollapsed(true);
               b.setFitToContents(true);
           }
       });

        return dialog;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView content = view.findViewById(R.id.txt_content);
        int content_res = getArguments().getInt("TRES");
        content.setText(content_res);

        ImageView close_btn = view.findViewById(R.id.btn_close);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }


}
