/*
 * Drives the app through the main menu's screens on a 480 x 800 device by taps, then checks what
 * each step leaves behind: saved preferences, fields read by reflection from the renderer,
 * activity and game, toasts and started intents. Small helpers turn a message button's bounds or a
 * 3x3 region number into a screen point, and shownMessage and bannerShown read the drawn message
 * bitmap and whether the ad container is laid out. Tests that quit the device and start a new one
 * check what survives a restart through the preference store.
 */
package tellelio.app.TriDChess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import tellelio.billing.InAppBillingHelper;

/** The screens reached from the main menu, and the hidden touch sequences, run from the start. */
public class MenuJobsTest extends AppRun {
    /**
     * Name of the shared-preferences file that holds the options, the tip counter, the review
     * flags and the finished-game count these tests read and seed.
     */
    static final String PREFS = "TriDChessGamePreferences";

    /**
     * Reads the raw resource id of the bitmap the renderer's message box drew last, so a test can
     * compare it with a Theme message's rawRes.
     */
    int shownMessage() throws Exception {
        return (Integer) field(field(d.renderer(), "messageBox"), "lastBitmapId");
    }

    /**
     * The banner counts as shown only while the ad container is a child of the content layout;
     * indexOfChild gives -1 once it has been taken out.
     */
    boolean bannerShown() throws Exception {
        return ((ViewGroup) field(d.activity, "contentLayout")).indexOfChild((View) field(d.activity, "adContainer")) >= 0;
    }

    /**
     * Taps the centre of a message button, treating its bounds as fractions of the screen: left
     * 0.25 and right 0.75 give x = 480 * 1.0 / 2 = 240.
     */
    void tapButton(MessageView.ButtonSpec b) {
        tap(480 * (b.left + b.right) / 2, 800 * (b.top + b.bottom) / 2);
    }

    /**
     * Sound and stars are switched off, the saved booleans are checked, then a new device must
     * bring both the game settings and the option rows back from preferences.
     */
    @Test
    public void optionsAreKeptAcrossARestart() throws Exception {
        start();
        tap(X, row(1));
        shown(15);
        tap(X, row(0));     // sound off
        pause(800);
        tap(X, row(3));     // show stars off
        pause(800);
        tap(X, row(5));     // done
        shown(4);
        assertFalse(prefs(PREFS).getBoolean("mPlaySound", true));
        assertFalse(prefs(PREFS).getBoolean("mShowStars", true));
        assertTrue(prefs(PREFS).getBoolean("mShowThreats", false));
        d.quit();
        start();
        // The restarted game reads showStars from preferences before any menu is opened.
        assertFalse(game().getSettings().showStars[0]);
        tap(X, row(1));
        shown(15);
        // the rows show sound and stars off (face 1), moves and threats on
        assertArrayEquals(new int[] { 1, 0, 0, 1, 0, 0 }, (int[]) field(field(d.renderer(), "optionMenu"), "selected"));
    }

    /**
     * The tour shows every tip in TipsManager's own order and saves no counter; each of the next
     * two games then opens on tips[n] and raises quickTipCounter by one.
     */
    @Test
    public void quickTipsTourAndOneTipBeforeEachGame() throws Exception {
        start();
        tap(X, row(2));
        waitFor(22);
        // The tip list is a private static field, read by reflection so the test follows the same
        // array the app shows.
        Field f = TipsManager.class.getDeclaredField("tips");
        f.setAccessible(true);
        Theme.MessageInfo[] tips = (Theme.MessageInfo[]) f.get(null);
        for (Theme.MessageInfo tip : tips) {
            pause(1500);
            assertEquals(tip.rawRes, shownMessage());
            tapButton(tip.regions[0]);
        }
        shown(4);
        assertFalse(prefs(PREFS).contains("quickTipCounter"));
        for (int game = 0; game < 2; game++) {
            tap(X, row(0));
            shown(6);
            tap(X, row(2));     // two players
            shown(20);
            tap(105, 634);
            shown(22);
            // The first game shows tips[0] and the second tips[1], so the saved counter indexes
            // the array.
            assertEquals(tips[game].rawRes, shownMessage());
            tapButton(tips[game].regions[0]);
            waitFor(12);
            assertEquals(game + 1, prefs(PREFS).getInt("quickTipCounter", 0));
            d.back();
            shown(6);
            tap(X, row(5));     // main menu
            shown(4);
        }
    }

