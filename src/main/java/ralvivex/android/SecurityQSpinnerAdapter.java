/*
 * Array adapter for a security question spinner. Every entry is enabled and drawn in black, both
 * in the dropdown and in the closed view. Unlike the age spinner, there is no hint entry, so
 * position 0 is a real choice.
 */
package ralvivex.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SecurityQSpinnerAdapter extends ArrayAdapter<String> {
    public SecurityQSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public SecurityQSpinnerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public SecurityQSpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        ((TextView) v).setTextColor(Color.BLACK);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view;
        tv.setTextColor(Color.BLACK);
        tv.setText(super.getItem(position));
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position is selectable, including the first.
        return true;
    }
}
