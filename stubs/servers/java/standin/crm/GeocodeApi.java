/*
 * Stand-in for Google's Geocoding API (maps.googleapis.com/maps/api/geocode/json), as the app
 * asks it: a reverse lookup of "address=<lat>,<lng>". It answers the formatted address of the
 * nearest place it holds (within 1 km; places are added with addPlace), status OK, or
 * ZERO_RESULTS.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

public class GeocodeApi implements CrmStandIn.Api {
    private static final String SERVICE = "geocode";

    @Override
    public String[] hosts() {
        return new String[]{"maps.googleapis.com"};
    }

    /** A place the stand-in knows. */
    public void addPlace(double lat, double lng, String formattedAddress) throws Exception {
        CrmStandIn.get().store.add(SERVICE, "places", new JSONObject().put("lat", lat).put("lng", lng).put("formatted_address", formattedAddress));
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!r.path.equals("/maps/api/geocode/json")) return Http.json(404, new JSONObject().put("status", "NOT_FOUND"));
        // No key parameter is checked here, while Google's Geocoding API answers REQUEST_DENIED
        // without a valid key.
        String[] latLng = r.query.getOrDefault("address", "").split(",");
        if (latLng.length != 2) return Http.json(200, new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray()));
        double lat = Double.parseDouble(latLng[0].trim()), lng = Double.parseDouble(latLng[1].trim());
        JSONObject nearest = null;
        double best = 1000;
        for (JSONObject place : s.store.all(SERVICE, "places")) {
            double d = distanceMeters(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        JSONArray results = new JSONArray();
        // A result holds only formatted_address, while Google's results also carry geometry,
        // place_id, types and address_components.
        if (nearest != null) results.put(new JSONObject().put("formatted_address", nearest.getString("formatted_address")));
        return Http.json(200, new JSONObject().put("status", nearest == null ? "ZERO_RESULTS" : "OK").put("results", results));
    }

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
