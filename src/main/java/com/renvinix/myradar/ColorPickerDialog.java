/*
 * Shows a dialog holding a 600-by-600 pixel color wheel: touching or dragging on the ring previews
 * a hue in the center disc, and a press that starts and ends on that disc reports the previewed
 * color. The dialog gives the wheel a listener that forwards the color to the caller's listener
 * and then dismisses itself.
 */
package com.renvinix.myradar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {

  private ColorPickedListener colorListener;
  private int initialColor;

  public ColorPickerDialog(Context context, ColorPickedListener colorListener, int initialColor) {
    super(context);
    this.colorListener = colorListener;
    this.initialColor = initialColor;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Wraps the caller's listener so the dialog closes after forwarding; the wheel view only ever
    // sees this wrapper.
    ColorPickedListener pickedListener = new ColorPickedListener() {

      @Override
      public void onColorPicked(int color) {
        // Pass picked color value to target
        colorListener.onColorPicked(color);

        ColorPickerDialog.this.dismiss();
      }
    };

    setContentView(new ColorWheelView(getContext(), pickedListener, initialColor));
    setTitle("Pick a Color");
  }

  public interface ColorPickedListener {
    public void onColorPicked(int color);
  }

  private static class ColorWheelView extends View {
    private Paint wheelPaint;
    private Paint centerPaint;
    /**
     * pressed is true while a gesture that began on the center disc is in progress; centerSelected
     * tracks whether the finger is on the disc right now.
     */
    private boolean pressed;
    private boolean centerSelected;
    private ColorPickedListener listener;
    private final int[] hueColors;

    ColorWheelView(Context context, ColorPickedListener listener, int initialColor) {
      super(context);

      this.listener = listener;

      // Pre-generate an array of colors
      hueColors = new int[]{
            0xFFFF0000,
            0xFFFF00FF,
            0xFF0000FF,
            0xFF00FFFF,
            0xFF00FF00,
            0xFFFFFF00,
            0xFFFF0000
      };

      // Centered at the origin because onDraw translates the canvas to the view center first; null
      // positions spread the colors evenly, and equal first and last entries close the sweep
      // without a seam.
      SweepGradient g = new SweepGradient(0f, 0f, hueColors, null);

      wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      wheelPaint.setShader(g);
      wheelPaint.setStyle(Paint.Style.STROKE);
      wheelPaint.setStrokeWidth(75);

      centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      centerPaint.setColor(initialColor);
      centerPaint.setStrokeWidth(5);
    }

    /**
     * Blends the two neighboring entries channel by channel. With seven colors, pct 0.25 scales to
     * 1.5, so i is 1 and the remaining 0.5 blends colors[1] and colors[2] halfway; a channel going
     * from 0 to 255 becomes 0 + round(127.5) = 128.
     */
    private int colorAt(int[] colors, float pct){
      // Accommodate boundary conditions.
      if(pct <= 0){
        return colors[0];
      }
      if(pct >= 1){
        return colors[colors.length-1];
      }
      // Find the relative position of the target.
      pct = pct * (colors.length - 1);
      int i = (int)pct;
      pct -= i;
      // Finding the appropriate color.
      int c0 = colors[i];
      int c1 = colors[i+1];
      int a = interpolate(android.graphics.Color.alpha(c0), android.graphics.Color.alpha(c1), pct);
      int r = interpolate(android.graphics.Color.red(c0),   android.graphics.Color.red(c1),   pct);
      int g = interpolate(android.graphics.Color.green(c0), android.graphics.Color.green(c1), pct);
      int b = interpolate(android.graphics.Color.blue(c0),  android.graphics.Color.blue(c1),  pct);
      return android.graphics.Color.argb(a, r, g, b);
    }

    private int interpolate(int a, int b, float proportion) {
      return (a + Math.round(proportion * (b - a)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Radius of the stroke's center line: 300 - 37.5 = 262.5, so the 75-pixel ring's outer edge
      // meets the view bounds.
      float r = 300 - wheelPaint.getStrokeWidth()*0.5f;
      canvas.translate(300, 300);
      canvas.drawOval(new RectF(-r,-r,r,r), wheelPaint);
      canvas.drawCircle(0, 0, 75, centerPaint);

      // During a center press a ring is drawn 5 pixels outside the disc, opaque while the finger
      // stays on it and half transparent once it slides off.
      if (pressed) {
        int baseColor = centerPaint.getColor();
        centerPaint.setStyle(Paint.Style.STROKE);

        if (centerSelected) {
          centerPaint.setAlpha(0xFF);
        } else {
          centerPaint.setAlpha(0x80);
        }

        canvas.drawCircle(0, 0, 75+centerPaint.getStrokeWidth(), centerPaint);

        // setAlpha altered the paint's color, so style and color are restored; otherwise later
        // frames and the color reported on release would carry that alpha.
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(baseColor);
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      setMeasuredDimension(600, 600);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      float x = event.getX() - 300;
      float y = event.getY() - 300;
      boolean inCenter = Math.sqrt(x*x + y*y) <= 75;

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          pressed = inCenter;

          if (inCenter) {
            centerSelected = true;
            invalidate();
            break;
          }

          // A press on the wheel picks its color straight away
        case MotionEvent.ACTION_MOVE:
          if (pressed) {
            if (centerSelected != inCenter) {
              centerSelected = inCenter;
              invalidate();
            }
          } else {
            // atan2 with y growing downwards gives -PI..PI, mapped to 0..1. A touch straight above
            // the center gives -PI/2, so -0.25 becomes 0.75, which colorAt scales to 4.5, halfway
            // between colors[4] and colors[5].
            float angle = (float)Math.atan2(y, x);
            // need to turn angle [-PI ; PI] into unit [0, 1]
            float unit = angle / 6.283185f;
            if (unit < 0) {
              unit += 1;
            }

            centerPaint.setColor(colorAt(hueColors, unit));
            invalidate();
          }
          break;
        case MotionEvent.ACTION_UP:
          if (pressed) {
            // Ending the gesture off the disc only clears the highlight without reporting.
            if (inCenter) {
              // Pass picked color value to target (via Dialog)
              listener.onColorPicked(centerPaint.getColor());
            }
            pressed = false;
            invalidate();
          }
          break;
      }

      return true;
    }
  }
}
