/*
 * Collects a charter name from a text field and hands it to the hosting activity, which must
 * implement the listener interface declared at the bottom; onAttach enforces this with a
 * ClassCastException. The OK button and the keyboard's Done action both submit, and both pass the
 * raw field text to the same listener method, so it may be empty. onCreateView must run before
 * setMessage or onStart, since both use views it looks up. A key passed to newInstance is written
 * to saved state and read back in onCreate.
 */
package dorlaren.android.wynnetrans.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dorlaren.android.wynnetrans.R;

public class CharterEntryFragment extends Fragment implements TextView.OnEditorActionListener {

	private EditText mEditText;
	private CharterEntryListener mListener;
	private TextView mMessage; 
	private String key;
	private Button mOk;
	
    public CharterEntryFragment() {
    }
    
    /**
     * The key is stored directly on the instance rather than in an arguments bundle, so after
     * recreation it comes back only through onSaveInstanceState; a null key leaves the field null.
     */
    public static CharterEntryFragment newInstance(String key) {
        CharterEntryFragment fragment = new CharterEntryFragment();
        if (key != null) {
        	fragment.key = key;
        }

        return fragment;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	mListener = (CharterEntryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CharterEntryListener");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // savedInstanceState is null on first creation, so key then keeps whatever newInstance
		 // set.
		 if (savedInstanceState != null) {
	            key = savedInstanceState.getString("key");
	     }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.charter_entry, container, false);
		
		mEditText = (EditText) v.findViewById(R.id.charter_name);
		mMessage = (TextView) v.findViewById(R.id.message);
		mOk = (Button) v.findViewById(R.id.ok);
		mMessage.setText(R.string.charter_name_entry_prompt);
		// Focusing the field first lets the keyboard shown in onStart type into it.
		mEditText.requestFocus();
		mEditText.setOnEditorActionListener(this);
		mOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mListener.onCharterNameEntered(mEditText.getText().toString());
			}
			
		});
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // SHOW_IMPLICIT is a request the system may ignore, for example while a hardware keyboard
	    // is attached.
	    imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
		// Any action other than Done is left unhandled so the default behaviour runs.
		boolean handled = false;
		// Only Done submits; the keyboard is hidden after the listener returns.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			mListener.onCharterNameEntered(mEditText.getText().toString());
			// hide keyboard
		    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mEditText .getWindowToken(), 0);
		    // Returning true consumes the action, so the editor does not also run its default Done
		    // handling.
		    handled = true;
		}
		return handled;
	}
	
	/**
	 * Sets the custom prompt message of the dialog window.
	 */
	public void setMessage(CharSequence charSequence) {
    	// Requires onCreateView to have run, because mMessage is null until then.
    	mMessage.setText(charSequence);
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key", key);
    }


	public interface CharterEntryListener {
		void onCharterNameEntered(String charterName);
	}
	
	
}
