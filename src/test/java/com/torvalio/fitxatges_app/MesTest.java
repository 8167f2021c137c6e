/*
 * Tests the month view of Fragment_fitxatges: the intervals and total of a month, moving month by
 * month across a year boundary, editing an entry by long press, and signing a past month. setUp
 * only starts ServidorFitxatges, so a test can seed server intervals with avui before obrir logs
 * in and opens the view. clicar presses a button and waits until MainActivity's webservice has no
 * active request, which keeps each assertion after the download it depends on. Popups and the
 * signature screen are built from intents MainActivity starts, and retornar feeds their results
 * back. Effects on the server are read from servidor.intervals and servidor.firmes.
 */
package com.torvalio.fitxatges_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Fragments.Popup_avui_editar;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fitxatges.ServidorFitxatges;

/** The month list and signing a month: MainActivity with a stored session, Fragment_fitxatges shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MesTest {
    static final int[] MESOS = {R.string.mes_gener, R.string.mes_febrer, R.string.mes_marc, R.string.mes_abril,
            R.string.mes_maig, R.string.mes_juny, R.string.mes_juliol, R.string.mes_agost, R.string.mes_setembre,
            R.string.mes_octubre, R.string.mes_novembre, R.string.mes_desembre};
    ServidorFitxatges servidor;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        servidor = Entorn.servidor();
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    /**
     * The session is stored before MainActivity is built so it starts logged in, and the wait
     * after opening the menu lets the first month download finish.
     */
    private void obrir() throws Exception {
        Entorn.sessio(servidor);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuFitxatges).performClick();
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
    }

    private void clicar(int id) {
        main.findViewById(id).performClick();
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private RecyclerView llista() {
        return main.findViewById(R.id.llistaEntrades);
    }

    @Test
    public void monthListShowsIntervalsAndTotalAndMovesAcrossYears() throws Exception {
        obrir();
        clicar(R.id.btnMesAnterior);
        assertEquals(3, llista().getAdapter().getItemCount());
        // Quantity 2 selects the plural form while the number shown is the string 24, so the total
        // of the previous month's three rows must read as 24 hours.
        assertEquals(main.getResources().getQuantityString(R.plurals.totalHoresMesPlural, 2, "24"), text(R.id.txtTotalHoresMes));
        TextView entrada = Entorn.fila(llista(), 0).findViewById(R.id.txtEntrada);
        assertEquals("07:00", entrada.getText().toString());

        Calendar ara = Calendar.getInstance();
        // The view shows the month before the current one, so counting from that month up to 12
        // lands on January of next year: with March current, mes runs 1 to 11, eleven clicks from
        // February; with January current it starts at -1 and takes thirteen from December.
        for (int mes = ara.get(Calendar.MONTH) - 1; mes != 12; mes++)
            clicar(R.id.btnMesSeguent);
        assertEquals(main.getString(R.string.mes_gener) + " " + (ara.get(Calendar.YEAR) + 1), text(R.id.txtMes));
        // A future month has no intervals, so the empty-list text shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtLlistaBuida).getVisibility());
        clicar(R.id.btnMesAnterior);
        // Going back from January crosses the year boundary to December of the current year.
        assertEquals(main.getString(R.string.mes_desembre) + " " + ara.get(Calendar.YEAR), text(R.id.txtMes));
    }

    @Test
    public void unreadableMonthReplyHidesTheSpinnerAndShowsTheError() throws Exception {
        obrir();
        // Replies are keyed by method and path, and an empty JSON object is a reply the app cannot
        // read as a month.
        servidor.respostes.put("POST /api/treballadors/self/fitxatges/search", new ServidorFitxatges.Resposta(200, "{}"));
        clicar(R.id.btnMesAnterior);
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_DESCARREGANT_INTERVAL_FITXATGES_SERVIDOR));
        // The month fragment is taken as the second one held by the fragment manager.
        View mes = main.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals(View.INVISIBLE, mes.findViewById(R.id.progressbar).getVisibility());
    }

    /** A closed interval early today, in the month shown first. */
    private ServidorFitxatges.Interval avui() {
        // Runs before obrir so the first download of the current month includes this entry as row
        // 0.
        Calendar c = Calendar.getInstance();
        MainActivity.setTimeToBeginningOfDay(c);
        ServidorFitxatges.Interval i = new ServidorFitxatges.Interval();
        i.id = 500;
        i.inici = i.iniciReal = new Date(c.getTimeInMillis() + 60000);
        // The entry runs from one to thirty-one minutes after midnight, thirty minutes in all,
        // with planned and real times equal.
        i.fi = i.fiReal = new Date(c.getTimeInMillis() + 31 * 60000);
        servidor.intervals.add(i);
        return i;
    }

    private Popup_avui_editar editar() {
        Entorn.fila(llista(), 0).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Popup_avui_editar.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Popup_avui_editar.class, intent).setup().get();
    }

    private void retornar(Activity popup, int codi) {
        popup.findViewById(R.id.btnConfirmar).performClick();
        // The code passed in is delivered instead of the popup's own, with its result intent, so a
        // test can send RESULT_OK whatever the popup set.
        shadowOf(main).receiveResult(new Intent(main, popup.getClass()), codi, shadowOf(popup).getResultIntent());
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
    }

    @Test
    public void longPressEditsAnEntryOfTheCurrentMonth() throws Exception {
        ServidorFitxatges.Interval i = avui();
        obrir();
        Popup_avui_editar popup = editar();
        // Moving the end to 02:00 gives 00:01 to 02:00, 119 minutes or about 1.983 hours, which is
        // the 1.98 checked in the month total.
        Entorn.hora(popup, R.id.txtHoraFi, 2, 0);
        retornar(popup, Activity.RESULT_OK);
        assertTrue(Entorn.toast(R.string.TOAST_SUCCESS_REFRESHING_VALUES));
        Calendar fi = Calendar.getInstance();
        fi.setTime(i.fi);
        // The server's interval object itself now ends at 02:00, so the edit was sent and not only
        // shown.
        assertEquals(2, fi.get(Calendar.HOUR_OF_DAY));
        assertTrue(text(R.id.txtTotalHoresMes).contains("1.98"));
    }

    @Test
    public void editWithoutRightsOrIntoAnotherMonthIsRefused() throws Exception {
        avui();
        obrir();
        Popup_avui_editar popup = editar();
        Calendar abans = Calendar.getInstance();
        abans.add(Calendar.MONTH, -1);
        // The start moves to the first day of the previous month while the entry is listed in the
        // current one, which the app refuses as a month mismatch.
        Entorn.data(popup, R.id.txtDataInici, abans.get(Calendar.YEAR), abans.get(Calendar.MONTH), 1);
        retornar(popup, Activity.RESULT_OK);
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_MONTH_MISMATCH));

        main.sharedPrefs.edit().putBoolean("PotEditar", false).commit();
        clicar(R.id.btnMesAnterior);
        // Going back and forward loads the current month again after PotEditar is set to false,
        // before the long press is tried.
        clicar(R.id.btnMesSeguent);
        Entorn.fila(llista(), 0).performLongClick();
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_EDIT));
    }

    /** Opens the signature screen from btnFirmar and draws on it when asked. */
    private ActivitySignature firmar(boolean dibuixar) {
        clicar(R.id.btnFirmar);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySignature.class.getName(), intent.getComponent().getClassName());
        ActivitySignature firma = Robolectric.buildActivity(ActivitySignature.class, intent).setup().get();
        if (dibuixar) {
            // The drawing surface is the first child of llencFirma.
            View llenc = ((ViewGroup) firma.findViewById(R.id.llencFirma)).getChildAt(0);
            long t = SystemClock.uptimeMillis();
            // One stroke of down, move and up with a single timestamp is enough to make the
            // signature non-blank.
            llenc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
            llenc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 90, 0));
            llenc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 60, 0));
        }
        return firma;
    }

    @Test
    public void signingAPastMonthPostsItAndDisablesTheButton() throws Exception {
        obrir();
        // The current month cannot be signed; only the previous one enables the button.
        assertFalse(main.findViewById(R.id.btnFirmar).isEnabled());
        clicar(R.id.btnMesAnterior);
        assertTrue(main.findViewById(R.id.btnFirmar).isEnabled());
        retornar(firmar(true), Activity.RESULT_OK);
        assertEquals(1, servidor.firmes.size());
        assertFalse(main.findViewById(R.id.btnFirmar).isEnabled());
        clicar(R.id.btnMesSeguent);
        clicar(R.id.btnMesAnterior);
        // After the month is loaded again it stays disabled, so a signed month remains unsignable.
        assertFalse(main.findViewById(R.id.btnFirmar).isEnabled());
    }

    @Test
    public void blankOrCancelledSignatureIsNotSent() throws Exception {
        obrir();
        clicar(R.id.btnMesAnterior);
        // Even with RESULT_OK, an undrawn signature is refused with TOAST_ERROR_FIRMA.
        retornar(firmar(false), Activity.RESULT_OK);
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_FIRMA));
        ActivitySignature firma = firmar(true);
        firma.findViewById(R.id.btnCancelar).performClick();
        // A cancel arrives with no result intent at all.
        shadowOf(main).receiveResult(new Intent(main, ActivitySignature.class), Activity.RESULT_CANCELED, null);
        assertTrue(Entorn.toast(R.string.TOAST_CANCELLED));
        assertTrue(servidor.firmes.isEmpty());
        // Neither refusal posts a signature, and the month can still be signed.
        assertTrue(main.findViewById(R.id.btnFirmar).isEnabled());
    }
}
