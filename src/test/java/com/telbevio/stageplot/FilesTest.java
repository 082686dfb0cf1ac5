package com.telbevio.stageplot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FilesTest extends StageHarness {

    @Test
    public void exportPdfOfLoadedPlot() throws Exception {
        StageView.insertObject("MIC_VOC");
        StageObject.writeStageToFile(activity, "gig", StageObject.fromStageObjectsToJSONList());
        menu(R.id.load_stage);
        press(DialogInterface.BUTTON_POSITIVE);

        menu(R.id.save_pdf);
        File pdf = new File(stageFolder(), "gig.pdf");
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "com.telbevio.stageplot.provider", pdf), view.getData());
        assertEquals("application/pdf", view.getType());
    }
}
