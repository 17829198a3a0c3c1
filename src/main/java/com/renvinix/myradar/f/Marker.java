/*
 * Holds one saved marker together with the names that tie it to the provider and the table.
 * Coordinates are kept as micro-degrees in longs, and the double getters and setters convert by a
 * factor of one million. The static constants give the authority, table path and column names that
 * CoreProvider and DatabaseHelper use.
 */
package com.renvinix.myradar.f;

import android.net.Uri;
import android.provider.BaseColumns;

public class Marker extends Entity {

    private String type;
    private long latitudeMicro;
    private long longitudeMicro;
    private String name;
    private long addedOn;
    private long color;

    public long getColor() {
        return color;
    }

    public long getAddedOn() {
        return addedOn;
    }

    public long getLatitudeMicro() {
        return latitudeMicro;
    }

    public double getLatitude(){
        // Dividing as double keeps fractional degrees, so 51500000 gives 51.5.
        return latitudeMicro/(double)1000000;
    }

    public long getLongitudeMicro() {
        return longitudeMicro;
    }

    public double getLongitude(){
        return longitudeMicro/(double)1000000;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setColor(long color) {
        this.color = color;
    }

    public void setAddedOn(long addedOn) {
        this.addedOn = addedOn;
    }

    public void setLatitudeMicro(long latitudeMicro) {
        this.latitudeMicro = latitudeMicro;
    }

    public void setLatitude(double latitude) {
        // The cast truncates toward zero and drops anything past six decimal places, so 51.5000009
        // becomes 51500000.
        this.latitudeMicro = (long) (latitude * 1000000);
    }

    public void setLongitudeMicro(long longitudeMicro) {
        this.longitudeMicro = longitudeMicro;
    }

    public void setLongitude(double longitude) {
        this.longitudeMicro = (long) (longitude * 1000000);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    //Table Contents
    public static final String AUTHORITY = "com.renvinix.myradar.LatLong";
    /**
     * Serves as both the table name and the URI path segment, so changing it moves both together.
     */
    public static final String BASE_PATH = "latlong";
    public static final String DETAILS_PATH = "latlongdetail";

    // Defines a class that defines the table contents
    public static final class Columns implements BaseColumns {

        // URI definitions
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
        /**
         * Base for row URIs; CoreProvider appends the new row id to it on insert.
         */
        public static final Uri ITEM_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH+"/");

        public static final Uri CONTENT_URI_DETAILS = Uri.parse("content://" + AUTHORITY + "/" + DETAILS_PATH);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH+"//#");

        /**
         * These strings are the SQL column names in the marker table, so renaming one needs a
         * matching schema change.
         */
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "long";
        public static final String ADDED_ON = "addedon";
        public static final String COLOR = "color";
    }
}
