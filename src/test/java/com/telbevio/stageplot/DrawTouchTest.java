/*
 * Exercises StageView rendering and touch handling. One test paints a small stage into a bitmap
 * and records each drawText string to check the inputs list. The other sends touch events straight
 * to onTouchEvent and checks that the spot touched picks select-and-move, rotate, resize or pan.
 */
package com.telbevio.stageplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

public class DrawTouchTest extends StageHarness {

    @Test
    public void drawShowsTheStageAndListsInputsById() {
        // The wedge has an id yet is not in the list below, while the DI box, which has no id, is
        // listed.
        insert("MIC_VOC", "12");
        insert("OTHER_DIBOX", "");
        insert("AMP_GUITAR", "3");
        insert("MON_WEDGE", "1");
        insert("COMMENT", "");
        StageObject guitar = insert("INSTR_ELECGUITAR", "");
        guitar.angle = 30;
        guitar.bmirror = true;
        guitar.selected = false;

        List<String> texts = new ArrayList<>();
        Bitmap screen = Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888);
        activity.stageView.draw(new Canvas(screen) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        assertTrue(texts.containsAll(Arrays.asList(activity.getString(R.string.obj_comment), "12", "INPUTS LIST")));
        // Only inputs-list lines contain ". ". Their order shows a numeric sort by id, with an
        // empty id drawn as "?" and placed first, since plain string order would put "12" before
        // "3".
        assertEquals(Arrays.asList("?. " + activity.getString(R.string.obj_dibox),
                "3. " + activity.getString(R.string.obj_amp_guitar),
                "12. " + activity.getString(R.string.obj_vocalmic)),
                texts.stream().filter(t -> t.contains(". ")).collect(Collectors.toList()));
        // the rotated, mirrored guitar is drawn last, over the others at the stage origin
        int[] pixels = new int[1080 * 1600];
        screen.getPixels(pixels, 0, 1080, 0, 0, 1080, 1600);
        int colour = guitar.bitmap.getPixel(guitar.bitmap.getWidth() / 2, guitar.bitmap.getHeight() / 2);
        // Checks only that the colour at the centre of the guitar bitmap appears somewhere on
        // screen, not where it appears.
        assertTrue(IntStream.of(pixels).anyMatch(p -> p == colour));
    }

    void touch(int action, int x, int y) {
        activity.stageView.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchSelectsMovesRotatesResizesAndPans() {
        StageObject mic = insert("MIC_VOC", "");
        mic.posx = mic.posy = 100;
        StageObject wedge = insert("MON_WEDGE", "");
        wedge.posx = 400;
        wedge.posy = 100;

        touch(MotionEvent.ACTION_DOWN, 110, 110);
        assertTrue(mic.selected);
        assertFalse(wedge.selected);
        // The mic moves by the finger's offset: 100 + (160 - 110) = 150 and 100 + (130 - 110) =
        // 120.
        touch(MotionEvent.ACTION_MOVE, 160, 130);
        assertEquals(150, mic.posx);
        assertEquals(120, mic.posy);

        // rotate handle: the icon above the top left corner
        touch(MotionEvent.ACTION_DOWN, 160, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 130);
        // A 30 pixel drag down from the handle gives 30 degrees.
        assertEquals(30.0, mic.angle, 0);

        // resize handle: the icon past the bottom right corner
        int right = 400 + wedge.bitmap.getWidth(), bottom = 100 + wedge.bitmap.getHeight();
        touch(MotionEvent.ACTION_DOWN, right + 4, bottom + 4);
        assertTrue(wedge.selected);
        touch(MotionEvent.ACTION_MOVE, right + 52, bottom + 4);
        // A 48 pixel drag to the right scales the width by (width + 48) / width.
        assertEquals(1 + 48.0 / wedge.bitmap.getWidth(), wedge.zoom, 1e-9);

        touch(MotionEvent.ACTION_DOWN, 900, 700);
        touch(MotionEvent.ACTION_MOVE, 930, 680);
        // Touching empty space pans the view: the offset (30, -20) lands in xstart and ystart,
        // while object positions stay put.
        assertEquals(30, StageView.xstart);
        assertEquals(-20, StageView.ystart);
        assertEquals(150, mic.posx);

        // below zoom one the stage still follows the finger pixel for pixel
        StageView.stagezoom = 0.5;
        touch(MotionEvent.ACTION_DOWN, 900, 700);
        touch(MotionEvent.ACTION_MOVE, 960, 660);
        // Repeating the same point adds nothing, so each step pans by the offset since the last
        // event: (30 + 60, -20 - 40) = (90, -60).
        touch(MotionEvent.ACTION_MOVE, 960, 660);
        assertEquals(90, StageView.xstart);
        assertEquals(-60, StageView.ystart);
    }
}
