/*
 * Shows geocoding results as autocomplete suggestions without local filtering. NoFilter hands back
 * the whole current list for any typed text, setItems replaces the list wholesale, and each
 * Place's clickable flag decides whether its row can be picked.
 */
package com.zenraren.aps.osm;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

public class AutocompleteArrayAdapter extends ArrayAdapter<Place> {

    private List<Place> items;
    private NoFilter filter = new NoFilter();

    public AutocompleteArrayAdapter(Context context, int textViewResourceId, List<Place> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Place getItem(int i) {
        return super.getItem(i);
    }

    @Override
    public boolean isEnabled(int position) {
        // Message rows built from a plain string are not clickable, so they are shown but cannot
        // be selected.
        return super.getItem(position).isClickable();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    /**
     * places must be a different list object from the one given to the constructor; otherwise
     * clearing items first would empty it before it is copied.
     */
    public void setItems(List<Place> places) {
        items.clear();
        items.addAll(places);

        super.clear();
        super.addAll(places);

        notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    private class NoFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = items;
            filterResults.count = items.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            notifyDataSetChanged();
        }
    }
}
