/*
 * Tests the expense screen by driving the real activities under Robolectric. Each test stores a
 * session against a local ServidorFitxatges, builds MainActivity and follows the intent from
 * btn_Dietes into ActivityDietes. The helpers chain the activities by hand: popup launches
 * Popup_dieta from a button, foto runs ActivityCamera with a generated bitmap as the capture, and
 * confirmar hands the popup's result back to ActivityDietes. The expected order is popup, then
 * fields, then photo, then confirm. GLOBALS.dietes is the state shared with the app, and the tests
 * read it directly alongside the list's adapter.
 */
package com.torvalio.fitxatges_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Fragments.Popup_dieta;
import com.torvalio.fitxatges_app.Globals.GLOBALS;
import com.torvalio.fitxatges_app.camera.ActivityCamera;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fitxatges.ServidorFitxatges;

/** Expenses: ActivityDietes opened from Fragment_avui's btn_Dietes, with Popup_dieta and the camera. */
@RunWith(RobolectricTestRunner.class)
public class DietesTest {
    /**
     * Started fresh in each setUp and stopped in tearDown.
     */
    ServidorFitxatges servidor;
    ActivityDietes dietes;

    @Before
    public void setUp() throws Exception {
        // GLOBALS.dietes is a static list, so it is cleared first to keep the exact counts
        // asserted below free of expenses from an earlier test.
        GLOBALS.dietes.clear();
        // Must come before sessio, which builds its token URL from the fitxatges.url property that
        // servidor sets.
        servidor = Entorn.servidor();
        Entorn.sessio(servidor);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result of esperar is not asserted, so a timeout here shows up only as the enabled
        // check below failing.
        Entorn.esperar(() -> main.webservice.countActiveRequests == 0);
        assertTrue(main.findViewById(R.id.btn_Dietes).isEnabled());
        main.findViewById(R.id.btn_Dietes).performClick();
        // Robolectric records the started intent instead of launching it, so ActivityDietes is
        // built from that intent to receive the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        dietes = Robolectric.buildActivity(ActivityDietes.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    /**
     * Building Popup_dieta from the captured intent carries whatever ActivityDietes put in it,
     * which is how the modify button's popup comes up prefilled with 12.50.
     */
    private Popup_dieta popup(View boto) {
        boto.performClick();
        Intent intent = shadowOf(dietes).getNextStartedActivity();
        assertEquals(Popup_dieta.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Popup_dieta.class, intent).setup().get();
    }

    private static void concepte(Popup_dieta popup, int posicio) {
        ((Spinner) popup.findViewById(R.id.dieta_add_concepte_spinner)).setSelection(posicio);
        // The spinner's selection listener runs through the main looper, so idling lets the popup
        // react to the concept before fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the photo through ActivityCamera, the device's camera answering with a picture. */
    private static void foto(Popup_dieta popup) {
        popup.findViewById(R.id.dieta_add_foto).performClick();
        Intent intent = shadowOf(popup).getNextStartedActivity();
        // ActivityCamera starts the device capture intent during setup, which is why the next
        // started activity is checked for ACTION_IMAGE_CAPTURE.
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
        Intent captura = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
        Bitmap imatge = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The 40x30 bitmap goes in the "data" extra, where a capture intent without an output
        // location returns its thumbnail.
        shadowOf(camera).receiveResult(captura, Activity.RESULT_OK, new Intent().putExtra("data", imatge));
        assertTrue(camera.isFinishing());
        // ActivityCamera must have written the image to disk and returned its path under
        // EXTRA_KEY_PHOTO_PATH before finishing.
        assertTrue(new File(shadowOf(camera).getResultIntent().getStringExtra(GLOBALS.EXTRA_KEY_PHOTO_PATH)).isFile());
        // The popup gets the camera's own result code and intent, matched to the request by the
        // intent that launched the camera.
        shadowOf(popup).receiveResult(intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    private void confirmar(Popup_dieta popup) {
        popup.findViewById(R.id.dieta_add_confirmar).performClick();
        assertTrue(popup.isFinishing());
        // Robolectric matches the request with Intent.filterEquals, which ignores extras, so a new
        // intent naming Popup_dieta finds the original request.
        shadowOf(dietes).receiveResult(new Intent(dietes, Popup_dieta.class), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    /**
     * Entorn.fila lays the list out first, because rows have no views until layout.
     */
    private View fila(int posicio) {
        return Entorn.fila(dietes.findViewById(R.id.llistaDietes), posicio);
    }

    private String text(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void addModifyAndDeleteAnExpense() {
        Popup_dieta popup = popup(dietes.findViewById(R.id.btnAfegirDieta));
        concepte(popup, 1);
        ((EditText) popup.findViewById(R.id.dieta_add_preu)).setText("12.50");
        foto(popup);
        confirmar(popup);
        assertEquals(1, ((RecyclerView) dietes.findViewById(R.id.llistaDietes)).getAdapter().getItemCount());
        assertEquals(dietes.getString(R.string.dieta_concepte_1), text(fila(0), R.id.dieta_concepte));
        // The price is shown as typed with € appended, so 12.50 becomes 12.50€.
        assertEquals("12.50€", text(fila(0), R.id.dieta_preu));

        popup = popup(fila(0).findViewById(R.id.dieta_modificar));
        assertEquals(dietes.getString(R.string.dieta_modificar), ((TextView) popup.findViewById(R.id.dieta_add_titol)).getText().toString());
        assertEquals("12.50", ((EditText) popup.findViewById(R.id.dieta_add_preu)).getText().toString());
        // Position 3 is the choice whose free text in dieta_add_concepte_text replaces the concept
        // label, as Taxi shows in the row.
        concepte(popup, 3);
        ((EditText) popup.findViewById(R.id.dieta_add_concepte_text)).setText("Taxi");
        ((EditText) popup.findViewById(R.id.dieta_add_preu)).setText("15");
        // No new photo is taken, yet confirmar still asserts the popup finished, so the edited
        // expense keeps its earlier photo for the check.
        confirmar(popup);
        // Still one entry, so modifying replaces the expense in place rather than adding a second.
        assertEquals(1, GLOBALS.dietes.size());
        assertEquals("Taxi", text(fila(0), R.id.dieta_concepte));
        // 15 stays 15€, with no decimals added.
        assertEquals("15€", text(fila(0), R.id.dieta_preu));

        fila(0).findViewById(R.id.dieta_eliminar).performClick();
        assertTrue(GLOBALS.dietes.isEmpty());
        assertEquals(0, ((RecyclerView) dietes.findViewById(R.id.llistaDietes)).getAdapter().getItemCount());
    }

    @Test
    public void expenseWithoutPhotoOrWithEmptyFieldsIsRefused() {
        Popup_dieta popup = popup(dietes.findViewById(R.id.btnAfegirDieta));
        concepte(popup, 2);
        popup.findViewById(R.id.dieta_add_confirmar).performClick();
        // With a concept but no price, the missing-fields error comes first.
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_OMPLIR_CAMPS));
        ((EditText) popup.findViewById(R.id.dieta_add_preu)).setText("9");
        popup.findViewById(R.id.dieta_add_confirmar).performClick();
        // Once the price is filled, the missing photo is the next refusal, so fields are checked
        // before the photo.
        assertTrue(Entorn.toast(R.string.TOAST_ERROR_FALTA_FOTO));
        assertFalse(popup.isFinishing());
        assertTrue(GLOBALS.dietes.isEmpty());
    }
}
