package com.telbevio.stageplot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MainActivity as the app does, on an empty stage, and drives its menu and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class StageHarness {

    MainActivity activity;

    @Before
    public void startMainActivity() {
        // StageView keeps its stage in statics, which live on between tests.
        StageView.stageobjects.clear();
        StageView.xstart = 0;
        StageView.ystart = 0;
        StageView.stagezoom = 1;
        StageView.currentStageName = "";
        MainActivity.firststart = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Inserts a catalogue object as the menu does, gives it an id and returns it. */
    static StageObject insert(String code, String id) {
        StageView.insertObject(code);
        StageObject object = StageView.stageobjects.get(StageView.stageobjects.size() - 1);
        object.id = id;
        return object;
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static File stageFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/com.telbevio.stageplot2");
    }
}
