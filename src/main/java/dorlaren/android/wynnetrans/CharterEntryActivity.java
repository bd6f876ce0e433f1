/*
 * Asks the user for a charter name through CharterEntryFragment, checks it by loading asset
 * locations for that name with the key from the launching intent, and returns the name to the
 * caller when at least one location comes back. Entry flows from onCharterNameEntered to the
 * loader and then to onLoadFinished. Failures are routed as message codes to the handler, which
 * shows a dialog whose buttons call back into this activity. The key and charter fields are saved
 * across recreation so that a retry can rebuild the same loader.
 */
package dorlaren.android.wynnetrans;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import dorlaren.android.wynnetrans.fragment.AuthenticationFailureFragment;
import dorlaren.android.wynnetrans.fragment.CharterEntryFragment;
import dorlaren.android.wynnetrans.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.android.wynnetrans.loaders.AssetLocationAsyncLoader;
import dorlaren.android.wynnetrans.loaders.ExceptionHandlingAsyncLoader;
import dorlaren.android.wynnetrans.shared.AssetLocation;

//TODO translate code comments and generate Javadoc
public class CharterEntryActivity extends Activity implements LoaderManager.LoaderCallbacks<Object>,
		CharterEntryFragment.CharterEntryListener, AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener,
		ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener {

	/**
	 * A single loader id is used for restart and destroy, so each new request replaces the earlier
	 * loader instead of running beside it.
	 */
	public static final int ASSET_LOCATIONS_DATA_LOADER = 86;

	/**
	 * Taken from the intent extra "key" and passed both to the fragment and to every loader
	 * created here.
	 */
	private String key;

	/**
	 * Holds the last name entered; Try again reuses it, and it is the value placed in the OK
	 * result.
	 */
	private String charter;

	/**
	 * Message codes: 1 shows the authentication failure dialog, 2 shows the connection failure
	 * dialog, and 3 only clears the loading indicator. Sending these from onLoadFinished moves the
	 * fragment work out of the loader callback.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("ConstantConditions")
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				//显示登录失败对话框
				ViewGroup loadingHolder = (ViewGroup) findViewById(R.id.loadingHolderCharterEntryFragment);
				if (loadingHolder != null) {
					loadingHolder.removeAllViews();
				}
				AuthenticationFailureFragment authenticationFailureFragment =
						(AuthenticationFailureFragment) getFragmentManager()
								.findFragmentByTag("authenticationFailureFragment");
				// The tag lookup keeps a repeated failure from stacking a second dialog on one
				// already showing.
				if (authenticationFailureFragment == null) {
					// 添加对话框
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					AuthenticationFailureFragment newFragment = new AuthenticationFailureFragment();
					newFragment.show(ft, "authenticationFailureFragment");
				}
			} else if (msg.what == 2) {
				//显示连接服务器失败对话框
				ViewGroup loadingHolder = (ViewGroup) findViewById(R.id.loadingHolderCharterEntryFragment);
				if (loadingHolder != null) {
					loadingHolder.removeAllViews();
				}
				ServerConnectionFailureDialogFragment dialogFragment =
						(ServerConnectionFailureDialogFragment) getFragmentManager()
								.findFragmentByTag("serverConnectionFailureFragment");
				if (dialogFragment == null) {
					// 添加对话框
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ServerConnectionFailureDialogFragment newFragment = new ServerConnectionFailureDialogFragment();
					newFragment.show(ft, "serverConnectionFailureFragment");
				}
			} else if (msg.what == 3) {
				//remove the loading indicator
				ViewGroup loadingHolder = (ViewGroup) findViewById(R.id.loadingHolderCharterEntryFragment);
				if (loadingHolder != null) {
					loadingHolder.removeAllViews();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation only charter is read here; key comes back in onRestoreInstanceState, which
		// runs after onCreate, and the restored fragment keeps its own key.
		if (savedInstanceState != null) {
			this.charter = savedInstanceState.getString("charter");
		} else {
			Bundle bundleFromActivity = getIntent().getExtras();
			if (bundleFromActivity != null) {
				this.key = bundleFromActivity.getString("key");
			}
		}

		setContentView(R.layout.activity_charter_entry);

		ViewGroup loadingHolder = (ViewGroup) findViewById(R.id.loadingHolderCharterEntryFragment);
		if (loadingHolder != null) {
			// Clears any loading indicator still held in the layout before the entry fragment is
			// shown.
			loadingHolder.removeAllViews();
		}
		// The CharterEntryFragment is added only on a fresh start; on recreation after rotation
		// the FragmentManager has already restored it.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.charterEntryViewHolder, CharterEntryFragment.newInstance(this.key),
					"charterEntry");
			ft.commit();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An indeterminate, cancelable progress dialog; cancelling it finishes the activity
		// without setting a result.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(this.getText(R.string.ui_activity_authenticating));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				CharterEntryActivity.this.finish();
			}
		});
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("key", this.key);
		savedInstanceState.putString("charter", this.charter);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		// Restore state members from saved instance
		this.key = savedInstanceState.getString("key");
		this.charter = savedInstanceState.getString("charter");
	}


	@Override
	public void onCharterNameEntered(String charterName) {
		Bundle bundle = new Bundle();
		bundle.putString("charterName", charterName);
		this.charter = charterName;
		// Restarting drops a loader still left from an earlier name, so this name is the one loaded.
		getLoaderManager().restartLoader(ASSET_LOCATIONS_DATA_LOADER, bundle, this);
		// The indicator is attached to the holder and stays there until message 3 or a failure
		// message removes it.
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup holder = (ViewGroup) findViewById(R.id.loadingHolderCharterEntryFragment);
		inflater.inflate(R.layout.loading, holder, true);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle bundle) {
		// Falls back to an empty name when the loader is created without arguments.
		String charterName = "";
		if (bundle != null) {
			charterName = bundle.getString("charterName");
		}
		return new AssetLocationAsyncLoader(this, this.key, charterName);
	}

	@Override
	public void onLoadFinished(Loader<Object> finishedLoader, Object result) {
		// Assumes every loader delivered here extends ExceptionHandlingAsyncLoader; any other
		// loader would fail this cast.
		ExceptionHandlingAsyncLoader loader = (ExceptionHandlingAsyncLoader) finishedLoader;
		if (loader.getError() == null) {
			if (finishedLoader instanceof AssetLocationAsyncLoader) {
				if (result != null) {
					AssetLocation[] assetLocations = (AssetLocation[]) result;
					// A non-empty array means the charter exists. For example, one location
					// returns RESULT_OK with the charter stored under the charter_name string
					// resource. An empty array instead sets the fragment's failure message.
					if (assetLocations.length > 0) {
						Intent data = new Intent();
						data.putExtra(this.getResources()
								.getString(R.string.charter_name), this.charter);
						setResult(RESULT_OK, data);
						finish();
					} else {
						CharterEntryFragment fragment =
								(CharterEntryFragment) getFragmentManager()
										.findFragmentByTag("charterEntry");
						if (fragment != null) {
							fragment.setMessage(
									getText(R.string.login_activity_loginfail_text_both));
						}
					}
				} else {
					// A null result is treated like an empty one, showing the same message.
					CharterEntryFragment fragment =
							(CharterEntryFragment) getFragmentManager()
									.findFragmentByTag("charterEntry");
					if (fragment != null) {
						fragment.setMessage(getText(R.string.login_activity_loginfail_text_both));
					}

				}
				// Both the success and the not-found paths clear the indicator. The loader is then
				// destroyed so its result is not delivered again.
				handler.sendEmptyMessage(3);
				getLoaderManager().destroyLoader(ASSET_LOCATIONS_DATA_LOADER);
			}
		} else {
			// On error the loader is not destroyed; Try again restarts it.
			if (finishedLoader instanceof AssetLocationAsyncLoader) {
				// A fatal error is rethrown unchecked, which ends the app instead of showing a
				// dialog.
				if (loader.hasFatalException()) {
					throw new RuntimeException(loader.getError());
				}
				// Authorization errors lead to the login failure dialog; every other non-fatal
				// error offers Try again or Cancel.
				if (loader.hasAuthorizationException()) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		}
	}

	@Override
	public void onServerConnectionFailureCancelSelected(int buttonId) {
		// RESULT_CANCELED tells the caller that no charter was chosen.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle params) {
		// Restarting drops the failed loader and its stored result, and loads the entered charter.
		Bundle bundle = new Bundle();
		// Reuses the stored name, which the instance state keeps across rotation.
		bundle.putString("charterName", this.charter);
		getLoaderManager().restartLoader(ASSET_LOCATIONS_DATA_LOADER, bundle, this);
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup holder = (ViewGroup) findViewById(R.id.loadingHolderCharterEntryFragment);
		inflater.inflate(R.layout.loading, holder, true);
	}

	@Override
	public void onLoaderReset(Loader<Object> resetLoader) {
		// not needed
	}
	@Override
	public void onAuthenticationFailureOKSelected() {
		// CLEAR_TOP removes any activities above an existing FinActivity, and FinActivity finishes
		// in its own onCreate. This activity then finishes as well.
		startActivity(new Intent(this, FinActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
