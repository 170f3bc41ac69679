/*
 * Turns native address search hits into list rows and draws each row with a label, an area line
 * and an icon. setResults adds one SearchResultItem for every entry in each TVAddressItem's
 * extraInfo and appends them to what the adapter already holds, so callers clear it first for a
 * fresh list. getView reads those rows back, appends the street number and picks the icon from the
 * priority of street rows.
 */
package com.ralrovex.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovex.jni.TVAddressExtraInfoItem;
import com.ralrovex.jni.TVAddressItem;

import java.util.ArrayList;

public class AddressAdapter extends ArrayAdapter<SearchResultItem> {

	private Context context;
	private Drawable houseIcon, treeIcon;

	public AddressAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
        houseIcon = context.getResources().getDrawable(ResourceIds.drawable.ic_action_house_icon);
        treeIcon = context.getResources().getDrawable(ResourceIds.drawable.ic_action_pinetree_icon);
	}

	/**
	 * A null list adds nothing but still notifies. Only street rows get an area, a county and a
	 * street number; other types keep the lowercase name and number 0.
	 */
	public void setResults(ArrayList<TVAddressItem> addressItems) {
		if (addressItems != null) {
			for (TVAddressItem addressItem : addressItems) {
				for (TVAddressExtraInfoItem extraInfoItem : addressItem.extraInfo) {
					SearchResultItem item = new SearchResultItem();
					item.type = addressItem.type;
					if (NativeBridge.TYPE_STREET == addressItem.type) {
						item.label = StorageUtil.fromBytes(addressItem.streetName).toLowerCase();
						// Capitalises only the first letter, so "MAIN ROAD" becomes "Main road";
						// the name must not be empty here.
						item.label = item.label.substring(0, 1).toUpperCase() + item.label.substring(1);
						item.countyNumber = extraInfoItem.countyNumber;
						item.area = StorageUtil.fromBytes(NativeBridge.readCountyName(NativeBridge.TYPE_STREET, extraInfoItem.countyNumber));
						item.posX = extraInfoItem.x;
						item.posY = extraInfoItem.y;
						item.fullMatch = addressItem.fullMatch;
						item.priority = extraInfoItem.priority;
						// Numbers are set only on full matches. The entry's own number wins when
						// it is 1 or more; otherwise a positive searched number is used, so entry
						// 0 with search 12 shows 12.
						if (addressItem.fullMatch) {
							if (extraInfoItem.streetNumber < 1) {
								if (addressItem.searchedStreetNumber > 0)
									item.streetNumber = addressItem.searchedStreetNumber;
							} else
								item.streetNumber = extraInfoItem.streetNumber;
						}

					} else {
						item.label = StorageUtil.fromBytes(addressItem.streetName).toLowerCase();
						item.posX = extraInfoItem.x;
						item.posY = extraInfoItem.y;
						item.fullMatch = addressItem.fullMatch;
						item.priority = extraInfoItem.priority;
						item.streetNumber = 0;
					}
					this.add(item);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(ResourceIds.layout.single_item_layout, null);
		}
		final SearchResultItem item = this.getItem(position);
		if (item != null) {
			TextView topResult = (TextView) v.findViewById(ResourceIds.id.topItem);
			ImageView icon = (ImageView) v.findViewById(ResourceIds.id.locIcon);
			String streetNumber = "";
			// Zero or negative numbers are left off the label.
			if (item.streetNumber > 0)
				streetNumber = " " + String.valueOf(item.streetNumber);
			topResult.setText(item.label + streetNumber);


			((TextView) v.findViewById(ResourceIds.id.bottomItem)).setText(item.area);
			if (NativeBridge.TYPE_STREET == item.type)
			{
				
				// Priority below 3 gets the house icon, exactly 3 the tree icon, and higher none.
				// Every branch sets the icon because a recycled row would otherwise keep its old
				// drawable.
				if (item.priority < 3)
	        		icon.setImageDrawable(houseIcon);
	        	else if (item.priority == 3)
	        		icon.setImageDrawable(treeIcon);
	        	else
	        		icon.setImageDrawable(null);
				
			}
			else
				icon.setImageDrawable(null);
		}

		return v;
	}

}
