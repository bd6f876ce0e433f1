/*
 * Represents a stop with a name and boxed coordinates, plus map display state (screen point,
 * bitmap and its size, a LatLng and a marker) and per-route data. glnsMap keys route numbers to
 * lists of GeoLocatedNameAndExternalSystemId entries, from which getDirectionNames builds an array
 * of direction strings. Equality uses name, latitude and longitude, but ordering uses name alone.
 * So two stops with the same name at different coordinates compare as 0 yet are not equal. equals,
 * hashCode and compareTo read name and lat without null checks, so both must be set first.
 */
package dorlaren.android.wynnetrans.shared;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeoLocatedStop implements Comparable<GeoLocatedStop> {

	private String name;
	private Double lat;
	private Double lon;
	/**
	 * The three route collections start empty, not null, but their setters accept any replacement,
	 * including null.
	 */
	private List<Integer> activeRoutes = new ArrayList<Integer>();
	private Map<Integer, List<GeoLocatedNameAndExternalSystemId>> glnsMap = new HashMap<Integer, List<GeoLocatedNameAndExternalSystemId>>();
	private Set<Integer> routes = new HashSet<Integer>();
	private Point screenCoords;
	private Bitmap bitmap;
	private int bitmapWidth;
	private int bitmapHeight;
	
	private LatLng mLocation;
	private Marker marker;
	
	public Point getScreenCoords() {
		return screenCoords;
	}
	public void setScreenCoords(Point screenCoords) {
		this.screenCoords = screenCoords;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public int getBitmapWidth() {
		return bitmapWidth;
	}
	public void setBitmapWidth(int bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}
	public int getBitmapHeight() {
		return bitmapHeight;
	}
	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLon() {
		return lon;
	}
	public void setLon(Double lon) {
		this.lon = lon;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean rv = false;
		if (obj instanceof GeoLocatedStop) {
			GeoLocatedStop g = (GeoLocatedStop) obj;
			// lat and name are compared by calling equals on the other stop's values, so a null
			// lat or name there throws NullPointerException. Only lon is compared null-safely,
			// with two null lons counting as equal.
			if (g.getLat().equals(this.getLat())
					&& (g.getLon() == null ? this.getLon() == null : g.getLon().equals(this.getLon()))
					&& g.getName().equals(this.getName())) {
				rv = true;
			}
		}
		return rv;
	}
	@Override
	public int hashCode() {
		// Combines the three hashes with bitwise AND, keeping only bits set in all of them, e.g.
		// 0b1100 & 0b1010 & 0b1110 gives 0b1000. Equal stops still hash alike because the same
		// fields feed equals. A null name, lat or lon throws NullPointerException.
		return this.getName().hashCode() & this.getLat().hashCode() & this.getLon().hashCode();
	}
	/**
	 * Joins the parts with "|" using Java's default number formatting, e.g. name "Main", lat 1.5,
	 * lon -2.0 gives "Main|1.5|-2.0". A null name appears as "null".
	 */
	public static String getKey(String name, double lat, double lon) {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append("|");
		sb.append(lat);
		sb.append("|");
		sb.append(lon);
		return sb.toString();
	}
	public Map<Integer, List<GeoLocatedNameAndExternalSystemId>> getGlnsMap() {
		return glnsMap;
	}
	public void setGlnsMap(Map<Integer, List<GeoLocatedNameAndExternalSystemId>> glnsMap) {
		this.glnsMap = glnsMap;
	}
	public Set<Integer> getRoutes() {
		return routes;
	}
	public void setRoutes(Set<Integer> routes) {
		this.routes = routes;
	}
	@Override
	public int compareTo(GeoLocatedStop stop) {
		// Orders by name only; a null name on either stop throws NullPointerException.
		return this.getName().compareTo(stop.getName());
	}
	
	public List<Integer> getActiveRoutes() {
		return activeRoutes;
	}
	public void setActiveRoutes(List<Integer> activeRoutes) {
		this.activeRoutes = activeRoutes;
	}
	
	public String[] getDirectionNames(Integer routeExternalKey) {
		// Returns null, not an empty array, when the route has no list or an empty one. Otherwise
		// the result has one direction per entry in list order, possibly including nulls, e.g.
		// entries with "North" and "South" give {"North", "South"}.
		List<GeoLocatedNameAndExternalSystemId> glnsList = glnsMap.get(routeExternalKey);
		String[] rv = null;
		if (glnsList != null && glnsList.size() != 0) {
			rv = new String[glnsList.size()];
			int x = 0;
			Iterator<GeoLocatedNameAndExternalSystemId> i = glnsList.iterator();
			while (i.hasNext()) {
				GeoLocatedNameAndExternalSystemId g = i.next();
				rv[x] = g.getDirection();
				x++;
			}
		}

		return rv;
	}
	public LatLng getmLocation() {
		return mLocation;
	}
	public void setmLocation(LatLng mLocation) {
		this.mLocation = mLocation;
	}
	public Marker getMarker() {
		return marker;
	}
	public void setMarker(Marker marker) {
		this.marker = marker;
	}
	
}
