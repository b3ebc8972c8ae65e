/*
 * Starts the test application and checks that its services exist, that the package's launcher
 * activity resolves to HomeActivity, and that Home builds its views. With no configuration saved,
 * Home must show its empty state.
 */
package dev.dalsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the app builds its services and the launcher activity, Home, opens and draws. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndHomeShows() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The store must already hold a current config at start, before anything is saved.
        assertNotNull(app.getStore().current());
        assertNotNull(app.getHistory());
        assertNotNull(app.getRadio());
        assertNotNull(app.getScreen());
        assertNotNull(app.getBattery());
        assertNotNull(app.getTurns());
        assertNotNull(app.getUpdates());

        // The launcher query is limited to this package; the first activity it resolves must be
        // HomeActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(HomeActivity.class.getName(), name);

        // setup() runs the activity through create, start and resume, so its views exist and are
        // laid out for the checks below.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        EditText input = home.findViewById(R.id.input);
        TextView send = home.findViewById(R.id.send);
        assertNotNull(input);
        assertNotNull(send);
        // isShown is true only when the view and all of its ancestors are visible and attached to
        // a window.
        assertTrue(home.findViewById(R.id.root).isShown());
        // Nothing is configured yet, so the empty state asks for the connection.
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_state).getVisibility());
    }
}
