/*
 * Shows an array of surahs as list rows: ArrayAdapter inflates or reuses each row, then getView
 * writes the surah's title over it.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists the surahs, one row each, in the given row layout whose root is a TextView showing the
 * surah's title.
 */
public class SurahAdapter extends ArrayAdapter<Surah> {

    public SurahAdapter(Context context, int rowLayout, Surah[] surahs) {
        super(context, rowLayout, surahs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Replaces the toString() text that ArrayAdapter put there, so a reused row also ends up
        // showing this position's title.
        row.setText(getItem(position).title);
        return row;
    }
}
