/*
 * Shows a counter of long horn presses above a pager. The pager's first page holds the Mod horns,
 * and each other page holds one sound pack found on disk. onCreate scans the packs folder once
 * into downloadedTelolets before the adapter exists, and the adapter then reads that list for page
 * count, order, ids and titles. The public methods add to the count, start an audio pick for a Mod
 * horn (the answer lands in customPlayerUriString), and delete a pack before making the pager
 * re-place its pages.
 */
package id.tormenex.klaksonteloletbus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements FragmentModTelolet.OnFragmentInteractionListener,
        FragmentDownloadedTelolet.OnFragmentInteractionListener {
    /**
     * A sound pack is a folder filesDir/KlaksonTelolet/tab<id> holding tab<id>_sound1.ogg .. tab<id>_sound8.ogg.
     */
    private static final Pattern PACK_FOLDER = Pattern.compile("tab(\\d{1,18})");

    MediaPlayerPool mediaPlayerPool;
    /**
     * The time the last horn was pressed, which its release measures the hold from.
     */
    final long[] startPress = new long[1];
    int lastButton;
    /**
     * The audio the user picked for each Mod horn; null plays the bundled sound.
     */
    final String[] customPlayerUriString = new String[8];

    private int teloletCount;
    private TextView teloletCountView;
    private final List<DownloadedTelolet> downloadedTelolets = new ArrayList<>();
    private TeloletPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mediaPlayerPool = new MediaPlayerPool(this);
        teloletCountView = (TextView) findViewById(R.id.telolet_count);
        showTeloletCount();
        // This must run before the adapter is made, because the pager reads that list through
        // getCount and getItem.
        findDownloadedTelolets();
        pagerAdapter = new TeloletPagerAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.pager)).setAdapter(pagerAdapter);
    }

    private File packsFolder() {
        return new File(getFilesDir(), "KlaksonTelolet");
    }

    /**
     * A missing packs folder makes listFiles return null, which leaves only the Mod page. Plain
     * files are skipped, and so are names such as tab, tab7x or mytab7, since matches() needs the
     * whole name to fit.
     */
    private void findDownloadedTelolets() {
        File[] folders = packsFolder().listFiles();
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            Matcher matcher = PACK_FOLDER.matcher(folder.getName());
            if (folder.isDirectory() && matcher.matches()) {
                downloadedTelolets.add(new DownloadedTelolet(matcher.group(1)));
            }
        }
        // Sorts by number, so folders tab10, tab3 and tab2 give pages 2, 3, 10 rather than the
        // string order 10, 2, 3.
        Collections.sort(downloadedTelolets, new Comparator<DownloadedTelolet>() {
            @Override
            public int compare(DownloadedTelolet a, DownloadedTelolet b) {
                return Long.valueOf(a.id).compareTo(Long.valueOf(b.id));
            }
        });
    }

    public void addTeloletCount() {
        teloletCount++;
        showTeloletCount();
    }

    private void showTeloletCount() {
        teloletCountView.setText(getString(R.string.telolet_count, teloletCount));
    }

    /**
     * id must be 0 to 7, since it comes back as the index into customPlayerUriString.
     */
    public void browseAudioFile(int id) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        // The request code carries the horn's index to onActivityResult.
        startActivityForResult(intent, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without data, leaves the slot unchanged, so the horn keeps its
        // bundled sound or an earlier choice.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            customPlayerUriString[requestCode] = data.getData().toString();
        }
    }

    /**
     * Empties the folder one level deep before removing it, as File.delete only removes an empty
     * folder, then drops the pack from the list. notifyDataSetChanged makes the pager call
     * getItemPosition, so the deleted page goes and later pages shift down.
     */
    public void deleteDownloadedTab(String id) {
        File folder = new File(packsFolder(), "tab" + id);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
        int index = indexOfPack(id);
        if (index >= 0) {
            downloadedTelolets.remove(index);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    private int indexOfPack(String id) {
        for (int i = 0; i < downloadedTelolets.size(); i++) {
            if (downloadedTelolets.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // The fragments never send one.
    }

    /**
     * Page 0 is the Mod tab, then one page per sound pack. Each page keeps its fragment under its
     * pack's id, so a deleted page takes its fragment along and the others keep theirs.
     */
    private class TeloletPagerAdapter extends FragmentPagerAdapter {
        TeloletPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return downloadedTelolets.size() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return FragmentModTelolet.newInstance();
            }
            return FragmentDownloadedTelolet.newInstance(downloadedTelolets.get(position - 1).id);
        }

        @Override
        public long getItemId(int position) {
            // Mod gets -1, which no all-digit pack id can equal. Pack 3 keeps id 3 wherever its
            // page sits, so its stored fragment is found again after earlier pages are deleted.
            return position == 0 ? -1 : Long.parseLong(downloadedTelolets.get(position - 1).id);
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof FragmentModTelolet) {
                return 0;
            }
            // A pack page's fragment answers its pack id.
            int index = indexOfPack(object.toString());
            // With packs 2, 3 and 4, deleting pack 2 works like this: pack 3's fragment finds
            // index 0 and answers page 1, while pack 2's fragment finds nothing and POSITION_NONE
            // removes its page.
            return index >= 0 ? index + 1 : POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.tab_mod) : downloadedTelolets.get(position - 1).toString();
        }
    }
}
