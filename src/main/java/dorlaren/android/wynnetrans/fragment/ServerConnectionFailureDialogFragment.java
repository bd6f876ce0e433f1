/*
 * Shows a non-cancelable alert telling the user a server connection failed, with cancel and
 * try-again buttons that report to the hosting activity through the listener interface declared
 * here. It carries two values, a loader id and an asset name, read from the fragment arguments or,
 * when there are none, from saved instance state. Cancel reports only the loader id. Try again
 * packs both values into a new Bundle under the same "loader" and "assetName" keys used for
 * arguments and saved state.
 */
package dorlaren.android.wynnetrans.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.wynnetrans.R;

public class ServerConnectionFailureDialogFragment extends DialogFragment {
	
	public interface ServerConnectionFailureButtonListener {
		void onServerConnectionFailureTryAgainSelected(Bundle b);
		void onServerConnectionFailureCancelSelected(int loaderId);
	}

	private ServerConnectionFailureButtonListener mListener;
	/**
	 * These defaults, 0 and null, stay in place when neither arguments nor saved state supply a
	 * value.
	 */
	private int loaderId = 0;
	private String assetName = null;	
	
	
	public ServerConnectionFailureDialogFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	mListener = (ServerConnectionFailureButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ServerConnectionFailureButtonListener");
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = this.getArguments();
		// Arguments win over saved state whenever present; a missing key yields 0 for getInt and
		// null for getString.
		if (b != null) {
			this.loaderId = b.getInt("loader");
			this.assetName = b.getString("assetName");
		} else if (savedInstanceState != null) {
			this.loaderId = savedInstanceState.getInt("loader");
			this.assetName = savedInstanceState.getString("assetName");
		}
		
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.server_connection_error_title))
            	.setCancelable(false)
                .setMessage(getString(R.string.server_connection_error_message))
                .setPositiveButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                    		mListener.onServerConnectionFailureCancelSelected(loaderId);
                        }
                    }
                )
                .setNegativeButton(getString(R.string.try_again),
                	new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        	// A fresh Bundle is built on each click, rather than handing back the
                        	// arguments object.
                        	Bundle b = new Bundle();
                        	b.putInt("loader", loaderId);
                        	b.putString("assetName", assetName);
                    		mListener.onServerConnectionFailureTryAgainSelected(b);
                        }
                    }
                )
                .create();
	        setCancelable(false);
	        return dlg;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys match those read in onCreateDialog, so a dialog recreated without arguments
		// gets the same loader id and asset name back.
		outState.putInt("loader", this.loaderId);
		outState.putString("assetName", this.assetName);
	}


}
