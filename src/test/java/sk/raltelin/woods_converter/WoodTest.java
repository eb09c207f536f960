/*
 * Robolectric tests that drive the wood screens through AppDriver and check what the user sees,
 * what is stored in the species database and what the background species load reports. Most tests
 * first start the app to the main menu so that App and its database exist. After each click, tab
 * switch or fragment show they drain the main looper, and they poll with waitFor wherever work
 * runs asynchronously. Results of WoodSpeciesLoadTask arrive on the default EventBus and are
 * gathered by a Lists subscriber, which must be unregistered before the test ends. The picker
 * reports through a Handler whose messages are copied into a list.
 */
package sk.raltelin.woods_converter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sk.raltelin.woods_converter.EventBus.WoodSpeciesList;
import sk.raltelin.woods_converter.activity.PrefFavActivity;
import sk.raltelin.woods_converter.activity.WoodDirectoryActiity;
import sk.raltelin.woods_converter.adapter.SpeciesListAdapter;
import sk.raltelin.woods_converter.d.DatabaseHelper;
import sk.raltelin.woods_converter.fragment.WoodSpeciesDialogFragment;
import sk.raltelin.woods_converter.task.WoodSpeciesLoadTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wood directory, species picker and favourite species: the directory's tabs, detail and Back;
 * the species list load with and without the favourites filter; the picker dialog; the
 * favourites screen; and the species database the start copies.
 */
@RunWith(RobolectricTestRunner.class)
public class WoodTest {

