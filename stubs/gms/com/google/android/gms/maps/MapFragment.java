// Stand-in for Google Maps (not served by any registry here): a blank view in place of the map,
// and one GoogleMap that keeps the state the app sets. The options it was made with are kept in
// its arguments, so the fragment that Android restores after a turn starts the map the same way.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends Fragment {
    private GoogleMap map;

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putInt("mapType", options.mapType);
        if (options.camera != null) {
            args.putDouble("latitude", options.camera.target.latitude);
            args.putDouble("longitude", options.camera.target.longitude);
            args.putFloat("zoom", options.camera.zoom);
            args.putFloat("tilt", options.camera.tilt);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public GoogleMap getMap() {
        if (map == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            Bundle args = getArguments();
            if (args != null) {
                options.mapType(args.getInt("mapType"));
                if (args.containsKey("latitude")) {
                    options.camera(new CameraPosition.Builder()
                            .target(new LatLng(args.getDouble("latitude"), args.getDouble("longitude")))
                            .zoom(args.getFloat("zoom")).tilt(args.getFloat("tilt")).build());
                }
            }
            map = new GoogleMap(options);
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        return view;
    }
}
