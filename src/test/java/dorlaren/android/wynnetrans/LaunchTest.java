/*
 * Tests of start-up. With Play Services present, launching OnTimeActivity starts the charter
 * screen with the app key as an extra. When they are missing, the test sets availability before
 * launch: the recoverable case shows only an error dialog, whose button opens the store for a
 * result, and the unrecoverable case shows a toast and finishes. Returning from the store with
 * Play Services present leads to the charter screen; cancelling there, or backing out of the first
 * charter entry, closes the app.
 */
package dorlaren.android.wynnetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Phone;

/** Launch, and backing out of the first charter entry. */
public class LaunchTest extends AppTestBase {

    @Test
    public void firstLaunchOpensCharterEntryWithTheKey() {
        Activity main = Phone.launch();
        assertTrue(main instanceof OnTimeActivity);
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(CharterEntryActivity.class.getName(), next.getComponent().getClassName());
        // The server key travels to the charter screen as the string extra "key".
        assertEquals(app.getString(R.string.app_key), next.getStringExtra("key"));
    }

    @Test
    public void withoutPlayServicesOnlyTheErrorDialogShows() {
        // A non-success code with true as the second argument takes the recoverable path; the test
        // below passes false and gets the not-supported path.
        GooglePlayServicesUtil.setAvailability(1, true);
        Activity main = Phone.launch();
        assertNotNull(Phone.openDialog());
        assertNull(shadowOf(main).peekNextStartedActivity());
        // No fragment holder exists, so the screen layout was never set while Play Services are
        // missing.
        assertNull(main.findViewById(R.id.fragmentHolder));
        assertFalse(main.isFinishing());
    }

    @Test
    public void theErrorDialogsButtonOpensTheStoreAndCancellingThereClosesTheApp() {
        GooglePlayServicesUtil.setAvailability(1, true);
        Activity main = Phone.launch();
        press(AlertDialog.BUTTON_POSITIVE);
        // The store is opened for a result, so its outcome comes back to OnTimeActivity.
        ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OnTimeActivity.REQUEST_CODE_RECOVER_PLAY_SERVICES, store.requestCode);
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        // Cancelling in the store gives a toast and finishes the app.
        shadowOf(main).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void playServicesGotFromTheFirstDialogOpenTheCharterScreen() {
        GooglePlayServicesUtil.setAvailability(1, true);
        Activity main = Phone.launch();
        // Taken from the shown list rather than through openDialog, so the first dialog is pressed
        // even if a later one was shown.
        AlertDialog first = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, store.requestCode);
        // Availability must be SUCCESS before the result arrives, so the check that follows the
        // result passes.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS, true);
        shadowOf(main).receiveResult(store.intent, Activity.RESULT_OK, null);
        Phone.idle();
        // The app may have recreated the activity, so its current instance is fetched before
        // reading what it started.
        Activity recreated = Phone.current(main);
        assertEquals(CharterEntryActivity.class.getName(),
                shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnrecoverableDeviceIsToldItIsNotSupportedAndCloses() {
        GooglePlayServicesUtil.setAvailability(1, false);
        Activity main = Phone.launch();
        assertEquals("This device is not supported.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backingOutOfTheFirstCharterEntryClosesTheApp() {
        Activity main = Phone.launch();
        Activity entry = Phone.open(main);
        // Backing out returns the charter screen's result to main, which finishes and starts
        // FinActivity.
        entry.onBackPressed();
        Phone.returnResult(main, entry);
        assertTrue(main.isFinishing());
        assertEquals(FinActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
