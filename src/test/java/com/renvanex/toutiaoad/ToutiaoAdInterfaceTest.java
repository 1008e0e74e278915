/*
 * Drives ToutiaoAdInterface through Host.call and checks the coded result strings it delivers to
 * Host.results, along with the windows, dialogs and activities each ad shows. It covers banners,
 * express banners, reward videos, interstitials, native vertical video and splash ads. Results can
 * arrive later or from another thread, so tests poll with delivered or wait a fixed time with
 * settle. Teardown closes every ad and resets the static timeOut to -1, so no ad or timer carries
 * over into the next test.
 */
package com.renvanex.toutiaoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renvanex.examples.Host;
import com.renvanex.toutiaoad.common.TTAdManagerHolder;
import com.renvanex.toutiaoad.common.ToutiaoAdToolUtils;
import com.renvanex.toutiaoad.common.ToutiaoConstants;
import com.renvanex.toutiaoad.ui.ToutiaoAdApi;
import com.renvanex.toutiaoad.ui.ToutiaoNativeVerticalVideoActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ToutiaoAdInterfaceTest {

    private final ToutiaoAdInterface plugin = new ToutiaoAdInterface();
    private Activity host;

    @Before
    public void setUp() {
        host = Host.hostActivity(plugin);
        // Results from earlier tests or from setup are cleared, so assertions on exact lists start
        // from empty.
        Host.results.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Each close is sent whether or not that ad was opened. The 100 ms wait lets the windows
        // go before the next test.
        for (String close : new String[] {"close_toutiao_banner_ad", "close_toutiao_banner_express_ad",
                "close_toutiao_horizontal_rewardvideo_ad", "close_toutiao_vertical_rewardvideo_ad",
                "close_toutiao_interstitial_ad", "close_toutiao_interstitial_express_ad"}) {
            Host.call(plugin, close);
        }
        ToutiaoAdInterface.timeOut = -1;
        Host.waitFor(() -> false, 100);
    }

    private static List<String> results() {
        // Copies under the list's own lock, so callers iterate a snapshot while results may still
        // be added.
        synchronized (Host.results) {
            return new ArrayList<>(Host.results);
        }
    }

    private static void settle(long millis) throws InterruptedException {
        Host.waitFor(() -> false, millis);
    }

    private static boolean delivered(String result, long millis) throws InterruptedException {
        return Host.waitFor(() -> results().contains(result), millis);
    }

    /** The floating window, dialog or view tree that shows the text, or null. */
    private static View showing(String text) {
        // Returns the first window whose texts contain the given text, which lets a test check
        // that an ad is showing without knowing how it was attached.
        for (View window : Host.windows()) {
            if (Host.texts(window).stream().anyMatch(t -> t.contains(text))) {
                return window;
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        // Depth-first and pre-order, it returns the first TextView, in child order, whose text
        // contains the given text.
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void initRegistersTheCallbackAndStartsTheSdk() {
        assertNotNull(ToutiaoAdApi.getCallBack());
        assertNotNull(TTAdManagerHolder.get());
        // slot ids come from meta-data in the IDxWIDTHxHEIGHT form: only the id is taken
        assertEquals("demo_app_5001121", ToutiaoAdToolUtils.getMetaData(host, ToutiaoConstants.APP_ID));
        assertEquals("945000001", ToutiaoAdToolUtils.getMetaData(host, ToutiaoConstants.BANNER_AD_ID));
        assertEquals("", ToutiaoAdToolUtils.getMetaData(host, "NO_SUCH_KEY"));
        // a purely numeric value is stored as a number
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData.putInt("TOUTIAO_AD_APP_ID", 5001121);
        assertEquals("5001121", ToutiaoAdToolUtils.getMetaData(host, ToutiaoConstants.APP_ID));
    }

    @Test
    public void bannerFloatsReportsItsStatesAndCloses() throws Exception {
        Host.call(plugin, "start_toutiao_banner_ad", "centerbottom", "0", "40", "600", "90");
        assertTrue(delivered("79003 BANNERAD", 2000));
        assertEquals(List.of("79009 BANNERAD", "79004 BANNERAD", "79003 BANNERAD"), results());
        View window = showing("广告 banner 945000001");
        assertNotNull(window);

        Host.call(plugin, "start_toutiao_banner_ad", "centerbottom", "0", "40", "600", "90");
        // A second start while the banner is showing adds 79007, and the same window stays in use
        // for the click below.
        assertTrue(results().contains("79007 BANNERAD"));
        find(window, "广告 banner").performClick();
        assertTrue(results().contains("79000 BANNERAD"));

        Host.call(plugin, "close_toutiao_banner_ad");
        settle(100);
        // After the close and a 100 ms wait, no window shows the banner text.
        assertEquals(null, showing("广告 banner"));
        Host.results.clear();
        // The landing-page banner uses slot 945000003, unlike the 945000001 of the plain banner.
        Host.call(plugin, "start_toutiao_landingpage_banner_ad", "lefttop", "0", "0", "640", "120");
        assertTrue(delivered("79003 BANNERAD", 2000));
        assertEquals("79009 BANNERAD", results().get(0));
        assertNotNull(showing("广告 banner 945000003"));
    }

    @Test
    public void secondStartWhileLoadingReportsLoadingAndDislikeCloses() throws Exception {
        Host.call(plugin, "start_toutiao_download_banner_ad", "center", "0", "0", "640", "120");
        // The second start comes before the first load answers, so it gets 79008 right after the
        // first start's 79009.
        Host.call(plugin, "start_toutiao_download_banner_ad", "center", "0", "0", "640", "120");
        assertEquals(List.of("79009 BANNERAD", "79008 BANNERAD"), results());
        assertTrue(delivered("79003 BANNERAD", 2000));
        // Clicking "×" in the banner reports 79001 and removes its window.
        find(showing("广告 banner 945000002"), "×").performClick();
        assertTrue(results().contains("79001 BANNERAD"));
        settle(100);
        assertEquals(null, showing("广告 banner"));
    }

    @Test
    public void expressBannerLoadsShowsAndCloses() throws Exception {
        Host.call(plugin, "load_toutiao_banner_express_ad", "centertop", "0", "0", "640", "120");
        assertTrue(delivered("79004 EXPRESS_BANNERAD", 2000));
        // Loading the express banner reports 79004 but not 79003, which only comes once it is
        // shown.
        assertFalse(results().contains("79003 EXPRESS_BANNERAD"));
        Host.call(plugin, "show_toutiao_banner_express_ad");
        assertTrue(results().contains("79003 EXPRESS_BANNERAD"));
        assertNotNull(showing("广告 express banner 945000004"));
        Host.call(plugin, "close_toutiao_banner_express_ad");
        settle(100);
        assertEquals(null, showing("广告 express banner"));
    }

    @Test
    public void horizontalRewardVideoPlaysAndRewards() throws Exception {
        Host.call(plugin, "load_toutiao_horizontal_rewardvideo_ad", "0", "0", "gem", "5", "u1", "extra");
        assertTrue(delivered("79004 HORIZONTAL_REWARDVIDEO", 2000));
        Host.call(plugin, "show_toutiao_horizontal_rewardvideo_ad");
        Activity player = Host.openStarted(host);
        assertNotNull(player);
        assertTrue(results().contains("79011 HORIZONTAL_REWARDVIDEO"));
        assertTrue(results().contains("79003 HORIZONTAL_REWARDVIDEO"));
        // Waits up to 8 s for the video to play through. The last three results then come in a
        // fixed order.
        assertTrue(delivered("79001 HORIZONTAL_REWARDVIDEO", 8000));
        List<String> r = results();
        assertEquals(List.of("79005 HORIZONTAL_REWARDVIDEO", "79006 HORIZONTAL_REWARDVIDEO,true,5,gem",
                "79001 HORIZONTAL_REWARDVIDEO"), r.subList(r.size() - 3, r.size()));
        assertTrue(player.isFinishing());
    }

    @Test
    public void showTimeoutClosesThePlayerOnceAndReportsIt() throws Exception {
        Host.call(plugin, "load_toutiao_vertical_rewardvideo_ad", "coin", "0", "0", "10", "u1", "extra");
        assertTrue(delivered("79004 VERTICAL_REWARDVIDEO", 2000));
        // The "1000" argument makes the show time out before the video ends, closing the player
        // with 79001.
        Host.call(plugin, "show_toutiao_vertical_rewardvideo_ad", "1000");
        Activity player = Host.openStarted(host);
        assertTrue(delivered("79001 VERTICAL_REWARDVIDEO", 3000));
        assertTrue(player.isFinishing());
        // The 6 s wait would let a duplicate close or a late 79005 appear. Exactly one 79001 and
        // no 79005 are expected, and timeOut is back at -1.
        settle(6000);
        List<String> r = results();
        assertEquals(1, r.stream().filter("79001 VERTICAL_REWARDVIDEO"::equals).count());
        assertFalse(r.contains("79005 VERTICAL_REWARDVIDEO"));
        assertEquals(-1, ToutiaoAdInterface.timeOut);
    }

    @Test
    public void timeoutOfAnAdThatEndedLeavesTheNextAdAlone() throws Exception {
        Host.call(plugin, "load_toutiao_horizontal_rewardvideo_ad", "0", "0", "gem", "5", "u1", "extra");
        Host.call(plugin, "load_toutiao_vertical_rewardvideo_ad", "coin", "0", "0", "10", "u1", "extra");
        assertTrue(delivered("79004 HORIZONTAL_REWARDVIDEO", 2000) && delivered("79004 VERTICAL_REWARDVIDEO", 2000));
        // Both shows get a 7000 timeout, but per the comment below, each video ends on its own
        // before it.
        Host.call(plugin, "show_toutiao_horizontal_rewardvideo_ad", "7000");
        Host.openStarted(host);
        Host.call(plugin, "show_toutiao_vertical_rewardvideo_ad", "7000");
        Host.openStarted(host);
        // both play to their end before the timeout, then new ads load before it runs out
        assertTrue(delivered("79001 HORIZONTAL_REWARDVIDEO", 15000) && delivered("79001 VERTICAL_REWARDVIDEO", 1000));
        Host.results.clear();
        Host.call(plugin, "load_toutiao_horizontal_rewardvideo_ad", "0", "0", "gem", "5", "u1", "extra");
        Host.call(plugin, "load_toutiao_vertical_rewardvideo_ad", "coin", "0", "0", "10", "u1", "extra");
        // Advances the main looper by 2.5 s while the new ads are loaded, so pending timeouts fire
        // now. None of them may close the new ads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(results().contains("79001 HORIZONTAL_REWARDVIDEO"));
        assertFalse(results().contains("79001 VERTICAL_REWARDVIDEO"));
        Host.call(plugin, "load_toutiao_vertical_rewardvideo_ad", "coin", "0", "0", "10", "u1", "extra");
        assertTrue(results().contains("79007 VERTICAL_REWARDVIDEO"));
    }

    @Test
    public void showBeforeTheAdIsReadyReportsCheckFail() throws Exception {
        Host.call(plugin, "load_toutiao_vertical_rewardvideo_ad", "coin", "0", "0", "10", "u1", "extra");
        Host.call(plugin, "show_toutiao_vertical_rewardvideo_ad");
        // A show sent before the load has answered gets 79010 and nothing else.
        assertEquals(List.of("79009 VERTICAL_REWARDVIDEO", "79010 VERTICAL_REWARDVIDEO"), results());

        // the express banner's late load answer, after a close or a failed show, must not crash
        for (String step : new String[] {"close_toutiao_banner_express_ad", "show_toutiao_banner_express_ad"}) {
            Host.results.clear();
            Host.call(plugin, "load_toutiao_banner_express_ad", "centerbottom", "0", "0", "250", "50");
            Host.call(plugin, step);
            // Whether the late load answer comes after a close or after a failed show, it still
            // reports 79004 and shows no window.
            assertTrue(delivered("79004 EXPRESS_BANNERAD", 2000));
            assertEquals(null, showing("广告 express banner"));
        }
        assertTrue(results().contains("79010 EXPRESS_BANNERAD"));

        // the game's thread closes the banner whose window the failed show already removed
        Thread game = new Thread(() -> {
            try {
                Host.call(plugin, "close_toutiao_banner_express_ad");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        game.start();
        game.join();
        settle(100);
    }

    @Test
    public void nativeVerticalVideoOpensWithTheAdAndItsButtons() throws Exception {
        Host.call(plugin, "load_toutiao_native_vertical_video_ad", "1080", "1920", "1");
        // The load itself opens the activity, with no separate show call.
        Activity page = Host.openStarted(host);
        assertTrue(page instanceof ToutiaoNativeVerticalVideoActivity);
        // The view tree is read after 200 ms, so the ad's title, button and label texts are all in
        // place.
        settle(200);
        List<String> texts = Host.texts(page.getWindow().getDecorView());
        assertTrue(texts.contains("广告 vertical video 945000007"));
        assertTrue(texts.contains("立即查看"));
        assertTrue(texts.contains("广告标题"));
    }

    @Test
    public void interstitialShowsInADialogAndReportsItsDismissal() throws Exception {
        Host.call(plugin, "load_toutiao_interstitial_ad", "600", "600");
        assertTrue(delivered("79004 INTERSTIALAD", 2000));
        Host.call(plugin, "show_toutiao_interstitial_ad");
        assertTrue(results().contains("79003 INTERSTIALAD"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dismissing the dialog is what reports 79001.
        dialog.dismiss();
        assertTrue(delivered("79001 INTERSTIALAD", 1000));
    }

    @Test
    public void emptySlotIdReportsTheErrorAndFreesTheSlot() throws Exception {
        // The empty first argument is an empty slot id, which fails with 79002 and the detail
        // "(40006|…)".
        Host.call(plugin, "load_toutiao_interstitial_ad", "", "600", "600");
        assertTrue(delivered("79002 INTERSTIALAD|(40006|广告位id为空)", 2000));
        Host.results.clear();
        Host.call(plugin, "load_toutiao_interstitial_ad", "945000008", "600", "600");
        // The next load reports 79009 at once, so the failed load no longer holds the slot.
        assertEquals(List.of("79009 INTERSTIALAD"), results());
    }

    @Test
    public void expressInterstitialLoadsShowsAndDismisses() throws Exception {
        Host.call(plugin, "load_toutiao_interstitial_express_ad", "600", "600");
        assertTrue(delivered("79004 EXPRESS_INTERSTIALAD", 2000));
        Host.call(plugin, "show_toutiao_interstitial_express_ad");
        assertTrue(results().contains("79003 EXPRESS_INTERSTIALAD"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(delivered("79001 EXPRESS_INTERSTIALAD", 1000));
        Host.results.clear();
        Host.call(plugin, "load_toutiao_interstitial_express_ad", "600", "600");
        // After the dismissal a new load starts at once with 79009.
        assertEquals("79009 EXPRESS_INTERSTIALAD", results().get(0));
    }

    @Test
    public void splashShowsOverTheGameAndGoesAwayWhenSkippedOrOver() throws Exception {
        Host.call(plugin, "start_toutiao_splash_ad");
        assertTrue(delivered("79003 SPLASHAD", 2000));
        assertEquals(List.of("79009 SPLASHAD", "79004 SPLASHAD", "79003 SPLASHAD"), results());
        View decor = host.getWindow().getDecorView();
        // Skipping reports 79001 and removes the splash view from the game's decor view.
        find(decor, "跳过").performClick();
        assertTrue(results().contains("79001 SPLASHAD"));
        assertEquals(null, find(decor, "广告 splash"));

        Host.results.clear();
        Host.call(plugin, "start_toutiao_splash_ad");
        // Left alone, the splash ends within 6 s, reporting 79005 before 79001 and leaving no
        // splash view.
        assertTrue(delivered("79001 SPLASHAD", 6000));
        assertTrue(results().contains("79005 SPLASHAD"));
        assertEquals(null, find(decor, "广告 splash"));
    }
}