    /**
     * Runs every task queued on the main looper, so posted clicks, fragment transactions and
     * handler messages have taken effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows the visible list of the directory shows (SimpleAdapter maps). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> rows(Activity a) {
        // The directory shows both a species list and a species detail in this one ListView, so
        // the same helper reads either of them.
        ListView lv = (ListView) a.findViewById(R.id.lvHardWoodDir);
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add((Map<String, String>) lv.getAdapter().getItem(i));
        return out;
    }

    private static String value(List<Map<String, String>> detail, int label) {
        String desc = AppDriver.app().getString(label);
        // Matches the resource text of the label against each row's "desc" and returns that row's
        // "value". It returns null when no row carries the label, which is how the tests check
        // that a row is hidden.
        for (Map<String, String> row : detail) if (desc.equals(row.get("desc"))) return row.get("value");
        return null;
    }

    private static void tap(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(R.id.lvHardWoodDir);
        // Passes no view and uses the position as the item id as well. The idle afterwards lets
        // the directory swap the list for the detail.
        lv.performItemClick(null, position, position);
        idle();
    }

    /**
     * Robolectric's own TabHost shadow keeps tab specs in a list and never adds the indicators to
     * the TabWidget, where the directory styles them; these empty shadows let the real TabHost run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void directoryListsEachGroupOpensDetailAndBackReturns() throws Exception {
        Activity main = AppDriver.startToMainMenu();
        // getNextStartedActivity removes each intent as it returns it, so the empty loop drains
        // the launch intents and only the one started by the button is left.
        while (shadowOf(main).getNextStartedActivity() != null) { /* screens started at launch */ }
        main.findViewById(R.id.btnWoodDir).performClick();
        Activity dir = AppDriver.follow(main, 2000);
        assertTrue(dir instanceof WoodDirectoryActiity);

        // softwood tab: ids 1xxxxx, botanical names in id order
        List<Map<String, String>> soft = rows(dir);
        assertEquals(6, soft.size());
        assertEquals("Abies alba", soft.get(0).get("bioname"));

        // Position 2 is the third softwood in id order, Picea abies, and the list is replaced by
        // its detail rows.
        tap(dir, 2);
        List<Map<String, String>> detail = rows(dir);
        assertEquals("Picea abies", value(detail, R.string.lblBtanicalName));
        assertEquals("380 lbf", value(detail, R.string.lblWoodJankaHardness));
        assertEquals("3.12", value(detail, R.string.lblWoodBDMT));

        // leaving the tab and coming back shows the same detail, each line once
        FragmentTabHost tabs = (FragmentTabHost) dir.findViewById(android.R.id.tabhost);
        // Leaving the tab and returning rebuilds its content. Comparing row counts catches detail
        // lines being added a second time.
        tabs.setCurrentTabByTag("tropical");
        idle();
        tabs.setCurrentTabByTag("softwood");
        idle();
        assertEquals(detail.size(), rows(dir).size());

        // Back on a detail returns to the list of 6 and keeps the activity open. Only Back on a
        // list finishes it, as the end of the test checks.
        dir.onBackPressed();
        idle();
        assertEquals(6, rows(dir).size());
        assertFalse(dir.isFinishing());

        // hardwood tab (group 2); a species without crushing strength and shrinkage hides those rows
        tabs.setCurrentTabByTag("hardwood");
        idle();
        List<Map<String, String>> hard = rows(dir);
        assertEquals(8, hard.size());
        assertEquals("Alnus glutinosa", hard.get(0).get("bioname"));
        tap(dir, 1);
        detail = rows(dir);
        assertEquals("Betula pendula", value(detail, R.string.lblBtanicalName));
        // A null here means that no crushing-strength row exists for this species, not that the
        // row is empty.
        assertEquals(null, value(detail, R.string.lblWoodCrushingStrength));
        assertEquals("114.3 MPa", value(detail, R.string.lblWoodModulusRepture));
        dir.onBackPressed();
        idle();
        assertEquals(8, rows(dir).size());

        tabs.setCurrentTabByTag("tropical");
        idle();
        assertEquals("Tectona grandis", rows(dir).get(0).get("bioname"));
        assertEquals(5, rows(dir).size());

        dir.onBackPressed();
        assertTrue(dir.isFinishing());
    }

    /** Collects the species lists posted on the bus. */
    public static class Lists {
        /**
         * EventBus's default thread mode delivers on the posting thread, which may be the load
         * task's thread. That is why both add and find synchronize on this object.
         */
        final List<WoodSpeciesList> got = new ArrayList<>();

        @Subscribe
        public synchronized void on(WoodSpeciesList list) {
            got.add(list);
        }

        synchronized WoodSpeciesList find(int id) {
            // Returns the first list posted with that id, or null until it has arrived. The ids
            // let two loads started together be told apart.
            for (WoodSpeciesList l : got) if (l.id == id) return l;
            return null;
        }
    }

    private static List<Integer> speciesIds(WoodSpeciesList list) {
        List<Integer> ids = new ArrayList<>();
        // Headers carry non-positive group ids (-1 and -2 appear in these tests). Positive values
        // such as 100101 identify species and are collected as their ids.
        for (ListItem item : list.species) if (item.groupId > 0) ids.add(item.groupId);
        return ids;
    }

    @Test
    public void favouritesScreenStoresChoiceAndListsThenShowOnlyThose() throws Exception {
        AppDriver.startToMainMenu();
        App app = AppDriver.app();

        ActivityController<PrefFavActivity> controller = Robolectric.buildActivity(PrefFavActivity.class).setup();
        final PrefFavActivity fav = controller.get();
        final ListView lv = (ListView) fav.findViewById(R.id.lvSpicesFav);
        // Species are listed asynchronously, so the test polls for the adapter for up to ten
        // seconds before counting.
        assertTrue("species never listed", AppDriver.waitFor(() -> lv.getAdapter() != null, 10000));
        // title, three group headers, 19 species: every species starts as a favourite
        assertEquals(23, lv.getAdapter().getCount());
        assertTrue(((CheckBox) fav.findViewById(R.id.cbSelectAll)).isChecked());

        // Measuring and laying out at a fixed size makes the ListView create its child views.
        // Without it getChildAt(2) would return null. The list is scrolled to the top, so child 2
        // is adapter position 2.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        // row 2 is the first softwood by name (Abies alba): the user unticks it
        ListItem fir = (ListItem) lv.getAdapter().getItem(2);
        assertEquals("Abies alba", fir.name);
        CheckBox box = (CheckBox) lv.getChildAt(2).findViewById(R.id.cbSpociesFav);
        box.performClick();
        // The activity is run through to destroy before the table is read, so the unticked species
        // is expected to be gone from fav_species by then.
        controller.pause().stop().destroy();

        Cursor c = app.getDatabase().rawQuery("select i_id_wood from fav_species", null);
        List<Integer> stored = new ArrayList<>();
        while (c.moveToNext()) stored.add(c.getInt(0));
        c.close();
        // All 19 species less the unticked one leaves 18.
        assertEquals(18, stored.size());
        assertFalse(stored.contains(100101));

        Lists lists = new Lists();
        EventBus.getDefault().register(lists);
        // With no column and no flag, load 501 is expected to return only the stored favourites.
        // Load 502, with the extra true, is expected to return all 19 species despite the untick.
        new WoodSpeciesLoadTask(app, null, 501).execute();
        new WoodSpeciesLoadTask(app, null, 502, true).execute();
        assertTrue(AppDriver.waitFor(() -> lists.find(501) != null && lists.find(502) != null, 10000));
        // The default bus is a process-wide singleton, so an unregistered collector would keep
        // receiving posts in later tests.
        EventBus.getDefault().unregister(lists);
        assertEquals(stored.size(), speciesIds(lists.find(501)).size());
        assertFalse(speciesIds(lists.find(501)).contains(100101));
        assertEquals(19, speciesIds(lists.find(502)).size());
    }

    @Test
    public void speciesLoadWithValueColumnSkipsSpeciesWithoutIt() throws Exception {
        AppDriver.startToMainMenu();
        App app = AppDriver.app();
        Lists lists = new Lists();
        EventBus.getDefault().register(lists);
        // The "t_cat" column restricts the load to species that have a value in it: 13 of them,
        // with the first entry a header of group id -2.
        new WoodSpeciesLoadTask(app, "t_cat", 601).execute();
        assertTrue(AppDriver.waitFor(() -> lists.find(601) != null, 10000));
        EventBus.getDefault().unregister(lists);
        WoodSpeciesList list = lists.find(601);
        // only species with a standing-tree model: no tropical group, no Pinus strobus
        assertEquals(13, speciesIds(list).size());
        assertEquals(-2, list.species.get(0).groupId);
        for (ListItem item : list.species) {
            if (item.groupId > 0) {
                assertNotNull(item.note);
                // Every listed species has woodId 1 or 2, which agrees with no tropical group
                // appearing.
                assertTrue(item.woodId == 1 || item.woodId == 2);
            }
        }
    }

    @Test
    public void pickerReportsTappedSpeciesAndClearsOnSecondTap() throws Exception {
        AppDriver.startToMainMenu();
        final List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            // The Looper recycles a Message once it has been handled, so a copy is kept for the
            // later assertions.
            got.add(Message.obtain(msg));
            return true;
        });
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WoodSpeciesDialogFragment picker = new WoodSpeciesDialogFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("layout", R.layout.species_keyboard_listview_template);   // as the recorder does
        picker.setArguments(args);
        picker.setHandler(handler);
        picker.show(host.getSupportFragmentManager(), "species");
        idle();
        final ListView lv = (ListView) picker.getView();
        assertTrue(AppDriver.waitFor(() -> lv.getAdapter() != null, 10000));
        // After loading, and before any tap, the last message the picker sent has what 34.
        assertEquals(34, got.get(got.size() - 1).what);
        // headers are dropped: only the 19 species, by group then name (row 6: first hardwood)
        assertEquals(19, lv.getAdapter().getCount());
        // without a local name the key shows the botanical name
        View key = lv.getAdapter().getView(6, null, lv);
        assertEquals("Alnus glutinosa", ((android.widget.TextView) key.findViewById(R.id.btnSpeciesText)).getText().toString());

        // Position 6 is Alnus glutinosa. A tap sends what 1 with the chosen species as an
        // ArrayList in obj.
        lv.performItemClick(null, 6, 6);
        idle();
        Message pick = got.get(got.size() - 1);
        assertEquals(1, pick.what);
        @SuppressWarnings("unchecked") ArrayList<ListItem> chosen = (ArrayList<ListItem>) pick.obj;
        assertEquals(1, chosen.size());
        assertEquals("Alnus glutinosa", chosen.get(0).name);

        // Tapping the same species again deselects it: the message is still what 1, but it carries
        // an empty list.
        lv.performItemClick(null, 6, 6);
        idle();
        pick = got.get(got.size() - 1);
        assertEquals(1, pick.what);
        assertEquals(0, ((ArrayList<?>) pick.obj).size());
    }

    /** A species key on a recycled header row is no longer grey; a header's size is its dimension (not scaled twice). */
    @Test
    @Config(qualifiers = "xhdpi")
    public void speciesRowsAfterHeadersShowInTheirOwnStyle() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListItem header = new ListItem(), spruce = new ListItem();
        header.groupId = -1;
        header.displayName = "Softwoods";
        spruce.groupId = 1102;
        spruce.name = "Picea abies";
        List<ListItem> items = java.util.Arrays.asList(header, spruce);
        ListView lv = new ListView(host);
        SpeciesListAdapter keys = new SpeciesListAdapter(host, R.layout.species_keyboard_listview_template, items, false);
        // The header's view is passed in as convertView for the species row, the way a ListView
        // recycles rows. The key must reset the header's grey text to black.
        View key = keys.getView(1, keys.getView(0, null, lv), lv);
        assertEquals(android.graphics.Color.BLACK, ((TextView) key.findViewById(R.id.btnSpeciesText)).getCurrentTextColor());
        SpeciesListAdapter rows = new SpeciesListAdapter(host, R.layout.def_species_item, items, true);
        TextView title = rows.getView(0, null, lv).findViewById(R.id.tvSpeciesTitle);
        // At xhdpi the density is 2, so a title scaled twice would measure twice the dimension and
        // fail this comparison.
        assertEquals(host.getResources().getDimension(R.dimen.fzTitleSpeciesType), title.getTextSize(), 0.01);
    }

    @Test
    public void startCopiesSpeciesDatabaseOnceToTheDatabasesFolder() throws Exception {
        App app = AppDriver.app();
        File file = app.getDatabasePath("woods");
        DatabaseHelper helper = new DatabaseHelper(app);
        // prepareDatabase is expected to place the species database at the path returned for
        // "woods".
        helper.prepareDatabase();
        assertTrue(file.exists());
        app.db = helper.getWritableDatabase("key");
        Cursor c = app.db.rawQuery("select count(*) from com_woods", new String[]{});
        assertTrue(c.moveToFirst());
        // The copied com_woods table holds the same 19 species the list tests count.
        assertEquals(19, c.getInt(0));
        c.close();
        helper.close();

        // a second start finds the copy up to date and leaves it alone
        assertTrue(file.setLastModified(1000000000L));
        new DatabaseHelper(app).prepareDatabase();
        assertEquals(1000000000L, file.lastModified());
    }
}
