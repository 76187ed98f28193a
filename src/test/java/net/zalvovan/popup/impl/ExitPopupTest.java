/*
 * These Robolectric tests open the exit popup through ExitPopup.show on a fully set-up
 * NMUnityPlayerActivity and check what it lays out and does. open resets the dialog record, shows
 * the popup, and runs the main looper. It then returns the newest ExitDialog with a cancel
 * listener that sets the shared cancelled flag. servePng and awaitCached serve a real PNG over
 * loopback and wait until UiViewNetwork has it, since the popup shows a fetched image only once it
 * is cached. Image widths follow from the screen: 320 × 8/10 = 256 in portrait and 470 × 6/10 =
 * 282 in landscape.
 */
package net.zalvovan.popup.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import net.zalvovan.NMUnityPlayerActivity;
import net.zalvovan.R;
import net.zalvovan.uiview.UiViewNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The exit popup as a game opens it: ExitPopup.show in the activity the host launches. The screen
 * is 320x470 px (landscape 470x320); the main view takes 8/10 of the width in portrait, 6/10 in
 * landscape; the placeholders are 40x64 (portrait) and 64x40 (landscape).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class ExitPopupTest {
    /**
     * Passed to every show; the run-link test expects it as the viewed URL while the target game
     * is not installed.
     */
    private static final String GAME_URL = "http://127.0.0.1/store/game";
    private static final String OTHER_GAME = "com.example.othergame";

    /**
     * A one-element array so the lambda in open can set it; open clears it for each new dialog, so
     * only that dialog's cancel counts.
     */
    private final boolean[] cancelled = new boolean[1];

    @Test
    public void showPicksLayoutAndImageForOrientation() throws Exception {
        Activity activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        // Portrait, no imgUrl: portrait placeholder, 256 wide -> 409 high, capped at 0.7 * 470.
        assertShown(open(activity, null, "{\"game\":{\"link\":\"\",\"seq\":3}}"),
                8f, R.drawable.marblepop_exit_default_game_portrait, View.VISIBLE, 329);

        // Serves a 2:1 image; 256 × 300 / 600 = 128 gives the cached height asserted below.
        String url = servePng(600, 300);
        // Not cached yet: the placeholder shows while it downloads.
        assertShown(open(activity, null, game(url, "", 4)),
                8f, R.drawable.marblepop_exit_default_game_portrait, View.VISIBLE, 329);
        // Without this wait, the next open could still find the download in flight and show the
        // placeholder.
        awaitCached(url);
        // Cached: the image shows at 256 wide -> 128 high and the default text is hidden.
        ExitDialog dialog = open(activity, null, game(url, "", 4));
        assertShown(dialog, 8f, -1, View.INVISIBLE, 128);
        // The served image was 600 px wide, so the drawable is that downloaded bitmap.
        assertEquals(600, ((BitmapDrawable) image(dialog).getDrawable()).getBitmap().getWidth());

        RuntimeEnvironment.setQualifiers("+land");
        // A new activity is built so it starts with the landscape configuration; the downloaded
        // image stays cached, as the last assertion relies on.
        activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        // Landscape, empty imgUrl or data that is no JSON: landscape placeholder, 282 wide -> 176 high.
        assertShown(open(activity, null, game("", "", 5)),
                6f, R.drawable.marblepop_exit_default_game_landscape, View.VISIBLE, 176);
        // Text that does not parse falls back to the same placeholder as an empty imgUrl.
        assertShown(open(activity, null, "not json"),
                6f, R.drawable.marblepop_exit_default_game_landscape, View.VISIBLE, 176);
        // Cached image in landscape: 282 wide -> 141 high.
        assertShown(open(activity, null, game(url, "", 4)), 6f, -1, View.INVISIBLE, 141);
    }

    @Test
    public void buttonsCancelExitAndOpenGameLinks() {
        Activity activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        // Records the view handed to closeGame, so the test can check it is the exit button
        // itself.
        final View[] exitClicked = new View[1];
        ExitDialog dialog = open(activity, v -> exitClicked[0] = v, game(null, "http://127.0.0.1/game/page", 7));
        // Exit tells the game and leaves closing to it.
        View exit = dialog.findViewById(R.id.marblepop_exitview_exitbutton);
        exit.performClick();
        assertSame(exit, exitClicked[0]);
        // Still showing: the popup does not dismiss itself on exit.
        assertTrue(dialog.isShowing());
        // A plain link opens in a viewer.
        image(dialog).performClick();
        // getNextStartedActivity takes the oldest started intent off the queue, so each click is
        // checked against its own intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1/game/page", started.getDataString());
        assertCancelledBy(dialog, R.id.marblepop_exitview_closebutton);

        // A run link opens the game URL while the game is not installed, and launches it once it is.
        dialog = open(activity, null, game(null, "http://[run]" + OTHER_GAME, 8));
        image(dialog).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(GAME_URL, started.getDataString());
        // The same dialog is clicked again after the install, so whether the game is installed is
        // decided at click time, not when the popup opened.
        installLauncher(activity, OTHER_GAME);
        image(dialog).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        // Main is the activity name that installLauncher gave the launcher entry.
        assertEquals(OTHER_GAME + ".Main", started.getComponent().getClassName());
        assertCancelledBy(dialog, R.id.marblepop_exitview_cancelbutton);

        // No link: the game image does nothing.
        image(open(activity, null, game(null, null, 9))).performClick();
        // Earlier checks consumed the queue, so null means this click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void configurationChangeLaysOutAgainWhileShowing() {
        Activity activity = Robolectric.buildActivity(NMUnityPlayerActivity.class).setup().get();
        ExitDialog dialog = open(activity, null, game(null, "", 1));
        assertShown(dialog, 8f, R.drawable.marblepop_exit_default_game_portrait, View.VISIBLE, 329);

        // The dialog is still showing, so it lays out again in landscape: weight 6 and 282 × 40 /
        // 64 = 176.
        changeConfiguration("+land");
        assertShown(dialog, 6f, R.drawable.marblepop_exit_default_game_landscape, View.VISIBLE, 176);
        // The new views have their handlers.
        assertCancelledBy(dialog, R.id.marblepop_exitview_cancelbutton);

        // Once closed, a change no longer reaches it.
        changeConfiguration("+port");
        // Unchanged after "+port", because the cancelled dialog no longer hears configuration
        // changes.
        assertShown(dialog, 6f, R.drawable.marblepop_exit_default_game_landscape, View.VISIBLE, 176);
    }

    private ExitDialog open(Activity activity, View.OnClickListener closeGame, String exitViewJson) {
        // Cleared first so getLatestDialog returns the dialog that this show creates.
        ShadowDialog.reset();
        ExitPopup.show(activity, closeGame, exitViewJson, GAME_URL);
        // Runs work posted to the main looper so the dialog is up before it is read.
        idle();
        ExitDialog dialog = (ExitDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        cancelled[0] = false;
        dialog.setOnCancelListener(d -> cancelled[0] = true);
        return dialog;
    }

    private static String game(String imgUrl, String link, int seq) {
        // A null argument leaves its key out, while "" keeps it with an empty value; values are
        // not escaped. For example, game(null, "", 1) gives {"game":{"seq":1,"link":""}}.
        StringBuilder sb = new StringBuilder("{\"game\":{\"seq\":").append(seq);
        if (imgUrl != null) sb.append(",\"imgUrl\":\"").append(imgUrl).append('"');
        if (link != null) sb.append(",\"link\":\"").append(link).append('"');
        return sb.append("}}").toString();
    }

    private static ImageView image(ExitDialog dialog) {
        return dialog.findViewById(R.id.marblepop_exitview_gamebutton);
    }

    /** mainWeight tells the layout; placeholder is the drawable's resource, -1 for a fetched image. */
    private static void assertShown(ExitDialog dialog, float mainWeight, int placeholder, int textVisibility, int height) {
        LinearLayout main = dialog.findViewById(R.id.marblepop_exitview_mainview);
        // Compared with a zero delta, so the weight must match exactly.
        assertEquals(mainWeight, ((LinearLayout.LayoutParams) main.getLayoutParams()).weight, 0f);
        ImageView image = image(dialog);
        assertEquals(placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(textVisibility, dialog.findViewById(R.id.marblepop_exitview_default_text).getVisibility());
        assertEquals(height, image.getLayoutParams().height);
    }

    private void assertCancelledBy(ExitDialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        // Lets the cancel and dismiss run before the flag and isShowing are read.
        idle();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
    }

    private static void changeConfiguration(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Application app = RuntimeEnvironment.getApplication();
        // setQualifiers changes the resources; this call passes the new configuration on to the
        // application's registered listeners.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        idle();
    }

    private static void installLauncher(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Makes the package manager know the package as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        // A lookup for this package's launcher activity now resolves to packageName + ".Main".
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Serves a width x height PNG on a loopback port of its own; each run gets a new URL. */
    private static String servePng(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank RGB image to PNG once; every request writes the same bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which getAddress reports below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // Sends the exact length so the client knows where the body ends.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        // The context "/" matches any path, so /game.png is served.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/game.png";
    }

    private static void awaitCached(String url) throws Exception {
        final Bitmap[] got = new Bitmap[1];
        // getBitmap may return a cached bitmap at once; otherwise the callback fills got[0] later.
        got[0] = UiViewNetwork.getBitmap(RuntimeEnvironment.getApplication(), url, (what, bitmap) -> got[0] = bitmap);
        // Waits up to 250 × 20 ms, about 5 s, and idles each time so callbacks posted to the main
        // looper can run.
        for (int i = 0; i < 250 && got[0] == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull(got[0]);
    }

    private static void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
