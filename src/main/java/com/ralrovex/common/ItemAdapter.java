/*
 * Adapts POI records to two-line list rows. The top line shows the description, and the bottom
 * line shows either truncated point coordinates or a formatted route or track distance, depending
 * on the record type. setItems appends to whatever the adapter already holds, so a caller that
 * wants a fresh list must clear it first. renameItem edits a displayed record in place by id and
 * then refreshes the list.
 */
package com.ralrovex.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<PoiDatabase.PoiRecord> {

    /**
     * Kept for inflating rows and for reading the type label strings in getView.
     */
    private Context context;

    public ItemAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    /**
     * Scans linearly for the first record with a matching id and changes only its description.
     * With no match nothing changes, but the list is still refreshed.
     */
    public void renameItem(long id, String newName) {
        for (int index = 0; index < getCount(); ++index) {
            PoiDatabase.PoiRecord record = getItem(index);
            if (record.id == id) {
                record.description = newName;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends without clearing; a null list leaves the contents unchanged.
     */
    public void setItems(ArrayList<PoiDatabase.PoiRecord> records) {

        if (records != null) {
            for (PoiDatabase.PoiRecord record : records)
                add(record);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // convertView is a recycled row, so inflation happens only when the ListView has none to
        // reuse.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(ResourceIds.layout.single_item_layout, null);
        }
        PoiDatabase.PoiRecord record = getItem(position);
        if (record != null) {
            TextView top = ((TextView) row.findViewById(ResourceIds.id.topItem));
            top.setText(record.description);
            TextView bottom = ((TextView) row.findViewById(ResourceIds.id.bottomItem));

            GeoUtils.GeoPoint p = GeoUtils.toGeoPoint(record.latitude, record.longitude);

            if (PoiDatabase.PoiType.Point == record.type) {

                // The casts drop the fraction, so a GeoPoint of x=123.9, y=456.2 is shown as N 456
                // E 123.
                int x = (int) p.x;
                int y = (int) p.y;
                bottom.setText(context.getString(ResourceIds.string.point) + "  N " + y + " E " + x);
            } else if (PoiDatabase.PoiType.Route == record.type) {
                bottom.setText(context.getString(ResourceIds.string.route) + " " + GeoUtils.formatDistance(record.distance));
            } else if (PoiDatabase.PoiType.Track == record.type) {
                bottom.setText(context.getString(ResourceIds.string.track) + " " + GeoUtils.formatDistance(record.distance));
            }
        }

        return row;
    }
}