    /**
     * Buying from the no-ads message ends in a failure toast, with nothing owned, nothing stored
     * and the banner still laid out.
     */
    @Test
    public void noAdsBuyAnswersUnpaidAndTheBannerStays() throws Exception {
        start();
        assertTrue(bannerShown());
        tap(X, row(3));
        shown(21);
        tapButton(Theme.Messages.noAdMessage.regions[0]);
        shown(4);
        pause(500);
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        assertFalse(host().billingHelper.isOwned("no_in_app_ads"));
        // The purchases file must hold no values at all, which prints as the empty list.
        assertEquals("[]", prefs("TriDChessPurchases").getAll().values().toString());
        assertTrue(bannerShown());
    }

    /** A stored proof or a store record whose encoding is not the app's own is refused. */
    @Test
    public void purchaseWithAWrongEncodingIsRefused() throws Exception {
        start();
        // The key comes from the app's own encoder, so only the stored value is foreign.
        String key = host().appHelper.encode("no_in_app_ads", 271);
        prefs("TriDChessPurchases").edit().putString(key, "forged").commit();
        // The store record carries the same payload; the finally block clears it so later tests
        // see no purchase.
        InAppBillingHelper.setPurchase("no_in_app_ads", "forged");
        try {
            host().billingHelper.restoreOwnership();
            assertFalse(host().billingHelper.isOwned("no_in_app_ads"));
            pause(1000);
            // The store's record was read and its payload refused: the stored value is cleared.
            assertEquals("", prefs("TriDChessPurchases").getString(key, null));
            assertFalse(host().billingHelper.isOwned("no_in_app_ads"));
            assertTrue(bannerShown());
        } finally {
            InAppBillingHelper.setPurchase("no_in_app_ads", null);
        }
    }

    /**
     * The first button opens a view intent for its own label, the second loads the extracted help
     * page into the activity's web view, back detaches that view, and the last two start a chooser
     * around a plain-text send and return to the main menu.
     */
    @Test
    public void helpOpensTheVideoThePageAndTheEmailChooser() throws Exception {
        start();
        tap(X, row(4));
        shown(21);
        MessageView.ButtonSpec[] buttons = Theme.Messages.helpMessage.regions;
        tapButton(buttons[0]);
        tapButton(buttons[1]);
        pause(200);
        WebView web = (WebView) field(d.activity, "webView");
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(field(d.activity, "helpUrl"), page);
        // The loaded URL must name a file that exists on disk.
        assertTrue(new File(page.replace("file://", "")).isFile());
        // The web view is on screen while its parent hangs in the layout; back must detach that
        // parent.
        assertTrue(web.getParent().getParent() != null);
        d.back();
        assertTrue(web.getParent().getParent() == null);
        tapButton(buttons[2]);
        tapButton(buttons[3]);
        shown(4);
        assertEquals(Intent.ACTION_VIEW, d.started.get(0).getAction());
        assertEquals(buttons[0].label, d.started.get(0).getDataString());
        // The second started intent is a chooser whose EXTRA_INTENT is the send intent.
        Intent email = d.started.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
    }

    /**
     * One finished game saved before launch makes the app open on the review prompt; rating starts
     * a view intent for the prompt's link and leads to the next notice, and afterwards both flags
     * are saved and the count is 2.
     */
    @Test
    public void reviewPromptAfterCountedGamesAndNoticesShownOnce() throws Exception {
        prefs(PREFS).edit().putInt("gameFinishedCount", 1).commit();
        d = new Device(480, 800);
        shown(21);
        assertEquals(Theme.Messages.leaveReviewMessage.rawRes, shownMessage());
        tapButton(Theme.Messages.leaveReviewMessage.regions[0]);     // rate
        until("the next notice", () -> shownMessage() == Theme.Messages.lnLlapMessage.rawRes);
        shown(4);
        assertEquals(Theme.Messages.leaveReviewMessage.regions[0].label, d.started.get(0).getDataString());
        assertTrue(prefs(PREFS).getBoolean("dontAskForReview", false));
        assertEquals(2, prefs(PREFS).getInt("gameFinishedCount", 0));
        assertFalse(prefs(PREFS).getBoolean("showLnLlap", true));
        // three more finished games: the prompt would be due, but neither notice comes again
        d.quit();
        prefs(PREFS).edit().putInt("gameFinishedCount", 4).commit();
        start();
        // With both notices used up, launch shows the no-ads message instead.
        assertEquals(Theme.Messages.noAdMessage.rawRes, shownMessage());
    }

