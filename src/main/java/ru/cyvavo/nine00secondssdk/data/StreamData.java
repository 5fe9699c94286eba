/*
 * Builds one stream from a backend JSON object. A missing streamID throws JSONException, while an
 * absent authorID, stoppedAt or location leaves null. The GeoJSON order is swapped, so coordinates
 * [37.62, 55.75] become latitude 55.75 and longitude 37.62. A location object without coordinates
 * throws.
 */
package ru.cyvavo.nine00secondssdk.data;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stream as the backend lists it; the location comes from its GeoJSON point, whose
 * coordinates are [longitude, latitude].
 */
public class StreamData {
    private String id;
    private String authorId;
    private LatLng location;
    private String stoppedAt;

    public StreamData(JSONObject json) throws JSONException {
        id = json.getString("streamID");
        authorId = json.optString("authorID", null);
        JSONObject point = json.optJSONObject("location");
        if (point != null) {
            JSONArray coordinates = point.getJSONArray("coordinates");
            location = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));
        }
        stoppedAt = json.optString("stoppedAt", null);
    }

    public String getId() {
        return id;
    }

    public String getAuthorId() {
        return authorId;
    }

    public LatLng getLocation() {
        return location;
    }

    public String getStoppedAt() {
        return stoppedAt;
    }
}
