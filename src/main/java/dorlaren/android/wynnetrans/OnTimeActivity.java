/*
 * Shows a charter's vehicles as live markers on a map and refreshes them about every 15 seconds.
 * onCreate checks for Play Services and reads the charter and camera settings from shared
 * preferences. It then either opens charter entry or attaches the map fragment and starts the
 * vehicle loader. A Timer hops to the UI thread to force that loader to reload, and onLoadFinished
 * passes the locations to setVehicles, which moves, hides or adds markers by vehicle id. Loader
 * errors go through a Handler to dialog fragments whose callbacks retry or leave for FinActivity.
 * onPause saves the camera and, like onStop, stops the timer; onResume restarts it.
 */
package dorlaren.android.wynnetrans;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dorlaren.android.wynnetrans.animation.LatLngInterpolator;
import dorlaren.android.wynnetrans.animation.MarkerAnimation;
import dorlaren.android.wynnetrans.animation.RotationInterpolator;
import dorlaren.android.wynnetrans.fragment.AuthenticationFailureFragment;
import dorlaren.android.wynnetrans.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.android.wynnetrans.loaders.AssetLocationAsyncLoader;
import dorlaren.android.wynnetrans.shared.AssetLocation;
import dorlaren.android.wynnetrans.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.wynnetrans.shared.MapDisplayVehicle;

/**
 * Acts as its own loader callback, as the listener for both failure dialogs and as the map's
 * marker click listener, so all of these callbacks arrive here on the UI thread.
 */
