/*
 * Checks app start-up without the harness. The splash activity must launch MainActivity and
 * finish. MainActivity must show its title and stage view, and show the help dialog only while
 * firststart is set. Creating and then destroying MainActivity must leave LocalBroadcastManager's
 * receiver count as it was.
 */
package com.telbevio.stageplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStartsMainActivityAndFinishes() {
        // setup runs the splash through create, start and resume, after which it must already have
        // started MainActivity and be finishing.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void mainShowsTitleStageAndHelpOnFirstStartOnly() {
        MainActivity.firststart = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("PSP V2.00.01", main.getTitle().toString());
        assertTrue(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0) instanceof StageView);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.help_text), shadowOf(help).getMessage().toString());

        // A second start shows no new help dialog, even though firststart is not reset here.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closingMainUnregistersItsStageViewToo() throws Exception {
        // The receivers are read by reflection from LocalBroadcastManager's private mReceivers
        // map, as the class offers no public count.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()));
        int before = registered.size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // The size returning to its starting value shows that destroy unregistered what setup
        // registered.
        assertEquals(before, registered.size());
    }
}
