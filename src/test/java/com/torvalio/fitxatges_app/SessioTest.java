/*
 * Robolectric tests of the login and splash flow against the local ServidorFitxatges from
 * Entorn.servidor(), which tearDown stops after each test. Each test checks the stored session in
 * the app's SharedPreferences under ActivitySplash.PREFS_NAME. entrar fills the login form and
 * clicks the button. seguent waits for the next started activity and takes its intent, so one test
 * can chain login, splash and main by building each activity from the previous intent.
 */
package com.torvalio.fitxatges_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fitxatges.ServidorFitxatges;

/** Log in, and start with a stored session, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class SessioTest {
    ServidorFitxatges servidor;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        servidor = Entorn.servidor();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(ActivitySplash.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    private ActivityLogin entrar(String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsuari)).setText(ServidorFitxatges.USUARI);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Waits for the activity to start another one and returns its intent. */
    private static Intent seguent(android.app.Activity activitat) {
        // peekNextStartedActivity leaves the intent queued, so the wait does not use it up;
        // getNextStartedActivity then removes and returns it.
        Entorn.esperar(() -> shadowOf(activitat).peekNextStartedActivity() != null);
        return shadowOf(activitat).getNextStartedActivity();
    }

    @Test
    public void loginStoresSessionAndOpensMainThroughSplash() {
        // A right password leads first to the splash screen, not straight to main.
        Intent splash = seguent(entrar(servidor.password));
        assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());
        assertFalse(prefs.getString("Token", "").isEmpty());
        // The stored hash is checked against the same getMd5 helper applied to the plain password
        // the server holds.
        assertEquals(ActivitySplash.getMd5(servidor.password), prefs.getString("PasswordHash", ""));

        // The splash is built from the intent login started, as the system would do, and it loads
        // the worker and user data from the server.
        Intent main = seguent(Robolectric.buildActivity(ActivitySplash.class, splash).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Starting main does not mean the preference writes are finished, so the test waits for
        // PotEditar before reading the keys filled from the server's self replies.
        assertTrue(Entorn.esperar(() -> prefs.contains("PotEditar")));
        assertEquals("Joana Puig i Serra", prefs.getString("Username", ""));
        assertEquals("Fusteria Serra SL", prefs.getString("NomEmpresa", ""));
        assertEquals("joana@fusteria.example", prefs.getString("UserMail", ""));
        assertTrue(prefs.getBoolean("TeVacances", false));
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        // Any password other than servidor.password makes the token grant fail with 400.
        ActivityLogin login = entrar("dolenta1");
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_LOGIN));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.contains("Token"));
    }

    @Test
    public void storedSessionIsRefreshedThenMainOpens() throws Exception {
        Entorn.sessio(servidor);
        // antic is the access token written by Entorn.sessio, read before the splash refreshes it.
        String antic = prefs.getString("Token", "");
        Intent main = seguent(Robolectric.buildActivity(ActivitySplash.class).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Each refresh hands out a new random access token, so a changed value shows the refresh
        // took place.
        assertNotEquals(antic, prefs.getString("Token", ""));
    }

    @Test
    public void refusedRefreshClearsSessionAndOpensLogin() throws Exception {
        Entorn.sessio(servidor);
        // commit() writes at once, before the splash is built; the server never issued "caducat",
        // so the refresh_token grant is refused.
        prefs.edit().putString("RefToken", "caducat").commit();
        Intent login = seguent(Robolectric.buildActivity(ActivitySplash.class).setup().get());
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertFalse(prefs.contains("Token"));
    }

    @Test
    public void failedWorkerOrUserRequestClearsSessionAndOpensLogin() throws Exception {
        for (String ruta : new String[]{"GET /api/treballadors/self", "GET /api/account/usuaris/self"}) {
            Entorn.sessio(servidor);
            // Clearing drops the previous round's fixed reply, so only one route answers 500 per
            // round.
            servidor.respostes.clear();
            servidor.respostes.put(ruta, new ServidorFitxatges.Resposta(500, ""));
            Intent login = seguent(Robolectric.buildActivity(ActivitySplash.class).setup().get());
            assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
            assertFalse(prefs.contains("Token"));
        }
    }
}
