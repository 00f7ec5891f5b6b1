/*
 * Tests the app-selection screen against three fake launcher apps installed before each test. open
 * builds the activity, waits until its adapter has rows and lays the list out tall enough to bind
 * every row. shown turns the adapter data into labels marked by selection. One test toggles a row,
 * applies, and reopens the screen to find the same choice with select all off. The other checks
 * that search ignores case, that a blank search brings back the full list, and that select all
 * flips every app.
 */
package com.android.activity;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.adapter.AppsAdapter;
import com.android.model.AppModel;

import dev.usavpn.bestvpn.unblockwebsite.R;
import dev.usavpn.bestvpn.unblockwebsite.SelectAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SelectAppActivityTest {

    /**
     * "ca" matches two of these labels and "cam" matches one, which the search test relies on.
     */
    private static final String[] LABELS = {"Calculator", "Camera", "Notes"};

    @Before
    public void installLauncherApps() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (int i = 0; i < LABELS.length; i++) {
            PackageInfo info = new PackageInfo();
            // Each package, com.example.app0 to app2, gets a Main activity with a MAIN and
            // LAUNCHER filter, so a launcher query finds it.
            info.packageName = "com.example.app" + i;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = LABELS[i];
            pm.installPackage(info);
            ComponentName main = new ComponentName(info.packageName, "Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** Opens the screen, waits for the apps it loads off the main thread, lays out the rows. */
    private static RecyclerView open() throws InterruptedException {
        RecyclerView rv = Robolectric.buildActivity(SelectAppActivity.class).setup().get().findViewById(R.id.rvApps);
        // Runs up to 250 rounds of 20 ms, about five seconds, each draining the main looper; the
        // loop ends once any row exists.
        for (int i = 0; i < 250 && rv.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // An exact size of 480 by 4000 px leaves room for all three rows, so each position has a
        // bound holder.
        rv.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    /** Label of each listed app, "-" before the unselected ones. */
    private static List<String> shown(RecyclerView rv) {
        List<String> shown = new ArrayList<>();
        for (AppModel app : ((AppsAdapter) rv.getAdapter()).getData()) {
            // Unselected labels get a leading "-", so Camera switched off gives "-Camera".
            shown.add((app.isSelected() ? "" : "-") + app.getLabelName());
        }
        return shown;
    }

    private static CheckedTextView selectAll(RecyclerView rv) {
        return rv.getRootView().findViewById(R.id.tvSelectAll);
    }

    @Test
    public void listsAppsTogglesOneAndOpensWithTheSavedChoice() throws Exception {
        RecyclerView rv = open();
        assertEquals(true, selectAll(rv).isChecked());
        View camera = null;
        for (String label : LABELS) {
            // Positions come from the adapter data rather than from LABELS, so row order doesn't
            // matter. indexOf finds each label because every app starts selected.
            View row = rv.findViewHolderForAdapterPosition(shown(rv).indexOf(label)).itemView;
            assertEquals(label, ((TextView) row.findViewById(R.id.tvName)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
            assertEquals(true, ((CheckBox) row.findViewById(R.id.cbSelected)).isChecked());
            if (label.equals("Camera")) camera = row;
        }

        camera.performClick();
        assertEquals(false, ((CheckBox) camera.findViewById(R.id.cbSelected)).isChecked());
        List<String> choice = shown(rv);
        // Uses containsAll because the test does not fix the adapter's order.
        assertEquals(true, choice.containsAll(List.of("-Camera", "Calculator", "Notes")));
        rv.getRootView().findViewById(R.id.btnApply).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // A fresh activity shows the saved choice in the same order, and with one app off, select
        // all starts unchecked.
        RecyclerView again = open();
        assertEquals(choice, shown(again));
        assertEquals(false, selectAll(again).isChecked());
    }

    @Test
    public void searchFiltersByLabelAndSelectAllFlipsEveryApp() throws Exception {
        RecyclerView rv = open();
        List<String> all = shown(rv);
        EditText search = rv.getRootView().findViewById(R.id.edtSearch);
        // Mixed case still finds Camera, and "ca" finds both labels that contain it.
        search.setText("cAM");
        assertEquals(List.of("Camera"), shown(rv));
        search.setText("ca");
        assertEquals(Set.of("Calculator", "Camera"), new HashSet<>(shown(rv)));
        // Whitespace alone counts as no filter and brings back the full list in its first order.
        search.setText("   ");
        assertEquals(all, shown(rv));

        // Opened with every app selected and select all on: each tap inverts every app.
        for (boolean on : new boolean[] {false, true}) {
            selectAll(rv).performClick();
            assertEquals(on, selectAll(rv).isChecked());
            // The label is the failure message, so a failing check names the app and its mark.
            for (String app : shown(rv)) assertEquals(app, on, !app.startsWith("-"));
        }
    }
}
