package com.cyderia.chipmaster;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches ChipMaster under Robolectric, as Android would, with its log on the
 * terminal, and takes it through start, save, stop and destroy. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        ActivityController<ChipMaster> controller = Robolectric.buildActivity(ChipMaster.class).setup();
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();
    }
}
