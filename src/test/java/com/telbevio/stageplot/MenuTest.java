/*
 * Drives MainActivity's options menu and the dialogs it opens: inserting catalogue objects, the
 * two-step add dialog, and the help dialog's video and mail buttons. It also covers the properties
 * dialogs for ordinary objects and comments, confirmed deletion, and layer moves. Several actions
 * work only on the selected object. With nothing selected, the test checks that no new dialog
 * appears by comparing the latest dialog with the one seen before.
 */
package com.telbevio.stageplot;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MenuTest extends StageHarness {

    @Test
    public void insertAddsCatalogueObjectsAtTheViewOriginAndSelectsTheNewest() {
        // With the view origin at (30, -40), a new object gets position (-30, 40), the negated
        // origin.
        StageView.xstart = 30;
        StageView.ystart = -40;
        menu(R.id.item_drums);
        menu(R.id.item_mic_voc);

        StageObject drums = StageView.stageobjects.get(0), mic = StageView.stageobjects.get(1);
        assertEquals("INSTR_DRUMS", drums.objectcode);
        assertEquals(activity.getString(R.string.obj_drums), drums.nome);
        assertFalse(drums.isinput);
        // Only the newest insert stays selected.
        assertFalse(drums.selected);
        assertEquals("MIC_VOC", mic.objectcode);
        assertEquals(activity.getString(R.string.obj_vocalmic), mic.nome);
        assertTrue(mic.isinput);
        assertTrue(mic.selected);
        assertEquals(-30, mic.posx);
        assertEquals(40, mic.posy);
    }

    /** Picks a category, then an entry, in addObject's two dialogs; returns the entries offered. */
    static int addObject(int category, int entry) {
        // Each press of OK is followed by idle, so the next dialog() call already sees the dialog
        // that the previous choice opened.
        StageView.addObject();
        dialog().getListView().setItemChecked(category, true);
        press(BUTTON_POSITIVE);
        ListView entries = dialog().getListView();
        entries.setItemChecked(entry, true);
        press(BUTTON_POSITIVE);
        // The count is the size of the second dialog's list, that is, the entries of the chosen
        // category.
        return entries.getAdapter().getCount();
    }

    @Test
    public void addObjectOffersEachCategoryInOneRun() {
        // Category 1 offers 4 entries, and the fourth gives MON_CLIP. A second run works too, with
        // category 0 offering 6 entries and the sixth giving MIC_AREA.
        assertEquals(4, addObject(1, 3));
        StageObject added = StageView.stageobjects.get(0);
        assertEquals("MON_CLIP", added.objectcode);
        assertEquals(activity.getString(R.string.obj_clipmon), added.nome);
        assertEquals(6, addObject(0, 5));
        assertEquals("MIC_AREA", StageView.stageobjects.get(1).objectcode);
    }

    @Test
    public void helpShowsTextVideoPageAndMail() {
        menu(R.id.load_help);
        assertEquals(activity.getString(R.string.help_text), shadowOf(dialog()).getMessage().toString());
        // The negative button opens the help video through a view intent, and the neutral one
        // opens a chooser around a send intent for mail.
        press(BUTTON_NEGATIVE);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://stageplot.example/GOOGLEREDIRECTSTAGEPLOT/video0.html", video.getDataString());

        menu(R.id.load_help);
        press(BUTTON_NEUTRAL);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@stageplot.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void propertiesShowAndApplyTheSelectedObjectsValues() {
        StageObject mic = insert("MIC_VOC", "12");
        mic.idpostype = 3;
        mic.zoom = 1.57;
        mic.angle = 90;
        menu(R.id.properties);
        AlertDialog dialog = dialog();
        CheckBox input = dialog.findViewById(R.id.checkinput), mirror = dialog.findViewById(R.id.checkMirror);
        Spinner id = dialog.findViewById(R.id.editID), position = dialog.findViewById(R.id.spinnerpos);
        EditText name = dialog.findViewById(R.id.editName);
        assertTrue(input.isChecked());
        assertEquals("12", id.getSelectedItem());
        assertEquals(activity.getString(R.string.obj_vocalmic), name.getText().toString());
        assertEquals(3, position.getSelectedItemPosition());
        // Zoom 1.57 is shown as 1.5, cut to one decimal rather than rounded.
        assertEquals("1.5", ((TextView) dialog.findViewById(R.id.viewZoom)).getText().toString());
        assertEquals("90°", ((TextView) dialog.findViewById(R.id.viewAngle)).getText().toString());
        assertFalse(mirror.isChecked());

        input.setChecked(false);
        // Index 7 of the id spinner holds "7", so the value applied is "7".
        id.setSelection(7);
        name.setText("Lead vocal");
        position.setSelection(6);
        mirror.setChecked(true);
        press(BUTTON_POSITIVE);
        assertFalse(mic.isinput);
        assertEquals("7", mic.id);
        assertEquals("Lead vocal", mic.nome);
        assertEquals(6, mic.idpostype);
        assertTrue(mic.bmirror);

        StageObject comment = insert("COMMENT", "");
        menu(R.id.properties);
        dialog = dialog();
        EditText text = dialog.findViewById(R.id.editText);
        Spinner size = dialog.findViewById(R.id.editSize), color = dialog.findViewById(R.id.editColor);
        assertEquals(activity.getString(R.string.obj_comment), text.getText().toString());
        assertEquals("32", size.getSelectedItem());
        assertEquals(0, color.getSelectedItemPosition());
        text.setText("Drum riser here");
        // Size index 19 maps to 20, and colour index 1 maps to red.
        size.setSelection(19);
        color.setSelection(1);
        press(BUTTON_POSITIVE);
        assertEquals("Drum riser here", comment.nome);
        assertEquals(20, comment.textsize);
        assertEquals(Color.RED, comment.color);

        comment.selected = false;
        menu(R.id.properties);
        // With nothing selected, properties opens no dialog, so the latest dialog is still the
        // comment's.
        assertSame(dialog, dialog());
    }

    @Test
    public void deleteAsksAndRemovesOnlyOnOk() {
        StageView.insertObject("MIC_VOC");
        menu(R.id.delete_object);
        // Cancel keeps the object, and OK removes it.
        press(BUTTON_NEGATIVE);
        assertEquals(1, StageView.stageobjects.size());
        menu(R.id.delete_object);
        AlertDialog asked = dialog();
        press(BUTTON_POSITIVE);
        assertTrue(StageView.stageobjects.isEmpty());

        StageView.insertObject("MIC_VOC");
        StageView.stageobjects.get(0).selected = false;
        menu(R.id.delete_object);
        // With nothing selected, delete neither asks nor removes anything.
        assertSame(asked, dialog());
        assertEquals(1, StageView.stageobjects.size());
    }

    @Test
    public void layersSwapTheSelectedObjectWithItsNeighbour() {
        insert("MIC_VOC", "3");
        insert("MON_WEDGE", "2");
        insert("AMP_BASS", "1");
        // The insert order is mic, wedge, bass, and each insert selects the newest; the test then
        // selects the wedge in the middle instead.
        List<StageObject> a = new ArrayList<>(StageView.stageobjects);
        a.get(2).selected = false;
        a.get(1).selected = true;

        menu(R.id.layer_up);
        // drawing sorts the inputs list by id, not the layers
        activity.stageView.draw(new Canvas(Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888)));
        // layer_up swaps the wedge with the object after it.
        assertEquals(Arrays.asList(a.get(0), a.get(2), a.get(1)), StageView.stageobjects);
        menu(R.id.layer_up);
        // At the last place layer_up changes nothing, and layer_dn likewise stops at the first
        // place, so of the two presses below only one moves the wedge, to index 0.
        assertEquals(Arrays.asList(a.get(0), a.get(2), a.get(1)), StageView.stageobjects);
        menu(R.id.layer_dn);
        assertEquals(a, StageView.stageobjects);
        menu(R.id.layer_dn);
        menu(R.id.layer_dn);
        assertEquals(Arrays.asList(a.get(1), a.get(0), a.get(2)), StageView.stageobjects);
    }
}
