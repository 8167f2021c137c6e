package com.torvalio.fitxatges_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fitxatges.ServidorFitxatges;

/**
 * Test helper: starts the stand-in web service and points the app at it, stores a session the
 * way the login does, and runs the main looper until Volley's answers have arrived.
 */
public final class Entorn {
    private Entorn() {
    }

    public static ServidorFitxatges servidor() throws Exception {
        ServidorFitxatges servidor = new ServidorFitxatges();
        // Port 0 lets the server choose a free port. The base URL it returns is kept in a system
        // property and must end with a slash, because "connect/token" is appended to it.
        System.setProperty("fitxatges.url", servidor.start(0));
        return servidor;
    }

    /** Logs in against the stand-in and stores the session and the worker as the app does. */
    public static void sessio(ServidorFitxatges servidor, String expira) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("fitxatges.url") + "connect/token").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The form body is built without URL-encoding, so the username and password must not
            // contain &, = or spaces.
            out.write(("grant_type=password&username=" + ServidorFitxatges.USUARI + "&password=" + servidor.password)
                    .getBytes(StandardCharsets.UTF_8));
        }
        JSONObject token = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        // commit, not apply, writes synchronously, so the session is in place before MainActivity
        // is built.
        context.getSharedPreferences(ActivitySplash.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("Token", token.getString("access_token"))
                .putString("RefToken", token.getString("refresh_token"))
                .putString("ExpToken", expira)
                .putString("PasswordHash", ActivitySplash.getMd5(servidor.password))
                .putInt("IDTreballador", ServidorFitxatges.ID_TREBALLADOR)
                .putString("Username", "Joana Puig i Serra").putString("DNI", "12345678Z")
                .putString("NomEmpresa", "Fusteria Serra SL").putString("UserMail", "joana@fusteria.example")
                .putBoolean("PotEditar", servidor.modificarFitxatges == 0)
                .putBoolean("TeVacances", servidor.demanarPermisos)
                .putBoolean("PotPauses", servidor.pausesActives)
                .putBoolean("TeLocalitzacio", servidor.geolocalitzacio)
                .commit();
    }

    /** A session that expires in an hour. */
    public static void sessio(ServidorFitxatges servidor) throws Exception {
        // 3600000 ms is one hour from now.
        sessio(servidor, data(System.currentTimeMillis() + 3600000));
    }

    public static String data(long ms) {
        // Local time with no zone suffix, in the form stored as ExpToken.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date(ms));
    }

    /** Runs the main looper until the condition holds; false after five seconds without it. */
    public static boolean esperar(BooleanSupplier condicio) {
        // The deadline is 5000 ms. Each round idles the looper and then sleeps 20 ms so Volley's
        // threads can deliver, which gives about 250 rounds at most.
        long fi = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < fi) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicio.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of continuing to spin.
                return false;
            }
        }
        return false;
    }

    /** The view of a row, once the list has been laid out. */
    public static View fila(RecyclerView llista, int posicio) {
        // Before measure and layout a RecyclerView has no view holders, so
        // findViewHolderForAdapterPosition would return null. Rows below 800 pixels still would.
        llista.measure(0, 0);
        llista.layout(0, 0, 480, 800);
        return llista.findViewHolderForAdapterPosition(posicio).itemView;
    }

    /** Picks a time in the picker that the field opens. */
    public static void hora(Activity popup, int camp, int hora, int minut) {
        popup.findViewById(camp).performClick();
        TimePickerDialog dialeg = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialeg.updateTime(hora, minut);
        // The positive button fires the picker's listener. Idling then runs whatever it posted.
        dialeg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the picker that the field opens. */
    public static void data(Activity popup, int camp, int any, int mes, int dia) {
        popup.findViewById(camp).performClick();
        DatePickerDialog dialeg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialeg.updateDate(any, mes, dia);
        dialeg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast with that text. */
    public static boolean toast(int text) {
        String esperat = RuntimeEnvironment.getApplication().getString(text);
        // startsWith, so a toast that adds text after the resource string still counts. Only the
        // latest toast is looked at.
        return esperar(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(esperat));
    }
}
