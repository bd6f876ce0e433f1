// Stand-in for Google Maps (not served by any registry here): a marker keeps what the app sets on
// it, and remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final BitmapDescriptor icon;
    private final boolean flat;
    private LatLng position;
    private float rotation;
    private boolean visible;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        icon = options.icon;
        flat = options.flat;
        position = options.position;
        rotation = options.rotation;
        visible = options.visible;
    }

    public void remove() {
        map.remove(this);
    }

    /** Markers here carry no title, so there is no info window to show. */
    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFlat() {
        return flat;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
