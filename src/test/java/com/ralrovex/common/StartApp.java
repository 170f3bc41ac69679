/*
 * Runs the whole app on this machine for a manual look. It starts the four stub servers and points
 * the app's URL properties at three of them. It then launches the map screen through TestApp and
 * prints the screen's view tree. The servers are stopped in reverse order in a finally block, so a
 * failed launch still frees their ports.
 */
package com.ralrovex.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrovex.stubs.DownloadServer;
import com.ralrovex.stubs.FeedbackServer;
import com.ralrovex.stubs.GroupServer;
import com.ralrovex.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the server stand-ins start on this machine, Robolectric
 * launches RalrovexActivity from the manifest, and the screen it reached is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort. The group server alone
        // keeps 47001, the fixed port the group tests' Peer also connects to.
        DownloadServer downloads = new DownloadServer(0);
        FeedbackServer feedback = new FeedbackServer(0);
        UpdateServer update = new UpdateServer(0);
        GroupServer group = new GroupServer(47001);
        downloads.start();
        feedback.start();
        update.start();
        group.start();
        // The properties are set before launch because TestApp.prepareDevice fills in only
        // properties that are still null, so these values win over its default.
        System.setProperty("ralrovex.download.url", "http://127.0.0.1:" + downloads.getPort());
        System.setProperty("ralrovex.feedback.url", "http://127.0.0.1:" + feedback.getPort() + "/api/v1/palaute");
        System.setProperty("ralrovex.update.url", "http://127.0.0.1:" + update.getPort() + "/update/");
        try {
            Activity activity = TestApp.launch().get();
            System.out.println("Started " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            group.stop();
            update.stop();
            feedback.stop();
            downloads.stop();
        }
    }

    /**
     * Prints the tree depth first, one view per line, with each level indented two spaces more
     * than its parent. Every line holds the class's simple name, then the id, the text and a
     * hidden marker where they apply.
     */
    static void print(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            // Resource ids carry a package in their top byte; plain ids are numbers the code set.
            id = " #" + ((view.getId() >>> 24) != 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getId());
        }
        // Buttons and edit fields are TextViews too, so their text is printed; other views get no
        // text part.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // INVISIBLE and GONE both print "(hidden)". A child is marked only by its own visibility,
        // so children of a hidden parent may look visible.
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
