package com.telbevio.stageplot;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class EditTest extends StageHarness {

    /** Picks a category, then an entry, in addObject's two dialogs; returns the entries offered. */
    static int addObject(int category, int entry) {
        StageView.addObject();
        dialog().getListView().setItemChecked(category, true);
        press(BUTTON_POSITIVE);
        ListView entries = dialog().getListView();
        entries.setItemChecked(entry, true);
        press(BUTTON_POSITIVE);
        return entries.getAdapter().getCount();
    }

    @Test
    public void addObjectOffersEachCategoryInOneRun() {
        assertEquals(4, addObject(1, 3));
        StageObject added = StageView.stageobjects.get(0);
        assertEquals("MON_CLIP", added.objectcode);
        assertEquals(activity.getString(R.string.obj_clipmon), added.nome);
        assertEquals(6, addObject(0, 0));
    }
}
