/*
 * Tests the profile screen: the worker data that Entorn.sessio stored in shared preferences,
 * changing the password through Popup_canviar_password, logging out, and Popup_retorn_placeholder
 * echoing its input back. setUp starts ServidorFitxatges, stores a session, builds MainActivity
 * and opens the profile menu, then waits until no request is active. canviar returns the popup's
 * result to MainActivity only when the popup finished, so a change refused inside the popup never
 * reaches the server, while one refused by the server is reported by MainActivity.
 */
package com.torvalio.fitxatges_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torvalio.fitxatges_app.Fragments.Popup_canviar_password;
import com.torvalio.fitxatges_app.Fragments.Popup_retorn_placeholder;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fitxatges.ServidorFitxatges;

/** Profile, password change and log out: MainActivity with a stored session, Fragment_perfil shown. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {
    ServidorFitxatges servidor;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        servidor = Entorn.servidor();
        Entorn.sessio(servidor);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuPerfil).performClick();
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Each value is one that Entorn.sessio wrote to preferences, so the profile reads them from
     * there.
     */
    @Test
    public void profileShowsTheStoredWorker() {
        assertEquals("Joana Puig i Serra", text(R.id.nomCognom));
        assertEquals("12345678Z", text(R.id.dni));
        assertEquals("Fusteria Serra SL", text(R.id.empresa));
        assertEquals("joana@fusteria.example", text(R.id.mail));
        assertEquals("V 1.2.15", text(R.id.versionCode));
    }

    /** Fills in the password popup opened from btnPassword and confirms it. */
    private Popup_canviar_password canviar(String actual, String nova) {
        main.findViewById(R.id.btnPassword).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Popup_canviar_password popup = Robolectric.buildActivity(Popup_canviar_password.class, intent).setup().get();
        ((EditText) popup.findViewById(R.id.currentPassword)).setText(actual);
        ((EditText) popup.findViewById(R.id.newPassword)).setText(nova);
        popup.findViewById(R.id.btnConfirmar).performClick();
        // The popup finishes only when its own checks pass; otherwise it stays open and nothing is
        // delivered.
        if (popup.isFinishing()) {
            shadowOf(main).receiveResult(intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
            Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
        }
        return popup;
    }

    @Test
    public void changingThePasswordStoresItsHashAndTheServerTakesIt() {
        // fitxa2024 is the password the session was created with, as the hash kept after the
        // server refusal below shows.
        canviar("fitxa2024", "nova2025");
        assertTrue(Entorn.toast(R.string.TOAST_SUCCESS_PASSWORD_CHANGE));
        // Both sides change: the stored hash becomes the MD5 of the new password and the server
        // holds the new one.
        assertEquals(ActivitySplash.getMd5("nova2025"), main.sharedPrefs.getString("PasswordHash", ""));
        assertEquals("nova2025", servidor.password);
    }

    @Test
    public void weakWrongOrRefusedPasswordChangesAreNotStored() {
        // The popup refuses the short new password on its own and stays open.
        assertFalse(canviar("fitxa2024", "curta").isFinishing());
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_PASSWORD_CHANGE_INVALID));
        // A current password that doesn't match is also refused inside the popup.
        assertFalse(canviar("equivocada1", "nova2025").isFinishing());
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_PASSWORD_NOT_MATCH));

        // The server's password changes while the stored hash still matches fitxa2024, so the
        // popup closes but the server refuses the change.
        servidor.password = "canviada9";
        canviar("fitxa2024", "nova2025");
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_PASSWORD_CHANGE));
        // A server refusal leaves the stored hash as it was.
        assertEquals(ActivitySplash.getMd5("fitxa2024"), main.sharedPrefs.getString("PasswordHash", ""));
    }

    @Test
    public void logOutClearsSessionAndEntriesThenOpensLogin() {
        ServidorFitxatges.Interval i = new ServidorFitxatges.Interval();
        i.id = 600;
        // The start is rounded down to a whole second, and with no end set the entry is left open.
        i.inici = i.iniciReal = new Date(System.currentTimeMillis() / 1000 * 1000);
        servidor.intervals.add(i);
        main.findViewById(R.id.btnRefresh).performClick();
        // Refresh downloads the entry into the local database, so logging out has a row to remove.
        assertTrue(Entorn.esperar(() -> main.dataHelper.getFitxatgesByTreballadorID(ServidorFitxatges.ID_TREBALLADOR).size() == 1));

        main.findViewById(R.id.btnSortir).performClick();
        // The login screen may be started after the click returns, so the test waits until an
        // activity has been started.
        assertTrue(Entorn.esperar(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logging out empties every preference and the local entries of the worker.
        assertTrue(main.sharedPrefs.getAll().isEmpty());
        assertTrue(main.dataHelper.getFitxatgesByTreballadorID(ServidorFitxatges.ID_TREBALLADOR).isEmpty());
    }

    @Test
    public void placeholderPopupReturnsTheEntryItWasGiven() {
        Intent intent = new Intent(main, Popup_retorn_placeholder.class)
                .putExtra("Id", 42L).putExtra("DataInici", "2026-03-02T08:00:00").putExtra("DataFi", "2026-03-02T15:00:00");
        // Only create is run, so the result must already be set in onCreate, with Id, DataInici
        // and DataFi returned unchanged.
        Popup_retorn_placeholder popup = Robolectric.buildActivity(Popup_retorn_placeholder.class, intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertEquals(42L, shadowOf(popup).getResultIntent().getLongExtra("Id", 0));
        assertEquals("2026-03-02T08:00:00", shadowOf(popup).getResultIntent().getStringExtra("DataInici"));
        assertEquals("2026-03-02T15:00:00", shadowOf(popup).getResultIntent().getStringExtra("DataFi"));
    }
}
