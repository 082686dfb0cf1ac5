/*
 * Covers stage persistence through the menus: saving a plot to a text file in the stage folder and
 * loading it back, reading an older one-byte-per-character file, and deleting a file. It also
 * covers how the loader handles unknown objects and missing keys, and exporting the loaded plot as
 * a PDF offered to a viewer. Each round trip is judged by comparing the JSON from
 * fromStageObjectsToJSONList before and after.
 */
package com.telbevio.stageplot;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FilesTest extends StageHarness {

    @Test
    public void saveLoadAndDeleteAStageFile() throws Exception {
        StageObject kick = insert("MIC_DRUM", "5");
        kick.isinput = false;
        // The accented and euro characters check that the name survives saving as UTF-8.
        kick.nome = "Grancassa è €";
        kick.posx = 120;
        kick.posy = 80;
        kick.textsize = 40;
        kick.idpostype = 7;
        kick.zoom = 1.25;
        kick.angle = 45;
        kick.bmirror = true;
        kick.color = Color.RED;
        StageView.insertObject("COMMENT");
        String saved = StageObject.fromStageObjectsToJSONList();

        menu(R.id.save_stage);
        dialog().findViewById(R.id.buttonAdd).performClick();
        ((EditText) dialog().findViewById(R.id.editText)).setText("gig");
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        File file = new File(stageFolder(), "gig.txt");
        assertTrue(file.exists());

        // Clearing the stage first means the equality check below proves that the load restored
        // it.
        StageView.stageobjects.clear();
        menu(R.id.load_stage);
        // The file spinner preselects the stage just saved.
        assertEquals("gig", ((Spinner) dialog().findViewById(R.id.spinnerFile)).getSelectedItem());
        press(BUTTON_POSITIVE);
        assertEquals(saved, StageObject.fromStageObjectsToJSONList());
        assertEquals("gig", StageView.currentStageName);

        // a file saved before UTF-8 holds one byte a character
        String latin = saved.replace(" €", "");
        ObjectOutputStream old = new ObjectOutputStream(new FileOutputStream(file));
        // writeBytes keeps only the low byte of each char, so the euro sign was dropped from the
        // text while è still fits in one byte.
        old.writeBytes(latin);
        old.close();
        menu(R.id.load_stage);
        press(BUTTON_POSITIVE);
        assertEquals(latin, StageObject.fromStageObjectsToJSONList());

        menu(R.id.load_stage);
        dialog().findViewById(R.id.buttonDel).performClick();
        idle();
        press(BUTTON_POSITIVE);
        assertFalse(file.exists());

        menu(R.id.load_stage);
        press(BUTTON_POSITIVE);
        // With the file deleted, confirming a load leaves the stage unchanged.
        assertEquals(latin, StageObject.fromStageObjectsToJSONList());
    }

    @Test
    public void loadSkipsUnknownObjectsDefaultsOptionalKeysAndStopsAtAMissingKey() {
        String entry = "{'id':'1','nome':'%s','objectcode':'%s','posx':5,'posy':6,'textsize':32,'idpostype':0,"
                + "'zoom':1,'angle':0,'bmirror':false}";
        // Of the four entries only a is kept. Entry b has an unknown objectcode and is skipped.
        // Entry c lacks posx, which ends the load, so d is never read.
        StageObject.fromJSONListToStageObjects(activity, "{'stage':[" + String.format(entry, "a", "MIC_VOC") + ","
                + String.format(entry, "b", "NO_SUCH_OBJECT") + ","
                + String.format(entry, "c", "MON_WEDGE").replace("'posx':5,", "") + ","
                + String.format(entry, "d", "MIC_VOC") + "]}");
        assertEquals(1, StageView.stageobjects.size());
        StageObject a = StageView.stageobjects.get(0);
        assertEquals("a", a.nome);
        // Entry a has no isinput or color key, so these default to false and black.
        assertFalse(a.isinput);
        assertEquals(Color.BLACK, a.color);
    }

    @Test
    public void exportPdfOfLoadedPlot() throws Exception {
        StageView.insertObject("MIC_VOC");
        // Writing the file directly and then loading it sets currentStageName to gig, the name the
        // PDF below carries.
        StageObject.writeStageToFile(activity, "gig", StageObject.fromStageObjectsToJSONList());
        menu(R.id.load_stage);
        press(BUTTON_POSITIVE);

        menu(R.id.save_pdf);
        File pdf = new File(stageFolder(), "gig.pdf");
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
        // The PDF is offered through a chooser that wraps a view intent carrying the FileProvider
        // URI and the PDF type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "com.telbevio.stageplot.provider", pdf), view.getData());
        assertEquals("application/pdf", view.getType());
    }
}
