/*
 * Opens AddPoint, taps its colour button and drives the picker's wheel with raw touch events. Each
 * test checks AddPoint's swatch colour and whether the dialog is still showing. Every test starts
 * from a freshly set-up activity with a red swatch.
 */
package com.renvinix.myradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The wheel is 600 px square with its centre disc at (300, 300). */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

  private AddPoint addPoint;
  private Dialog picker;
  private View wheel;

  @Before
  public void openPickerFromAddPoint() {
    addPoint = Robolectric.buildActivity(AddPoint.class).setup().get();
    addPoint.findViewById(R.id.btnColor).performClick();
    picker = ShadowDialog.getLatestDialog();
    // The wheel is taken to be the first child of the dialog's content frame.
    wheel = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
  }

  private void touch(int action, float x, float y) {
    // Down time, event time and meta state are all zero; only the action and the position matter
    // to the wheel.
    wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  private int swatch() {
    return ((ColorDrawable) addPoint.findViewById(R.id.viewColor).getBackground()).getColor();
  }

  @Test
  public void wheelPreviewsTheHueAtItsAngleAndReleaseOnTheCentreReturnsIt() {
    // Left of the centre is half a turn round the wheel: cyan.
    touch(MotionEvent.ACTION_DOWN, 100, 300);
    // Pressing and releasing on the rim only previews the hue: the swatch stays red and the dialog
    // stays open.
    touch(MotionEvent.ACTION_UP, 100, 300);
    assertEquals(Color.RED, swatch());
    assertTrue(picker.isShowing());

    touch(MotionEvent.ACTION_DOWN, 300, 300);
    // A release at (320, 310), about 22 px from the centre, still counts as on the centre disc. So
    // the previewed cyan is returned and the dialog closes.
    touch(MotionEvent.ACTION_UP, 320, 310);
    assertEquals(Color.CYAN, swatch());
    assertFalse(picker.isShowing());
  }

  @Test
  public void releaseOutsideTheCentreReturnsNothing() {
    touch(MotionEvent.ACTION_DOWN, 100, 300);
    // The centre press follows an earlier rim press, so cyan is being previewed. Dragging 200 px
    // down and releasing there returns nothing.
    touch(MotionEvent.ACTION_DOWN, 300, 300);
    touch(MotionEvent.ACTION_MOVE, 300, 500);
    touch(MotionEvent.ACTION_UP, 300, 500);
    assertEquals(Color.RED, swatch());
    assertTrue(picker.isShowing());
  }
}
