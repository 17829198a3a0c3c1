package com.renvinix.myradar.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvinix.myradar.f.Marker;

import java.util.HashMap;

/**
 * Content provider for the saved markers, stored in the latlong table of the database.
 */

public class CoreProvider extends ContentProvider {

    // Projection map used to select columns from the latlong database
    private static HashMap<String, String> projectionMap;

    // Uri matcher to decode incoming URIs.
    private static final UriMatcher uriMatcher;

    // Constants used by the Uri matcher to choose an action based upon that pattern
    // the URI matches.
    private static final int ALL_LATLONGLINES = 1;
    private static final int LATLON_ID = 2;

    // Opens the marker database.
    private DatabaseHelper dbHelper;

    /**
     * Sets up the Uri matcher and the projection map.
     */
    static {
        // Instantiates the Uri matcher object.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Add URI
        uriMatcher.addURI(Marker.AUTHORITY, Marker.BASE_PATH, ALL_LATLONGLINES);
        // # matches only a numeric segment, so LATLON_ID URIs end in a row id such as latlong/7.
        // Any other path falls to NO_MATCH.
        uriMatcher.addURI(Marker.AUTHORITY, Marker.BASE_PATH + "/#", LATLON_ID);

        // Create and initialize a projection map that returns all of the
        // columns.
        projectionMap = new HashMap<String, String>();

        // Add column to map
        projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        projectionMap.put(Marker.Columns.NAME, Marker.Columns.NAME);
        projectionMap.put(Marker.Columns.TYPE, Marker.Columns.TYPE);
        projectionMap.put(Marker.Columns.LATITUDE, Marker.Columns.LATITUDE);
        projectionMap.put(Marker.Columns.LONGITUDE, Marker.Columns.LONGITUDE);
        projectionMap.put(Marker.Columns.COLOR, Marker.Columns.COLOR);
        projectionMap.put(Marker.Columns.ADDED_ON, Marker.Columns.ADDED_ON);
    }

    /**
     * Deletes the row whose ID is the last segment of the URI.
     *
     * @param uri      The content URI for the data to delete.
     * @param selection      Ignored.
     * @param selectionArgs  Ignored.
     * @return The number of rows deleted, or -1 if the deletion failed.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;

        // Only the single-row URI pattern is accepted.
        switch (uriMatcher.match(uri)) {
            // Only a single-row URI deletes. The table URI throws IllegalArgumentException like
            // any unknown URI.
            case LATLON_ID:

                db.beginTransaction();

                try {
                    // The id comes from the last path segment, which the # pattern limits to
                    // digits.
                    rowsDeleted = db.delete(
                            Marker.BASE_PATH, // the database table name.
                            Marker.Columns._ID + "=" + uri.getLastPathSegment(),
                            null);

                    db.setTransactionSuccessful();
                    // Print a Toast to indicate a successful deletion
                    Toast.makeText(getContext(), "Marker Deleted", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    // A failure before setTransactionSuccessful is rolled back when endTransaction
                    // runs in finally. The method then returns -1 and observers are not notified.
                    return -1;
                } finally {
                    db.endTransaction();
                }

                // Observers are notified only after the transaction has ended.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return rowsDeleted;
    }

    /**
     * Insert a single new row of data to the provider.
     *
     * @param uri  The content URI to insert into.
     * @param initialValues The column values of the new row.
     * @return The row's content URI
     * @throws SQLException if the row could not be inserted
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // Get a writeable database handle from the open helper.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {

            // Inserts are accepted only on a single-row URI. Its id segment is never read, and the
            // new row's id comes from db.insert.
            case LATLON_ID:
                try {
                    // Inserts the values as a new row in the database
                    long rowId = db.insert(
                            Marker.BASE_PATH, // the database table name.
                            "",
                            initialValues);

                    // If the insert succeeded, the row ID exists.
                    if (rowId > 0) {

                        // creates an notification URI with the incoming URI.
                        Uri latlongRowUri = ContentUris.withAppendedId(Marker.Columns.ITEM_URI, rowId);

                        // Notifies observers registered against this provider that the data
                        // changed (that is a new row has been added, and that the table
                        // needs to be redisplayed
                        getContext().getContentResolver().notifyChange(latlongRowUri, null);

                        Toast.makeText(getContext(), "Point Saved", Toast.LENGTH_LONG).show();
                        return latlongRowUri;
                    }
                } catch (Exception e) {

                    // Report any database failure as an SQLException
                    throw new SQLException("Failed to insert row into " + uri);
                }
                // db.insert reports failure by returning -1 rather than throwing, which ends here.
                throw new SQLException("Failed to insert row into " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Starts a new instance of the provider.
     *
     * @return true (if the provider started correctly).
     */
    @Override
    public boolean onCreate() {
        /*
         * Creates a new helper object. This method always returns quickly.
         * The database is not actually created or opened until one of the other methods
         * calls getWriteableDatabase() or getReadableDatabase().
         */
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * This method isn't used by this provider, so it returns null
     *
     * @param uri  Content URI of the table
     * @return null
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Updates a single existing row of data. This method isn't used by this provider,
     * so it does nothing.
     *
     * @param uri  Content URI of the table to update
     * @param values A set of column_name/value pairs to update in the database.
     * @param selection      Ignored.
     * @param selectionArgs  Ignored.
     * @return 0
     */
    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        return 0;
    }


    /**
     * Returns data to the client.
     *
     * @param uri  Table uri
     * @param projection An array of columns to return.
     * @param selection      Refers to column name used for testing which rows to return.
     *                       Can be null, which returns all rows that match the URI pattern.
     * @param selectionArgs  An array of selection criteria.  If the "selection" parameter contains
     *                       "?" characters, then this array will replace the question marks in the order in
     *                       which they appear in the selection.
     * @param sortOrder      The order of the results; by default ascending by the added-on time.
     * @return A Cursor of result rows.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid
     */
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {

        // Both URI patterns read the same table through the same projection map; the row pattern
        // only adds an id filter.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case LATLON_ID:
                qb.setTables(Marker.BASE_PATH);
                // SQLiteQueryBuilder rejects any requested column missing from this map. A null
                // projection returns every column listed in it.
                qb.setProjectionMap(projectionMap);
                // For .../latlong/7 the path segments are latlong and 7, so index 1 is the row id.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case ALL_LATLONGLINES:
                qb.setTables(Marker.BASE_PATH);
                qb.setProjectionMap(projectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        // Null and empty sort orders both fall back to oldest-added first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = Marker.Columns.ADDED_ON + " ASC";
        } else {
            orderBy = sortOrder;
        }

        // Get a database object
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Run the query
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor watches descendant URIs too, so a notify on latlong/7 after an insert or
        // delete also reaches a cursor opened on the table URI.
        return c;
    }
}
