/*
 * Tests imgview and privacy under Robolectric. Each test builds a launch Intent (with des, net or
 * by hand), starts the activity, and runs the main looper until the current pager page has its
 * image, then checks that page. Images are told apart by their source: drawables by the
 * description Robolectric records for the bitmap, and PNGs made by png() by their width. URL
 * images come from a loopback HttpServer that serve() starts and stop() shuts after each test. The
 * gate field lets a test hold that server's reply back. grant() runs before every test, so saving
 * to DCIM/NailArt works unless a test denies storage itself.
 */
package com.dallevia.nailart;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NailArtTest {
    /**
     * Drawable names from the appcompat library, so tests can show images without resources of
     * their own.
     */
    static final String STAR = "abc_ic_star_black_48dp", HALF = "abc_ic_star_half_black_16dp";
    /**
     * Null unless serve() ran.
     */
    HttpServer server;
    /**
     * Starts open (count 0), so replies go out at once; a test swaps in a latch of 1 to hold them.
     * It is volatile because the server's handler thread reads it.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);

    /** A PNG of size x size pixels, so that each image tells by its width which it is. */
    static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank black RGB image; only its size matters.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Returns a new ArrayList, because putStringArrayListExtra needs an ArrayList, not the
     * fixed-size list that Arrays.asList returns.
     */
    static ArrayList<String> list(String... entries) {
        return new ArrayList<>(Arrays.asList(entries));
    }

    /**
     * Offline designs: NetWork 0, count 0 and the local list of drawable names. position shifts
     * which entry each item shows.
     */
    static Intent des(int position, String... local) {
        return new Intent(RuntimeEnvironment.getApplication(), imgview.class).putExtra("Act", "des")
                .putExtra("NetWork", 0).putExtra("position", position).putExtra("count", 0)
                .putStringArrayListExtra("local", list(local));
    }

    /** The first entry of full is a URL, the rest drawable names. */
    static Intent net(String... full) {
        // Differs from des in NetWork 1, count 1 and the full list in place of local.
        return new Intent(RuntimeEnvironment.getApplication(), imgview.class).putExtra("Act", "des")
                .putExtra("NetWork", 1).putExtra("position", 0).putExtra("count", 1)
                .putStringArrayListExtra("full", list(full));
    }

    static imgview start(Intent intent) {
        return Robolectric.buildActivity(imgview.class, intent).setup().get();
    }

    /**
     * Serves a 20 pixel PNG on loopback, once the gate opens or after 3 s, and returns its URL,
     * whose file name is name.jpg.
     */
    String serve() throws Exception {
        byte[] png = png(20);
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Waits at most 3 s, so a test that never opens the gate still gets its reply. An
                // interrupt is ignored and the reply is sent at once.
                gate.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // The length is given up front, so the body goes out with a Content-Length rather than
            // chunked.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // The context at "/" answers every path. Only the last segment matters, as the file name
        // the app saves under (see addFavoriteOfUrlSavesUnderItsFileName).
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/a/b/name.jpg";
    }

    @Before
    public void grant() {
        // Also called directly by addFavoriteSavesDrawableAndAsksForStorage to grant again after
        // denying.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        // The server stays null in tests that never call serve().
        if (server != null)
            server.stop(0);
    }

    /** Moves to item and returns its page view once Picasso has delivered its image, or after 3 s. */
    static View page(imgview a, int item) throws Exception {
        // Passing false jumps straight to the item without a smooth scroll; idle() then runs what
        // the move queued on the main looper.
        a.vp.setCurrentItem(item, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        // Runs up to 60 rounds of 50 ms real sleep, for Picasso's background threads, plus 250 ms
        // of looper time to deliver their results. A page counts as loaded once its image has a
        // touch listener.
        for (int n = 0; n < 60 && (page == null || !loaded(page)); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The current page is the child whose left edge equals the pager's scroll offset. For
            // example, on item 2 of a 480 px pager with no page margin, scrollX is 960, and the
            // child laid out at left 960 is taken.
            for (int c = 0; c < a.vp.getChildCount(); c++)
                if (a.vp.getChildAt(c).getLeft() == a.vp.getScrollX())
                    page = a.vp.getChildAt(c);
        }
        // This may be null if no child ever matched, or a page that never loaded.
        return page;
    }

    /** Runs the main looper until more than shown toasts have shown, or for 3 s; returns the latest. */
    static String toast(int shown) throws Exception {
        // shown is the toast count the caller has already seen. idle() advances no time, so only
        // tasks already due run; the sleeps give background work time to post its toast.
        for (int n = 0; n < 60 && ShadowToast.shownToastCount() <= shown; n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static ImageView image(View page) {
        return page.findViewById(R.id.imageView2);
    }

    static boolean loaded(View page) {
        // zoomAttachesToLoadedImage shows this listener is the activity's photo attacher.
        return shadowOf(image(page)).getOnTouchListener() != null;
    }

    static Bitmap bitmap(View page) {
        // Call this only after loaded(). With no drawable this throws NullPointerException, and
        // with a drawable that is not a BitmapDrawable it throws ClassCastException.
        return ((BitmapDrawable) image(page).getDrawable()).getBitmap();
    }

    /** What the page's loaded bitmap was decoded from. */
    static String shows(View page) {
        // Robolectric records where each decoded bitmap came from. For a drawable the description
        // ends in drawable/<name>, which the tests check.
        return shadowOf(bitmap(page)).getDescription();
    }

    static File saved(String name) {
        // The NailArt folder under the public DCIM directory, where the tests look for saved
        // favourites.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NailArt/" + name);
    }

    @Test
    public void designsFromDrawablesStartAtPosition() throws Exception {
        // With position 1, item 0 shows list entry 1, which is STAR.
        imgview a = start(des(1, "lode1", STAR, HALF));
        assertEquals("Nail Art", ((TextView) a.findViewById(R.id.action_bar_title)).getText().toString());
        // The title is the action bar's custom view.
        assertSame(a.findViewById(R.id.action_bar_title), a.getSupportActionBar().getCustomView());
        assertEquals(3, a.vp.getAdapter().getCount());
        View page = page(a, 0);
        assertTrue(shows(page).endsWith("drawable/" + STAR));
        Button fav = page.findViewById(R.id.fav);
        assertEquals(View.VISIBLE, fav.getVisibility());
        assertEquals("Add Favorite", fav.getText().toString());
    }

    @Test
    public void pagingPastTheEndWraps() throws Exception {
        // Item 2 plus position 1 is 3, which wraps modulo the 3 entries to entry 0, lode1.
        imgview a = start(des(1, "lode1", STAR, HALF));
        View page = page(a, 2);
        assertTrue(shows(page).endsWith("drawable/lode1"));
        page.findViewById(R.id.fav).performClick();
        // The wrapped item is saved under its own name.
        assertTrue(saved("lode1.jpg").exists());
    }

    @Test
    public void designsFromUrlsAndDrawables() throws Exception {
        String url = serve();
        imgview a = start(net(url, HALF));
        // Two items: item 0 is the served 20-pixel PNG and item 1 is the drawable.
        assertEquals(2, a.vp.getAdapter().getCount());
        assertEquals(20, bitmap(page(a, 0)).getWidth());
        assertTrue(shows(page(a, 1)).endsWith("drawable/" + HALF));
    }

    @Test
    public void favouritesLoadSavedFilesWithoutButton() throws Exception {
        File one = File.createTempFile("one", ".png"), two = File.createTempFile("two", ".png");
        Files.write(one.toPath(), png(24));
        Files.write(two.toPath(), png(16));
        // Act fav reads the image list and Size in place of local. Position 1 again shifts the
        // items, so item 0 shows the second file (16 px) and item 1 the first (24 px).
        imgview a = start(new Intent(RuntimeEnvironment.getApplication(), imgview.class).putExtra("Act", "fav")
                .putExtra("position", 1).putExtra("Size", 2)
                .putStringArrayListExtra("image", list(one.getPath(), two.getPath())));
        assertEquals(2, a.vp.getAdapter().getCount());
        View page = page(a, 0);
        assertEquals(16, bitmap(page).getWidth());
        assertEquals(24, bitmap(page(a, 1)).getWidth());
        assertEquals(View.GONE, page.findViewById(R.id.fav).getVisibility());
    }

    @Test
    public void addFavoriteSavesDrawableAndAsksForStorage() throws Exception {
        imgview a = start(des(0, STAR));
        View fav = page(a, 0).findViewById(R.id.fav);
        // Storage is denied only after the page has loaded, so just the click meets the check.
        // Request code 1 is the code the app asks with.
        shadowOf(a.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        fav.performClick();
        File file = saved(STAR + ".jpg");
        assertFalse(file.exists());
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        grant();
        fav.performClick();
        assertTrue(file.length() > 0);
        assertEquals("Added Successfully!", ShadowToast.getTextOfLatestToast());
        // The save is followed by a media scan broadcast for that file, so gallery apps can find
        // it.
        Intent scan = shadowOf(a.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void addFavoriteTwiceIsAlreadyAdded() throws Exception {
        imgview a = start(des(0, STAR));
        View fav = page(a, 0).findViewById(R.id.fav);
        fav.performClick();
        long length = saved(STAR + ".jpg").length();
        fav.performClick();
        assertEquals("Already Added!", ShadowToast.getTextOfLatestToast());
        // The unchanged length shows the second click did not rewrite the file.
        assertEquals(length, saved(STAR + ".jpg").length());
    }

    @Test
    public void addFavoriteOfUrlSavesUnderItsFileName() throws Exception {
        String url = serve();
        imgview a = start(net(url));
        View fav = page(a, 0).findViewById(R.id.fav);
        // The latch is set only after the page loaded, so the download for display went through
        // and only the save's download is held back.
        gate = new CountDownLatch(1);
        fav.performClick();
        // The server holds the image back, so the click returned without downloading it.
        assertFalse(saved("name.jpg").exists());
        gate.countDown();
        // toast(0) waits out the held download; the success toast comes only after the file is
        // written.
        assertEquals("Added Successfully!", toast(0));
        assertTrue(saved("name.jpg").length() > 0);
    }

    @Test
    public void zoomAttachesToLoadedImage() throws Exception {
        imgview a = start(des(0, "lode1"));
        // This is the listener that loaded() relies on.
        assertSame(a.photo, shadowOf(image(page(a, 0))).getOnTouchListener());
    }

    @Test
    public void bannerAndInterstitialOnEveryTwentiethItem() throws Exception {
        // 21 entries so that item 20 exists; every entry is the same drawable.
        String[] local = new String[21];
        Arrays.fill(local, "lode1");
        imgview a = start(des(0, local));
        assertTrue(((LinearLayout) a.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        // Starting at item 0 shows no dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        a.vp.setCurrentItem(20, false);
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog dialog = a.progressDialog;
        assertTrue(dialog.isShowing());
        assertEquals("Processing...", shadowOf(dialog).getTitle().toString());
        // 2000 ms of looper time is enough for the app to dismiss the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(dialog.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        // Moving to item 19 adds no dialog.
        a.vp.setCurrentItem(19, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void optionsMenuOpensPolicyShareAndRate() {
        imgview a = start(des(0, "lode1"));
        Menu menu = new PopupMenu(a, a.vp).getMenu();
        a.onCreateOptionsMenu(menu);
        // The store link that both Share and Rate use.
        String link = "https://play.google.com/store/apps/details?id=com.dallevia.nailart";

        a.onOptionsItemSelected(menu.findItem(R.id.Privacy_Policy));
        // getNextStartedActivity consumes each started intent in turn, so every check reads the
        // intent from its own selection.
        assertEquals(privacy.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.onOptionsItemSelected(menu.findItem(R.id.Share_app));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share With..", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        a.onOptionsItemSelected(menu.findItem(R.id.Rate_app));
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(link), rate.getData());
    }

    @Test
    public void privacyShowsTitleAndLoadsPolicy() {
        // Built with no intent, so privacy loads its page without any extras.
        Activity a = Robolectric.buildActivity(privacy.class).setup().get();
        assertEquals("Nail Art", ((TextView) a.findViewById(R.id.action_bar_title)).getText().toString());
        assertEquals("http://www.policy-host.example/privacypolicy/nailartpolicy.html",
                shadowOf((WebView) a.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
