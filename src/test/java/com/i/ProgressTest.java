/*
 * Checks Progress's static dialog under Robolectric. 显示 shows a ProgressDialog with the given
 * message and closes any dialog it showed before. 隐藏 dismisses the dialog, and calling it again is
 * harmless.
 */
package com.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
	@Test
	public void showsTheMessageThenCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Progress.显示(activity, "First", false);
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		// a second one closes the first
		Progress.显示(activity, "Loading", false);
		assertFalse(first.isShowing());
		// getLatestDialog gives the most recently shown dialog, now the second one.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading", shadowOf(dialog).getMessage().toString());
		Progress.隐藏();
		assertFalse(dialog.isShowing());
		// A second 隐藏 with nothing showing must not throw.
		Progress.隐藏();
	}
}
