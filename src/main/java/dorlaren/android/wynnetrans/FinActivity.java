package dorlaren.android.wynnetrans;

import android.app.Activity;
import android.os.Bundle;

//TODO translate code comments and generate Javadoc
public class FinActivity extends Activity {
	/**
	 * Finishes straight away; it only serves as a target for clearing the back stack.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