public class OnTimeActivity extends Activity implements LoaderManager.LoaderCallbacks<Object>,
        AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener,
        ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
        GoogleMap.OnMarkerClickListener {
	/**
	 * Null until a charter has been saved to preferences; onCreateLoader hands the current value
	 * to each new loader.
	 */
	private String charterName;
    public static final int MENU_LAST_ID = 7;

	/**
	 * Request code for CharterEntryActivity; onActivityResult saves the chosen charter only on
	 * RESULT_OK.
	 */
	static final int CHARTER_ENTRY_ACTIVITY = 22;
	/**
	 * Id used by the retry path; onCreateLoader builds the same loader type for this id as for
	 * VEHICLE_POSITION_DATA_LOADER.
	 */
	static final int ASSET_LOCATION_LOADER = 75;

	/**
	 * App key from resources, passed to charter entry and to each loader; onCreateLoader may
	 * replace it with a key from the loader args.
	 */
	private String key;
	
	private SharedPreferences mPrefs;
	
	/**
	 * Camera and map settings, loaded from preferences in onCreate, used by buildMainScreenLayout
	 * for a new fragment and written back from the live map in onPause.
	 */
	private int googleMapType;
	private double googleCenterLat;
	private String googleCenterLatString;
	private double googleCenterLon;
	private String googleCenterLonString;
	private float googleZoom;
	private float googleTilt;
	private boolean googleMyLocation;

	private GoogleMap map;
    /**
     * Set in onCreate when some installed activity resolves a navigation intent.
     */
    private boolean googleNavigationInstalled = false;
	
    /**
     * Null until onCreateOptionsMenu runs, and setRefreshing does nothing while it is null.
     */
    private MenuItem refreshMenuItem;

	/**
	 * Fallback map center, used when no center is stored and after switching to another charter.
	 */
	private static String defaultLatString = "35.124544";
	private static String defaultLonString = "-80.937408";
	/**
	 * Ids for the items onCreateOptionsMenu adds in code, matched in onOptionsItemSelected.
	 */
	private static final int MENU_SAMPLES = 2;
	private static final int MENU_TRAFFIC = 3;
	private static final int MENU_CHANGE_CHARTER = 4;
	private static final int MENU_HYBRID = 5;
	private static final int MENU_MY_LOCATION = 6;

    /**
     * Request code for showErrorDialog; onActivityResult treats it the same as the 99 passed in
     * onCreate.
     */
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 95;
    /**
     * Id of the loader that timerMethod forces to reload on each tick.
     */
    public static final int VEHICLE_POSITION_DATA_LOADER = 98;

    /**
     * A null timer means refreshing is stopped: onPause and onStop cancel and null it, and
     * onCreate, onResume and refreshVehicles make a new one.
     */
    private Timer myTimer;
    /**
     * Milliseconds of the last refresh start; 0 makes checkTimer schedule the next run after only
     * 100 ms.
     */
    private long lastTimerRun = 0;
    /**
     * Vehicles that have markers on the map; setVehicles matches new data to these entries by
     * vehicle id.
     */
    private List<MapDisplayVehicle> myVehicles = new ArrayList<MapDisplayVehicle>();
    private Map<String, GeoLocatedNameAndExternalSystemId> glnesMap = new HashMap<String, GeoLocatedNameAndExternalSystemId>();

    /**
     * Marker icons decoded in onCreate; they must be loaded before setMarkersOnMapDisplayVehicle
     * builds any marker.
     */
    public static Bitmap DIRECTION_UP;
    public static Bitmap DIRECTION_DOWN;

    // Message codes: 1 = authentication failure, 2 = server connection failure, 3 = rebuild layout
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each dialog is shown only if no fragment with its tag exists, so repeated failures
            // don't stack dialogs.
            if (msg.what == 1) {
                if (getFragmentManager().findFragmentByTag("authenticationFailureFragment") == null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    new AuthenticationFailureFragment().show(ft, "authenticationFailureFragment");
                }
            } else if (msg.what == 2) {
                if (getFragmentManager().findFragmentByTag("serverConnectionFailureFragment") == null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ServerConnectionFailureDialogFragment fragment = new ServerConnectionFailureDialogFragment();
                    // The data bundle, which onLoadFinished fills with the loader id, becomes the
                    // dialog's arguments.
                    fragment.setArguments(msg.getData());
                    fragment.show(ft, "serverConnectionFailureFragment");
                }
            } else if (msg.what == 3) {
                // The rebuild only attaches the map fragment if it is still missing, so after the
                // first load it changes nothing.
                rebuildScreenLayout();
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        int retVal = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (retVal != ConnectionResult.SUCCESS) {
			// When Play Services are unavailable, only the error dialog is shown, if the error is
			// one the user can resolve. No layout, preferences or timer are set up until the
			// activity is recreated once they are installed.
			Dialog adiag = GooglePlayServicesUtil.getErrorDialog(retVal, this, 99);
			// getErrorDialog gives null for an error the user cannot resolve; the activity then
			// stays empty.
			if (adiag != null) {
				adiag.show();
			}
        } else {

            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor("#397D02"), hsv);

            // Retrieve the shared preferences
            mPrefs = getSharedPreferences(getResources().getString(R.string.prefs_name), MODE_PRIVATE);

            // The layout must be set before the loading views are inflated into its holders below.
            setContentView(R.layout.activity_ontime);

            key = getResources().getString(R.string.app_key);

            // The coordinates only make the navigation URI well formed for the query; any activity
            // that resolves it with MATCH_DEFAULT_ONLY sets the flag.
            PackageManager pm = getPackageManager();
            // check if the device contains google navigation application
            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:ll=40.193117828,-85.387476220"));
            List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) { // intent available
                googleNavigationInstalled = true;
            }

            DIRECTION_UP = BitmapFactory.decodeResource(getResources(), R.drawable.direction_up);
            DIRECTION_DOWN = BitmapFactory.decodeResource(getResources(), R.drawable.direction_down);

            // A null result means no charter has been saved yet, which decides between charter
            // entry and the map below.
            charterName = mPrefs
                    .getString(getResources().getString(R.string.prefs_charter_name), null);

            googleMapType = mPrefs.getInt(getResources().getString(R.string.prefs_google_map_type),
                    GoogleMap.MAP_TYPE_NORMAL);
            googleCenterLatString = mPrefs.getString(getResources()
                    .getString(R.string.prefs_google_center_lat), defaultLatString);
            // The stored strings are written by onPause with Double.toString, so they parse back
            // here; a malformed string would throw NumberFormatException.
            googleCenterLat = Double.valueOf(googleCenterLatString);
            googleCenterLonString = mPrefs.getString(getResources()
                    .getString(R.string.prefs_google_center_lon), defaultLonString);
            googleCenterLon = Double.valueOf(googleCenterLonString);
            // Defaults of zoom 10 and tilt 0 match the values onActivityResult restores after a
            // charter change.
            googleZoom = mPrefs.getFloat(
                    getResources().getString(R.string.prefs_google_zoom_level), 10);
            googleTilt = mPrefs.getFloat(getResources().getString(R.string.prefs_google_tilt), 0f);
            googleMyLocation = mPrefs.getBoolean(
                    getResources().getString(R.string.prefs_google_my_location), false);

            // If no charter name found in shared preferences, throw up charter
            // entry screen else display map
            if (charterName == null) {
                // No loader starts on this path; onActivityResult starts it once a charter is
                // chosen.
                Intent myIntent = new Intent(this, CharterEntryActivity.class);
                myIntent.putExtra("key", key);
                startActivityForResult(myIntent, CHARTER_ENTRY_ACTIVITY);
            } else {
                // The map fragment is attached first, then a loading view that onLoadFinished or
                // setVehicles clears once data arrives.
                buildMainScreenLayout();

                // Loader to retrieve vehicle data
                LayoutInflater.from(this).inflate(R.layout.loading,
                        (ViewGroup) findViewById(R.id.loadingHolder), true);
                Bundle args = new Bundle();
                args.putString("charterName", charterName);
                args.putString("key", key);
                // onCreateLoader reads the key and charterName fields for this id rather than
                // these args; initLoader reuses an existing loader with this id.
                getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, args, this);
            }

            // The timer also starts while charter entry is open; until the loader exists, each
            // tick only reschedules itself.
            if (myTimer == null) {
                myTimer = new Timer();
                checkTimer();
            }

            getLayoutInflater().inflate(R.layout.loading,
                    (ViewGroup) findViewById(R.id.loadingHolderFragment), true);
        }
	}

	/**
	 * Blend {@code blend} with {@code base} using the 'Color burn' blend mode.
	 * <p>
	 * {@code blend} is the blend color channel, {@code base} is the base
	 * color channel. Returns the blended color channel.
	 */
	private int channelBlendColorBurn(int base, int blend) {
		// Color burn per channel: base 128 and blend 128 give 255 - (127 << 8) / 128 = 255 - 254 =
		// 1. A blend of 0 returns 0, and Math.max keeps the result from going below 0.
		return blend == 0 ? blend : Math.max(0, (255 - ((255 - base) << 8) / blend));
	}

	private int channelBlendAlphaF(int base, int blend, float F) {
		// The burned value is then mixed back with the original channel by fraction F.
		return channelBlendAlpha(channelBlendColorBurn(base, blend), base, F);
	}

	/**
	 * Blends {@code F} percent of {@code blend} with
	 * (100-{@code F}) percent of {@code base}
	 * 
	 * <p>
	 * {@code blend} is the blend color channel, {@code base} is the base color
	 * channel. Returns the blended color channel.
	 */
	private int channelBlendAlpha(int blend, int base, float F) {
		// Linear mix: blend 1, base 128 and F 0.5 give 0.5 + 64 = 64.5, truncated to 64.
		return (int) ((blend * F) + (base * (1 - F)));
	}

	/**
	 * Blend {@code base} bitmap with {@code color} color.
	 * 
	 * Returns a bitmap equal to base, except the RGB values have been blended
	 * with {@code color}
	 */
	private Bitmap alterBitmap(Bitmap base, int color) {
		int h = base.getHeight();
		int w = base.getWidth();

		int bred = Color.red(color);
		int bgrn = Color.green(color);
		int bblu = Color.blue(color);
		// Composite factor (0-1)
		float F = (float) (Color.alpha(color) / 255.0);

		int pixels = w * h;
		int[] orig = new int[pixels];
		int[] data = new int[pixels];

		// Pixels are read row by row with stride w, so y * w + x below indexes the same pixel in
		// both arrays.
		base.getPixels(orig, 0, w, 0, 0, w, h);

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int r = Color.red(orig[i]);
				int g = Color.green(orig[i]);
				int b = Color.blue(orig[i]);

				// Each pixel keeps its own alpha; only its red, green and blue are blended.
				data[i] = Color.argb(
						Color.alpha(orig[i]),
						channelBlendAlphaF(r, bred, F),
						channelBlendAlphaF(g, bgrn, F),
						channelBlendAlphaF(b, bblu, F));
			}
		}
		// The result is a new bitmap; base itself is not modified.
		return Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attributes) {
		return super.onCreateView(parent, name, context, attributes);
	}

	private GoogleMap getMap() {
		// The map is looked up lazily by the fragment tag and cached; until the fragment is
		// attached this returns null.
		if (map == null) {
			MapFragment fragment = (MapFragment) getFragmentManager().findFragmentByTag(
					"MapFragment");
			if (fragment != null) {
				map = fragment.getMap();
				// Location and UI settings are applied once, when the map is first cached; menu
				// changes update them on the cached map later.
				map.setMyLocationEnabled(googleMyLocation);
				UiSettings uiGMap = map.getUiSettings();
				uiGMap.setZoomControlsEnabled(true);
				uiGMap.setCompassEnabled(true);
				uiGMap.setMyLocationButtonEnabled(googleMyLocation);
	        	map.setOnMarkerClickListener(this);
			}
		}
		return map;
	}

    private void buildMainScreenLayout() {
		// Create and attach fragment for Google Map objects unless already done
		MapFragment mapFragment = (MapFragment) this.getFragmentManager().findFragmentByTag(
				"MapFragment");
		// Attaches the fragment only once, because the tag lookup finds it on later calls.
		if (mapFragment == null) {
			// A map type of -1 builds a plain fragment without the stored camera; the preference
			// default is MAP_TYPE_NORMAL.
			if (googleMapType != -1) {
				CameraPosition gmapCameraPosition = new CameraPosition.Builder()
						.target(new LatLng(googleCenterLat, googleCenterLon)).zoom(googleZoom)
						.tilt(googleTilt).build();
				GoogleMapOptions mo = new GoogleMapOptions();
				mo.camera(gmapCameraPosition);
				mo.mapType(googleMapType);
				mapFragment = MapFragment.newInstance(mo);
			} else {
				mapFragment = new MapFragment();
			}

			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			// The tag is what getMap and this method look up; commit is asynchronous, so the
			// fragment is found only after the transaction runs.
			ft.replace(R.id.fragmentHolder, mapFragment, "MapFragment");
			ft.commit();

		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case CHARTER_ENTRY_ACTIVITY:
				if (resultCode == Activity.RESULT_OK) {
					
					SharedPreferences prefs = getSharedPreferences(
							getResources().getString(R.string.prefs_name), MODE_PRIVATE);
					
					SharedPreferences.Editor editor = prefs.edit();
                    // The empty default tells a first charter choice apart from a change of
                    // charter.
                    String oldCharterName = prefs.getString(
                            getResources().getString(R.string.prefs_charter_name), "");

					String newCharterName = data.getStringExtra(getResources().getString(
							R.string.charter_name));
					editor.putString(getResources().getString(R.string.prefs_charter_name),
							newCharterName);
					charterName = newCharterName;
                    buildMainScreenLayout();

                    // If changed to different charter, zoom to default center
                    if (oldCharterName.isEmpty()) {
                        editor.commit();
                    } else {
                        removeVehicles();
                        editor.remove(getResources().getString(R.string.prefs_google_center_lat));
                        editor.remove(getResources().getString(R.string.prefs_google_center_lon));
                        googleCenterLatString = defaultLatString;
                        googleCenterLat = Double.valueOf(googleCenterLatString);
                        googleCenterLonString = defaultLonString;
                        googleCenterLon = Double.valueOf(googleCenterLonString);
                        editor.remove(getResources().getString(R.string.prefs_google_zoom_level));
                        editor.remove(getResources().getString(R.string.prefs_google_tilt));
                        editor.commit();
                        googleZoom = 10;
                        googleTilt = 0;
                        // Destroying a loader that has delivered data calls onLoaderReset, which
                        // runs removeVehicles again on the now empty list.
                        getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
                    }
                    // initLoader returns any existing loader with this id unchanged; only a
                    // destroyed or never-built one is created again from the current charterName.
                    getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null, this);
				} else {
                    String oldCharterName = mPrefs.getString(
                            getResources().getString(R.string.prefs_charter_name), "");
                    // Cancelling without a saved charter leaves for FinActivity; with one, the
                    // current map stays.
                    if (oldCharterName.isEmpty()) {
						Intent myIntent = new Intent(this, FinActivity.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(myIntent);
						finish();
					}
				}
				break;

            // 99 is the request code from onCreate's dialog. RESULT_CANCELED finishes, and a null
            // mPrefs shows that onCreate returned early. Returning here skips super.
            case 99:
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (mPrefs == null) {
                    // onCreate set nothing up without Play Services; run it again now
                    recreate();
                }
                return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ontime_menu, menu);
		// Add Menu items programmatically
		menu.add(0, MENU_CHANGE_CHARTER, 0, R.string.change_charter).setIcon(
				android.R.drawable.ic_menu_preferences);

		// Traffic is not stored, so it starts unchecked; hybrid and my location show their stored
		// state.
		MenuItem itemTraffic = menu.add(0, MENU_TRAFFIC, 0, "Traffic");
		itemTraffic.setCheckable(true);

		MenuItem itemHybrid = menu.add(0, MENU_HYBRID, 0, "Hybrid");
		itemHybrid.setCheckable(true);
		if (googleMapType == GoogleMap.MAP_TYPE_HYBRID) {
			itemHybrid.setChecked(true);
		}

		MenuItem itemMyLocation = menu.add(0, MENU_MY_LOCATION, 0, "My Location");
		itemMyLocation.setCheckable(true);
		itemMyLocation.setChecked(googleMyLocation);

        // The refresh item comes from the inflated menu resource and is kept for setRefreshing.
        refreshMenuItem = menu.findItem(R.id.menu_refresh);

        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle clicking the specific items in the menu
		switch (item.getItemId()) {
            case MENU_CHANGE_CHARTER:
                Intent myIntent = new Intent(this, CharterEntryActivity.class);
                myIntent.putExtra("key", key);
                startActivityForResult(myIntent, CHARTER_ENTRY_ACTIVITY);
                return true;

            case MENU_TRAFFIC:
                // Checkable items do not toggle themselves, so each case flips the check mark and
                // the map setting together.
                if (item.isChecked()) {
                    item.setChecked(false);
                    getMap().setTrafficEnabled(false);
                } else {
                    item.setChecked(true);
                    getMap().setTrafficEnabled(true);
                }
                return true;

            case MENU_HYBRID:
                SharedPreferences.Editor editor = mPrefs.edit();
                // The choice is saved at once, so a later onCreate restores it.
                if (item.isChecked()) {
                    googleMapType = GoogleMap.MAP_TYPE_NORMAL;
                    item.setChecked(false);
                } else {
                    googleMapType = GoogleMap.MAP_TYPE_HYBRID;
                    item.setChecked(true);
                }
                getMap().setMapType(googleMapType);
                editor.putInt(getResources().getString(R.string.prefs_google_map_type),
                        googleMapType);
                editor.commit();
                return true;

            case MENU_MY_LOCATION:
                SharedPreferences.Editor editor2 = mPrefs.edit();
                // The new value is the opposite of the current check, applied to both the location
                // layer and its button, then saved.
                googleMyLocation = !item.isChecked();
                item.setChecked(googleMyLocation);
                getMap().setMyLocationEnabled(googleMyLocation);
                getMap().getUiSettings().setMyLocationButtonEnabled(googleMyLocation);
                editor2.putBoolean(getResources().getString(R.string.prefs_google_my_location),
                        googleMyLocation);
                editor2.commit();
                return true;

            case R.id.menu_refresh:
                // Restarts the timer so that a refresh runs almost at once.
                refreshVehicles();
                return true;

            default:
                return false;
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		Loader<Object> retval = null;
		switch (id) {
			case ASSET_LOCATION_LOADER:
				// Only this id takes a key from args, as the retry callback supplies; any other id
				// returns null.
				if (args != null) {
                    key = args.getString("key");
                }
                retval = new AssetLocationAsyncLoader(this, key, charterName);
    			break;

			case VEHICLE_POSITION_DATA_LOADER:
                retval = new AssetLocationAsyncLoader(this, key, charterName);
                break;
            }

		return retval;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// Remove loading screen
        ViewGroup loadingHolder = (ViewGroup) findViewById(R.id.loadingHolder);
		if (loadingHolder != null) {
			loadingHolder.removeAllViews();
		}
		
		if (loader instanceof AssetLocationAsyncLoader) {
			AssetLocationAsyncLoader loc_loader = (AssetLocationAsyncLoader) loader;
			// No error means success. A null result sends the user back to charter entry. A fatal
			// error rethrows and crashes, an authorization error shows the OK dialog, and anything
			// else shows the retry dialog.
			if (loc_loader.getError() == null) {
				// If data not null, process, then run launch main screen
				if (data != null) {
					// The vehicles come from the loader's own accessor, not from data.
					setVehicles(loc_loader.getmVehicles());
                    // Fragment transactions cannot be committed from inside onLoadFinished, so the
                    // rebuild and the dialogs are posted to the handler and run after this
                    // returns.
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);

				} else {
                    Intent myIntent = new Intent(this, CharterEntryActivity.class);
                    myIntent.putExtra("key", key);
                    startActivityForResult(myIntent, CHARTER_ENTRY_ACTIVITY);
				}

			} else if (loc_loader.hasFatalException()) {
				throw new RuntimeException(loc_loader.getError());

			} else if (loc_loader.hasAuthorizationException()) {
				handler.sendEmptyMessage(1);

			} else {
				Bundle bundle = new Bundle();
				// The dialog carries ASSET_LOCATION_LOADER, so a retry restarts that id, not the
				// timer's loader.
				bundle.putInt("loader", ASSET_LOCATION_LOADER);
				Message msg = new Message();
				msg.what = 2;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
            // Stops the refresh spinner for every outcome that does not throw.
            setRefreshing(false);
        }
	}

    private void rebuildScreenLayout() {
        buildMainScreenLayout();
    }

    @Override
	public void onLoaderReset(Loader<Object> loader) {
        // The loader's data goes away, and so do the vehicles shown from it.
        if (loader instanceof AssetLocationAsyncLoader) {
            // Clears the markers from the map and empties the vehicle list.
            removeVehicles();
        }
	}

	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle loaderArgs) {
		// Loader to retrieve later vehicle locations
		LayoutInflater.from(this).inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
		loaderArgs.putString("key", key);
		// restartLoader drops any earlier loader with this id and builds a new one from
		// loaderArgs, whose key onCreateLoader copies into the field.
		getLoaderManager().restartLoader(ASSET_LOCATION_LOADER, loaderArgs, OnTimeActivity.this);
	}

	@Override
	public void onAuthenticationFailureOKSelected() {
		// CLEAR_TOP clears the activities above FinActivity if it is already in the back stack;
		// the same exit serves both dialogs.
		Intent myIntent = new Intent(this, FinActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
        finish();
	}

	@Override
	public void onServerConnectionFailureCancelSelected(int loaderId) {
		Intent myIntent = new Intent(this, FinActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		finish();
	}

	public Map<String, GeoLocatedNameAndExternalSystemId> getGlnesMap() {
		return glnesMap;
	}

    public void refreshVehicles() {
        // A cancelled Timer cannot schedule again, so a new one is made; lastTimerRun 0 makes
        // checkTimer fire after 100 ms.
        if (myTimer != null) {
            myTimer.cancel();
        }
        if (myTimer != null) {
            myTimer.purge();
        }
        myTimer = new Timer();
        lastTimerRun = 0;
        checkTimer();
    }

    /**
     * Schedules the next refresh so that runs are about 15 seconds apart.
     */
    private void checkTimer() {
        // Keeps runs about 15 s apart. If the last run was 10 s ago, the delay is 15000 - 10000 =
        // 5000 ms; if it was 14.8 s ago, the computed 200 ms is raised to 500. The task runs on
        // the timer thread, so it posts timerMethod to the UI thread. myTimer must not be
        // cancelled, or schedule throws IllegalStateException.
        long now = System.currentTimeMillis();
        long DELAY = 15000;
        if (now - lastTimerRun > DELAY) {
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerMethod();
                        }
                    });
                }
            }, 100);
        } else {
            long time = DELAY - (now - lastTimerRun);
            if (time < 500) {
                time = 500;
            }
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerMethod();
                        }
                    });
                }
            }, time);
        }
    }

    private void timerMethod() {
        // A task already posted when onPause or onStop nulled the timer does nothing, and so no
        // new run is scheduled.
        if (myTimer != null) {
            // Setting this before checkTimer makes the next delay close to the full 15000 ms.
            lastTimerRun = new Date().getTime();

            setRefreshing(true);

            // Loader to retrieve later vehicle locations
            Loader loader = getLoaderManager().getLoader(VEHICLE_POSITION_DATA_LOADER);
            if (loader != null) {
                loader.forceLoad();
            }

            checkTimer();
        }
    }

    private void setRefreshing(boolean isRefreshing) {
        if (refreshMenuItem == null) {
            return;
        }
        // While refreshing, a progress layout replaces the refresh item's icon; null restores the
        // icon.
        if (isRefreshing) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View iv = inflater.inflate(R.layout.actionbar_refresh_progress, null);
            refreshMenuItem.setActionView(iv);
        } else {
            refreshMenuItem.setActionView(null);
        }
    }

    private void removeVehicles() {
        if (myVehicles != null) {
            // Each vehicle owns three map markers, and all of them are removed before the list is
            // replaced.
            for (MapDisplayVehicle mdv : myVehicles) {
                mdv.getDownMarker().remove();
                mdv.getUpMarker().remove();
                mdv.getVehicleLabel().remove();
            }
            myVehicles = new ArrayList<MapDisplayVehicle>();
        }
    }

    /**
     * Matches incoming locations to shown vehicles by asset id. Matched ones are updated, and
     * animated if their position or course changed. New ones get markers, and shown ones missing
     * from this batch are hidden rather than removed.
     */
    public synchronized void setVehicles(AssetLocation[] assetLocationData) {
        List<MapDisplayVehicle> allNewVehicles = new ArrayList<MapDisplayVehicle>();
        // Holds one flag per existing vehicle, in the same order, and starts false, so a vehicle
        // is hidden unless this batch mentions it.
        List<Boolean> visibleVehicles = new ArrayList<Boolean>(myVehicles.size());
        // Set all visible markers to invisible
        for (int i = 0; i < myVehicles.size(); i++) {
            visibleVehicles.add(false);
        }

        // Remove any loading screen that may be present
        ViewGroup loadingHolder = (ViewGroup) findViewById(R.id.loadingHolder);
        if (loadingHolder != null) {
            loadingHolder.removeAllViews();
        }

        for (AssetLocation al : assetLocationData) {
            boolean foundCurrentVehicleInList = false;
            int counter = 0;
            Iterator<MapDisplayVehicle> mdvIterator = myVehicles.iterator();
            while (mdvIterator.hasNext() && !foundCurrentVehicleInList) {
                MapDisplayVehicle currentMDV = mdvIterator.next();
                if (currentMDV.getVehicleId().equals(al.getAssetId())) {
                    foundCurrentVehicleInList = true;
                    // counter is still the index of the matching vehicle here, because it is
                    // incremented after this check.
                    visibleVehicles.set(counter, true);

                    // Update properties of existing vehicle
                    currentMDV.setCharterName(al.getCharterId());
                    // Only a change in latitude, longitude or course starts the marker animations,
                    // plus an 8-second camera pan to the new position.
                    if (al.getLat().doubleValue() != currentMDV.getLat()
                            || al.getLon().doubleValue() != currentMDV.getLon()
                            || al.getCourse().intValue() != currentMDV.getCourse()) {
                        LatLng latLng = new LatLng(al.getLat(), al.getLon());
                        MarkerAnimation.animateMarkerToHC(currentMDV, latLng,
                                new LatLngInterpolator.Spherical(), al.getCourse().intValue(),
                                new RotationInterpolator.CourseLinear());
                        MarkerAnimation.animateMarkerToHC(currentMDV.getVehicleLabel(), latLng,
                                new LatLngInterpolator.Spherical());
                        getMap().animateCamera(CameraUpdateFactory.newLatLng(latLng), 8000, null);
                    }
                    currentMDV.setCourse(al.getCourse().intValue());
                    currentMDV.setDriverName(al.getDriverName());
                    currentMDV.setLat(al.getLat());
                    currentMDV.setLon(al.getLon());
                    currentMDV.setSpeed(al.getSpeed());
                    // The time is refreshed for every matched vehicle, moved or not; onResume uses
                    // it to spot stale data.
                    currentMDV.setLocTime(System.currentTimeMillis());

                }
                counter++;
            }
            // New vehicles go to a separate list and are appended after the hide pass, so the
            // flags still line up with myVehicles by index.
            if (!foundCurrentVehicleInList) {
                // Add vehicle to list of new vehicles
                MapDisplayVehicle currentMDV = new MapDisplayVehicle();
                currentMDV.setVehicleId(al.getAssetId());
                currentMDV.setAssetName(al.getShortName());
                currentMDV.setCourse(al.getCourse().intValue());
                currentMDV.setDriverName(al.getDriverName());
                currentMDV.setLat(al.getLat());
                currentMDV.setLon(al.getLon());
                currentMDV.setLocTime(System.currentTimeMillis());
                currentMDV.setCharterName(al.getCharterId());

                // Markers are built from the id, names, position and course already set above.
                setMarkersOnMapDisplayVehicle(currentMDV);

                currentMDV.setSpeed(al.getSpeed());
                allNewVehicles.add(currentMDV);
            }
        }
        // Turn off vehicles not in assetLocationData
        Iterator<MapDisplayVehicle> iter = myVehicles.iterator();
        // Only the marker for the vehicle's current direction is toggled: course 200 uses the down
        // marker, course 90 the up marker. The label follows the flag.
        for (boolean show : visibleVehicles) {
            MapDisplayVehicle mdv = iter.next();
            Marker currentMarker = mdv.getUpMarker();
            if (mdv.getCourse() > 180) {
                currentMarker = mdv.getDownMarker();
            }
            if (show != currentMarker.isVisible()) {
                currentMarker.setVisible(show);
            }
            mdv.getVehicleLabel().setVisible(show);
        }

        // Add newly encountered vehicles
        myVehicles.addAll(allNewVehicles);
    }

    /**
     * Creates a flat, centered direction-down and direction-up marker and an upright label marker
     * at the vehicle's position, and zooms the camera to it.
     */
    private void setMarkersOnMapDisplayVehicle(MapDisplayVehicle mdv) {
        // Custom Marker
        LatLng latLng = new LatLng(mdv.getLat(), mdv.getLon());
        MarkerOptions opts = new MarkerOptions();
        opts.icon(BitmapDescriptorFactory.fromBitmap(DIRECTION_DOWN));
        // The down icon is rotated by course - 180, so a course of 270 draws it turned 90 degrees.
        // It is visible only for courses above 180; the up marker shows for 180 and below.
        opts.rotation(mdv.getCourse() - 180f);
        opts.anchor(0.5f, 0.5f);
        opts.position(latLng);
        opts.visible(mdv.getCourse() > 180f);
        opts.flat(true);
        mdv.setDownMarker(getMap().addMarker(opts));
        mdv.getDownMarker().showInfoWindow();
        opts = new MarkerOptions();
        opts.icon(BitmapDescriptorFactory.fromBitmap(DIRECTION_UP));
        // The up icon is rotated by the course itself, so course 90 turns it 90 degrees.
        opts.rotation(mdv.getCourse());
        opts.anchor(0.5f, 0.5f);
        opts.position(latLng);
        opts.visible(mdv.getCourse() <= 180f);
        opts.flat(true);
        mdv.setUpMarker(getMap().addMarker(opts));

        // Each new vehicle moves the camera to zoom 15 on its position.
        getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        // Set vehicle name, driver name marker
        MarkerOptions labelOpts = new MarkerOptions();
        labelOpts.icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(
                mdv.getAssetName(), mdv.getDriverName() == null ? "No active driver" : mdv
                .getDriverName())));
        // Anchoring at the bottom-right corner puts the label's lower-right corner on the vehicle.
        // Because the label is not flat, it stays upright when the map rotates or tilts.
        labelOpts.anchor(1f, 1f);
        labelOpts.position(latLng);
        labelOpts.flat(false);
        labelOpts.visible(true);
        mdv.setVehicleLabel(getMap()
                .addMarker(labelOpts));
    }

    void showErrorDialog(int code) {
        // The request code brings the dialog's result back to onActivityResult.
        GooglePlayServicesUtil.getErrorDialog(code, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Returns false in both failure cases; a recoverable error shows the dialog, and any
            // other error finishes the activity.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

	@Override
	public void onResume() {
        if (checkPlayServices()) {
            if (myVehicles != null) {
                // Finds the newest update time and stays at Long.MIN_VALUE if there are no
                // vehicles or none has a time.
                long newestDate = Long.MIN_VALUE;
                for (MapDisplayVehicle v : myVehicles) {
                    if (v.getLocTime() != null && v.getLocTime() > newestDate) {
                        newestDate = v.getLocTime();
                    }
                }
                if (newestDate > Long.MIN_VALUE) {
                    // If the newest update is 6 minutes old (360000 ms > 300000), every vehicle is
                    // removed.
                    if (System.currentTimeMillis() - newestDate > 300000) {
                        removeVehicles();
                    }
                }
            }

            // onPause nulls the timer, so it is recreated on each resume. After onCreate it
            // already exists, so no second one is made.
            if (myTimer == null) {
                myTimer = new Timer();
                checkTimer();
            }
        }

		super.onResume();
	}

	@Override
    public void onStop() {
        // Stops any refresh still running when onPause did not already null the timer.
        if (myTimer != null) {
            myTimer.cancel();
        }
        if (myTimer != null) {
            myTimer.purge();
        }
        myTimer = null;
        super.onStop();
    }

	@Override
	public void onPause() {
		// Store current map settings
		
        if (mPrefs != null) {
            // The camera is saved only once a charter is stored and the map exists, so the first
            // charter entry saves nothing.
            if (!mPrefs.getString(getResources().getString(R.string.prefs_charter_name), "").isEmpty()) {
				
	            if (getMap() != null) {
	    			SharedPreferences.Editor editor = mPrefs.edit();
	    			// The map type is read from the live map, which already reflects the hybrid
	    			// menu choice.
	    			editor.putInt(getResources().getString(R.string.prefs_google_map_type),
	    					getMap().getMapType());
	    			editor.putString(
	    					getResources().getString(R.string.prefs_google_center_lat),
	    					Double.toString(getMap().getCameraPosition().target.latitude));
	    			editor.putString(
	    					getResources().getString(R.string.prefs_google_center_lon),
	    					Double.toString(getMap().getCameraPosition().target.longitude));
	    			editor.putFloat(getResources().getString(R.string.prefs_google_zoom_level),
	    					getMap().getCameraPosition().zoom);
	    			editor.putFloat(getResources().getString(R.string.prefs_google_tilt),
	    					getMap().getCameraPosition().tilt);
	    			editor.commit();
                }
            }
        }
        // Stops refreshing while paused; onResume starts a new timer.
        if (myTimer != null) {
            myTimer.cancel();
        }
        if (myTimer != null) {
            myTimer.purge();
        }
        myTimer = null;

        super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Store values
		savedInstanceState.putBoolean("saved", true);
		// onCreate reads charterName from preferences, not from this bundle.
		savedInstanceState.putString("charterName", charterName);
	}

	public Bitmap textAsBitmap(String text, String text2) {

	    Paint paint = new Paint();
	    // Draws two lines of yellow 50-px text, the second on the baseline and the first 50 px
	    // above it, over a black box with a 5-px blue border.
	    paint.setTextSize(50);

	    paint.setTextAlign(Paint.Align.LEFT);
	    
	    // With an ascent of -A, the baseline sits at A + 55, leaving room above for the first
	    // line.
	    float baseline = (int) (-paint.ascent() + 55); // ascent() is negative
	    // Width is that of the wider line plus 10, which leaves 5 px on each side for the text
	    // drawn at x = 5.
	    float width = paint.measureText(text) < paint.measureText(text2) ? paint.measureText(text2) : paint.measureText(text);
	    int imageWidth = (int) (width + 10); // round
	    // Height adds 100 px below the box; with the label anchored at its bottom-right corner,
	    // the visible box ends above the vehicle.
	    int imageHeight = (int) (baseline + paint.descent() + 100);
	    Bitmap image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(image);

	    RectF rect = new RectF(0,0, imageWidth, baseline + paint.descent() );
	    paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // A corner radius of 0 draws a plain rectangle: first the black fill, then the blue
        // outline over it.
        canvas.drawRoundRect(rect, 0, 0, paint);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        canvas.drawRoundRect(rect, 0, 0, paint);
        
	    paint.setStyle(Paint.Style.FILL);
	    paint.setTextSize(50);
	    paint.setColor(Color.YELLOW);
	    paint.setTextAlign(Paint.Align.LEFT);
	    canvas.drawText(text, 5, baseline - 50, paint);
	    canvas.drawText(text2, 5, baseline , paint);

	    return image;
	}

	/**
	 * Show marker window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
	    // Returning false leaves the click to the map's default handling, which centers the camera
	    // on the marker and opens its info window.
	    return false;
	}

}
