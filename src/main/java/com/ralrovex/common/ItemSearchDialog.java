/*
 * Shows a non-modal dialog pinned to the top-left that lists every POI from the host's map store.
 * The list is narrowed by a case-insensitive prefix match on the typed text, or replaced by one
 * synthetic point when long input parses as a coordinate. items holds the full list last loaded
 * from the store, the adapter holds the visible subset, and queryText keeps the last input so
 * every reload reapplies the same filter. Tapping a row hands it to the host and hides the list
 * until the search field is tapped again. Recording on the host is switched off while the dialog
 * is attached and back on when it is dismissed.
 */
package com.ralrovex.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;

public class ItemSearchDialog extends Dialog {

    MapHost host;
    /**
     * Full unfiltered list; filterItems always draws from it, and it is reloaded from the store
     * after a delete and when the list is shown again.
     */
    ArrayList<PoiDatabase.PoiRecord> items;
    ListView listView;
    EditText searchField;
    ItemAdapter adapter;
    /**
     * Starts empty so the first filter pass shows everything.
     */
    String queryText = "";

    public ItemSearchDialog(final MapHost host) {

        super(host.getContext());
        this.host = host;
        // Loaded before the adapter is built, because setItems at construction fills the list from
        // it.
        items = host.getMapStore().getAllPois();

        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
        getWindow().setBackgroundDrawableResource(ResourceIds.drawable.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // On API 19 and later, a translucent status bar is added when host.isFixed() is true.
        // FLAG_NOT_TOUCH_MODAL is set on every path so touches outside the dialog reach the
        // windows behind it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (host.isFixed())
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); else getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        // Without clearing the dim flag, the screen behind the dialog would be darkened.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        this.setContentView(ResourceIds.layout.list_layout);

        listView = (ListView) findViewById(ResourceIds.id.list);
        searchField = (EditText) findViewById(ResourceIds.id.searchText);
        searchField.setBackgroundColor(Color.WHITE);
        searchField.setBackgroundResource(android.R.drawable.edit_text);
        searchField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to a full-screen editor, for
        // example in landscape, which would cover the list.
        searchField.setImeOptions(searchField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // a tap on the search field while the list is hidden reloads and shows the list again
        searchField.setOnTouchListener(new View.OnTouchListener() {
            // Records that the ACTION_DOWN was consumed while the list was hidden, so only the
            // matching ACTION_UP reloads and shows the list.
            boolean armed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && listView.getVisibility() == View.GONE) {
                    armed = true;
                    // Consuming the down event keeps the EditText from handling this tap itself.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP && armed) {
                    armed = false;
                    // Reloads so records changed since the last load are picked up before the
                    // saved query is reapplied.
                    items = host.getMapStore().getAllPois();
                    filterItems(queryText);
                    listView.setVisibility(View.VISIBLE);
                    return true;
                }
                // Returning false lets the EditText handle all other touches as normal.
                return false;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Saved so reloads after a delete or a re-show can reapply the current query.
                queryText = s.toString();
                boolean handled = false;

                // longer input may be a coordinate; if it parses, list it as a single point
                if (queryText.length() > 12) {

                    // Any exception from parsing or conversion is swallowed, so handled stays
                    // false and the text falls back to the name filter.
                    try {
                        GeoUtils.ParsedInput parsed = GeoUtils.parseInput(queryText);
                        if (parsed != null) {
                            adapter.clear();
                            // The synthetic record is not stored in the map store. Only
                            // description, type and position are set, and the parsed x/y are
                            // converted to latitude/longitude because getView and the click
                            // handler convert them back.
                            PoiDatabase.PoiRecord r = new PoiDatabase.PoiRecord();
                            r.description = GeoUtils.formatCoordinates(parsed.x, parsed.y);
                            r.type = PoiDatabase.PoiType.Point;
                            GeoUtils.LatLon latLon = GeoUtils.toLatLon(parsed.x, parsed.y);
                            r.latitude = latLon.latitude;
                            r.longitude = latLon.longitude;

                            adapter.add(r);
                            adapter.notifyDataSetChanged();
                            handled = true;
                        }
                    } catch (Exception e) {

                    }

                }

                if (!handled)
                    filterItems(queryText);

            }
        });

        // The text watcher above dereferences adapter, so no text may be set on searchField before
        // this line.
        adapter = new ItemAdapter(host.getContext(), ResourceIds.layout.single_item_layout);
        adapter.setItems(items);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The record is captured at press time, so the menu acts on it even if the list is
                // refiltered before an item is chosen.
                final PoiDatabase.PoiRecord record = adapter.getItem(position);

