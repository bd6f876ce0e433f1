/*
 * Shows a non-cancelable alert reporting an authentication error, with a single OK button. When
 * the fragment attaches, the hosting activity is cast to the listener interface declared here, so
 * an activity that does not implement it fails at once with a ClassCastException naming that
 * activity. Pressing OK forwards to that listener, which is the only callback this dialog makes.
 */
package dorlaren.android.wynnetrans.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.wynnetrans.R;

public class AuthenticationFailureFragment extends DialogFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	// The cast happens on every attach, so the listener always belongs to the current
        	// activity after recreation.
        	mListener = (AuthenticationFailureOKSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AuthenticationFailureOKSelectedListener");
        }
	}

	public interface AuthenticationFailureOKSelectedListener {
		void onAuthenticationFailureOKSelected();
	}

    private AuthenticationFailureOKSelectedListener mListener; 
	
    public AuthenticationFailureFragment() {
 
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The fragment flag governs back-press and outside-touch dismissal for a DialogFragment;
    	// the builder flag repeats it on the dialog itself.
    	setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.application_auth_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.application_auth_error_message))
                .setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                    		mListener.onAuthenticationFailureOKSelected();
                        }
                    }
                )
                .create();
    }
    
}
