/*
 * Holds one vehicle's position, speed, course, identifying names and route sets, plus the map
 * objects drawn for it: a LatLng, up and down markers, a label marker and a screen point. Identity
 * rests on vehicleId alone: equals and hashCode use only that id. So two snapshots of the same
 * vehicle at different positions are equal, and in a HashSet a later snapshot matches an earlier
 * one. All other fields are plain mutable state with no checks in their setters.
 */
package dorlaren.android.wynnetrans.shared;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashSet;
import java.util.Set;

public class MapDisplayVehicle  {
	private Point screenCoords;
	private double lat;
	private double lon;
	private double speed;
	private float course;
	/**
	 * The id is a boxed Long and stays null until setVehicleId is called; equals and hashCode
	 * throw NullPointerException while it is null.
	 */
	private Long vehicleId;
	private String assetName;
	private String driverName;
	private String charterName;
	/**
	 * Both route sets start empty rather than null, so callers can add to them without a setter
	 * call.
	 */
	private Set<Integer> routes = new HashSet<Integer>();
	private Set<Integer> activeRoutes = new HashSet<Integer>();
	private LatLng mLocation;
	private Marker upMarker;
	private Marker downMarker;
	/**
	 * Kept boxed, so an unknown location time can be null rather than 0.
	 */
	private Long locTime;
	private Marker vehicleLabel;
	
	public Point getScreenCoords() {
		return screenCoords;
	}
	public void setScreenCoords(Point screenCoords) {
		this.screenCoords = screenCoords;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	public float getCourse() {
		return course;
	}
	public void setCourse(float course) {
		this.course = course;
	}
	public Long getVehicleId() {
		return vehicleId;
	}
	public void setVehicleId(Long vehicleId) {
		this.vehicleId = vehicleId;
	}
	public String getAssetName() {
		return assetName;
	}
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean rv = false;
		if (o instanceof MapDisplayVehicle) {
			// Long.equals compares by value, e.g. two separate Long objects holding 500 are equal;
			// a null id on the other vehicle throws NullPointerException.
			rv = ((MapDisplayVehicle) o).getVehicleId().equals(this.getVehicleId());
		}
		return rv;
	}
	@Override
	public int hashCode() {
		// Long.hashCode of a small id is the id itself, e.g. 42 hashes to 42, matching equals.
		return getVehicleId().hashCode();
	}
	
	public LatLng getmLocation() {
		return mLocation;
	}
	public void setmLocation(LatLng mLocation) {
		this.mLocation = mLocation;
	}
	public Marker getUpMarker() {
		return upMarker;
	}
	public void setUpMarker(Marker upMarker) {
		this.upMarker = upMarker;
	}
	
	public Marker getDownMarker() {
		return downMarker;
	}
	public void setDownMarker(Marker downMarker) {
		this.downMarker = downMarker;
	}
	public Long getLocTime() {
		return locTime;
	}
	public void setLocTime(Long locTime) {
		this.locTime = locTime;
	}
	public String getCharterName() {
		return charterName;
	}
	public void setCharterName(String charterName) {
		this.charterName = charterName;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public Marker getVehicleLabel() {
		return vehicleLabel;
	}
	public void setVehicleLabel(Marker vehicleLabel) {
		this.vehicleLabel = vehicleLabel;
	}
	
	
}
