package dorlaren.android.wynnetrans.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.wynnetrans.data.AssetData;
import dorlaren.android.wynnetrans.remote.HTTPForbiddenAccessException;
import dorlaren.android.wynnetrans.shared.AssetLocation;

/**
 * Loads asset locations for one key and charter and caches the last result, so a restarted loader
 * can deliver it without fetching again.
 */
public class AssetLocationAsyncLoader extends ExceptionHandlingAsyncLoader {

    private AssetLocation[] mVehicles;
    private Throwable error = null;
    private String key;
    private String charter;
    private long startTime;
    
    
	 /**
     * This loader fetches asset locations on a worker thread 
     * and returns the results as an AssetLocation[].  
     *
     * 
     * @param context of the activity
     */
    public AssetLocationAsyncLoader(Context context, String key, String charter) {
        super(context);
        this.key = key;
        this.charter = charter;
    }
    
	
	public AssetLocation[] getmVehicles() {
		return mVehicles;
	}
	
	public void setmVehicles(AssetLocation[] mVehicles) {
		this.mVehicles = mVehicles;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCharter() {
		return charter;
	}

	public void setCharter(String charter) {
		this.charter = charter;
	}

	/* Runs on a worker thread */
	@Override
	public AssetLocation[] loadInBackground() {
		// On any failure this empty array is returned and the exception kept in error. Callers
		// must check getError to tell a failure from an empty result.
		AssetLocation[] data = new AssetLocation[0];
		// Milliseconds since the epoch when this load began, overwritten on every load.
		startTime = new Date().getTime();
		error = null;
		
		try {
			data = AssetData.getAssetLocations(key, charter);
		} catch (Exception e) {
			// The error is cleared at the start of each load, so it reports this load only.
			error = e;
		}
        return data;
	}

	/**
	 * Called when there is new data to deliver to the client. The
	 * super class will take care of delivering it; the implementation
	 * here just adds a little more logic.
	 */
	@Override
	public void deliverResult(Object data) {
		if (isReset()) {
			// An async query came in while the loader is stopped.  We
			// don't need the result.
			onReleaseResources(data);
			return;
		}
		AssetLocation[] oldVehicles = mVehicles;
		// The delivered result must be an AssetLocation[], or this cast throws.
		mVehicles = (AssetLocation[])data;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(data);
		}
		
		// At this point we can release the resources associated with
		// 'oldVehicles' if needed; it is no longer needed since we are about
		// to replace the variable.
		if (oldVehicles != null && oldVehicles != data) {
			onReleaseResources(oldVehicles);
		}
	}
	
	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (mVehicles != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mVehicles);
		}
		
		if (takeContentChanged() || mVehicles == null ) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
	
	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(Object data) {
		super.onCanceled(data);
		
		// At this point we can release the resources associated with 'data'
		// if needed.
		onReleaseResources(data);
	}
	
	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		onStopLoading();
		
		// At this point we can release the resources associated with 'mVehicles'
		// if needed.
		if (mVehicles != null) {
			onReleaseResources(mVehicles);
			mVehicles = null;
		}
	}

	/**
	 * Helper function to take care of releasing resources associated
	 * with an actively loaded data set.
	 */
	protected void onReleaseResources(Object data) {
		// For a plain array there is nothing to do.  For something
		// like a Cursor, we would close it here.
	}

	/**
	 * These overrides read this class's own error field, the one loadInBackground sets, not the
	 * base class's field.
	 */
	@Override
	public boolean hasFatalException() {
		// Only a JSONException counts as fatal; any other exception does not.
		return (error != null && error instanceof JSONException);
	}

	@Override
	public boolean hasAuthorizationException() {
		return (error != null && error instanceof HTTPForbiddenAccessException);
	}

	@Override
	public Throwable getError() {
		return error;
	}

	@Override
	public void setError(Throwable error) {
		this.error = error;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	

}
