/*
 * Gives AsyncTaskLoader subclasses a place to keep the last load error and classifies it: a
 * JSONException counts as fatal and an HTTPForbiddenAccessException as an authorization failure.
 * Any other type, or null, makes both checks false.
 */
package dorlaren.android.wynnetrans.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import org.json.JSONException;

import dorlaren.android.wynnetrans.remote.HTTPForbiddenAccessException;

/**
 * A Loader base class that keeps the error raised while loading.
 */
public abstract class ExceptionHandlingAsyncLoader extends AsyncTaskLoader<Object> {

    private Throwable error = null;
    
    public ExceptionHandlingAsyncLoader(Context context) {
        super(context);
    }


	public boolean hasFatalException() {
		return (error != null && error instanceof JSONException);
	}

	public boolean hasAuthorizationException() {
		return (error != null && error instanceof HTTPForbiddenAccessException);
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}


	
	
}
