/*
 * Exercises the marker content provider through the app's resolver. It checks the default and
 * explicit sort order, that insert and delete are allowed only on single-row URIs, and that
 * unknown URIs and projection columns are refused. Rows are added with Device.addMarker, whose
 * last argument is the added-on time that orders the table.
 */
package com.renvinix.myradar;

import static com.renvinix.myradar.Device.HERE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.renvinix.myradar.f.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreProviderTest {

  private final ContentResolver resolver = Device.app().getContentResolver();

  private List<String> names(Uri uri, String sortOrder) {
    List<String> names = new ArrayList<>();
    // Reads only the name column, in cursor order; try-with-resources closes the cursor even when
    // an assertion later fails.
    try (Cursor cursor = resolver.query(uri, new String[] {Marker.Columns.NAME}, null, null, sortOrder)) {
      while (cursor.moveToNext()) {
        names.add(cursor.getString(0));
      }
    }
    return names;
  }

  private static Uri row(long id) {
    return ContentUris.withAppendedId(Marker.Columns.ITEM_URI, id);
  }

  @Test
  public void tableListsAllRowsOldestAddedFirstUnlessASortIsGiven() {
    Device.addMarker("B", HERE, 0, 30);
    Device.addMarker("C", HERE, 0, 10);
    Device.addMarker("A", HERE, 0, 20);
    // With no sort order, rows come by added-on time, whatever order they were inserted in: the
    // times 10, 20 and 30 give C, A, B.
    assertEquals(Arrays.asList("C", "A", "B"), names(Marker.Columns.CONTENT_URI, null));
    // An explicit sort order replaces the default ordering.
    assertEquals(Arrays.asList("A", "B", "C"), names(Marker.Columns.CONTENT_URI, "name ASC"));
  }

  @Test
  public void insertOnlyOnARowUriWhoseIdIsIgnoredAndGivesTheNewRowsUri() {
    Device.addMarker("A", HERE, 0, 1);
    ContentValues values = new ContentValues();
    values.put(Marker.Columns.NAME, "B");
    // The 7 in the URI is ignored, and the URI returned names the id the table assigned.
    Uri inserted = resolver.insert(row(7), values);
    assertNotEquals("7", inserted.getLastPathSegment());
    // Querying the returned row URI yields that one row only.
    assertEquals(Arrays.asList("B"), names(inserted, null));
    // Every insert raises a toast with this text.
    assertEquals("Point Saved", ShadowToast.getTextOfLatestToast());
    // The bare table URI, without a row id, is refused for inserts.
    assertThrows(IllegalArgumentException.class, () -> resolver.insert(Marker.Columns.CONTENT_URI, values));
  }

  @Test
  public void deleteOnlyOnARowUriAndOfThatRowAlone() {
    long a = Device.addMarker("A", HERE, 0, 1);
    Device.addMarker("B", HERE, 0, 2);
    // Deleting by row URI removes exactly that row and reports a count of 1.
    assertEquals(1, resolver.delete(row(a), null, null));
    assertEquals(Arrays.asList("B"), names(Marker.Columns.CONTENT_URI, null));
    assertThrows(IllegalArgumentException.class, () -> resolver.delete(Marker.Columns.CONTENT_URI, null, null));
  }

  @Test
  public void unknownUrisAndColumnsAreRefused() {
    Uri details = Marker.Columns.CONTENT_URI_DETAILS;
    // The details URI is refused for both query and delete.
    assertThrows(IllegalArgumentException.class, () -> resolver.query(details, null, null, null, null));
    assertThrows(IllegalArgumentException.class, () -> resolver.delete(details, null, null));
    // A projection naming a column that is not in the table is refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> resolver.query(Marker.Columns.CONTENT_URI, new String[] {"secret"}, null, null, null));
  }
}
