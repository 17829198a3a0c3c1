/*
 * Collects a marker's name, its latitude and longitude in decimal degrees, and a colour, then
 * inserts one row through the content resolver and closes the screen. onCreate connects two
 * buttons. The colour button opens a picker dialog that writes its choice back into the shared
 * color field and the swatch. The save button calls save, which checks the three inputs, converts
 * degrees through Marker and builds the ContentValues. The coordinate fields start from the saved
 * position when there is one and are otherwise left empty.
 */
package com.renvinix.myradar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.renvinix.myradar.f.Marker;

/**
 * Adds a marker: a name, its coordinates in decimal degrees (the saved position to start with) and
 * a colour from ColorPickerDialog, inserted through CoreProvider. MainActivity reloads the markers
 * when it resumes.
 */
public class AddPoint extends AppCompatActivity {

  private EditText nameText;
  private EditText latitudeText;
  private EditText longitudeText;
  private View colorView;
  /**
   * Red until the picker reports a choice, and save reads this field, so the stored colour is
   * always the one the swatch last showed.
   */
  private int color = Color.RED;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_point);
    nameText = findViewById(R.id.edtName);
    latitudeText = findViewById(R.id.edtLatitude);
    longitudeText = findViewById(R.id.edtLongitude);
    colorView = findViewById(R.id.viewColor);
    colorView.setBackgroundColor(color);

    // With no saved position this is null and both coordinate fields stay blank, so save flags
    // them as not numbers until they are filled in.
    LatLng savedLatLng = LocationUtils.getSavedLatLng(this);
    if (savedLatLng != null) {
      latitudeText.setText(String.valueOf(savedLatLng.latitude));
      longitudeText.setText(String.valueOf(savedLatLng.longitude));
    }

    findViewById(R.id.btnColor).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The current colour is passed in so the picker opens at it. The listener runs only when
        // the picker returns a hue, and ColorPickerDialogTest shows the swatch stays red until a
        // release on the centre disc.
        new ColorPickerDialog(AddPoint.this, new ColorPickerDialog.ColorPickedListener() {
          @Override
          public void onColorPicked(int pickedColor) {
            color = pickedColor;
            colorView.setBackgroundColor(pickedColor);
          }
        }, color).show();
      }
    });

    findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        save();
      }
    });
  }

  /**
   * Saves nothing while a field is wrong; each wrong field shows its error.
   */
  private void save() {
    String name = nameText.getText().toString().trim();
    // Both coordinates are parsed before the name is checked, so one tap marks every wrong field
    // at once rather than only the first.
    Double latitude = readCoordinate(latitudeText);
    Double longitude = readCoordinate(longitudeText);

    if (name.isEmpty()) {
      nameText.setError(getString(R.string.error_name_required));
    }
    // Nothing is inserted and the activity stays open, leaving the error markers on the fields for
    // the user to correct.
    if (name.isEmpty() || latitude == null || longitude == null) {
      return;
    }

    // Marker turns degrees into the millionths of a degree that the table keeps.
    Marker marker = new Marker();
    marker.setLatitude(latitude);
    marker.setLongitude(longitude);

    ContentValues values = new ContentValues();
    values.put(Marker.Columns.NAME, name);
    values.put(Marker.Columns.LATITUDE, marker.getLatitudeMicro());
    values.put(Marker.Columns.LONGITUDE, marker.getLongitudeMicro());
    values.put(Marker.Columns.COLOR, color);
    // Milliseconds since the epoch; CoreProviderTest shows that the table lists rows by this
    // value, oldest first, when no sort order is given.
    values.put(Marker.Columns.ADDED_ON, System.currentTimeMillis());

    // CoreProvider inserts only on a single-row URI and ignores its id.
    getContentResolver().insert(ContentUris.withAppendedId(Marker.Columns.ITEM_URI, 0), values);
    // Closing returns to MainActivity, which reloads its markers when it resumes.
    finish();
  }

  /**
   * Returns the parsed value, or sets the field's error and returns null when the text is not a
   * number. For example, an empty field or "abc" gives null, while "51.5" or "-0.07" parse as they
   * read.
   */
  private Double readCoordinate(EditText field) {
    try {
      return Double.valueOf(field.getText().toString());
    } catch (NumberFormatException e) {
      field.setError(getString(R.string.error_not_a_number));
      return null;
    }
  }
}