                // The long-click callback already runs on the UI thread, and runOnUiThread
                // executes the runnable immediately in that case.
                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PopupMenu popup = new PopupMenu(host.getContext(), view);
                        // The numeric ids 1 to 4 are what the switch below dispatches on; items
                        // appear in the order they are added.
                        popup.getMenu().add(0, 3, 0, host.getContext().getString(ResourceIds.string.rename));
                        popup.getMenu().add(0, 1, 0, host.getContext().getString(ResourceIds.string.exportToMail));

                        popup.getMenu().add(0, 2, 0, host.getContext().getString(ResourceIds.string.delete));

                        // Send-to-group is offered only for point records, and only while the host
                        // reports being online.
                        if (host.isOnline() && record.type == PoiDatabase.PoiType.Point)
                            popup.getMenu().add(0, 4, 0, host.getContext().getString(ResourceIds.string.sendtogroup));

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1:
                                        GpxExportTask exportTask = new GpxExportTask(host);
                                        exportTask.execute(new PoiDatabase.PoiRecord[] { record });
                                        break;
                                    case 2://delete
                                        host.getMapStore().deletePoi(record.id);
                                        // Reloads and refilters after deleting so the removed row
                                        // disappears while the current query stays in effect.
                                        items = host.getMapStore().getAllPois();
                                        filterItems(queryText);
                                        break;
                                    case 3:
                                        showRenameDialog(record.id, record.description);
                                        break;
                                    case 4:
                                        host.addNamedPoint(record.latitude, record.longitude, record.description);
                                        // cancel() dismisses the dialog, which fires the dismiss
                                        // listener and turns recording back on.
                                        ItemSearchDialog.this.cancel();
                                    default:
                                        break;
                                }

                                return false;
                            }
                        });

                        popup.show();
                    }
                });

                // Returning true consumes the long press so the item click listener does not also
                // fire.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                PoiDatabase.PoiRecord record = adapter.getItem(position);

                // Points go to host.addRecord, while routes and tracks go to addTrackPoint along
                // with their id. Any other type is ignored, but the keyboard and list are still
                // hidden.
                GeoUtils.GeoPoint p = GeoUtils.toGeoPoint(record.latitude, record.longitude);
                if (PoiDatabase.PoiType.Point == record.type)
                    host.addRecord(0, p.x, p.y, record.description, false); else if (PoiDatabase.PoiType.Route == record.type || PoiDatabase.PoiType.Track == record.type)
                    host.addTrackPoint(record.description, record.id, p.x, p.y);

                //hide keyboard and list

                InputMethodManager imm = (InputMethodManager) host.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(),
                        0);
                // A GONE list is the condition the search field's touch listener checks before
                // bringing the list back.
                listView.setVisibility(View.GONE);

            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Pairs with onAttachedToWindow, which switched recording off when the dialog
                // appeared.
                host.setRecording(true);
            }
        });

    }

    /**
     * Opens a prompt prefilled with the current name. Saving updates both the visible adapter row
     * and the stored description for the same id.
     */
    private void showRenameDialog(final long id, String text) {

        AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext());
        final EditText input = new EditText(host.getContext());
        builder.setView(input);

        // The text is set before the watcher below is attached. This matters because getButton
        // returns null until the dialog is shown.
        input.setText(text);
        // Selecting all on focus means typing replaces the old name instead of appending to it.
        input.setSelectAllOnFocus(true);

        builder.setTitle(host.getContext().getString(ResourceIds.string.location_desc_title));

        builder.setPositiveButton(host.getContext().getString(ResourceIds.string.save_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.renameItem(id, input.getText().toString());
                        host.getMapStore().updateDescription(id, input.getText().toString());
                    }
                });

        builder.setNegativeButton(host.getContext().getString(ResourceIds.string.discard_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = builder.create();

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the save button disabled while the field is empty, so a blank name cannot
                // be saved.
                if (s.length() < 1)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                // The initial enable state is set here, because the button only exists once the
                // dialog is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(input.length() > 0);
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds the adapter from items. Empty input shows everything; otherwise only descriptions
     * that start with the trimmed, upper-cased filter are kept. For example, " ca " becomes "CA",
     * which matches "Camp" and "cabin" but not "Old cabin". Input made only of spaces passes the
     * length check but trims to "", and every description starts with "", so all items are shown.
     */
    public void filterItems(String filter) {
        adapter.clear();

        if (filter.length() == 0) {
            adapter.setItems(items);
        } else {
            String f = filter.trim().toUpperCase();
            for (int index = 0; index < items.size(); ++index) {
                if (items.get(index).description.toUpperCase().startsWith(f))
                    adapter.add(items.get(index));

            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttachedToWindow() {
        // Recording stays off for as long as the dialog is on screen.
        host.setRecording(false);
    }

    @Override
    public void onBackPressed() {
        // The default behaviour cancels the dialog, which reaches the dismiss listener and turns
        // recording back on.
        super.onBackPressed();
    }
}
