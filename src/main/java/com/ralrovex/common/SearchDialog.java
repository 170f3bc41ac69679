/*
 * Runs an address search dialog pinned to the top left over the map. Typed text is split into
 * queries, sent to the native street, cadastral and address lookups, and the hits fill an
 * AddressAdapter list. Tapping a row writes its name into the box and can narrow a street to its
 * entries; a full match with a valid position becomes a host record. A long press offers show on
 * map, GPX export or adding a named point. Host recording is off while the dialog is attached and
 * back on after dismissal.
 */
package com.ralrovex.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ralrovex.jni.TVAddressExtraInfoItem;
import com.ralrovex.jni.TVAddressItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

public class SearchDialog extends Dialog {

	AddressAdapter adapter;
	EditText searchBox;
	ListView resultList;
	MapHost host;

	public SearchDialog(MapHost host) {
		super(host.getContext());
		this.host = host;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

		this.getWindow().setBackgroundDrawableResource(ResourceIds.drawable.transparent);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Above API 18 a fixed host also gets a translucent status bar. Every branch sets
		// FLAG_NOT_FOCUSABLE, which by platform rules also lets touches outside the dialog reach
		// the windows behind it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (this.host.isFixed())
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS 
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			else
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} else {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(ResourceIds.layout.list_layout);



		resultList = (ListView) findViewById(ResourceIds.id.list);
		searchBox = (EditText) findViewById(ResourceIds.id.searchText);
		searchBox.setBackgroundColor(Color.WHITE);
		searchBox.setBackgroundResource(android.R.drawable.edit_text);
		
		searchBox.setInputType(EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				
		searchBox.setImeOptions(searchBox.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// A tap on the search box brings back the hidden result list.
		searchBox.setOnTouchListener(new OnTouchListener() {
			// Only a press that starts while the list is hidden arms this flag, and the matching
			// release then shows the list. Both events are consumed, so that tap does not reach
			// the box itself.
			boolean tapArmed = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		
				if (event.getAction() == MotionEvent.ACTION_DOWN && 
						resultList.getVisibility() == View.GONE)
				{
					tapArmed = true;
					return true;
				}
				
				else if (event.getAction() == MotionEvent.ACTION_UP && tapArmed)
				{
					tapArmed = false;
					resultList.setVisibility(View.VISIBLE);
					return true;
				}
			
				return false;
				
			}
		});
		
		searchBox.addTextChangedListener(textWatcher);

		adapter = new AddressAdapter(host.getContext(), ResourceIds.layout.single_item_layout);
		resultList.setAdapter(adapter);

		resultList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View anchor, int position, long id) {
				// The row is read before the popup is built; menu ids 1 to 3 choose the action in
				// the click handler.
				final SearchResultItem selected = adapter.getItem(position);
				host.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						final PopupMenu optionsMenu = new PopupMenu(host.getContext(), anchor);

						optionsMenu.getMenu().add(0, 1, 0, host.getContext().getString(ResourceIds.string.showonmap));
						optionsMenu.getMenu().add(0, 2, 0, host.getContext().getString(ResourceIds.string.exportToMail));
						optionsMenu.getMenu().add(0, 3, 0, host.getContext().getString(ResourceIds.string.sendtogroup));
						optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId())
								{
								// Adds a synchronous record, and hides the keyboard only when the
								// position is valid.
								case 1:
									selectItem(selected, true);
									if (StorageUtil.isValidPosition(selected.posX, selected.posY))
										((InputMethodManager)
												host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
												hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
									break;

								// Builds one point record stamped with the current time and hands
								// it to GpxExportTask.
								case 2:
									PoiDatabase.PoiRecord poi = new PoiDatabase.PoiRecord();
									poi.description = formatLabel(selected);
									GeoUtils.LatLon latLon = StorageUtil.toLatLon(selected.posX, selected.posY);
									poi.latitude = latLon.latitude;
									poi.longitude = latLon.longitude;
									poi.time = poi.endTime = new Date(System.currentTimeMillis());
									poi.type = PoiDatabase.PoiType.Point;
									new GpxExportTask(host).execute(new PoiDatabase.PoiRecord[] { poi });
									break;
									
								case 3:
									latLon = StorageUtil.toLatLon(selected.posX, selected.posY);
									host.addNamedPoint(latLon.latitude, latLon.longitude, formatLabel(selected));
									// cancel dismisses the dialog, which also runs the dismiss
									// listener that turns recording back on.
									cancel();
									break;
								}

								return false;
							}
						});

						optionsMenu.show();
					}
				});


				return true;
			}
		});

		resultList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchResultItem selected = adapter.getItem(position);
				// The watcher is detached while the text is set here, so the change does not start
				// a new search that would clear the list.
				searchBox.removeTextChangedListener(textWatcher);
				// Street rows append two spaces and the area with only its first letter in upper
				// case; other rows get one space. The cursor then lands one character past the
				// label.
				String area = NativeBridge.TYPE_STREET == selected.type ?   "  " + selected.area.substring(0, 1) + selected.area.toLowerCase().substring(1) :
					" ";
				searchBox.setText(selected.label + area);
				searchBox.setSelection(selected.label.length() + 1);
				searchBox.addTextChangedListener(textWatcher);
				// A street picked within a county but without a number is searched again by its
				// upper-case label in that county, with -1 as the number. resolveSingleStreet may
				// then turn a lone result into numbered entries.
				if (NativeBridge.TYPE_STREET == selected.type && selected.countyNumber > 0 &&
						selected.streetNumber < 1)
				{
					adapter.clear();
					ArrayList<TVAddressItem> addresses = new ArrayList<TVAddressItem>();
					ArrayList<TVAddressItem> streets = NativeBridge.searchAddresses(NativeBridge.TYPE_STREET, StorageUtil.toBytes(selected.label.toUpperCase()), -1, selected.countyNumber);
					if (streets != null)
					{
						if (selected.streetNumber < 1)
							resolveSingleStreet(streets);
						
						addresses.addAll(streets);
					}
					adapter.setResults(addresses);
					resultList.setSelection(0);
				}
				// Only full matches are selected. When the position is valid, the keyboard and
				// list are hidden, and a tap on the search box brings the list back.
				if (selected.fullMatch &&
						selectItem(selected, false)) {
					((InputMethodManager)
							host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
							hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					resultList.setVisibility(View.GONE);
				}
			}

		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				host.setRecording(true);
			}
		});


	}

	// Replaces house-number ranges by single numbered entries, keeping priority 3 entries first.
	TVAddressItem expandStreetNumbers(TVAddressItem original)
	{
		ArrayList<TVAddressExtraInfoItem> items = original.extraInfo;
		// A lone plain entry has nothing to expand and is returned as is: number 0, priority 2 and
		// every range bound 0.
		if (items.size() == 1)
		{
			TVAddressExtraInfoItem info = items.get(0);
			if (info.streetNumber == 0 &&
					info.priority == 2 &&
					info.fromLeft == 0 &&
					info.fromRight == 0 &&
					info.toLeft == 0 &&
					info.toRight == 0)
				return original;
		}
		// min is the lowest non-zero range start, and every range stops at min plus 100. Example:
		// a left range 1 to 300 and a right range 2 to 250 give min 1. That yields the odd numbers
		// 1 to 101 and the even numbers 2 to 100.
		int min = 10000000;
		for (TVAddressExtraInfoItem item : items)
		{
			if (item.streetNumber == 0 && item.priority == 2)
			{
				if (item.fromLeft != 0)
					min = Math.min(min, item.fromLeft);
				if (item.fromRight !=0)
					min = Math.min(min, item.fromRight);
			}
		}
		// Order and merging follow TVAddressExtraInfoItem's natural ordering, so numbers it
		// compares as equal are kept once. Each new entry copies county, priority and position
		// from its range.
		TreeSet<TVAddressExtraInfoItem> set = new TreeSet<TVAddressExtraInfoItem>();
		for (TVAddressExtraInfoItem item : items)
		{
			if (item.streetNumber == 0 && 
					item.priority == 2)
			{
				if (item.fromLeft > 0) {
					for (int i = item.fromLeft; i <= Math.min(min + 100, item.toLeft); i += 2)
					{
						TVAddressExtraInfoItem newItem = new TVAddressExtraInfoItem();
						newItem.countyNumber = item.countyNumber;
						newItem.priority = item.priority;
						newItem.streetNumber = i;
						newItem.x = item.x;
						newItem.y = item.y;
						set.add(newItem);
					}
				}
				if (item.fromRight > 0) {
					for (int i = item.fromRight; i <= Math.min(min + 100, item.toRight); i += 2)
					{
						TVAddressExtraInfoItem newItem = new TVAddressExtraInfoItem();
						newItem.countyNumber = item.countyNumber;
						newItem.priority = item.priority;
						newItem.streetNumber = i;
						newItem.x = item.x;
						newItem.y = item.y;
						set.add(newItem);
					}
				}
			}
		}
		// Priority 3 entries come first in their original order, then the generated numbers. Every
		// other original entry is dropped, and the item is changed in place.
		ArrayList<TVAddressExtraInfoItem> newItems = new ArrayList<TVAddressExtraInfoItem>();
		for (TVAddressExtraInfoItem item : items)
			if (item.priority == 3)
				newItems.add(item);
		for (TVAddressExtraInfoItem item : set)
			newItems.add(item);
		original.extraInfo = newItems;
		return original;
	}

	SearchTextWatcher textWatcher = new SearchTextWatcher();

	/**
	 * Example: label Main road, number 5 and area NORTH give "Main road 5, North"; non-street rows
	 * get only the number.
	 */
	protected String formatLabel(SearchResultItem selected) {
		String label = selected.label;
		if (selected.streetNumber > 0)
			label += " " + selected.streetNumber;
		if (NativeBridge.TYPE_STREET == selected.type) {
			String area = selected.area.substring(0, 1) + selected.area.toLowerCase().substring(1);
            
            label += ", " + area;
		}
		return label;
	}

	/**
	 * nameBytes is the main key and extraBytes a trailing word used as a second key; parseQuery
	 * always sets streetNumber to 0.
	 */
	public class SearchQuery
	{
		byte[] nameBytes;
		byte[] extraBytes;
		int streetNumber;
	}

	// Builds the whole query and, for several words, a variant with the last word as extra key.
	public ArrayList<SearchQuery> parseQuery(String query)
	{
		ArrayList<SearchQuery> queries = new ArrayList<SearchDialog.SearchQuery>();
				
		// Splits on runs of spaces, pipes and commas. For MAIN ROAD NORTH the first query is the
		// whole text, and the second has the name MAIN ROAD and the extra key NORTH. A single word
		// yields only the first query.
		String[] split = query.split("[ |,]+");
		ArrayList<String> words = new ArrayList<String>(Arrays.asList(split));
		SearchQuery first = new SearchQuery();
		first.nameBytes = StorageUtil.toBytes(query.trim());
		first.streetNumber = 0;
		first.extraBytes = StorageUtil.toBytes("");
		queries.add(first);
		
		if (words.size() > 1)
		{
			SearchQuery second = new SearchQuery();
			second.extraBytes = StorageUtil.toBytes("");
			second.streetNumber = 0;
			
			if (words.size() > 1)
			{
				second.extraBytes = StorageUtil.toBytes(words.get(words.size() - 1).trim());
				words.remove(words.size() - 1);
			}
			
			String name = "";
			for (int i = 0; i < words.size(); i++)
			{
				name += words.get(i).trim();
				if (i < words.size() - 1)
					name += " ";
			}
			
			second.nameBytes = StorageUtil.toBytes(name);
			queries.add(second);
			
		}
		
		
		return queries;
	}
	
	class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

			// The list is cleared on every change, so text of two characters or fewer leaves it
			// empty. Streets are searched from three characters, cadastral and address entries
			// from four, and the hits from every query and type are joined.
			adapter.clear();
			String query = s.toString().trim().toUpperCase();
			if (query.length() > 2) {
								
				ArrayList<SearchQuery> queries = parseQuery(query);
				ArrayList<TVAddressItem> addresses = new ArrayList<TVAddressItem>();
				for (SearchQuery sq : queries)
				{
					ArrayList<TVAddressItem> results = NativeBridge.searchAddressesByKey(NativeBridge.TYPE_STREET, sq.nameBytes, sq.streetNumber, sq.extraBytes);
					if (results != null)
						addresses.addAll(results);
					
					if (query.length() > 3) {
						results = NativeBridge.searchAddressesByKey(NativeBridge.TYPE_CADASTRAL, sq.nameBytes, sq.streetNumber, sq.extraBytes);
						if (results != null)
							addresses.addAll(results);
						results = NativeBridge.searchAddressesByKey(NativeBridge.TYPE_ADDRESS, sq.nameBytes, sq.streetNumber, sq.extraBytes);
						if (results != null)
							addresses.addAll(results);
											
					}
				}
				
				// A lone full-match street with one location, no searched number and priority
				// above 1 is searched again by name and county with number -1. resolveSingleStreet
				// can then expand it into house numbers.
				if (addresses.size() == 1 &&
						addresses.get(0).fullMatch &&
						addresses.get(0).extraInfo.size() == 1 &&
						addresses.get(0).searchedStreetNumber == 0 &&
						addresses.get(0).extraInfo.get(0).priority > 1)
				{
					TVAddressItem street = addresses.get(0);
					addresses.clear();
					ArrayList<TVAddressItem> streets = NativeBridge.searchAddresses(NativeBridge.TYPE_STREET, street.streetName, -1, street.extraInfo.get(0).countyNumber);
					if (streets != null)
						addresses.addAll(streets);
					resolveSingleStreet(addresses);
				}
				adapter.setResults(addresses);
				resultList.setSelection(0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {


		}

	};

	// A single street lying in one county is expanded into its house numbers.
	void resolveSingleStreet(ArrayList<TVAddressItem> items)
	{
		// Only a lone item without a searched number qualifies. Its first location is read
		// directly, so extraInfo must not be empty, and expansion needs every location in the same
		// county.
		if (items.size() !=1 ||
				items.get(0).searchedStreetNumber > 0)
			return;
		ArrayList<TVAddressExtraInfoItem> extras = items.get(0).extraInfo;
		int firstCounty = extras.get(0).countyNumber;
		boolean single = true;
		for (int i = 1; i < extras.size(); i++)
			if (firstCounty != extras.get(i).countyNumber)
			{
				single = false;
				break;
			}
		if (single)
		{
			TVAddressItem street = expandStreetNumbers(items.get(0));
			items.clear();
			items.add(street);
		}
	}
	
	/**
	 * Valid positions go to host.addRecord with the formatted label and the sync flag; the result
	 * tells callers whether that happened.
	 */
	boolean selectItem(SearchResultItem selected, boolean sync) {
		
		boolean result = false;
		if (StorageUtil.isValidPosition(selected.posX, selected.posY)) {
			host.addRecord(0, selected.posX, selected.posY, formatLabel(selected), sync);
			result = true;
		}
		return result;
	}


	@Override
	public void onAttachedToWindow() {
		host.setRecording(false);
	}

}
