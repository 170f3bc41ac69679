/*
 * Builds the map's overlay toolbar as a RelativeLayout. The constructor stores the host and runs
 * initViews, which creates the buttons, the scale bar and the emergency text, wires clicks to
 * MapHost calls, and installs a TouchDelegateGroup that enlarges each button's touch area and is
 * rebuilt on every layout. The host pushes state in through the setState and setGPS methods, which
 * swap icons, hide tools and start or stop a Handler-driven blink of the GPS icon. The search and
 * POI buttons share one weakly held dialog reference, cleared when the dialog is dismissed. After
 * release the other methods can no longer be used, since the views they touch are dropped.
 */
package com.ralrovex.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Application toolbar, bundles all tool specific views into a single component.
 *
 */
public class MapControlsView extends RelativeLayout implements
        DialogInterface.OnDismissListener {

    /**
     * Pairs a button with the extra margin to add on each side of its hit rect and the
     * TouchDelegate built from the two; padding holds amounts per side, not coordinates.
     */
    public static class ExpandedTouchArea {
        public ImageButton button;
        public Rect padding;
        public TouchDelegate delegate;

        public ExpandedTouchArea(ImageButton button, Rect padding) {
            super();
            this.button = button;
            this.padding = padding;
            // When called from initViews the button has not been laid out yet, so its hit rect is
            // empty and this first delegate only covers the padding around the origin; onLayout
            // rebuilds it with the real position.
            updateDelegate();
        }

        /**
         * Afterwards the area can be neither rebuilt nor touched, since updateDelegate and
         * TouchDelegateGroup.onTouchEvent dereference both fields.
         */
        public void release() {
            button = null;
            delegate = null;
        }

        /**
         * Rebuild the TouchDelegate from the button's hit rect, enlarged by
         * the given padding.
         */
        public void updateDelegate() {
            Rect content = new Rect();
            // The hit rect is in the parent's coordinates, the frame TouchDelegate expects for its
            // bounds.
            button.getHitRect(content);
            // adjust click area
            content.right += padding.right;
            content.bottom += padding.bottom;
            // Example: hit rect (100, 200, 148, 248) with 15 px on every side becomes (85, 185,
            // 163, 263), a 78 by 78 px area around a 48 px button.
            content.left -= padding.left;
            content.top -= padding.top;
            // update delegate
            delegate = new TouchDelegate(content, button);
        }
    }

    /**
     * Combines several ExpandedTouchArea delegates behind the single TouchDelegate a View accepts,
     * forwarding each touch to every visible button whose area handles it.
     */
    public static class TouchDelegateGroup extends TouchDelegate {

        // dummy bounds that get passed to the super class
        private static final Rect EMPTY_BOUNDS = new Rect();

        // list of all delegates
        private final List<ExpandedTouchArea> delegates;

        public TouchDelegateGroup(View containingView) {
            // The bounds given to the superclass are never consulted, because onTouchEvent is
            // overridden without calling super.
            super(EMPTY_BOUNDS, containingView);
            delegates = new ArrayList<ExpandedTouchArea>();
        }

        /**
         * Update the bounds for each of the delegates
         */
        public void updateBounds() {
            for (ExpandedTouchArea delegate : delegates) {
                delegate.updateDelegate();
            }
        }

        /**
         * Append the delegate to the group
         *
         * @param delegate TouchDelegate to append
         */
        public void add(ExpandedTouchArea delegate) {
            delegates.add(delegate);
        }

        /**
         * Each area is released before the list is emptied, so the areas hold no button
         * afterwards.
         */
        public void clear() {
            for (ExpandedTouchArea delegate : delegates) {
                delegate.release();
            }
            delegates.clear();
        }

        /**
         * Try to dispatch the MotionEvent to all the delegates and
         * see if one of the delegates can consume it
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            float x = event.getX();
            // The coordinates are saved because each TouchDelegate.onTouchEvent moves the event
            // into its own button's coordinates; setLocation below restores them so the next
            // delegate tests the original position.
            float y = event.getY();

            boolean result = false;

            for (ExpandedTouchArea delegate : delegates) {
                // do not distribute events to hidden buttons, this may cause
                // wrong buttons to get triggered instead of the correct ones
                // if the button click areas overlap
                if (delegate.button.isShown()) {
                    event.setLocation(x, y);
                    // The delegate is called before the OR so it runs even when an earlier one
                    // already returned true; with overlapping areas every shown button in range
                    // sees the event, and the result is true if any consumed it.
                    result = delegate.delegate.onTouchEvent(event) || result;
                }
            }

            return result;
        }
    }

    /**
     * Runnable implementing the blinking effect for non-fixed GPS quality
     *
     */
    class BlinkTask implements Runnable {

        /**
         * Written by startBlinking and stopBlinking and read by run; volatile makes a write from
         * any thread visible to the next run.
         */
        public volatile boolean hideRequested = false;
        /**
         * Current blink phase: true means the icon is drawn, false means it is hidden by the
         * transparent filter.
         */
        private boolean blinkOn = false;

        @Override
        /**
         * Toggle the blinking state - if hide has been requested, cancel loop
         * and show the quality indicator.
         */
        public void run() {
            // A hide request ends the loop with the icon visible and nothing reposted; otherwise
            // the phase flips and the task reposts itself, so each phase lasts 500 ms and a full
            // on-off cycle one second.
            if (hideRequested) {
                blinkOn = true;
                applyFixTint(blinkOn);
                handler.removeCallbacks(blinkTask);
            } else {
                blinkOn = !blinkOn;
                applyFixTint(blinkOn);
                // Removing before posting keeps at most one pending copy of the task in the queue.
                handler.removeCallbacks(blinkTask);
                handler.postDelayed(blinkTask, 500);
            }
        }
    }

    /**
     * Last GPS service state, combined with netState in updateGpsIcon to pick the icon.
     */
    MapHost.GpsState gpsMode = MapHost.GpsState.NoGPS;
    MapHost host;
    /**
     * Read by applyFixTint at each blink step, so a change to Fix ends the dimming on the next
     * run.
     */
    private MapHost.FixState fixState = MapHost.FixState.NoFix;
    private boolean toolsVisible = true;
    private ImageButton searchButton;
    private ImageButton settingsButton;
    private ImageButton poiButton;
    private ImageButton drawButton;
    private ImageButton lockButton;
    private ImageButton recordButton;
    private ImageButton gpsButton;
    private Drawable gpsOffIcon;
    private Drawable gpsTrackingIcon;
    private Drawable gpsInactiveIcon;
    private Drawable gpsTrackingNetIcon;
    private Drawable gpsInactiveNetIcon;
    private Drawable gpsTrackingNoNetIcon;
    private Drawable gpsInactiveNoNetIcon;
    private Drawable searchIcon;
    private Drawable poiIcon;
    private Drawable settingsIcon;
    private Drawable drawIcon;
    private Drawable drawRedIcon;
    private Drawable recordIcon;
    private Drawable recordActiveIcon;
    private Drawable lockIcon;
    private Drawable lockOnIcon;
    private boolean drawingActive;
    private boolean recordingActive;
    private boolean lockActive;
    private ScaleBarView scaleBar;
    private TextView emergencyText;
    /**
     * Network link state; Connected and Disconnected choose dedicated icons, any other value the
     * plain ones.
     */
    MapHost.LinkState netState = MapHost.LinkState.Inactive;
    /**
     * Refers to the open search or POI dialog without keeping it alive; it starts empty and is
     * cleared on dismiss, so get() returning null means no dialog is tracked.
     */
    private WeakReference<Dialog> dialogRef = new WeakReference<Dialog>(null);
    private BlinkTask blinkTask = new BlinkTask();
    private Handler handler = new Handler();
    /**
     * Pixel defaults, replaced in initViews by 5 dp and 15 dp converted for the screen density.
     */
    private int edgePadding = 5;
    private int buttonMargin = 20;
    /**
     * Installed as this view's touch delegate at the end of initViews and rebuilt on every layout.
     */
    TouchDelegateGroup touchGroup;

    /**
     * Activate or deactivate quality tint based on current fix state and
     * blink phase.
     */
    private void applyFixTint(boolean on) {
        // With a fix the icon is always fully drawn; without one it follows the blink phase. In
        // the off phase SRC mode paints every pixel with the fully transparent colour, so the icon
        // vanishes while the button keeps its place.
        if (fixState == MapHost.FixState.Fix) {
            gpsButton.getDrawable().clearColorFilter();
        } else if (on) {
            gpsButton.getDrawable().clearColorFilter();
        } else {
            gpsButton.getDrawable().setColorFilter(0x00000000, PorterDuff.Mode.SRC);
        }
        // Redraws so the filter change appears at once.
        gpsButton.invalidate();
    }

    /**
     * Update the status of the gps button depending on the current
     * gps state and network link status.
     */
    private void updateGpsIcon() {
        // Before each setImageDrawable the filter is cleared on the drawable still shown, because
        // the icons are kept in fields and reused; one swapped out during its transparent phase
        // would otherwise come back invisible.
        switch (gpsMode) {
        case NoGPS:
            stopBlinking();
            gpsButton.getDrawable().clearColorFilter();
            gpsButton.setImageDrawable(gpsOffIcon);
            break;
        case Inactive:
            gpsButton.getDrawable().clearColorFilter();
            switch (netState) {
            case Connected:
                gpsButton.setImageDrawable(gpsInactiveNetIcon);
                break;
            case Disconnected:
                gpsButton.setImageDrawable(gpsInactiveNoNetIcon);
                break;
            default:
                gpsButton.setImageDrawable(gpsInactiveIcon);
                break;
            }
            break;
        case Tracking:
            gpsButton.getDrawable().clearColorFilter();
            switch (netState) {
            case Connected:
                gpsButton.setImageDrawable(gpsTrackingNetIcon);
                break;
            case Disconnected:
                gpsButton.setImageDrawable(gpsTrackingNoNetIcon);
                break;
            default:
                gpsButton.setImageDrawable(gpsTrackingIcon);
                break;
            }
            break;
        }
        // Reapplies the fix state to the new drawable: WaitingForFix restarts blinking, NoFix and
        // Fix stop it. So even in NoGPS a stored WaitingForFix starts blinking again.
        setGPSFixState(fixState);
    }

    /**
     * Release all resources and prepare for destruction.
     */
    public void release() {
        stopBlinking();
        scaleBar.release();
        removeAllViews();
        dismissDialog();
        // Releases every ExpandedTouchArea so the delegates no longer hold the buttons.
        touchGroup.clear();
        // gpsButton is left set: stopBlinking above posts blinkTask to run 500 ms later, and that
        // run dereferences gpsButton.
        host = null;
        searchButton = null;
        searchIcon = null;
        poiButton = null;
        poiIcon = null;
        drawButton = null;
        drawIcon = null;
        drawRedIcon = null;
        settingsButton = null;
        settingsIcon = null;
        lockButton = null;
        lockIcon = null;
        lockOnIcon = null;
        recordButton = null;
        recordIcon = null;
        recordActiveIcon = null;
        emergencyText = null;
        scaleBar = null;
        touchGroup = null;

        while (getChildCount() > 0) {
            removeViewAt(0);
        }
    }

    /**
     * Pass the given distance to the scale bar while drawing or recording.
     * 
     * @param distance
     *            The distance to display.
     */
    public void showDistance(double distance) {
        // Outside drawing and recording the distance is dropped, so the scale bar only shows
        // distances begun by setStateDrawing or setStateRecording.
        if (drawingActive || recordingActive) {
            scaleBar.setDistance(distance);
        }
    }

    /**
     * Show the lock button and hand the given values to the scale bar.
     */
    void showLockedPoint(float bearing, float speed) {
        // The values reach the scale bar as speed then heading, the reverse of this method's
        // parameter order.
        scaleBar.setSpeedAndHeading(speed, bearing);
        // The lock button becomes visible only here; setToolsVisible never touches it, and
        // hideLockedPoint removes it again.
        lockButton.setVisibility(View.VISIBLE);
    }

    /**
     * Dismiss the current modal dialog if available.
     */
    public void dismissDialog() {
        // Dialogs opened by the search and POI buttons have this view as dismiss listener, so
        // dismiss() also leads to onDismiss clearing the reference; if the dialog was already
        // collected nothing happens.
        if (dialogRef.get() != null) {
            dialogRef.get().dismiss();
            dialogRef.clear();
        }
    }

    /**
     * Stop the blinking quality indicator, leaving the gps button completely
     * visible.
     */
    public void resetBlinking() {
        stopBlinking();
    }

    /**
     * Hide the lock button and clear the values shown by the scale bar.
     */
    void hideLockedPoint() {
        scaleBar.clearSpeedAndHeading();
        lockButton.setVisibility(View.GONE);
    }

    /**
     * Enable the GPS button.
     */
    public void enableGpsButton() {
        // Clickability decides whether a touch, direct or forwarded by the touch delegate,
        // triggers the GPS click handler; initViews leaves the button disabled.
        gpsButton.setClickable(true);
    }

    /**
     * Disable the GPS button. Allow enableGpsButton to be called to re-enable
     * the button.
     */
    public void disableGpsButton() {
        gpsButton.setClickable(false);
    }

    /**
     * Initialize the views - create buttons and event listeners.
     */
    @SuppressWarnings("deprecation")
    void initViews() {
        // Each icon is loaded once and reused; updateGpsIcon and the setState methods only swap
        // these instances in.
        gpsOffIcon = getResources().getDrawable(R.drawable.gpsoff);
        gpsInactiveIcon = getResources().getDrawable(R.drawable.notracking);
        gpsTrackingIcon = getResources().getDrawable(R.drawable.trackingon);
        gpsInactiveNetIcon = getResources().getDrawable(R.drawable.ic_gps_notrackint_net);
        gpsInactiveNoNetIcon = getResources().getDrawable(R.drawable.ic_gps_notracking_nonet);
        gpsTrackingNetIcon = getResources().getDrawable(R.drawable.ic_gsp_tracking_net);
        gpsTrackingNoNetIcon = getResources().getDrawable(R.drawable.ic_gps_tracking_nonet);
        searchIcon = getResources().getDrawable(R.drawable.search);
        poiIcon = getResources().getDrawable(R.drawable.search_poi);
        settingsIcon = getResources().getDrawable(R.drawable.settings);
        drawIcon = getResources().getDrawable(R.drawable.draw_poi);
        drawRedIcon = getResources().getDrawable(R.drawable.draw_poi_red);
        lockIcon = getResources().getDrawable(R.drawable.lock);
        lockOnIcon = getResources().getDrawable(R.drawable.lockon);
        recordIcon = getResources().getDrawable(R.drawable.route_save);
        recordActiveIcon = getResources().getDrawable(R.drawable.route_save_red);
        // Converted through the host's context so margins scale with density; buttonMargin sets
        // both the touch padding and the gap between stacked buttons.
        edgePadding = StorageUtil.dpToPx(host.getContext(), 5f);
        buttonMargin = StorageUtil.dpToPx(host.getContext(), 15f);
        touchGroup = new TouchDelegateGroup(this);
        settingsButton = new ImageButton(host.getContext());
        settingsButton.setImageDrawable(settingsIcon);
        settingsButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        settingsButton.setPadding(5, 5, 5, 5);

        // Settings sits in the bottom-left corner with its touch area grown by buttonMargin on
        // every side.
        RelativeLayout.LayoutParams params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(settingsButton, params);
        ExpandedTouchArea touchSettings = new ExpandedTouchArea(settingsButton, new Rect(buttonMargin, buttonMargin, buttonMargin, buttonMargin));
        touchGroup.add(touchSettings);

        lockButton = new ImageButton(host.getContext());
        lockButton.setImageDrawable(lockIcon);
        lockButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        lockButton.setPadding(0, 0, 0, 0);
        // The ID lets emergencyText be placed below this button.
        lockButton.setId(11);

        params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(lockButton, params);
        // Starts hidden; showLockedPoint shows it.
        lockButton.setVisibility(View.GONE);
        ExpandedTouchArea touchLock = new ExpandedTouchArea(lockButton, new Rect(buttonMargin, buttonMargin, buttonMargin, buttonMargin));
        touchGroup.add(touchLock);

        gpsButton = new ImageButton(host.getContext());
        gpsButton.setImageDrawable(gpsOffIcon);
        gpsButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        gpsButton.setPadding(5, 5, 5, 5);
        // The GPS button sits in the bottom-right corner.
        gpsButton.setId(10);

        params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_RIGHT);
        addView(gpsButton, params);
        ExpandedTouchArea touchGPS = new ExpandedTouchArea(gpsButton, new Rect(buttonMargin, buttonMargin, buttonMargin, buttonMargin));
        touchGroup.add(touchGPS);

        searchButton = new ImageButton(host.getContext());
        searchButton.setImageDrawable(searchIcon);
        searchButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        searchButton.setPadding(5, 5, 5, 5);
        // IDs 1 to 3 anchor the BELOW rules that stack the POI, draw and record buttons under
        // search on the right edge; record needs none because nothing is placed relative to it.
        searchButton.setId(1);

        params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(searchButton, params);
        // Search grows only half a margin downwards and POI half a margin upwards, so with
        // topMargin = buttonMargin between them the two areas meet in the gap instead of
        // overlapping. With buttonMargin 45 px each gets 22 px by integer division, covering 44 of
        // the 45 px gap.
        ExpandedTouchArea touchSearch = new ExpandedTouchArea(searchButton, new Rect(buttonMargin, buttonMargin, buttonMargin, buttonMargin / 2));
        touchGroup.add(touchSearch);

        poiButton = new ImageButton(host.getContext());
        poiButton.setImageDrawable(poiIcon);
        poiButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        poiButton.setPadding(5, 5, 5, 5);
        poiButton.setId(2);

        params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        params.addRule(RelativeLayout.BELOW, searchButton.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = buttonMargin;
        addView(poiButton, params);
        // Same half-margin split above and below, shared with the search button above and the draw
        // button below.
        ExpandedTouchArea touchPoi = new ExpandedTouchArea(poiButton, new Rect(buttonMargin, buttonMargin / 2, buttonMargin, buttonMargin / 2));
        touchGroup.add(touchPoi);

        drawButton = new ImageButton(host.getContext());
        drawButton.setImageDrawable(drawIcon);
        drawButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        drawButton.setPadding(0, 0, 0, 0);
        drawButton.setId(3);

        params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        params.addRule(RelativeLayout.BELOW, poiButton.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = buttonMargin;
        addView(drawButton, params);
        ExpandedTouchArea touchDraw = new ExpandedTouchArea(drawButton, new Rect(buttonMargin, buttonMargin / 2, buttonMargin, buttonMargin / 2));
        touchGroup.add(touchDraw);

        recordButton = new ImageButton(host.getContext());
        recordButton.setImageDrawable(recordIcon);
        recordButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        recordButton.setPadding(5, 5, 5, 5);

        params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        params.addRule(RelativeLayout.BELOW, drawButton.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = buttonMargin;
        addView(recordButton, params);
        // Full margin at the bottom, since no button follows below record.
        ExpandedTouchArea touchRecord = new ExpandedTouchArea(recordButton, new Rect(buttonMargin, buttonMargin / 2, buttonMargin, buttonMargin));
        touchGroup.add(touchRecord);

        // The scale bar fills the whole view and is added after the buttons, so it is drawn on top
        // of them.
        scaleBar = new ScaleBarView(host);
        scaleBar.setMapScale(host.getAccuracy());
        params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(scaleBar, params);

        emergencyText = new TextView(host.getContext());
        params = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Placed below the lock button and left of the search column; hidden until
        // setEmergencyText receives non-empty text.
        params.addRule(BELOW, lockButton.getId());
        params.addRule(LEFT_OF, searchButton.getId());
        addView(emergencyText, params);
        emergencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        emergencyText.setPadding(10, 10, 10, 10);
        emergencyText.setTextColor(Color.RED);
        // Red 30 sp text on black with alpha 153 of 255, about 60 percent opaque.
        emergencyText.setBackgroundColor(Color.argb(153, 0, 0, 0));
        emergencyText.setVisibility(View.GONE);

        // Insets every child from the view's edges by 5 dp.
        this.setPadding(edgePadding, edgePadding, edgePadding, edgePadding);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as a toggle shared with the POI button: if a dialog from either button is
                // open, this click only closes it, and a second click opens the search.
                // onSearchPressed runs in both cases.
                host.onSearchPressed();
                if (dialogRef.get() != null) {
                    dialogRef.get().dismiss();
                    dialogRef.clear();
                }
                else {
                    // Registering this view as dismiss listener clears dialogRef however the
                    // dialog is closed, so the next click opens a new one instead of only closing.
                    dialogRef = new WeakReference<Dialog>(new SearchDialog(host));
                    dialogRef.get().setOnDismissListener(MapControlsView.this);
                    dialogRef.get().show();
                }
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap resumes or pauses tracking depending on lockActive, which only
                // setStateLock changes; a long press always resumes.
                if (!lockActive) {
                    host.resumeTracking();
                } else {
                    host.pauseTracking();
                }
            }
        });

        lockButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                host.resumeTracking();
                return true;
            }
        });

        poiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onSavedPlacesPressed();
                if (dialogRef.get() != null) {
                    dialogRef.get().dismiss();
                    dialogRef.clear();
                }
                else {
                    dialogRef = new WeakReference<Dialog>(new ItemSearchDialog(host));
                    dialogRef.get().setOnDismissListener(MapControlsView.this);
                    dialogRef.get().show();
                }
            }
        });

        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only starts drawing; while active, taps are ignored and only a long press
                // toggles it off. drawingActive changes only through setStateDrawing, so the
                // button relies on the host calling it back.
                if (!drawingActive) {
                    host.toggleDrawing();
                }
            }
        });

        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.openMenu();
                }
            });
        }

        drawButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                host.toggleDrawing();
                return true;
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tap and long-press split as the draw button, using recordingActive from
                // setStateRecording.
                if (!recordingActive) {
                    host.toggleRecording();
                }
            }
        });
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                host.toggleRecording();
                return true;
            }
        });

        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes gpsMode from the host instead of trusting the stored value, redraws
                // the icon, and asks for a new location only while tracking.
                gpsMode = host.getGpsState();
                updateGpsIcon();
                if (gpsMode == MapHost.GpsState.Tracking)
                    host.getGpsService().requestLocationUpdate();
            }
        });

        // The GPS button stays non-clickable until enableGpsButton is called.
        disableGpsButton();

        // Installed last so the group already holds all seven button areas.
        MapControlsView.this.setTouchDelegate(touchGroup);
    }

    /**
     * Start blinking the non-fixed gps quality indicator.
     */
    public void startBlinking() {
        // Clears the hide request before reposting so the next run toggles rather than ends the
        // loop; the first toggle comes after 500 ms.
        blinkTask.hideRequested = false;
        handler.removeCallbacks(blinkTask);
        handler.postDelayed(blinkTask, 500);
    }

    /**
     * Stop blinking the non-fixed gps quality indicator.
     */
    public void stopBlinking() {
        // Instead of cancelling outright, this posts one last run that sees the hide request and
        // leaves the icon fully visible; until it fires 500 ms later, the icon keeps its current
        // phase.
        blinkTask.hideRequested = true;
        handler.removeCallbacks(blinkTask);
        handler.postDelayed(blinkTask, 500);
        blinkTask.hideRequested = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing here lets the next search or POI click open a dialog rather than only closing
        // one.
        dialogRef.clear();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Hit rects are only known after layout, so every expanded area is rebuilt from the new
        // button positions each time.
        touchGroup.updateBounds();
    }

    /**
     * Update the emergency text display.
     * 
     * @param text
     *            The text to show; null or empty hides the display.
     */
    public void setEmergencyText(String text) {
        if (text != null && !(text.isEmpty())) {
            emergencyText.setText(text);
            emergencyText.setVisibility(View.VISIBLE);
        } else {
            emergencyText.setText("");
            emergencyText.setVisibility(View.GONE);
        }
    }

    /**
     * Update the gps status indicator icon.
     * 
     * @param state
     *            The gps service state.
     */
    public void setGPSButtonState(MapHost.GpsState state) {
        gpsMode = state;
        updateGpsIcon();
    }

    /**
     * Show or hide the gps status indicator completely.
     * 
     * @param visible
     *            Whether the indicator should be shown or hidden.
     */
    public void setGPSButtonVisible(boolean visible) {
        // setToolsVisible also changes this button, so whichever of the two runs later wins.
        if (!visible) {
            gpsButton.setVisibility(View.GONE);
        } else {
            gpsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the gps quality status indicator, blinking while waiting for a fix.
     * 
     * @param state
     *            The current gps fix state.
     */
    public void setGPSFixState(MapHost.FixState state) {
        // Stored before switching because applyFixTint reads fixState when the blink task runs.
        fixState = state;
        // Only WaitingForFix blinks; NoFix and Fix both post the final visible run, after which
        // applyFixTint leaves the filter cleared.
        switch (state) {
        case WaitingForFix:
            startBlinking();
            break;
        case NoFix:
            stopBlinking();
            break;
        case Fix:
            stopBlinking();
            break;
        }
    }

    public void setMapScale(double mapScale) {
        scaleBar.setMapScale(mapScale);
    }

    /**
     * Update the network state.
     * 
     * @param state
     *            The current state.
     */
    public void setNetState(MapHost.LinkState state) {
        netState = state;
        // Redraws at once so the icon reflects the new link state.
        updateGpsIcon();
    }

    /**
     * Update the drawing state to be active or inactive.
     * 
     * @param drawing
     *            Whether drawing is active.
     */
    public void setStateDrawing(boolean drawing) {
        drawingActive = drawing;
        if (drawing) {
            drawButton.setImageDrawable(drawRedIcon);
            // Starts at 0. From here on showDistance updates it, since drawing is active.
            scaleBar.setDistance(0);
            drawButton.invalidate();
        } else {
            drawButton.setImageDrawable(drawIcon);
            // Clears the scale bar's distance when drawing ends, even if recording is still
            // active.
            scaleBar.clearDistance();
            drawButton.invalidate();
        }
    }

    /**
     * Update the lock state: toggle the tool buttons, dismiss any dialog when
     * locking and switch the lock icon.
     * 
     * @param locked
     *            Whether the map is currently locked.
     */
    public void setStateLock(boolean locked) {
        lockActive = locked;
        // The tools hide while locked; the lock button itself is not among them.
        setToolsVisible(!lockActive);
        if (lockActive) {
            // Any open search or POI dialog closes on locking, since its button is hidden.
            dismissDialog();
            lockButton.setImageDrawable(lockOnIcon);
            lockButton.invalidate();
        } else {
            lockButton.setImageDrawable(lockIcon);
            lockButton.invalidate();
        }
    }

    /**
     * Update the recording state to be active or inactive.
     * 
     * @param recording
     *            Whether recording is active.
     */
    public void setStateRecording(boolean recording) {
        recordingActive = recording;
        if (recording) {
            recordButton.setImageDrawable(recordActiveIcon);
            // Starts at 0 as for drawing; showDistance updates it while recordingActive is true.
            scaleBar.setDistance(0);
            recordButton.invalidate();
        } else {
            recordButton.setImageDrawable(recordIcon);
            scaleBar.clearDistance();
            recordButton.invalidate();
        }
    }

    /**
     * Update the visibility state of the main tool buttons.
     * 
     * @param visible
     *            Whether tool buttons should be shown.
     */
    public void setToolsVisible(boolean visible) {
        toolsVisible = visible;
        if (!visible) {
            // Hidden buttons also stop receiving forwarded touches, since TouchDelegateGroup skips
            // any button whose isShown is false.
            gpsButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            poiButton.setVisibility(View.GONE);
            drawButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            if (settingsButton != null)
                settingsButton.setVisibility(View.GONE);
        } else {
            gpsButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            poiButton.setVisibility(View.VISIBLE);
            drawButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            if (settingsButton != null)
                settingsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Create the view.
     * 
     * @param host
     *            The map host providing the context.
     */
    public MapControlsView(MapHost host) {
        super(host.getContext());
        // host must be set before initViews, which reads its context and registers listeners that
        // call it.
        this.host = host;
        initViews();
    }

}
