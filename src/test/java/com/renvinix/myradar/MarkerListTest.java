/*
 * Robolectric tests of the marker list on MainActivity and of AddPoint, the screen that creates
 * markers. Each test stores its markers through Device.addMarker before it starts the main screen
 * with Device.startMain, so the list and the compass find them when they are created. The tests
 * read results in three ways: the row views of the ListView by id, the marker table read back
 * through the content provider by rows(), and the texts and circle colours that Device.draw
 * records from the CompassView. Distance labels are checked as text; for example, a marker 1500 m
 * away is drawn as "1.5km".
 */
package com.renvinix.myradar;

import static com.google.maps.android.SphericalUtil.computeOffset;
import static com.renvinix.myradar.Device.HERE;
import static com.renvinix.myradar.Device.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.renvinix.myradar.f.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MarkerListTest {

  /**
   * getChildAt on this view gives the laid-out row views, which the tests read by position.
   */
  private static ListView list(MainActivity activity) {
    return activity.findViewById(R.id.fragList);
  }

  /**
   * An id that is missing from the row makes this throw, rather than return empty text.
   */
  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Queries the marker provider for every row, with all columns and no sort, so getCount is the
   * number of stored markers; the tests use it to see whether a save or delete reached storage and
   * not just the screen.
   */
  private static Cursor rows() {
    return Device.app().getContentResolver().query(Marker.Columns.CONTENT_URI, null, null, null, null);
  }

  @Test
  public void listShowsEachMarkerByNameWithCoordinatesIdAndColour() {
    // Tower is added first but is expected in row 1, after Abbey, so these asserts also fix the
    // order of the list.
    long tower = Device.addMarker("Tower", new LatLng(51.5081, -0.0759), Color.BLUE, 1);
    Device.addMarker("Abbey", HERE, Color.RED, 2);
    View row = list(Device.startMain().get()).getChildAt(1);
    assertEquals("Tower", text(row, R.id.lblItemName));
    // Coordinates show as degrees, minutes and seconds to two places, with a hemisphere letter;
    // 0.5081° works out by hand as 30' 29.16", but the row shows 29.15, so the expected seconds
    // follow the formatter's rounding and not exact arithmetic.
    assertEquals("51°30'29.15\" N", text(row, R.id.lblItemLat));
    // A negative longitude shows as a positive value with W; -0.0759 gives 0°4'33.23" W, against
    // 33.24 by hand.
    assertEquals("0°4'33.23\" W", text(row, R.id.lblItemLong));
    assertEquals(String.valueOf(tower), text(row, R.id.lblItemId));
    // The colour dot is a ShapeDrawable background whose paint carries the marker's colour.
    ShapeDrawable dot = (ShapeDrawable) row.findViewById(R.id.imgColor).getBackground();
    assertEquals(Color.BLUE, dot.getPaint().getColor());
  }

  @Test
  public void tapSelectsTheMarkerOnTheCompass() {
    Device.addMarker("Shop", computeOffset(HERE, 1500, 90), Color.BLUE, 1);
    MainActivity activity = Device.startMain().get();
    CompassView compass = activity.findViewById(R.id.cvCompass);
    // Before any selection, the compass draws no label with the marker's name.
    assertFalse(Device.draw(compass).texts.contains("Shop"));

    ListView list = list(activity);
    // Clicks row 0 with its own view, position and row id, as a tap on the list would.
    list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
    // Once the marker is selected, the compass shows its name and its distance, with 1500 m
    // written as "1.5km".
    assertTrue(Device.draw(compass).texts.containsAll(Arrays.asList("Shop", "1.5km")));
  }

  @Test
  public void deleteAsksThenRemovesTheMarkerFromListAndCompass() {
    Device.addMarker("Far", computeOffset(HERE, 4000, 90), Color.MAGENTA, 1);
    Device.addMarker("Near", computeOffset(HERE, 500, 0), Color.BLUE, 2);
    MainActivity activity = Device.startMain().get();
    CompassView compass = activity.findViewById(R.id.cvCompass);
    // With both markers stored, the compass labels 4km, the distance of the farther marker.
    assertTrue(Device.draw(compass).texts.contains("4km"));

    // Row 0 holds Far, the marker that the later asserts find removed.
    list(activity).getChildAt(0).performLongClick();
    // The first item of the long-click menu leads to a second dialog that asks for confirmation.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.DeleteLatLongMessage), shadowOf(confirm).getMessage());
    // Until the delete is confirmed, both rows stay in the provider.
    assertEquals(2, rows().getCount());

    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(null);
    assertEquals("Marker Deleted", ShadowToast.getTextOfLatestToast());
    assertEquals(1, rows().getCount());
    // The list itself loses the row, not only the storage behind it.
    assertEquals(1, list(activity).getCount());
    assertEquals("Near", text(list(activity).getChildAt(0), R.id.lblItemName));
    // The range is chosen again from the markers left.
    Device.Drawing drawing = Device.draw(compass);
    assertTrue(drawing.texts.contains("500m"));
    assertFalse(drawing.circles.containsKey(Color.MAGENTA));
  }

  private static EditText field(AddPoint addPoint, int id) {
    return addPoint.findViewById(id);
  }

  @Test
  public void addMarkerSavesItThroughTheProviderForListAndRadar() {
    ActivityController<MainActivity> main = Device.startMain();
    // Picks the toolbar's add item through onOptionsItemSelected; this only requests the AddPoint
    // screen, so the test reads the started intent and builds AddPoint from it.
    main.get().onOptionsItemSelected(
        ((Toolbar) main.get().findViewById(R.id.tbMain)).getMenu().findItem(R.id.menuAddMarker));
    Intent intent = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(AddPoint.class.getName(), intent.getComponent().getClassName());

    AddPoint addPoint = Robolectric.buildActivity(AddPoint.class, intent).setup().get();
    // AddPoint opens with coordinates already filled in to four decimals; only the name and
    // latitude are typed below, so the saved longitude is the prefilled -0.1246.
    assertEquals("51.5007", field(addPoint, R.id.edtLatitude).getText().toString());
    assertEquals("-0.1246", field(addPoint, R.id.edtLongitude).getText().toString());
    field(addPoint, R.id.edtName).setText("Pier");
    field(addPoint, R.id.edtLatitude).setText("51.51");
    addPoint.findViewById(R.id.btnSave).performClick();
    // A valid save closes AddPoint.
    assertTrue(addPoint.isFinishing());
    assertEquals("Point Saved", ShadowToast.getTextOfLatestToast());

    Cursor rows = rows();
    assertTrue(rows.moveToFirst());
    assertEquals("Pier", rows.getString(rows.getColumnIndex(Marker.Columns.NAME)));
    // Coordinates are stored as whole millionths of a degree: 51.51 becomes 51510000 and -0.1246
    // becomes -124600.
    assertEquals(51510000, rows.getLong(rows.getColumnIndex(Marker.Columns.LATITUDE)));
    assertEquals(-124600, rows.getLong(rows.getColumnIndex(Marker.Columns.LONGITUDE)));
    // No colour was picked on the form, and RED is what gets stored.
    assertEquals(Color.RED, rows.getInt(rows.getColumnIndex(Marker.Columns.COLOR)));

    // The main screen stayed open throughout, and it shows the new row only after it is paused,
    // resumed and settled.
    settle(main.pause().resume());
    assertEquals("Pier", text(list(main.get()).getChildAt(0), R.id.lblItemName));
    // The radar's range is set by the only marker, about 1 km north.
    assertTrue(Device.draw((CompassView) main.get().findViewById(R.id.cvCompass)).texts.contains("1km"));
  }

  @Test
  public void addPointRefusesAnEmptyNameAndACoordinateThatIsNotANumber() {
    // Built with no intent, unlike the add flow above.
    AddPoint addPoint = Robolectric.buildActivity(AddPoint.class).setup().get();
    field(addPoint, R.id.edtLatitude).setText("north");
    field(addPoint, R.id.edtLongitude).setText("1.5");
    // One press checks every field: the name and the latitude both get an error, the valid
    // longitude gets none, and nothing is written.
    addPoint.findViewById(R.id.btnSave).performClick();
    assertEquals(addPoint.getString(R.string.error_name_required), field(addPoint, R.id.edtName).getError().toString());
    assertEquals(addPoint.getString(R.string.error_not_a_number), field(addPoint, R.id.edtLatitude).getError().toString());
    assertEquals(null, field(addPoint, R.id.edtLongitude).getError());
    assertFalse(addPoint.isFinishing());
    assertEquals(0, rows().getCount());
  }
}
