/*
 * Lists the stored markers by name and lets the user select or delete one. A CursorLoader with id
 * 0 on the activity's loader manager queries the marker provider, and its callbacks swap the
 * cursor into a SimpleCursorAdapter whose binder formats colors and coordinates. Clicking a row
 * tells the activity's CompassView which marker id is selected; deleting through the context menu
 * asks for confirmation, removes the row through the ContentResolver and refreshes the compass.
 * The loader starts in onActivityCreated, once the list view exists, and is destroyed in
 * onDestroyView.
 */
package com.renvinix.myradar;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.renvinix.myradar.f.Marker;

public class LatLongListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private SimpleCursorAdapter adapter;
    /**
     * Tags this fragment's context menu items; onContextItemSelected ignores other groups, since
     * context menu selections can be offered to other fragments of the activity too.
     */
    public static int contextMenuGroupId;

    /**
     * Converts density-independent pixels for the current screen; at a density of 2.0, 8 dp gives
     * 16 px.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The adapter needs the _id column for row ids, which reach onListItemClick and the
        // context menu info.
        String[] projection = { "_id",
                                "name",
                                "type",
                                "latitude",
                                "long",
                                "color" };

        return new CursorLoader(getActivity(),
                            Marker.Columns.CONTENT_URI,
                            projection,
                            null,
                            null,
                            "name ASC");

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The id is checked because the activity's loader manager is shared; dropping the cursor
        // here keeps the adapter from holding one the loader releases.
        if (loader.getId() == 0) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        // id is the row's _id from the cursor, so the compass receives the database id, not the
        // list position.
        CompassView cv = getActivity().findViewById(R.id.cvCompass);

        cv.setSelectedId(id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == 0) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes a long press on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(this.getListView());

        String[] from = new String[] { "name",
                                       "latitude",
                                       "long",
                                       "_id",
                                       "color" };

        // Each from column feeds the view at the same index here; the adapter starts with a null
        // cursor until the loader delivers one.
        int[] to = new int[] {  R.id.lblItemName,
                                R.id.lblItemLat,
                                R.id.lblItemLong,
                                R.id.lblItemId,
                                R.id.imgColor };

        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.list_item,
                null,
                from,
                to,
                0);

        // Returning true marks a column as handled; returning false, as for name and _id, leaves
        // the adapter to bind the value as text.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                      @Override
                      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                          int colorColIndex = cursor.getColumnIndex("color");
                          int latitudeColIndex = cursor.getColumnIndex("latitude");
                          int longColIndex = cursor.getColumnIndex("long");

                          if (columnIndex == colorColIndex) {
                              // Read as a long and cast, keeping the low 32 bits, which are the
                              // ARGB pattern the paint takes.
                              long argb = cursor.getLong(colorColIndex);
                              ShapeDrawable colorShape = new ShapeDrawable(new OvalShape());
                              colorShape.getPaint().setColor((int) argb);
                              colorShape.setBounds(0, 0, (int) dpToPx(8), (int) dpToPx(8));
                              ImageView colorImage = view.findViewById(R.id.imgColor);
                              colorImage.setBackgroundDrawable(colorShape);
                              return true;
                          } else if (columnIndex == latitudeColIndex) {
                              // Coordinates are stored as whole millionths of a degree, so
                              // 51500000 becomes 51.5 before formatting.
                              int lat = cursor.getInt(latitudeColIndex);
                              TextView lblLatitude = view.findViewById(R.id.lblItemLat);
                              lblLatitude.setText(LocationUtils.formatCoordinate(lat / 1E6, true));
                              return true;
                          } else if (columnIndex == longColIndex) {
                              int lng = cursor.getInt(longColIndex);
                              TextView lblLongitude = view.findViewById(R.id.lblItemLong);
                              lblLongitude.setText(LocationUtils.formatCoordinate(lng / 1E6, false));
                              return true;
                          }
                          return false;
                      }
                  }
        );

        setListAdapter(adapter);

        // Starts loader 0, or reconnects to it if it exists; results arrive in onLoadFinished.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == contextMenuGroupId) {
            switch (item.getItemId()) {
                case R.id.menuItemDelete:

                    // Present dialog to confirm deletion
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(R.string.DeleteLatLongMessage)
                            .setTitle(R.string.DeleteLatLongTitle);

                    builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Read when the button is pressed; its id is the row's _id, appended
                            // to the item URI so only that marker is deleted.
                            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                                    .getMenuInfo();

                            ContentResolver contentResolver = getActivity().getContentResolver();

                            contentResolver.delete(Marker.Columns.ITEM_URI
                                            .buildUpon()
                                            .appendPath(String.valueOf(menuInfo.id))
                                            .build(),
                                    null,
                                    null);

                            // Tells observers of the marker list that it changed; the compass is
                            // refreshed separately below.
                            contentResolver.notifyChange(Marker.Columns.CONTENT_URI, null);

                            CompassView cv = getActivity().findViewById(R.id.cvCompass);

                            cv.refresh();
                        }
                    });
                    // A null listener means Cancel just closes the dialog.
                    builder.setNeutralButton(R.string.cancel, null);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.add(contextMenuGroupId, R.id.menuItemDelete, Menu.NONE,
                R.string.menuItemDelete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.list_fragment, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loader 0 belongs to the activity's loader manager, so it is destroyed together with the
        // view that displays it; onActivityCreated starts it again.
        getActivity().getSupportLoaderManager().destroyLoader(0);
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }


}
