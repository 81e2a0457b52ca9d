/*
 * Array adapter for an age spinner whose first entry is a gray, disabled hint while every other
 * entry is black. In the closed spinner, entries other than the hint get the age header string as
 * a prefix, and position 5 is replaced by a fixed text resource.
 */
package ralvivex.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AgeSpinnerAdapter extends ArrayAdapter<String> {
    public AgeSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public AgeSpinnerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public AgeSpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The row from ArrayAdapter is cast to TextView, so the layout resource must be a bare
        // TextView or the cast throws.
        TextView tv = (TextView) view;
        if (position == 0) {
            // Set the hint text color gray
            tv.setTextColor(Color.GRAY);
        } else {
            // The black branch is needed because row views are recycled, and a view last used for
            // the gray hint would otherwise keep that color.
            tv.setTextColor(Color.BLACK);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view;
        if (position == 0) {
            // Set the hint text color gray
            tv.setTextColor(Color.GRAY);
        } else {
            tv.setTextColor(Color.BLACK);
        }

        // Example: item "12" at position 2 shows as the header text, a space, then 12; position 5
        // shows ageLevel18 instead, and position 0 keeps its own item text as the hint.
        if (position == 5) {
            tv.setText(R.string.ageLevel18);
        } else if (position != 0) {
            tv.setText(this.getContext().getResources().getString(R.string.ageHeader) + " " + super.getItem(position));
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == 0) {
            // Disable the first item from Spinner
            // First item will be use for hint
            return false;
        } else {
            return true;
        }
    }
}
