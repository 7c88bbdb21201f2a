// Part of the stand-in for Google Places (play-services-places): the place list that autocomplete answers
// from, and the matching. The list is a JSON file, by default stubs/data/places.json under the working
// directory (the project root); the system property "stubs.places.file" names another file. Each entry:
//   {"id": "...", "name": "...", "address": "...", "country": "GB", "lat": 51.5, "lng": -0.12,
//    "types": ["locality", "political"]}
// with types among: establishment, point_of_interest, street_address, route, postal_code, locality,
// administrative_area_level_1, country, political.
package com.google.android.gms.location.places.internal;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PlacesData {

    public static final String FILE_PROPERTY = "stubs.places.file";
    public static final String DEFAULT_FILE = "stubs/data/places.json";

    /** An autocomplete query answers at most this many places. */
    private static final int MAX_PREDICTIONS = 5;

    private static final Map<String, Integer> TYPES = new HashMap<String, Integer>();

    static {
        TYPES.put("establishment", Place.TYPE_ESTABLISHMENT);
        TYPES.put("point_of_interest", Place.TYPE_POINT_OF_INTEREST);
        TYPES.put("street_address", Place.TYPE_STREET_ADDRESS);
        TYPES.put("route", Place.TYPE_ROUTE);
        TYPES.put("postal_code", Place.TYPE_POSTAL_CODE);
        TYPES.put("locality", Place.TYPE_LOCALITY);
        TYPES.put("administrative_area_level_1", Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_1);
        TYPES.put("country", Place.TYPE_COUNTRY);
        TYPES.put("political", Place.TYPE_POLITICAL);
    }

    private static List<PlaceEntity> sPlaces;
    private static String sLoadedPath;
    private static long sLoadedModified;

    private PlacesData() {
    }

    /** One entry of the JSON file. */
    private static class PlaceItem {
        private String id;
        private String name;
        private String address;
        private String country;
        private Double lat;
        private Double lng;
        private List<String> types;
    }

    /** The place list, read again when the file changed. */
    static synchronized List<PlaceEntity> places() throws IOException {
        File file = new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
        if (!file.isFile()) {
            throw new IOException("place list not found: " + file.getAbsolutePath());
        }
        String path = file.getAbsolutePath();
        if (sPlaces == null || !path.equals(sLoadedPath) || file.lastModified() != sLoadedModified) {
            sPlaces = read(file);
            sLoadedPath = path;
            sLoadedModified = file.lastModified();
        }
        return sPlaces;
    }

    private static List<PlaceEntity> read(File file) throws IOException {
        PlaceItem[] items;
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            items = new Gson().fromJson(reader, PlaceItem[].class);
        } catch (JsonParseException e) {
            throw new IOException("place list " + file + " is not valid: " + e.getMessage(), e);
        } finally {
            reader.close();
        }
        List<PlaceEntity> places = new ArrayList<PlaceEntity>();
        if (items == null) {
            return places;
        }
        for (PlaceItem item : items) {
            if (item.id == null || item.name == null || item.address == null || item.lat == null || item.lng == null) {
                throw new IOException("place list " + file + ": each place needs id, name, address, lat and lng");
            }
            List<Integer> types = new ArrayList<Integer>();
            if (item.types != null) {
                for (String name : item.types) {
                    Integer type = TYPES.get(name);
                    if (type == null) {
                        throw new IOException("place list " + file + ": unknown type '" + name + "' of " + item.id);
                    }
                    types.add(type);
                }
            }
            places.add(new PlaceEntity(item.id, item.name, item.address, item.country,
                    new LatLng(item.lat, item.lng), types));
        }
        return places;
    }

    /**
     * The places that the filter lets through and whose name or address holds, for every word of the query,
     * a word that starts with it (case ignored). With bounds, the places inside them come first, nearest to
     * their centre first; the list order decides the rest. At most MAX_PREDICTIONS; none for a blank query.
     */
    public static List<AutocompletePredictionEntity> autocomplete(String query, LatLngBounds bounds,
                                                                  AutocompleteFilter filter) throws IOException {
        List<PlaceEntity> places = places();
        List<String> queryWords = words(query == null ? "" : query);
        List<AutocompletePredictionEntity> predictions = new ArrayList<AutocompletePredictionEntity>();
        if (queryWords.isEmpty()) {
            return predictions;
        }
        for (PlaceEntity place : places) {
            if (filter != null && !accepts(filter, place)) {
                continue;
            }
            String primary = place.getName().toString();
            String secondary = secondaryText(primary, place.getAddress().toString());
            List<int[]> matches = match(AutocompletePredictionEntity.fullText(primary, secondary), queryWords);
            if (matches != null) {
                predictions.add(new AutocompletePredictionEntity(place, primary, secondary, matches));
            }
        }
        if (bounds != null) {
            sortByBounds(predictions, bounds);
        }
        return predictions.size() > MAX_PREDICTIONS
                ? new ArrayList<AutocompletePredictionEntity>(predictions.subList(0, MAX_PREDICTIONS)) : predictions;
    }

    /** The address less a leading "name, ", so that the full text does not say the name twice. */
    private static String secondaryText(String name, String address) {
        if (address.equals(name)) {
            return "";
        }
        if (address.startsWith(name + ", ")) {
            return address.substring(name.length() + 2);
        }
        return address;
    }

    private static boolean accepts(AutocompleteFilter filter, PlaceEntity place) {
        String country = filter.getCountry();
        if (country != null && country.length() > 0 && !country.equalsIgnoreCase(place.getCountry())) {
            return false;
        }
        List<Integer> types = place.getPlaceTypes();
        switch (filter.getTypeFilter()) {
            case AutocompleteFilter.TYPE_FILTER_NONE:
                return true;
            case AutocompleteFilter.TYPE_FILTER_ADDRESS:
                return types.contains(Place.TYPE_STREET_ADDRESS) || types.contains(Place.TYPE_ROUTE);
            case AutocompleteFilter.TYPE_FILTER_REGIONS:
                return types.contains(Place.TYPE_LOCALITY) || types.contains(Place.TYPE_POSTAL_CODE)
                        || types.contains(Place.TYPE_COUNTRY) || types.contains(Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_1);
            case AutocompleteFilter.TYPE_FILTER_CITIES:
                return types.contains(Place.TYPE_LOCALITY);
            case AutocompleteFilter.TYPE_FILTER_GEOCODE:
                return !types.contains(Place.TYPE_ESTABLISHMENT);
            default:
                // TYPE_FILTER_ESTABLISHMENT, or a Place.TYPE_* value: places of that type
                return types.contains(filter.getTypeFilter());
        }
    }

    /** Lower-case words: runs of letters and digits. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        for (int[] range : wordRanges(text)) {
            words.add(text.substring(range[0], range[1]).toLowerCase(Locale.ROOT));
        }
        return words;
    }

    private static List<int[]> wordRanges(String text) {
        List<int[]> ranges = new ArrayList<int[]>();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean inWord = i < text.length() && Character.isLetterOrDigit(text.charAt(i));
            if (inWord && start < 0) {
                start = i;
            } else if (!inWord && start >= 0) {
                ranges.add(new int[]{start, i});
                start = -1;
            }
        }
        return ranges;
    }

    /** For each query word, the first word of the text that starts with it; null when one has none. */
    private static List<int[]> match(String text, List<String> queryWords) {
        List<int[]> textWords = wordRanges(text);
        String lower = text.toLowerCase(Locale.ROOT);
        List<int[]> matches = new ArrayList<int[]>();
        for (String queryWord : queryWords) {
            int[] found = null;
            for (int[] range : textWords) {
                if (range[1] - range[0] >= queryWord.length() && lower.startsWith(queryWord, range[0])) {
                    found = new int[]{range[0], range[0] + queryWord.length()};
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            matches.add(found);
        }
        return matches;
    }

    private static void sortByBounds(List<AutocompletePredictionEntity> predictions, final LatLngBounds bounds) {
        final LatLng center = bounds.getCenter();
        // stable: places at the same rank keep the list order
        Collections.sort(predictions, new Comparator<AutocompletePredictionEntity>() {
            @Override
            public int compare(AutocompletePredictionEntity a, AutocompletePredictionEntity b) {
                boolean aInside = bounds.contains(a.getPlace().getLatLng());
                boolean bInside = bounds.contains(b.getPlace().getLatLng());
                if (aInside != bInside) {
                    return aInside ? -1 : 1;
                }
                if (!aInside) {
                    return 0;
                }
                return Double.compare(distance(center, a.getPlace().getLatLng()),
                        distance(center, b.getPlace().getLatLng()));
            }
        });
    }

    /** Great-circle distance in radians. */
    private static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
