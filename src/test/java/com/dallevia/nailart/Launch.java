/*
 * Drives imgview by hand through NailArtTest's helpers, in a fixed order. It builds the launch
 * Intent, starts the activity and prints item 0, then optionally prints another item, taps the
 * favourite button on it, or picks a menu item. Each step works on the activity and page left by
 * the one before, so the page a tap acts on is the last one printed. Unset properties leave their
 * extras out, except act, position and count, which have defaults.
 */
package com.dallevia.nailart;

import static com.dallevia.nailart.NailArtTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * Starts imgview under Robolectric from an Intent built of -D properties, as the rest of the app
 * would, and prints what the screen shows; see the README. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // With no properties set this starts the designs view ("des") at position 0 with count 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), imgview.class)
                .putExtra("Act", System.getProperty("act", "des"))
                .putExtra("position", Integer.getInteger("position", 0))
                .putExtra("count", Integer.getInteger("count", 0));
        // Each list property is split on commas, so -Dlocal=a,b gives the list [a, b]. An unset
        // key adds no extra at all, so getStringArrayListExtra on it gives null rather than an
        // empty list.
        for (String key : new String[] {"local", "full", "image"})
            if (System.getProperty(key) != null)
                intent.putStringArrayListExtra(key, list(System.getProperty(key).split(",")));
        // Integer.getInteger gives null for a value that is not a whole number.
        for (String key : new String[] {"NetWork", "Size"})
            if (System.getProperty(key) != null)
                intent.putExtra(key, Integer.getInteger(key));
        // setup() takes the activity through create, start and resume, so its pager exists before
        // print reads it.
        imgview a = start(intent);
        // Item 0 is always printed first. With -Dpage the pager then moves, and the page from the
        // second print replaces this one.
        View page = print(a, 0);
        if (System.getProperty("page") != null)
            page = print(a, Integer.getInteger("page"));
        if ("fav".equals(System.getProperty("tap"))) {
            View fav = page.findViewById(R.id.fav);
            fav.performClick();
            // Launch does not run NailArtTest's @Before grant(), so storage may be ungranted. A
            // pending request means the click stopped to ask; granting and clicking again does
            // what a user who accepts would do.
            if (shadowOf(a).getLastRequestedPermission() != null) {
                String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
                System.out.println("asks for: " + String.join(", ", asked) + "; granted, tapped again");
                shadowOf(a.getApplication()).grantPermissions(asked);
                fav.performClick();
            }
            // toast(0) waits up to 3 s for a first toast and prints the latest one.
            System.out.println("toast: " + toast(0));
            // The last broadcast is taken as the media scan of the saved file, whose data path is
            // the file on disk.
            List<Intent> scans = shadowOf(a.getApplication()).getBroadcastIntents();
            if (!scans.isEmpty()) {
                File file = new File(scans.get(scans.size() - 1).getData().getPath());
                System.out.println("saved: " + file + " (" + file.length() + " bytes)");
            }
        }
        // -Dmenu names an item id by its resource name, e.g. Share_app. An unknown name gives 0
        // from getIdentifier.
        if (System.getProperty("menu") != null) {
            // The PopupMenu only supplies an empty Menu to inflate into; it is never shown.
            Menu menu = new PopupMenu(a, a.vp).getMenu();
            a.onCreateOptionsMenu(menu);
            a.onOptionsItemSelected(menu.findItem(a.getResources().getIdentifier(System.getProperty("menu"), "id", a.getPackageName())));
            Intent started = shadowOf(a).getNextStartedActivity();
            System.out.println("started: " + (started.getAction() != null ? started.getAction() + " " : "") + started.toUri(0));
            // A chooser carries the real intent in EXTRA_INTENT, so that one is printed as well.
            if (started.hasExtra(Intent.EXTRA_INTENT))
                System.out.println("  with: " + ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).toUri(0));
            // Only the privacy activity is actually started, from the same intent, to print its
            // title and the URL its WebView was asked to load.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(privacy.class.getName())) {
                Activity p = Robolectric.buildActivity(privacy.class, started).setup().get();
                System.out.println("privacy title: " + ((TextView) p.findViewById(R.id.action_bar_title)).getText());
                System.out.println("privacy loads: " + shadowOf((WebView) p.findViewById(R.id.web)).getLastLoadedUrl());
            }
        }
    }

    /**
     * page() waits up to about 3 s for the image, so "not loaded" means it never arrived in that
     * time. Returns the page so the caller can click in it.
     */
    static View print(imgview a, int item) throws Exception {
        View page = page(a, item);
        Button fav = page.findViewById(R.id.fav);
        System.out.println("title: " + ((TextView) a.findViewById(R.id.action_bar_title)).getText());
        System.out.println("pages: " + a.vp.getAdapter().getCount() + ", current item: " + a.vp.getCurrentItem());
        System.out.println("image: " + (loaded(page) ? shows(page) + " " + bitmap(page).getWidth() + "x" + bitmap(page).getHeight() : "not loaded"));
        System.out.println("button: " + (fav.getVisibility() == View.GONE ? "gone" : fav.getText()));
        return page;
    }
}
