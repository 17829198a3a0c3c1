/*
 * Runs the compass view inside a MainActivity started at HERE and reads back what it draws through
 * Device.Drawing: label texts, path colours and the last circle of each colour. Markers go in
 * through the provider before launch so that the loaders deliver them. The tests cover placement
 * by bearing and distance, the starting range, pinch zoom clamped between the nearest and farthest
 * markers, direction names at sector edges, and the selected marker's distance in metric and
 * imperial units.
 */
package com.renvinix.myradar;

import static com.google.maps.android.SphericalUtil.computeOffset;
import static com.renvinix.myradar.Device.HERE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.view.MotionEvent;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.renvinix.myradar.f.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CompassViewTest {

  /**
   * The colour of the circle whose centre marks the compass centre, used as the origin for the
   * marker positions.
   */
  private static final int RING = Color.rgb(32, 202, 26);
  private static final int NEAR = Color.BLUE;
  private static final int FAR = Color.MAGENTA;

  /** The compass at HERE with a marker 500 m north and one 4 km east. */
  private static CompassView radar() {
    Device.addMarker("Near", computeOffset(HERE, 500, 0), NEAR, 1);
    Device.addMarker("Far", computeOffset(HERE, 4000, 90), FAR, 2);
    // Markers are added before launch so the loaders' first query already contains them.
    return Device.startMain().get().findViewById(R.id.cvCompass);
  }

  @Test
  public void markersLoadedFromTheProviderAreDrawnAtTheirBearingAndDistance() {
    Device.Drawing drawing = Device.draw(radar());
    // The range starts at the farthest marker's distance, so the range label reads 4 km.
    assertTrue(drawing.texts.contains("4km"));
    float[] centre = drawing.circles.get(RING);
    float[] near = drawing.circles.get(NEAR);
    float[] far = drawing.circles.get(FAR);
    // The far marker is 4 km east at a 4 km range, so it lies on the ring's edge; its horizontal
    // offset from the centre is therefore the radius in pixels.
    float radius = far[0] - centre[0];
    assertTrue(radius > 50);
    assertEquals(centre[1], far[1], 1);
    assertEquals(centre[0], near[0], 1);
    // A marker 500 m north at a 4 km range sits one eighth of the radius above the centre, because
    // screen y grows downwards.
    assertEquals(centre[1] - radius / 8, near[1], 1);
    // Within the range the far marker is drawn as a circle, so no path carries its colour.
    assertTrue(drawing.pathColors.indexOf(FAR) < 0);
  }

  @Test
  public void theOnlyMarkerFitsTheFirstRange() {
    Device.addMarker("Near", computeOffset(HERE, 500, 0), NEAR, 1);
    CompassView compass = Device.startMain().get().findViewById(R.id.cvCompass);
    assertTrue(Device.draw(compass).circles.containsKey(NEAR));
  }

  @Test
  public void markersStayWhenTheLoaderDeliversTheSameCursorAgain() {
    CompassView compass = radar();
    // The view is handed loader 1's cursor twice directly, as if the loader had delivered the same
    // cursor again.
    Loader<Cursor> loader = LoaderManager.getInstance((MainActivity) compass.getContext()).getLoader(1);
    Cursor cursor = Device.app().getContentResolver().query(Marker.Columns.CONTENT_URI, null, null, null, null);
    compass.onLoadFinished(loader, cursor);
    compass.onLoadFinished(loader, cursor);
    assertTrue(Device.draw(compass).circles.containsKey(NEAR));
  }

  private static MotionEvent fingers(long time, int action, float span, int count) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      // The first finger sits at 160 - span/2 and the second at 160 + span/2, both on y 150, so
      // they are span apart; for example, span 400 puts them at -40 and 360.
      coords[i].x = 160 + (i == 0 ? -span : span) / 2;
      coords[i].y = 150;
    }
    return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** Two fingers down at the first span, then moved through the others; the scale starts at the second. */
  private static void pinch(CompassView view, float... spans) {
    view.onTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, spans[0], 1));
    // The second finger's pointer index, 1, is packed into the action's high bits.
    view.onTouchEvent(fingers(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0], 2));
    for (int i = 1; i < spans.length; i++) {
      view.onTouchEvent(fingers(10 + 10 * i, MotionEvent.ACTION_MOVE, spans[i], 2));
    }
    view.onTouchEvent(fingers(100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[spans.length - 1], 2));
    view.onTouchEvent(fingers(110, MotionEvent.ACTION_UP, spans[spans.length - 1], 1));
  }

  @Test
  public void rangeStartsAtTheFarthestMarkerAndPinchKeepsItBetweenNearestAndFarthest() {
    CompassView compass = radar();
    Device.draw(compass);

    // Going from span 400 to 800 doubles the finger distance, which halves the 4 km range to 2 km.
    pinch(compass, 300, 400, 800);
    Device.Drawing drawing = Device.draw(compass);
    assertTrue(drawing.texts.contains("2km"));
    // Beyond the range, the far marker is a triangle on the ring.
    assertTrue(drawing.pathColors.contains(FAR));
    assertFalse(drawing.circles.containsKey(FAR));

    // Going from 400 to 3200 is eight times wider, asking for 4000 / 8 = 500 m, exactly the near
    // marker's distance and so the lowest range allowed.
    pinch(compass, 300, 400, 3200);
    assertTrue(Device.draw(compass).texts.contains("500m"));
    // Going from 3200 down to 200 asks for sixteen times the 500 m range, which is clamped back to
    // the farthest marker's 4 km.
    pinch(compass, 300, 3200, 200);
    assertTrue(Device.draw(compass).texts.contains("4km"));
  }

  @Test
  public void directionNameAtTheSectorBoundaries() {
    CompassView compass = Device.startMain().get().findViewById(R.id.cvCompass);
    // Each azimuth lies exactly on the edge between two 45° sectors, and the expected names fix
    // which side takes the boundary.
    float[] azimuths = {-22.5f, 22.5f, 157.5f, -157.5f};
    String[] names = {"N", "NE", "S", "SW"};
    for (int i = 0; i < azimuths.length; i++) {
      compass.setAzimuth(azimuths[i]);
      // The first text drawn is the direction name.
      assertEquals(names[i], Device.draw(compass).texts.get(0));
    }
  }

  @Test
  public void selectedMarkerShowsItsNameAndDistanceInMetricAndImperial() {
    long shop = Device.addMarker("Shop", computeOffset(HERE, 456.7, 0), NEAR, 1);
    long town = Device.addMarker("Town", computeOffset(HERE, 12345.6, 0), FAR, 2);
    CompassView compass = Device.startMain().get().findViewById(R.id.cvCompass);

    compass.setSelectedId(shop);
    // 456.7 m is rounded to whole metres, while 12345.6 m is shown in kilometres with two
    // decimals.
    assertTrue(Device.draw(compass).texts.containsAll(Arrays.asList("Shop", "457m")));
    compass.setSelectedId(town);
    assertTrue(Device.draw(compass).texts.containsAll(Arrays.asList("Town", "12.35km")));
    compass.setUseMetric(false);
    // 12345.6 m divided by 1609.344 is 7.671 miles, shown as 7.67mi.
    assertTrue(Device.draw(compass).texts.contains("7.67mi"));
    compass.setSelectedId(shop);
    // 456.7 m divided by 0.3048 is 1498.4 feet, shown as whole feet.
    assertTrue(Device.draw(compass).texts.contains("1498ft"));
  }
}
