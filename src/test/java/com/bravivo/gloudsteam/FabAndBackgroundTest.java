/*
 * Two checks on SplashActivity: tapping the main FAB toggles whether help us and share can be
 * clicked, and pausing starts a finishTimer thread that resuming stops and clears, leaving the
 * activity running.
 */
package com.bravivo.gloudsteam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The FAB menu, and the finish timer while in the background. */
@RunWith(RobolectricTestRunner.class)
public class FabAndBackgroundTest {
    @Test
    public void theMainFabOpensAndClosesTheTwoSmallOnes() throws Exception {
        SplashActivity activity = Launcher.start();
        View fab = activity.findViewById(R.id.fab);
        View helpUs = activity.findViewById(R.id.fab1);
        View share = activity.findViewById(R.id.fab2);
        fab.performClick();
        // Clickability is how the test reads whether the menu is open.
        assertTrue(helpUs.isClickable() && share.isClickable());
        fab.performClick();
        assertFalse(helpUs.isClickable() || share.isClickable());
    }

    @Test
    public void resumingCancelsTheFinishTimerThatPausingStarted() throws Exception {
        ActivityController<? extends SplashActivity> controller = Launcher.launch();
        SplashActivity activity = controller.get();
        controller.pause();
        // Read by reflection because the field is private; right after pause it must be a live
        // thread.
        Thread timer = ReflectionHelpers.getField(activity, "finishTimer");
        assertTrue(timer.isAlive());
        controller.resume();
        // Resuming has to end the thread itself, not only drop the reference to it.
        assertFalse(timer.isAlive());
        assertNull(ReflectionHelpers.getField(activity, "finishTimer"));
        assertFalse(activity.isFinishing());
    }
}
