/*
 * Robolectric tests of the holiday and permit screen in MainActivity, backed by the local server
 * and a session stored through Entorn. obrir opens the screen and waits until
 * webservice.countActiveRequests is zero, so lists are read only after every reply is handled. New
 * requests go through Popup_vacances_demanar. demanar clicks btnDemanar and builds the popup from
 * the intent main starts. confirmar clicks confirm, passes the popup's result intent back to main
 * with receiveResult, and waits again. Assertions compare adapter counts and row texts with the
 * requests seeded in ServidorFitxatges and with its vacances and baixes lists after a change.
 */
package com.torvalio.fitxatges_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Fragments.Popup_vacances_demanar;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fitxatges.ServidorFitxatges;

/** Holidays and permits: MainActivity with a stored session, Fragment_vacances shown. */
@RunWith(RobolectricTestRunner.class)
public class VacancesTest {
    ServidorFitxatges servidor;
    MainActivity main;
    /**
     * The default zone is saved when the test object is built, so tearDown can undo a test's
     * TimeZone.setDefault.
     */
    final TimeZone zona = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        servidor = Entorn.servidor();
    }

    @After
    public void tearDown() {
        servidor.stop();
        TimeZone.setDefault(zona);
    }

    private void obrir() throws Exception {
        Entorn.sessio(servidor);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuVacances).performClick();
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
    }

    private RecyclerView llista(int id) {
        return main.findViewById(id);
    }

    private String text(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void holidaysAreListedNewestFirstAndFilteredByYear() throws Exception {
        servidor.demanarPermisos = false; // the permits' load would write the same total label
        obrir();
        RecyclerView llista = llista(R.id.llistaVacances);
        // The server seeds four holiday requests, three this year and one the year before. The 3,
        // 4 and 1 counts in this test follow from that split.
        assertEquals(3, llista.getAdapter().getItemCount());
        View primera = Entorn.fila(llista, 0);
        int any = Calendar.getInstance().get(Calendar.YEAR) % 100;
        // Rows are newest first. The August seed starts on day 3 and lasts 10 days, so the first
        // row reads 03-08-yy to 13-08-yy with a two-digit year and estat 0 (pending).
        assertEquals(String.format("03-08-%02d", any), text(primera, R.id.txtDiaInici));
        assertEquals(String.format("13-08-%02d", any), text(primera, R.id.txtDiaFi));
        assertEquals(main.getString(R.string.peticions_estat_pendent), text(primera, R.id.txtAcceptat));
        // Row 2 is the February seed with estat 2 and type 2, so it shows as denied and with the
        // vacancesGenerals colour. Row 0 has type 1 and shows vacancesPersonals.
        assertEquals(main.getString(R.string.peticions_estat_denegat), text(Entorn.fila(llista, 2), R.id.txtAcceptat));
        assertEquals(ContextCompat.getColor(main, R.color.vacancesGenerals),
                ((ColorDrawable) Entorn.fila(llista, 2).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(main, R.color.vacancesPersonals),
                ((ColorDrawable) primera.getBackground()).getColor());
        assertTrue(((TextView) main.findViewById(R.id.txtTotalDiesFesta)).getText().toString().contains("23"));

        Spinner anys = main.findViewById(R.id.filtreAny);
        assertEquals(3, anys.getCount());
        anys.setSelection(0);
        // idle() runs the selection callback queued on the main looper before the adapter count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, llista.getAdapter().getItemCount());
        anys.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, llista.getAdapter().getItemCount());
    }

    /** Opens the request popup from btnDemanar, as the fragment does. */
    private Popup_vacances_demanar demanar(boolean vacances) {
        main.findViewById(R.id.btnDemanar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Popup_vacances_demanar.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing VACANCES extra fails the
        // check.
        assertEquals(vacances, intent.getBooleanExtra("VACANCES", !vacances));
        return Robolectric.buildActivity(Popup_vacances_demanar.class, intent).setup().get();
    }

    private void confirmar(Activity popup) {
        popup.findViewById(R.id.v_confirm).performClick();
        // The popup's result intent is handed to main by hand, as if the popup had finished.
        shadowOf(main).receiveResult(new Intent(main, popup.getClass()), Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
    }

    @Test
    public void askingForAHolidaySendsUtcDatesAndListsTheNewRequest() throws Exception {
        // Madrid's offset from UTC is not zero, so local midnight and UTC midnight are different
        // instants. If the app sent the local date as UTC text, the check below would fail by an
        // hour or two.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        obrir();
        Popup_vacances_demanar popup = demanar(true);
        Spinner tipus = popup.findViewById(R.id.v_tipus);
        assertEquals(3, tipus.getCount());
        // Index 1 is the second holiday type in the server's order (Personals, Generals, Locals),
        // so the request carries type id 2.
        tipus.setSelection(1);
        confirmar(popup);

        ServidorFitxatges.Peticio nova = servidor.vacances.get(servidor.vacances.size() - 1);
        assertEquals(2, nova.tipus);
        Calendar mitjanit = Calendar.getInstance();
        MainActivity.setTimeToBeginningOfDay(mitjanit);
        // The default start is today at local midnight. The server parsed the UTC text it
        // received, and the result must be that same instant.
        assertEquals(mitjanit.getTimeInMillis(), nova.inici.getTime());
        RecyclerView llista = llista(R.id.llistaVacances);
        // The new pending request is added to the three shown, and as the newest it comes first.
        assertEquals(4, llista.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.peticions_estat_pendent), text(Entorn.fila(llista, 0), R.id.txtAcceptat));
    }

    @Test
    public void requestEndingBeforeItStartsIsRefused() throws Exception {
        obrir();
        Popup_vacances_demanar popup = demanar(true);
        // An 18:00 start with a 9:00 end on the same day makes the interval negative.
        Entorn.hora(popup, R.id.v_hora_ini, 18, 0);
        Entorn.hora(popup, R.id.v_hora_fi, 9, 0);
        popup.findViewById(R.id.v_confirm).performClick();
        assertTrue(Entorn.toast(R.string.TOAST_WRONG_TIME_INTERVAL));
        // The popup stays open, so no request reaches the server.
        assertFalse(popup.isFinishing());
    }

    @Test
    public void permitsTabListsPermitsAndAsksForOne() throws Exception {
        obrir();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPermisos).getVisibility());
        main.findViewById(R.id.btnPermisos).performClick();
        RecyclerView llista = llista(R.id.llistaPermisos);
        assertEquals(View.VISIBLE, llista.getVisibility());
        // There are two seeded permits, Metge in March and Formacio in September.
        assertEquals(2, llista.getAdapter().getItemCount());
        Popup_vacances_demanar popup = demanar(false);
        // Metge is the first permit type (id 11), so it is preselected.
        assertEquals("Metge", ((Spinner) popup.findViewById(R.id.v_tipus)).getSelectedItem());
        confirmar(popup);
        assertEquals(3, servidor.baixes.size());
        assertEquals(3, llista.getAdapter().getItemCount());
    }

    @Test
    public void permitsTabIsHiddenWhenTheCompanyDoesNotAllowThem() throws Exception {
        servidor.demanarPermisos = false;
        obrir();
        assertEquals(View.GONE, main.findViewById(R.id.btnPermisos).getVisibility());
    }

    @Test
    public void requestWithoutAnEndIsListedWithAnEmptyEnd() throws Exception {
        // Index 3 is the pending August seed, the newest, so it shows in row 0 with a null end.
        servidor.vacances.get(3).fi = null;
        obrir();
        RecyclerView llista = llista(R.id.llistaVacances);
        assertEquals(3, llista.getAdapter().getItemCount());
        assertEquals("", text(Entorn.fila(llista, 0), R.id.txtDiaFi));
    }

    @Test
    public void leavingBeforeTheRepliesArriveDoesNotCrash() throws Exception {
        Entorn.sessio(servidor);
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        main = controlador.get();
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
        // The stand-in answers nothing while the test holds it, so every reply comes after the screens are gone.
        synchronized (servidor) {
            main.findViewById(R.id.btnRefreshVacances).performClick();
            main.findViewById(R.id.btnRefresh).performClick();
            main.findViewById(R.id.btnMesAnterior).performClick();
            controlador.pause().stop().destroy();
        }
        // This passes only if countActiveRequests falls back to zero after the activity is
        // destroyed, so late replies must still be counted off without a crash.
        assertTrue(Entorn.esperar(() -> main.webservice.countActiveRequests == 0));
    }

    private void esborrar(View fila) {
        View eliminar = fila.findViewById(R.id.btnEliminar);
        assertEquals(View.VISIBLE, eliminar.getVisibility());
        eliminar.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
    }

    @Test
    public void deletingAPendingRequestRemovesItUnlessTheServerRefuses() throws Exception {
        obrir();
        RecyclerView llista = llista(R.id.llistaVacances);
        // Row 1 is the accepted April request (estat 1), so it has no delete button. Only pending
        // rows offer one.
        assertEquals(View.INVISIBLE, Entorn.fila(llista, 1).findViewById(R.id.btnEliminar).getVisibility());

        // The last server entry is the pending August request shown in row 0. With estat 1 the
        // server refuses the delete with 400, so err_borrar is shown and the list keeps three
        // rows.
        servidor.vacances.get(servidor.vacances.size() - 1).estat = 1;
        esborrar(Entorn.fila(llista, 0));
        assertTrue(Entorn.toast(R.string.err_borrar));
        assertEquals(3, llista.getAdapter().getItemCount());

        servidor.vacances.get(servidor.vacances.size() - 1).estat = 0;
        esborrar(Entorn.fila(llista, 0));
        assertTrue(Entorn.toast(R.string.confirm_borrar));
        // After the successful delete the list drops from 3 to 2 rows, and the server's list drops
        // from 4 entries to 3.
        assertEquals(2, llista.getAdapter().getItemCount());
        assertEquals(3, servidor.vacances.size());
    }
}
