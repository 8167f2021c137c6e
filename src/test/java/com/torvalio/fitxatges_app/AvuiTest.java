/*
 * Each test seeds intervals or options on a ServidorFitxatges, stores a session through
 * Entorn.sessio, builds MainActivity and waits until the web service has no active requests. It
 * then clicks the today buttons and checks rows, totals, toasts, dialogs and what the server kept.
 * Edits go through a Popup_avui_editar built from the intent a row's button started, and its
 * result is fed back to MainActivity by hand. The session tests move the stored expiry forward or
 * back to drive a token refresh or a logout.
 */
package com.torvalio.fitxatges_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Fragments.Popup_avui_editar;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fitxatges.ServidorFitxatges;

/** The today screen: MainActivity with a stored session, Fragment_avui shown, the stand-in behind. */
@RunWith(RobolectricTestRunner.class)
public class AvuiTest {
    /**
     * Obtained in setUp and stopped in tearDown after each test.
     */
    ServidorFitxatges servidor;
    /**
     * The same preferences file the app uses, read directly to check the stored token and expiry.
     */
    SharedPreferences prefs;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        servidor = Entorn.servidor();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(ActivitySplash.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    /** An interval of the stand-in that started minutes ago and lasted the given minutes (open when negative). */
    private ServidorFitxatges.Interval interval(int fa, int durada) {
        ServidorFitxatges.Interval i = new ServidorFitxatges.Interval();
        // The id is 900 plus the current count, so each added interval gets a distinct id; on an
        // empty list, the third one added gets 902.
        i.id = 900 + servidor.intervals.size();
        // The current time is cut to whole seconds before subtracting. For example, fa 240 gives a
        // start exactly four hours before the current second. The planned and real starts share
        // one Date object.
        i.inici = i.iniciReal = new Date((System.currentTimeMillis() / 1000 - fa * 60L) * 1000);
        // A negative durada leaves fi null, which makes the interval open; otherwise the end is
        // the start plus durada minutes.
        if (durada >= 0) i.fi = i.fiReal = new Date(i.inici.getTime() + durada * 60000L);
        servidor.intervals.add(i);
        return i;
    }

    private void obrir() throws Exception {
        Entorn.sessio(servidor);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until no request is active and the list has an adapter (files returns -1 until
        // then), so the checks run on loaded data.
        assertTrue(Entorn.esperar(() -> main.webservice.countActiveRequests == 0 && files() >= 0));
    }

    private int files() {
        RecyclerView llista = main.findViewById(R.id.horesEntrades);
        // -1 means there is no adapter yet, kept distinct from 0 for an empty list.
        return llista.getAdapter() == null ? -1 : llista.getAdapter().getItemCount();
    }

    private Button boto(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void clicar(int id) {
        boto(id).performClick();
        // A click can start requests, so this waits until they are all answered; the wait's own
        // result is not asserted.
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
    }

    private View fila(int posicio) {
        return Entorn.fila(main.findViewById(R.id.horesEntrades), posicio);
    }

    @Test
    public void openDayListsTodaysIntervalsAndRefreshFetchesThem() throws Exception {
        // Started 4 h ago and lasted 2 h, so the day total is 2. The interval added later lasts
        // 0.5 h, giving 2.5.
        interval(240, 120);
        obrir();
        assertEquals(1, files());
        assertEquals(main.getResources().getQuantityString(R.plurals.totalHoresJornadaPlural, 2, "2"), text(R.id.totalHoresJornada));
        assertFalse(text(R.id.dataAvui).isEmpty());
        interval(100, 30);
        // The refresh has to fetch again, because the second interval was added on the server only
        // after the screen loaded.
        main.findViewById(R.id.btnRefresh).performClick();
        assertTrue(Entorn.esperar(() -> files() == 2));
        assertEquals(main.getResources().getQuantityString(R.plurals.totalHoresJornadaPlural, 2, "2.5"), text(R.id.totalHoresJornada));
    }

    @Test
    public void clockInOpensIntervalAndClockOutClosesIt() throws Exception {
        obrir();
        clicar(R.id.btnIniciar);
        assertEquals(1, files());
        assertTrue(servidor.obert() != null);
        // With an interval open, clock-in is disabled while exit and pause are enabled.
        assertFalse(boto(R.id.btnIniciar).isEnabled());
        assertTrue(boto(R.id.btnFi).isEnabled());
        assertTrue(boto(R.id.btnPausa).isEnabled());

        // Moving the open interval's start 3 h back makes the exit close it with a 3-hour day
        // total.
        servidor.obert().inici = new Date(System.currentTimeMillis() - 3 * 3600000L);
        clicar(R.id.btnFi);
        assertTrue(servidor.intervals.get(servidor.intervals.size() - 1).fi != null);
        // The buttons change only after the reply is handled, so this polls instead of asserting
        // at once.
        assertTrue(Entorn.esperar(() -> boto(R.id.btnIniciar).isEnabled() && !boto(R.id.btnFi).isEnabled()));
        assertEquals(main.getResources().getQuantityString(R.plurals.totalHoresJornadaPlural, 2, "3"), text(R.id.totalHoresJornada));
    }

    @Test
    public void clockInWhenServerHasOneOpenShowsError() throws Exception {
        obrir();
        // The open interval is added after the screen has loaded, so clock-in is still offered.
        // The server already holds an open interval and refuses a second one.
        interval(10, -1);
        clicar(R.id.btnIniciar);
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_CREATING_ENTRY));
        assertTrue(boto(R.id.btnIniciar).isEnabled());
    }

    @Test
    public void clockOutPastTheLimitOpensTheEditDialog() throws Exception {
        // A 2-hour limit with an interval open for 3 h makes the exit go past the limit.
        servidor.limitHores = 2;
        interval(180, -1);
        obrir();
        clicar(R.id.btnFi);
        AlertDialog dialeg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The hours show with two decimals and either separator, so the check passes whether the
        // locale uses a point or a comma.
        assertTrue(shadowOf(dialeg).getMessage().toString().contains("3.00 h") || shadowOf(dialeg).getMessage().toString().contains("3,00 h"));
        dialeg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the edit popup, and this waits until that start is recorded.
        Entorn.esperar(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent editar = shadowOf(main).getNextStartedActivity();
        assertEquals(Popup_avui_editar.class.getName(), editar.getComponent().getClassName());
        // The DlgControl extra must be 1 when the popup comes from this dialog; the default 0
        // would fail.
        assertEquals(1, editar.getIntExtra("DlgControl", 0));
    }

    @Test
    public void pauseStartsAndItsMinutesAreAddedWhenItEnds() throws Exception {
        interval(60, -1);
        obrir();
        assertEquals(View.VISIBLE, boto(R.id.btnPausa).getVisibility());
        clicar(R.id.btnPausa);
        assertEquals(main.getString(R.string.avui_fi_pausa), boto(R.id.btnPausa).getText().toString());
        // While a pause is open, exit is disabled.
        assertFalse(boto(R.id.btnFi).isEnabled());
        // The pause start is set to exactly 5 minutes ago at whole-second precision, so ending it
        // adds 5 to the row's pause.
        servidor.obert().pauses.get(0)[0] = new Date(System.currentTimeMillis() / 1000 * 1000 - 5 * 60000L);
        clicar(R.id.btnPausa);
        assertEquals(main.getString(R.string.avui_ini_pausa), boto(R.id.btnPausa).getText().toString());
        assertTrue(boto(R.id.btnFi).isEnabled());
        assertEquals("5", ((TextView) fila(0).findViewById(R.id.txtPausaAvui)).getText().toString());
    }

    /** Opens the edit popup of the first row, as its edit button does. */
    private Popup_avui_editar editar() {
        fila(0).findViewById(R.id.btnEditar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Popup_avui_editar.class.getName(), intent.getComponent().getClassName());
        // The popup is built from the very intent MainActivity recorded, so it receives the row's
        // extras.
        return Robolectric.buildActivity(Popup_avui_editar.class, intent).setup().get();
    }

    @Test
    public void editSendsNewTimesInUtcAndUpdatesTheRow() throws Exception {
        ServidorFitxatges.Interval i = interval(300, 60);
        obrir();
        Popup_avui_editar popup = editar();
        java.util.Calendar inici = java.util.Calendar.getInstance();
        inici.setTime(i.inici);
        int h = inici.get(java.util.Calendar.HOUR_OF_DAY);
        // Both times fall in the start's own hour, at minutes 0 and 59, so the saved interval
        // should last 59 minutes.
        Entorn.hora(popup, R.id.txtHoraFi, h, 59);
        Entorn.hora(popup, R.id.txtHoraInici, h, 0);
        popup.findViewById(R.id.btnConfirmar).performClick();
        assertTrue(popup.isFinishing());
        // Robolectric does not deliver the popup's result by itself, so it is fed to MainActivity,
        // which passes it on to the tabs.
        shadowOf(main).receiveResult(new Intent(main, Popup_avui_editar.class), Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertTrue(Entorn.toast(R.string.TOAST_SUCCESS_REFRESHING_VALUES));
        // The saved end is 59 minutes after the start, and the start keeps its local hour after
        // going to the server and back.
        assertEquals(59 * 60000L, i.fi.getTime() - i.inici.getTime());
        inici.setTime(i.inici);
        assertEquals(h, inici.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(0, inici.get(java.util.Calendar.MINUTE));
    }

    @Test
    public void editWithEndBeforeStartIsRefused() throws Exception {
        interval(300, 60);
        obrir();
        Popup_avui_editar popup = editar();
        // 23:00 to 00:00 on the same day puts the end before the start, so the popup must refuse
        // it and stay open.
        Entorn.hora(popup, R.id.txtHoraInici, 23, 0);
        Entorn.hora(popup, R.id.txtHoraFi, 0, 0);
        popup.findViewById(R.id.btnConfirmar).performClick();
        assertTrue(Entorn.toast(R.string.TOAST_WRONG_TIME_INTERVAL));
        assertFalse(popup.isFinishing());
    }

    @Test
    public void failedEditShowsTheMessageBeforeTheError() throws Exception {
        interval(300, 60);
        obrir();
        Popup_avui_editar popup = editar();
        // Confirming without changes still returns a result. Clearing the server's intervals
        // before that result is delivered makes the update fail.
        popup.findViewById(R.id.btnConfirmar).performClick();
        servidor.intervals.clear();
        shadowOf(main).receiveResult(new Intent(main, Popup_avui_editar.class), Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_UPDATING_ENTRY));
    }

    @Test
    public void sessionNearExpiryIsRefreshedAndARefusedRefreshLogsOut() throws Exception {
        obrir();
        String token = prefs.getString("Token", "");
        // The expiry is set 30 s ahead, and the main looper is advanced by 1 s so the app's timed
        // check can run and refresh the token.
        prefs.edit().putString("ExpToken", Entorn.data(System.currentTimeMillis() + 30000)).commit();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Polls until the stored token differs from the first one, which shows the refresh reply
        // was saved.
        assertTrue(Entorn.esperar(() -> !prefs.getString("Token", "").equals(token)));
        assertNotEquals(Entorn.data(System.currentTimeMillis() + 30000), prefs.getString("ExpToken", ""));

        // With a refresh token the server refuses, the next near-expiry check must end in the
        // login screen.
        prefs.edit().putString("ExpToken", Entorn.data(System.currentTimeMillis() + 30000)).putString("RefToken", "caducat").commit();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(Entorn.esperar(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableRefreshReplyLogsOutAndUnblocksTheScreen() throws Exception {
        // The session expired a minute ago, and the token endpoint answers 200 with an empty
        // object, so the refresh reply carries no tokens.
        Entorn.sessio(servidor, Entorn.data(System.currentTimeMillis() - 60000));
        servidor.respostes.put("POST /connect/token", new ServidorFitxatges.Resposta(200, "{}"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the failed refresh, the FLAG_NOT_TOUCHABLE bit must be cleared so the window takes
        // touches again.
        assertTrue(Entorn.esperar(() -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0));
        assertTrue(Entorn.esperar(() -> {
            // Advancing the looper 100 ms per poll lets the logout's 100 ms recheck of pending
            // requests run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return shadowOf(main).peekNextStartedActivity() != null;
        }));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clockInSendsTheDevicePositionAndWithoutOneTheServerRefuses() throws Exception {
        // The server requires a position, and the first clock-in has none, since the permission is
        // not granted yet, so it is refused.
        servidor.geolocalitzacio = true;
        obrir();
        clicar(R.id.btnIniciar);
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_SIGN_MISSING));

        // The permission is granted before a second MainActivity is built, so its onCreate can
        // start GPS updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location posicio = new Location(LocationManager.GPS_PROVIDER);
        posicio.setLatitude(41.98);
        posicio.setLongitude(2.82);
        posicio.setTime(System.currentTimeMillis());
        // The simulated fix reaches locationListener, which stores it as the position sent with
        // the next clock-in.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(posicio);
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
        clicar(R.id.btnIniciar);
        // Compared within 1e-6 degrees, as the coordinates travel as doubles.
        assertEquals(41.98, servidor.obert().latitud, 1e-6);
        assertEquals(2.82, servidor.obert().longitud, 1e-6);
    }
}
