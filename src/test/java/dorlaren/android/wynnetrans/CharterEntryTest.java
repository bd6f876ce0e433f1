/*
 * Tests of the charter screen that OnTimeActivity opens on a first launch. A known charter
 * finishes the screen with RESULT_OK, stores the name and puts its vehicles on the map once the
 * result is handed back. An unknown name keeps the screen open with the failure text, also after a
 * second entry made before the first answer and after the phone is turned. A refused key and an
 * unreachable server each raise a dialog, whose buttons close the app, retry or give up.
 */
package dorlaren.android.wynnetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import host.Phone;

/** Entering a charter, and the failures on the charter screen. */
public class CharterEntryTest extends AppTestBase {

    @Test
    public void aKnownCharterIsStoredAndItsVehiclesShow() {
        Activity main = Phone.launch();
        Activity entry = enter(main, "Blue Line");
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        Phone.returnResult(main, entry);
        // Six markers: down arrow, up arrow and label for each of Blue Line's two vehicles.
        waitFor(() -> Phone.map(main).getMarkers().size() == 6);
        assertEquals("Blue Line", prefs().getString(app.getString(R.string.prefs_charter_name), null));
    }

    @Test
    public void theKeyboardsDoneActionHandsTheNameOn() {
        Activity entry = Phone.open(Phone.launch());
        EditText field = entry.findViewById(R.id.charter_name);
        field.setText("Harbor Tours");
        // The keyboard's done action alone must finish the screen, with no press of OK.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
    }

    @Test
    public void anUnknownCharterShowsTheFailureTextAndStays() {
        Activity entry = enter(Phone.launch(), "No Such Charter");
        assertFalse(entry.isFinishing());
        assertEquals(app.getString(R.string.login_activity_loginfail_text_both),
                ((TextView) entry.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aNameEnteredAgainBeforeTheAnswerIsTheOneLoaded() {
        Activity entry = Phone.open(Phone.launch());
        ((EditText) entry.findViewById(R.id.charter_name)).setText("Blue Line");
        // Blue Line is submitted, then No Such Charter before any answer; the screen staying open
        // with the failure text shows the later name's answer is the one applied.
        entry.findViewById(R.id.ok).performClick();
        assertTrue("timed out", Phone.enterCharter(entry, "No Such Charter"));
        assertFalse(entry.isFinishing());
        assertEquals(app.getString(R.string.login_activity_loginfail_text_both),
                ((TextView) entry.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void turningThePhoneKeepsOneFormAndTheFailureTextShowsInIt() {
        Activity entry = Phone.turn(Phone.open(Phone.launch()));
        ViewGroup holder = entry.findViewById(R.id.charterEntryViewHolder);
        // Exactly one form after recreation, so the turn does not add a second copy into the
        // holder.
        assertEquals(1, holder.getChildCount());
        assertTrue("timed out", Phone.enterCharter(entry, "No Such Charter"));
        assertEquals(app.getString(R.string.login_activity_loginfail_text_both),
                ((TextView) holder.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aRefusedKeyShowsTheAuthenticationDialogWhoseOkClosesTheApp() throws Exception {
        server.stop();
        // The server now expects another key, so it refuses the app's key with HTTP 403.
        startServer("another-key", 0);
        Activity entry = enter(Phone.launch(), "Blue Line");
        AlertDialog dialog = (AlertDialog) Phone.openDialog();
        assertEquals(app.getString(R.string.application_auth_error_title), shadowOf(dialog).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
        // OK on the authentication dialog finishes the screen and starts FinActivity.
        assertEquals(FinActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tryAgainLoadsTheEnteredCharterOnceTheServerAnswers() throws Exception {
        int port = server.getPort();
        // The port is kept so the server can come back on the same one later.
        server.stop();
        Activity entry = enter(Phone.launch(), "Blue Line");
        AlertDialog dialog = (AlertDialog) Phone.openDialog();
        assertEquals(app.getString(R.string.server_connection_error_title), shadowOf(dialog).getTitle());
        startServer(app.getString(R.string.app_key), port);
        // The connection dialog's try-again is BUTTON_NEGATIVE; the retry reuses the name already
        // entered.
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
    }

    @Test
    public void cancelAfterAConnectionFailureGivesUp() {
        server.stop();
        Activity entry = enter(Phone.launch(), "Blue Line");
        // On the connection dialog BUTTON_POSITIVE is Cancel, which ends the screen with
        // RESULT_CANCELED.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
    }
}