    /** Taps the 3x3 screen regions (1 to 9, row by row from the top left) in turn. */
    void sequence(int... regions) {
        // Each region is 158 x 264 pixels and is tapped at its centre: region 5 lands at (79 +
        // 158, 132 + 264) = (237, 396).
        for (int r : regions)
            d.tap(79 + 158 * ((r - 1) % 3), 132 + 264 * ((r - 1) / 3));
        // The pause lets the last tap take effect before the caller checks.
        pause(300);
    }

    /**
     * One sequence flips the screen to reverse portrait, one takes the banner away for good, one
     * makes the next two-player game AI against AI at ply 99, and one sets a renderer debug flag;
     * a debuggable build then adds a rule-set sequence and a ply-and-time sequence.
     */
    @Test
    public void hiddenSequencesDoWhatTheirIdsCodeFor() throws Exception {
        start();
        sequence(4, 4, 4, 5, 6, 6, 6, 6);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, d.activity.getRequestedOrientation());
        sequence(3, 5, 5, 7, 7, 7, 9);
        assertFalse(bannerShown());
        tap(X, row(1));     // the banner stays off on the way back to the main menu
        shown(15);
        tap(X, row(5));
        shown(4);
        assertFalse(bannerShown());
        sequence(7, 7, 8, 8, 8, 8, 8, 8, 8, 9, 7, 7, 7, 7, 7, 7, 7, 7);
        tap(X, row(0));
        shown(6);
        tap(X, row(2));     // two players, made AI against AI by the sequence
        shown(20);
        tap(105, 634);
        waitFor(12);
        assertEquals(99, ((int[]) field(game(), "plyHolder"))[0]);
        AiMoveSearch[] players = (AiMoveSearch[]) field(game(), "players");
        assertEquals(0, players[0].getMode() + players[1].getMode());
        sequence(1, 1, 1, 2, 3, 3, 3, 3, 1, 2, 2, 2, 2, 2);
        assertTrue(((boolean[]) field(d.renderer(), "debugFlags"))[0]);
        d.back();           // the searches stop before the app is closed
        waitFor(6);
        d.quit();
        // a debuggable build registers the rule-set and ply-time sequences too
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start();
        sequence(2, 2, 2, 6);
        assertEquals(2, BitmapStorage.ruleSet);
        sequence(5, 5, 5, 3);
        assertEquals(3, ((int[]) field(game(), "plyHolder"))[0]);
        assertEquals(99999999999L, ((long[]) field(game(), "timeHolder"))[0]);
    }

    /**
     * Every glRotatef call is recorded through a GL proxy that answers all calls with null; with
     * value 2 of four selected, one item must be drawn turned by 22.5 degrees.
     */
    @Test
    public void aWheelOfFourItemsShowsTheItemRightOfTheCentre() throws Exception {
        start();
        List<Float> angles = new ArrayList<>();    // the items' turns on the wheel
        // The proxy implements both GL10 and GL11 so calls through either interface reach the
        // recorder.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("glRotatef"))
                        angles.add((Float) args[0]);
                    return null;
                });
        SpinnerWheel wheel = new SpinnerWheel(new boolean[1], new int[] { 1, 2, 3, 4 }, new String[] { "1", "2", "3", "4" });
        wheel.selectValue(2);
        wheel.draw(gl, 1, host());
        assertTrue(angles.toString(), angles.contains(22.5f));
    }
}
