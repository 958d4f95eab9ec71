/*
 * Backs a Spinner with a list of CountryCodeSpinnerItem objects, showing each entry's country name
 * in a row inflated from spinner_item_country_code. The list is kept by reference rather than
 * copied, and each position doubles as the item id.
 */
package se.belveza.Infoping.Views.RegistrationView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.R;

/**
 * Spinner adapter listing country codes for the registration process.
 */
public class CountryCodeSpinnerAdapter extends BaseAdapter {

    Context context;
    private ArrayList<CountryCodeSpinnerItem> _data;

    public CountryCodeSpinnerAdapter(ArrayList<CountryCodeSpinnerItem> mList, Context mContext) {
        _data = mList;
        context = mContext;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they follow the list order rather than any property of the
        // country code.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused and only its text is reset; a new row is inflated only when the
        // spinner offers none.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_item_country_code, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.spinner_item_country_code_text);
        textView.setText(_data.get(position).getCountryCode().getCountryName());

        return convertView;
    }
}
