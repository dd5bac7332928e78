/*
 * Runs the real activity under Robolectric, with pack folders made on disk first. It drives horns
 * by raw touch events and checks the player pool, the pager and the count label. Helpers find the
 * page the pager marks visible, look up horns in it by number 1 to 8, and turn the pool's started
 * players into a set of data sources. Those sources are built the same way the app sets them, so
 * sets compare by equality regardless of order. Holds use real sleeps, so the press-length tests
 * take real time.
 */
package id.tormenex.klaksonteloletbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app as a user meets it: MainActivity started whole, its horns pressed through their views. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Horn n plays this base plus n, so horn 3 is ...tab1_sound3, which is also the key the pool
     * stores it under.
     */
    private static final String RAW = "android.resource://id.tormenex.klaksonteloletbus/raw/tab1_sound";
    /**
     * Indexed by horn number minus one.
     */
    private static final int[] HORNS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8};

    @Before
    public void setUp() {
        // Gives every data source a default media info, so the shadow players can prepare and
        // start sources with no real file behind them, such as the empty pack folders.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Folders are made before the activity is built because onCreate scans them only once. setup()
     * takes the activity through create, start and resume, so the pages get views.
     */
    private static ActivityController<MainActivity> launch(String... packs) {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "KlaksonTelolet");
        for (String id : packs) {
            new File(root, "tab" + id).mkdirs();
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static MainActivity start(String... packs) {
        return launch(packs).get();
    }

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The page the pager shows: the one fragment that it marked visible. */
    private static Fragment shownPage(MainActivity activity) {
        // FragmentPagerAdapter gives only the current page a true user-visible hint. Neighbouring
        // pages stay added but hinted false, and pages further away are detached.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.isAdded() && !page.isDetached() && page.getUserVisibleHint()) {
                return page;
            }
        }
        throw new AssertionError("no page shows");
    }

    private static View horn(MainActivity activity, int n) {
        // Searches the shown page only, because neighbouring pages hold views with the same ids.
        return shownPage(activity).getView().findViewById(HORNS[n - 1]);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Touches at (1, 1), inside the view, with both the down time and the event time set to
        // now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static void hold(View view, long millis) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN);
        // A real sleep, so the gap between the down and up events lasts at least millis.
        Thread.sleep(millis);
        touch(view, MotionEvent.ACTION_UP);
    }

    private static Set<DataSource> playing(MainActivity activity) {
        Set<DataSource> sources = new HashSet<>();
        for (MediaPlayer player : activity.mediaPlayerPool.players.values()) {
            // Only players in STARTED are reported; a stopped or released player is left out.
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                sources.add(shadowOf(player).getDataSource());
            }
        }
        return sources;
    }

    private static DataSource raw(MainActivity activity, int n) {
        // Built from the same context and URI the app hands the player, so equals matches the
        // source the shadow recorded.
        return DataSource.toDataSource(activity, Uri.parse(RAW + n));
    }

    private static DataSource packSound(MainActivity activity, String id, int n) {
        // The absolute path played for pack id and horn n, such as
        // .../KlaksonTelolet/tab2/tab2_sound5.ogg.
        return DataSource.toDataSource(activity.getFilesDir() + "/KlaksonTelolet/tab" + id + "/tab" + id + "_sound" + n + ".ogg");
    }

    private static String count(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.telolet_count)).getText().toString();
    }

    // The app opens on the Mod tab and its horns play while held.

    @Test
    public void modTabHornsPlayWhileHeldAndTogether() {
        MainActivity activity = start();
        assertTrue(shownPage(activity) instanceof FragmentModTelolet);
        for (int n = 1; n <= 8; n++) {
            assertTrue(horn(activity, n).isShown());
        }
        assertTrue(shownPage(activity).getView().findViewById(R.id.modthis).isShown());

        touch(horn(activity, 3), MotionEvent.ACTION_DOWN);
        // Taken before the release, because stop removes it from the map while its state can still
        // be read.
        MediaPlayer third = activity.mediaPlayerPool.players.get(RAW + 3);
        touch(horn(activity, 6), MotionEvent.ACTION_DOWN);
        assertEquals(new HashSet<>(Arrays.asList(raw(activity, 3), raw(activity, 6))), playing(activity));

        touch(horn(activity, 3), MotionEvent.ACTION_UP);
        // END means the player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(third).getState());
        assertEquals(Collections.singleton(raw(activity, 6)), playing(activity));
    }

    // Sound packs.

    @Test
    public void packPagesFollowModInIdOrder() {
        // Made out of order: numeric sorting must give 2, 3, 10, where string order would put 10
        // first.
        ViewPager pager = pager(start("10", "3", "2"));
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = {"Mod", "Tab 2", "Tab 3", "Tab 10"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
        }
    }

    @Test
    public void withNoPackOnlyTheModPageShows() {
        assertEquals(1, pager(start()).getAdapter().getCount());
    }

    @Test
    public void packHornPlaysItsFileAndCountsALongHold() throws InterruptedException {
        MainActivity activity = start("2", "3");
        // Page 1 holds the lowest id, pack 2.
        pager(activity).setCurrentItem(1);
        touch(horn(activity, 5), MotionEvent.ACTION_DOWN);
        assertEquals(Collections.singleton(packSound(activity, "2", 5)), playing(activity));
        // Longer than the 500 ms a hold needs to count.
        Thread.sleep(600);
        touch(horn(activity, 5), MotionEvent.ACTION_UP);
        assertTrue(playing(activity).isEmpty());
        assertEquals("Telolet: 1", count(activity));
    }

    @Test
    public void pagingAwayStopsEverySound() {
        MainActivity activity = start("2", "3");
        pager(activity).setCurrentItem(1);
        touch(horn(activity, 5), MotionEvent.ACTION_DOWN);
        // Leaving the page while a horn is still down must leave no player started.
        pager(activity).setCurrentItem(2);
        assertTrue(playing(activity).isEmpty());
    }

    @Test
    public void deletingAPackRemovesItsFolderAndPageOnly() {
        MainActivity activity = start("2", "3", "4");
        pager(activity).setCurrentItem(1);
        // Deletes pack 2, the shown page.
        shownPage(activity).getView().findViewById(R.id.deletethis).performClick();

        assertFalse(new File(activity.getFilesDir(), "KlaksonTelolet/tab2").exists());
        ViewPager pager = pager(activity);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager stays at index 1, which now holds pack 3.
        assertEquals("Tab 3", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        touch(horn(activity, 1), MotionEvent.ACTION_DOWN);
        // Shows that page 1 now carries pack 3's fragment, not pack 2's left over at that
        // position.
        assertEquals(Collections.singleton(packSound(activity, "3", 1)), playing(activity));
        pager.setCurrentItem(2);
        touch(horn(activity, 1), MotionEvent.ACTION_DOWN);
        // Pack 4 has moved down from page 3 to page 2.
        assertEquals(Collections.singleton(packSound(activity, "4", 1)), playing(activity));
    }

    @Test
    public void aPackPageRebuiltAfterRotationKeepsItsPack() {
        ActivityController<MainActivity> controller = launch("2", "3");
        pager(controller.get()).setCurrentItem(1);
        // recreate rebuilds the activity as a rotation does, with its fragments restored from
        // saved state; the restored page must still play and delete pack 2.
        MainActivity activity = controller.recreate().get();
        touch(horn(activity, 5), MotionEvent.ACTION_DOWN);
        assertEquals(Collections.singleton(packSound(activity, "2", 5)), playing(activity));
        shownPage(activity).getView().findViewById(R.id.deletethis).performClick();
        assertFalse(new File(activity.getFilesDir(), "KlaksonTelolet/tab2").exists());
    }

    // The Mod tab's count, audio picker and help.

    @Test
    public void onlyAHoldOf500MsCountsATelolet() throws InterruptedException {
        MainActivity activity = start();
        assertEquals("Telolet: 0", count(activity));
        // 600 ms is over the limit and counts; the 100 ms hold below does not.
        hold(horn(activity, 1), 600);
        assertEquals("Telolet: 1", count(activity));
        hold(horn(activity, 1), 100);
        assertEquals("Telolet: 1", count(activity));
    }

    @Test
    public void modButtonSwapsTheLastTouchedHornForThePickedAudio() throws InterruptedException {
        MainActivity activity = start();
        // A zero-length hold is enough to make horn 5 the last one touched.
        hold(horn(activity, 5), 0);
        shownPage(activity).getView().findViewById(R.id.modthis).performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        // Request code 4 is horn 5 counted from zero.
        assertEquals(4, pick.requestCode);

        Uri picked = Uri.parse("content://media/external/audio/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Horn 5 now plays the picked URI, while horn 4 keeps its bundled sound.
        touch(horn(activity, 5), MotionEvent.ACTION_DOWN);
        touch(horn(activity, 4), MotionEvent.ACTION_DOWN);
        assertEquals(new HashSet<>(Arrays.asList(DataSource.toDataSource(activity, picked), raw(activity, 4))),
                playing(activity));
    }

    @Test
    public void cancelledPickKeepsTheBundledSound() {
        MainActivity activity = start();
        shownPage(activity).getView().findViewById(R.id.modthis).performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with no data must leave the slot empty, so the horn keeps the bundled sound.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        touch(horn(activity, 1), MotionEvent.ACTION_DOWN);
        assertEquals(Collections.singleton(raw(activity, 1)), playing(activity));
    }

    @Test
    public void tenQuickTapsOnOneHornAskForAPickAndNineDoNot() throws InterruptedException {
        MainActivity activity = start();
        // Nine zero-length taps fall short of opening the picker.
        for (int tap = 1; tap <= 9; tap++) {
            hold(horn(activity, 2), 0);
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        hold(horn(activity, 2), 0);
        // The tenth tap opens it, with request code 1 for horn 2.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void helpShowsOnceOnReturnToTheModTab() {
        MainActivity activity = start("2");
        // Starting on the Mod tab shows no help.
        assertNull(ShadowDialog.getLatestDialog());
        pager(activity).setCurrentItem(1);
        // Coming back to Mod from a pack page shows the help dialog.
        pager(activity).setCurrentItem(0);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.mod_audio_title),
                ((TextView) help.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.mod_audio_message),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.dismiss();

        pager(activity).setCurrentItem(1);
        pager(activity).setCurrentItem(0);
        // A second return shows no new dialog; only the first one was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
