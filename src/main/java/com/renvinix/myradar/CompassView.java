/*
 * Draws a compass rose that turns with the device heading and plots stored markers around it by
 * distance and bearing from the current position. The constructor starts a CursorLoader with id 1,
 * and onLoadFinished copies its rows into the markers list. The setters store state and call
 * invalidate(); onDraw then rebuilds all geometry from that state on each frame. onDraw also
 * recomputes the nearest and farthest marker distances, and the pinch-zoom listener clamps
 * visibleRange, the distance shown at the ring, between them. Text under the compass shows the
 * position and, for the selected marker, its name, its distance and a direction arrow.
 */
package com.renvinix.myradar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.renvinix.myradar.f.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CompassView extends View implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Heading in degrees. onDraw turns the whole rose by its negative, and directionName expects
     * it within -180 to 180.
     */
    private float azimuth = 0;
    private float viewWidth;
    private float viewHeight;
    private Paint ringPaint;
    /**
     * Chooses km and m, or mi and ft, in formatDistance.
     */
    private boolean useMetric = true;
    private Paint centerPaint;
    private Paint markerPaint;
    private Paint northPaint;
    private Paint headerPaint;
    private Paint degreePaint;
    private Paint textPaint;
    private Paint needlePaint;
    private Paint greenPaint;
    private Paint rangePaint;
    private Paint greenAccentPaint;
    private Paint orangeAccentPaint;
    private Paint blueAccentPaint;
    private Paint hairlinePaint;
    private Paint titlePaint;
    private Paint distancePaint;

    private Paint selectedPaint;

    private Paint cardinalPaint;
    private Paint minorCardinalPaint;

    /**
     * Shown in parentheses after the coordinates only when it is longer than one character. It
     * must not be null, because onDraw reads its length.
     */
    private String positionLabel = "";

    /**
     * Double.MAX_VALUE in either coordinate means there is no fix yet. onDraw then skips the
     * position row, the range label and every marker.
     */
    private double latitude  = Double.MAX_VALUE;
    private double longitude  = Double.MAX_VALUE;

    /**
     * Id of the marker to highlight. Only values above 0 make onDraw look for it and reserve the
     * header row.
     */
    private long selectedId = 0;

    private ScaleGestureDetector scaleDetector;

    /**
     * Field initializers run after the View super constructor has returned, so getResources()
     * inside dipToPx already works here.
     */
    private float strokeWidth = dipToPx(2);
    private float markerSize = dipToPx(3);
    private float padding = dipToPx(4);
    private float tickLength = dipToPx(5);
    private float arrowWidth = dipToPx(6);
    private float arrowHeight = dipToPx(8);
    private float markerOffset = dipToPx(7);

    /**
     * Farthest and nearest marker distances in km, taken from the last onDraw that had both a fix
     * and markers. ScaleListener clamps visibleRange between them.
     */
    private double maxDistance = 0;
    private double minDistance = Double.MAX_VALUE;
    /**
     * Distance in km that maps to the outer ring radius. 0 means unset, and onDraw or onScale then
     * seeds it with maxDistance.
     */
    private double visibleRange = 0;

    /**
     * Filled only by onLoadFinished. reloadMarkers and onLoaderReset replace it with an empty
     * list.
     */
    ArrayList<Marker> markers = new ArrayList<>();

    private LoaderManager loaderManager;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setARGB(255, 32, 202, 26);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setARGB(255, 32, 202, 26);
        centerPaint.setStrokeWidth(strokeWidth);
        centerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setARGB(255, 32, 202, 26);
        markerPaint.setStrokeWidth(strokeWidth);
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setARGB(255, 32, 202, 26);
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextSize(spToPx(12));

        headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(Color.WHITE);
        headerPaint.setTypeface(Typeface.SANS_SERIF);
        headerPaint.setTextSize(spToPx(18));

        degreePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        degreePaint.setColor(Color.WHITE);
        degreePaint.setTypeface(Typeface.SANS_SERIF);

        cardinalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        cardinalPaint.setColor(Color.WHITE);
        cardinalPaint.setTypeface(Typeface.SANS_SERIF);
        cardinalPaint.setTextSize(spToPx(16));
        cardinalPaint.setTextAlign(Paint.Align.CENTER);

        minorCardinalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        minorCardinalPaint.setColor(Color.WHITE);
        minorCardinalPaint.setTypeface(Typeface.SANS_SERIF);
        minorCardinalPaint.setTextSize(spToPx(12));
        minorCardinalPaint.setTextAlign(Paint.Align.CENTER);

        northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        northPaint.setColor(Color.RED);
        northPaint.setStrokeWidth(strokeWidth);
        northPaint.setStyle(Paint.Style.FILL);

        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(Color.WHITE);
        needlePaint.setStrokeWidth(strokeWidth);
        needlePaint.setStyle(Paint.Style.FILL);

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStrokeWidth(strokeWidth);
        greenPaint.setStyle(Paint.Style.FILL);

        rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rangePaint.setARGB(255, 32, 202, 26);
        rangePaint.setTypeface(Typeface.SANS_SERIF);
        rangePaint.setTextSize(spToPx(8));

        greenAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenAccentPaint.setARGB(255, 0, 174, 78);
        greenAccentPaint.setStrokeWidth(dipToPx(2));

        orangeAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        orangeAccentPaint.setARGB(255, 222, 86, 0);
        orangeAccentPaint.setStrokeWidth(dipToPx(2));

        blueAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blueAccentPaint.setARGB(255, 29, 160, 230);
        blueAccentPaint.setStrokeWidth(dipToPx(2));

        hairlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hairlinePaint.setARGB(255, 235, 255, 36);
        hairlinePaint.setStrokeWidth(0);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTypeface(Typeface.SANS_SERIF);
        titlePaint.setTextSize(spToPx(15));

        distancePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        distancePaint.setARGB(255, 141, 141, 141);
        distancePaint.setTypeface(Typeface.SANS_SERIF);
        distancePaint.setTextAlign(Paint.Align.RIGHT);
        distancePaint.setTextSize(spToPx(12));

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // The cast requires the view to be hosted by a FragmentActivity; any other Context throws
        // ClassCastException here.
        loaderManager = ((FragmentActivity) context).getSupportLoaderManager();
        // Id 1 is the id that onLoadFinished and onLoaderReset check. This view is the callback,
        // so loaded rows end up in markers.
        loaderManager.initLoader(1, null, this);
    }

    /**
     * Argument order is both latitudes first, then both longitudes, and onDraw passes them that
     * way. SphericalUtil returns metres, so dividing by 1000 gives km.
     */
    private double distanceKm(double lat1, double lat2, double lng1, double lng2) {
        LatLng latLng1 = new LatLng(lat1, lng1);
        LatLng latLng2 = new LatLng(lat2, lng2);

        return SphericalUtil.computeDistanceBetween(latLng1, latLng2) / 1000;
    }

    /**
     * Uses the same argument order as distanceKm. computeHeading returns degrees clockwise from
     * north in the range -180 to 180, which the relative-bearing formula in onDraw expects.
     */
    private double bearingTo(double lat1, double lat2, double lng1, double lng2) {
        LatLng latLng1 = new LatLng(lat1, lng1);
        LatLng latLng2 = new LatLng(lat2, lng2);
        return SphericalUtil.computeHeading(latLng1, latLng2);
    }

    /**
     * Converts density-independent pixels using the screen metrics, e.g. 4dp becomes 12px at
     * density 3.
     */
    private float dipToPx(float dp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }

    /**
     * Works like dipToPx, but the result also follows the user's font scale, so text paints grow
     * with that setting.
     */
    private float spToPx(float sp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
    }

    /**
     * Takes a distance in km. In metric mode, a value under 1 km becomes whole metres, e.g. 0.4567
     * gives "457m".
     */
    private String formatDistance(double value, int digits) {
        double rounded;
        String suffix;
        String result;

        if (useMetric) {
            if (value < 1) {
                return Math.round(value * 1000) + "m";
            }
            suffix = "km";
        } else {
            // Converts km to miles, e.g. 0.5 km gives 0.3107 mi, which is under 1 and so returns
            // round(1640.5) = "1641ft".
            value *= .621371;
            if (value < 1) {
                return Math.round(value * 5280) + "ft";
            }
            suffix = "mi";
        }

        if (digits > 0) {
            // Rounds to the given decimal places, e.g. 12.3456 with digits 2 gives round(1234.56)
            // = 1235, then 12.35 and "12.35km". A whole result still prints as a double, e.g.
            // "12.0km".
            rounded = Math.round(value * Math.pow(10, digits));
            rounded = rounded / Math.pow(10, digits);
            result = rounded + suffix;
        } else {
            // Math.round returns a long here, so the text has no decimal point, e.g. 7.6 gives
            // "8km".
            result = Math.round(value) + suffix;
        }

        return result;
    }

    /**
     * Clears visibleRange so the next onDraw zooms out to the farthest marker again, then redraws.
     */
    public void refresh() {
        prepare();
        invalidate();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // These column names must match the ones onLoadFinished() reads by name. Rows come sorted by
        // name.
        String[] projection = {
                "_id",
                "name",
                "latitude",
                "long",
                "color"
        };

        // There is no selection or selection args, so every row under the content URI is loaded.
        // The id and args parameters are not used.
        return new CursorLoader(
                getContext(),
                Marker.Columns.CONTENT_URI,
                projection,
                null,
                null,
                "name ASC"
        );
    }

    /**
     * Markers are emptied first, so draws show none until onLoadFinished() refills them. This uses
     * the same loader id 1 as the constructor.
     */
    public void reloadMarkers(Context context) {
        markers = new ArrayList<>();
        // Fetches the loader manager again from the given context, which must also be a
        // FragmentActivity.
        loaderManager = ((FragmentActivity) context).getSupportLoaderManager();
        // restartLoader drops the current loader's data and builds a new one through
        // onCreateLoader. Results arrive later in onLoadFinished.
        loaderManager.restartLoader(1, null, this);
        invalidate();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Markers hold copied values rather than the cursor, so emptying the list is all that is
        // needed to stop drawing them.
        if(loader.getId() == 1) {

            markers = new ArrayList<>();

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float canvasPadding = padding;
        Rect headerBounds = new Rect();
        Rect positionBounds = new Rect();
        Rect degreeBounds = new Rect();
        float itemHeight = 0;

        float centerX;
        float centerY;
        String indicator;
        String heading = "";
        String position = "";
        float degreePadding = 0;

        // The header row is reserved only when the selected id matches a loaded marker. Otherwise
        // heading stays empty and headerBounds stays zero-sized.
        if(selectedId > 0) {
            for(Marker markerValue : markers) {
                if(markerValue.getId() == selectedId) {
                    heading = markerValue.getName();
                    headerPaint.getTextBounds(heading, 0, heading.length(), headerBounds);
                    itemHeight += headerBounds.height() + (canvasPadding * 2);
                    break;
                }
            }
        }

        // The position row takes its text height plus a padding above and below.
        if(latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE) {

            // Needs more than one character, so an empty or one-letter label is left out.
            if(positionLabel.length() > 1) {
                position = "Position: " + LocationUtils.formatCoordinate(latitude, true) + ", " + LocationUtils.formatCoordinate(longitude, false) + " (" + positionLabel + ")";
            } else {
                position = "Position: " + LocationUtils.formatCoordinate(latitude, true) + ", " + LocationUtils.formatCoordinate(longitude, false);
            }

            textPaint.getTextBounds(position, 0, position.length(), positionBounds);
            itemHeight += positionBounds.height() + (canvasPadding * 2);
        }

        // The compass is drawn in the view area above the text rows, and it fits the shorter side.
        // Example: 1080x1600 with itemHeight 120 gives a 1080x1480 area, so width is 1080 and the
        // radius is 540 minus 16sp, leaving room for the cardinal letters.
        float mViewHeight = viewHeight - itemHeight;
        float mViewWidth = viewWidth;
        float width = (mViewHeight > mViewWidth) ? mViewWidth : mViewHeight;

        float radius = (width / 2) - spToPx(16);

        float translateX = mViewWidth / 2;
        float translateY = mViewHeight / 2;

        indicator = directionName(azimuth);
        degreePadding = strokeWidth;
        centerX = translateX;
        centerY = translateY;

        // The cast truncates toward zero, e.g. 359.9 shows as 359 and -0.5 shows as 0.
        int integerDegrees = (int)azimuth;

        String formattedDegrees = String.valueOf(integerDegrees) + "\u00b0";

        // ensures indicator does not exceed the maximum width of the box it is displayed in
        float maxTextSize = ((radius * 0.3f) + (translateX - radius)) / 3;

        // Caps the corner text at 22sp. Example: radius 500 and translateX 540 give (150 + 40) / 3
        // ≈ 63px; at density 3, 22sp is 66px, so 63px is used.
        if(maxTextSize < spToPx(22)) {
            degreePaint.setTextSize(maxTextSize);
        } else {
            degreePaint.setTextSize(spToPx(22));
        }

        degreePaint.getTextBounds(indicator, 0, indicator.length(), degreeBounds);
        // The direction name sits in the top-left corner and the degree value is right-aligned in
        // the top-right corner. Using the text height as the baseline keeps the glyphs flush with
        // the top edge.
        canvas.drawText(indicator, degreePadding, degreeBounds.height(), degreePaint);

        degreePaint.getTextBounds(formattedDegrees, 0, formattedDegrees.length(), degreeBounds);

        canvas.drawText(formattedDegrees, viewWidth - degreeBounds.width() - degreePadding, degreeBounds.height(), degreePaint);

        // Converts the heading to radians for the sin and cos calls below.
        double azimuthRadians = (azimuth * Math.PI) / 180;

        // Draw compass ring
        canvas.drawCircle(centerX, centerY, radius, ringPaint);

        // Draw middle ring
        canvas.drawCircle(centerX, centerY, radius * .66666666666667f, ringPaint);

        // Draw inner ring
        canvas.drawCircle(centerX, centerY, radius / 3, ringPaint);

        // Draw center dot
        canvas.drawCircle(centerX, centerY, strokeWidth, centerPaint);

        // Draws a short tick every π/8 (22.5°) around the ring, from radius minus tickLength out
        // to the radius. Adding azimuthRadians turns the ticks along with the needle.
        for(double f = -Math.PI * 7 / 8; f <= Math.PI + 0.5; f += (Math.PI / 8)) {
            canvas.drawLine(
                    centerX - (float)((radius - tickLength) * Math.sin(f + azimuthRadians)),
                    centerY - (float)((radius - tickLength) * Math.cos(f + azimuthRadians)),
                    centerX - (float)(radius * Math.sin(f + azimuthRadians)),
                    centerY - (float)(radius * Math.cos(f + azimuthRadians)),
                    ringPaint
            );
        }

        // The tip of the north needle is on the ring at angle azimuthRadians. It sits straight up at
        // azimuth 0 and moves counterclockwise as azimuth grows.
        float tipX = (float)(centerX - (radius * Math.sin(azimuthRadians)));
        float tipY = (float)(centerY - (radius * Math.cos(azimuthRadians)));

        // Red line from the centre to the north tip.
        canvas.drawLine(centerX, centerY, tipX, tipY, northPaint);

        Path northArrow = new Path();

        // The triangle is built pointing straight up, with its apex at the tip, a base arrowHeight
        // below and 2×arrowWidth across. Rotating the canvas by -azimuth around the tip then
        // points it along the needle, e.g. at azimuth 90 the tip is left of centre and the arrow
        // points left.
        northArrow.setFillType(Path.FillType.EVEN_ODD);
        northArrow.moveTo(tipX, tipY);
        northArrow.lineTo(tipX + arrowWidth, tipY + arrowHeight);
        northArrow.lineTo(tipX - arrowWidth, tipY + arrowHeight);
        northArrow.lineTo(tipX, tipY);
        northArrow.close();
        // save and restore keep this rotation from affecting anything drawn later.
        canvas.save();

        canvas.rotate(-azimuth,tipX,tipY);
        canvas.drawPath(northArrow, northPaint);
        canvas.restore();

        tipX = (float)(centerX - (radius * Math.sin(azimuthRadians)));
        // Mirrors the tip through the centre to get the opposite (south) end of the needle, i.e.
        // centerX + radius·sin(azimuth).
        tipX = centerX + (-(tipX - centerX));
        tipY = (float)(centerY - (radius * Math.cos(azimuthRadians)));
        tipY = centerY + (-(tipY - centerY));

        northArrow.reset();

        // The south head has its apex at the mirrored tip and its base markerOffset back toward
        // the centre at azimuth 0, so it points outward. It is 2×tickLength wide and filled white.
        northArrow.moveTo(tipX, tipY);
        northArrow.lineTo(tipX + tickLength, tipY - markerOffset);
        northArrow.lineTo(tipX - tickLength, tipY - markerOffset);
        northArrow.lineTo(tipX, tipY);
        northArrow.close();
        canvas.save();
        canvas.rotate(-azimuth,tipX,tipY);

        canvas.drawPath(northArrow, needlePaint);
        canvas.restore();

        // White line from the centre to the south tip, completing the needle.
        canvas.drawLine(centerX, centerY, tipX, tipY, needlePaint);

        // Draw the axis perpendicular to north.
        canvas.drawLine(
                centerX,
                centerY,
                centerX - (float)(radius * Math.cos(azimuthRadians)),
                centerY + (float)(radius * Math.sin(azimuthRadians)),
                ringPaint);

        // The second half of the perpendicular axis, pointing opposite to the first. At azimuth 0
        // the two halves run left and right through the centre.
        canvas.drawLine(
                centerX,
                centerY,
                centerX + (float)(radius * Math.cos(azimuthRadians)),
                centerY - (float)(radius * Math.sin(azimuthRadians)),
                ringPaint);

        // Draw cardinal points
        String[] cardinals = {"W", "NW", "N", "NE", "E", "SE", "S", "SW"};

        // Label i sits at 45°·i clockwise from W on the ring, so i = 2 (N) is at the top when
        // azimuth is 0. The rotation of -azimuth - 90 + 45·i turns each label's up side outward.
        // With centred text and the baseline on the ring, each label sits just outside the ring.
        for(int i = 0; i <= 7; i++) {
            canvas.save();
            canvas.rotate(-azimuth - 90 + (i * 180 / 4), centerX - (float) (radius * Math.cos(azimuthRadians - (i * Math.PI / 4))), centerY + (float) (radius * Math.sin(azimuthRadians - (i * Math.PI / 4))));
            // Even indexes are W, N, E and S in the larger paint; odd indexes are the diagonals in
            // the smaller paint.
            if (i % 2 == 0) {
                canvas.drawText(
                        cardinals[i],
                        centerX - (float)(radius * Math.cos(azimuthRadians - (i * Math.PI / 4))),
                        centerY + (float)(radius * Math.sin(azimuthRadians - (i * Math.PI / 4))),
                        cardinalPaint
                );
            } else {
                canvas.drawText(
                        cardinals[i],
                        centerX - (float)(radius * Math.cos(azimuthRadians - (i * Math.PI / 4))),
                        centerY + (float)(radius * Math.sin(azimuthRadians - (i * Math.PI / 4))),
                        minorCardinalPaint
                );
            }
            canvas.restore();
        }

        if(latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE) {

            // The position line's baseline is one text height plus one padding below the compass
            // area.
            canvas.drawText(position, 0, mViewHeight + positionBounds.height() + canvasPadding, textPaint);

            if (markers.size() > 0) {
                // All three maps are keyed by marker id, so markers sharing an id collapse into
                // one entry. HashMap order, not name order, decides which marker is drawn on top.
                HashMap<Long, Double> currentDistances = new HashMap<>();
                HashMap<Long, Double> currentBearings = new HashMap<>();
                HashMap<Long, Integer> currentColors = new HashMap<>();

                for (Marker markerValue : markers) {
                    currentDistances.put(
                            markerValue.getId(),
                            distanceKm(latitude, markerValue.getLatitude(), longitude, markerValue.getLongitude())
                    );
                    currentBearings.put(
                            markerValue.getId(),
                            bearingTo(latitude, markerValue.getLatitude(), longitude, markerValue.getLongitude())
                    );
                    currentColors.put(
                            markerValue.getId(),
                            (int) markerValue.getColor()
                    );
                }

                // Reset on every frame, so the extremes follow the current position.
                maxDistance = 0;
                minDistance = Double.MAX_VALUE;

                for (double d : currentDistances.values()) {
                    if (d > maxDistance) {
                        maxDistance = d;
                    }
                    if (d < minDistance) {
                        minDistance = d;
                    }
                }

                // If every marker is exactly at the current position, maxDistance stays 0 and
                // nothing is plotted. This also keeps visibleRange from being 0 in the division
                // below.
                if (maxDistance > 0) {
                    double markerDistance;
                    double markerBearing;

                    boolean offscreen;

                    // With no zoom set yet, the farthest marker lands on the ring.
                    if (visibleRange <= 0) {
                        visibleRange = maxDistance;
                    }

                    String range = formatDistance(visibleRange, 0);
                    // The range label has its baseline at y = width, the bottom of the compass
                    // square. It gives the distance that the outer ring stands for.
                    canvas.drawText(range, strokeWidth, width, rangePaint);

                    // Example of the relative bearing: bearing 10 at azimuth 350 gives (10 - 350 +
                    // 540) % 360 - 180 = 20, so the marker sits 20° right of straight up.
                    for (Map.Entry<Long, Double> entry : currentDistances.entrySet()) {
                        // Bearing relative to the current heading, in degrees from -180 to 180: 0
                        // means straight up on screen.
                        markerBearing = (currentBearings.get(entry.getKey()) - azimuth + 540) % 360 - 180;

                        // Markers farther than visibleRange are pinned to the ring as outward
                        // triangles instead of dots.
                        offscreen = entry.getValue() > visibleRange;

                        Double x;
                        Double y;

                        if (offscreen) {
                            x = centerX + radius * Math.sin(Math.PI * markerBearing / 180);
                            y = centerY - radius * Math.cos(Math.PI * markerBearing / 180);
                        } else {

                            // Fraction of the radius, e.g. 3 km with a 12 km range gives 0.25, so
                            // the dot sits a quarter of the way out along its bearing.
                            markerDistance = entry.getValue() / visibleRange;

                            x = centerX + (markerDistance * radius) * Math.sin(Math.PI * markerBearing / 180);
                            y = centerY - (markerDistance * radius) * Math.cos(Math.PI * markerBearing / 180);
                        }

                        // One shared paint is recoloured for each marker before it is drawn.
                        markerPaint.setColor(currentColors.get(entry.getKey()));

                        if (offscreen) {
                            Path mPath = new Path();
                            mPath.reset(); // only needed when reusing this path for a new build
                            mPath.moveTo(x.floatValue(), y.floatValue()); // used for first point
                            // The triangle is built apex-up with its base `padding` below.
                            // Rotating by markerBearing clockwise around the apex points it
                            // outward along the bearing.
                            mPath.lineTo(x.floatValue() + markerSize, y.floatValue() + padding);
                            mPath.lineTo(x.floatValue() - markerSize, y.floatValue() + padding);
                            mPath.lineTo(x.floatValue(), y.floatValue());
                            mPath.close();

                            canvas.save();
                            canvas.rotate((float) markerBearing, x.floatValue(), y.floatValue());
                            canvas.drawPath(mPath, markerPaint);
                            canvas.restore();

                        } else {
                            canvas.drawCircle(x.floatValue(), y.floatValue(), markerSize, markerPaint);
                        }

                        // The Long key is unboxed, so this compares values. The selected marker's
                        // details go in the header row below the position line.
                        if (entry.getKey() == selectedId) {

                            float heightPadding = 0;

                            // Sets how far the header row is pushed below the position row; with a
                            // position shown, that is three paddings.
                            if(position.length() < 1) {
                                heightPadding = canvasPadding;
                            } else {
                                heightPadding = canvasPadding * 3;
                            }

                            // A dot in the marker's colour is centred on the header row's vertical
                            // middle, with the name starting at 10dp.
                            canvas.drawCircle(padding, mViewHeight + positionBounds.height() + (headerBounds.height() / 2) + heightPadding, markerSize, markerPaint);
                            canvas.drawText(heading, dipToPx(10), mViewHeight + positionBounds.height() + headerBounds.height() + heightPadding, headerPaint);


                            // headerPaint is left-aligned, so subtracting the measured text width
                            // from viewWidth right-aligns the two-decimal distance.
                            canvas.drawText(
                                    formatDistance(entry.getValue(), 2),
                                    viewWidth - headerPaint.measureText(formatDistance(entry.getValue(), 2)),
                                    mViewHeight + positionBounds.height() + headerBounds.height() + heightPadding,
                                    headerPaint
                            );

                            // The arrow sits arrowHeight to the left of the distance text, on the
                            // header row's vertical middle.
                            float arrowX = viewWidth - headerPaint.measureText(formatDistance(entry.getValue(), 2)) - arrowHeight;
                            float arrowY = mViewHeight + positionBounds.height() + (headerBounds.height() / 2) + heightPadding;

                            // Built pointing up, then rotated by the relative bearing so it points
                            // toward the marker as seen along the current heading.
                            Path arrowPath = new Path();
                            arrowPath.reset(); // only needed when reusing this path for a new build
                            arrowPath.moveTo(arrowX, arrowY - arrowWidth); // used for first point
                            arrowPath.lineTo(arrowX + canvasPadding, arrowY + arrowWidth);
                            arrowPath.lineTo(arrowX - canvasPadding, arrowY + arrowWidth);
                            arrowPath.lineTo(arrowX, arrowY - arrowWidth);
                            arrowPath.close();

                            canvas.save();
                            canvas.rotate((float) markerBearing, arrowX, arrowY);
                            // Green when the marker is within 5° of straight ahead; otherwise red.
                            if(markerBearing > -5 && markerBearing < 5) {
                                canvas.drawPath(arrowPath, greenPaint);
                            } else {
                                canvas.drawPath(arrowPath, northPaint);
                            }
                            canvas.restore();
                            selectedPaint.setColor(currentColors.get(entry.getKey()));
                            // Rings the selected marker's dot or triangle in its own colour, using
                            // arrowWidth as the radius.
                            canvas.drawCircle(x.floatValue(), y.floatValue(), arrowWidth, selectedPaint);

                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged (int width, int height, int oldWidth, int oldHeight) {
        // Stores the size inside the view's padding. Until this runs, viewWidth and viewHeight are
        // 0 and onDraw has no area to draw in.
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        float xpadding = (getPaddingLeft() + getPaddingRight());
        float ypadding = (getPaddingTop() + getPaddingBottom());

        viewWidth = width - xpadding;
        viewHeight = height - ypadding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every touch is consumed, but only pinch gestures change anything.
        scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Pinch zoom on visibleRange: spreading the fingers shrinks the range and pushes markers
     * outward.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // maxDistance is still 0 before any draw has plotted markers, so there is nothing to
            // zoom yet.
            if(maxDistance == 0) {
                return true;
            }

            if(visibleRange == 0) {
                visibleRange = maxDistance;
            }

            // Divides by the scale factor, e.g. a range of 10 km with factor 1.25 becomes 8 km.
            visibleRange *= (1 / detector.getScaleFactor());

            // Clamps the range between the nearest and farthest marker, e.g. 8 km with markers 2
            // to 6 km away becomes 6 km.
            visibleRange = Math.max(minDistance, Math.min(visibleRange, maxDistance));

            invalidate();

            return true;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == 1) {
            // Clearing first means a re-delivered cursor replaces the list rather than adding
            // duplicates. No invalidate() is called here, so the markers appear on the next
            // redraw.
            markers.clear();

            // Columns are looked up by the names used in the projection of onCreateLoader.
            int iColor = data.getColumnIndex("color");
            int iLatitude = data.getColumnIndex("latitude");
            int iLongitude = data.getColumnIndex("long");
            int iId = data.getColumnIndex("_id");
            int iName = data.getColumnIndex("name");

            // A loader can deliver the same cursor again, already read to its end.
            data.moveToPosition(-1);
            while(data.moveToNext()) {

                Marker mMarker = new Marker();
                // Colour, coordinates, id and name are copied out of the cursor, so markers do not
                // depend on the cursor after this loop.
                mMarker.setColor(data.getLong(iColor));
                mMarker.setLatitudeMicro(data.getLong(iLatitude));
                mMarker.setLongitudeMicro(data.getLong(iLongitude));
                mMarker.setId(data.getLong(iId));
                mMarker.setName(data.getString(iName));

                markers.add(mMarker);
            }
        }
    }

    /**
     * The label must not be null, because onDraw reads its length. Passing Double.MAX_VALUE for
     * either coordinate hides the position row and the markers again.
     */
    public void setLocation(double lat, double lng, String label) {

        positionLabel = label;
        latitude = lat;
        longitude = lng;

        invalidate();
    }

    /**
     * Only the heading changes, but the redraw also recomputes every marker's relative bearing.
     */
    public void setAzimuth(float newAzimuth) {
        azimuth = newAzimuth;
        invalidate();
    }

    /**
     * 0 or any negative id clears the selection.
     */
    public void setSelectedId(long id) {
        selectedId = id;
        invalidate();
    }

    /**
     * Redraws only when the unit system actually changes.
     */
    public void setUseMetric(boolean metric) {

        if(useMetric != metric) {
            useMetric = metric;
            invalidate();
        }
    }

    /**
     * Sorts a heading into 45° sectors centred on each direction, e.g. 30 gives NE and -170 gives
     * S. Every value from 157.5 up, including values above 180, falls in the S sector; NaN matches
     * no range and returns null.
     */
    private String directionName(float azimuth) {

        if(azimuth >= -22.5f && azimuth < 22.5f) {
            return "N";
        } else if(azimuth >= 22.5f && azimuth < 67.5f) {
            return "NE";
        } else if(azimuth >= 67.5f && azimuth < 112.5f) {
            return "E";
        } else if(azimuth >= 112.5f && azimuth < 157.5f) {
            return "SE";
        } else if(azimuth >= 157.5f || azimuth < -157.5f) {
            return "S";
        } else if(azimuth >= -157.5f && azimuth < -112.5f) {
            return "SW";
        } else if(azimuth >= -112.5f && azimuth < -67.5f) {
            return "W";
        } else if(azimuth >= -67.5f && azimuth < -22.5f) {
            return "NW";
        } else {
            return null;
        }

    }
    /**
     * Sets visibleRange back to unset, so the next onDraw or onScale seeds it with maxDistance.
     */
    private void prepare() {
        visibleRange = 0;
    }
}
