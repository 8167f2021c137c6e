/*
 * Builds the state the tabs read through this activity's public fields: the ActivitySplash
 * preferences, a web service object, the local database helper and the latest position. It
 * switches between four tab fragments by hiding the shown one and showing another. When the stored
 * setting asks for location, GPS updates start at once if the permission is held, or after the
 * user grants it. It also offers helpers for day boundaries on a Calendar, reloading the month
 * list, logging out once pending requests are answered, and locking the window against touches.
 */
package com.torvalio.fitxatges_app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torvalio.fitxatges_app.Fragments.Fragment_avui;
import com.torvalio.fitxatges_app.Fragments.Fragment_fitxatges;
import com.torvalio.fitxatges_app.Fragments.Fragment_perfil;
import com.torvalio.fitxatges_app.Fragments.Fragment_vacances;
import com.torvalio.fitxatges_app.Globals.BD_SQLiteOpenHelper;
import com.torvalio.fitxatges_app.Globals.WebserviceFitxatges;

import java.util.Calendar;

/**
 * Main screen: the four tabs (today, month list, holidays, profile) share the session, the web
 * service queue, the local table and the device's position kept here.
 */
public class MainActivity extends AppCompatActivity {

    public SharedPreferences sharedPrefs;
    public WebserviceFitxatges webservice;
    public BD_SQLiteOpenHelper dataHelper;
    /**
     * This holds the last GPS fix written by locationListener. It stays null when location is off,
     * not permitted, or no fix has arrived yet.
     */
    public Location localitzacio;

    private Fragment_avui fragmentAvui;
    private Fragment_fitxatges fragmentFitxatges;
    private Fragment_vacances fragmentVacances;
    private Fragment_perfil fragmentPerfil;
    /**
     * The fragment now shown, which the next mostrar call hides.
     */
    private Fragment actiu;
    private LocationManager locationManager;
    /**
     * A single listener instance is kept so onDestroy can remove the same object that was
     * registered.
     */
    private final LocationListener locationListener = location -> localitzacio = location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPrefs = getSharedPreferences(ActivitySplash.PREFS_NAME, Context.MODE_PRIVATE);
        webservice = new WebserviceFitxatges();
        webservice.crearCua(this);
        dataHelper = new BD_SQLiteOpenHelper(this);

        // Every tab is added once and then only shown or hidden, so all of them receive results
        // and reloads.
        fragmentAvui = new Fragment_avui();
        fragmentFitxatges = new Fragment_fitxatges();
        fragmentVacances = new Fragment_vacances();
        fragmentPerfil = new Fragment_perfil();
        // commitNow applies the transaction before the next line runs, so actiu and the menu
        // clicks always refer to fragments already added.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.contenidor, fragmentAvui)
                .add(R.id.contenidor, fragmentFitxatges).hide(fragmentFitxatges)
                .add(R.id.contenidor, fragmentVacances).hide(fragmentVacances)
                .add(R.id.contenidor, fragmentPerfil).hide(fragmentPerfil)
                .commitNow();
        actiu = fragmentAvui;

        findViewById(R.id.menuAvui).setOnClickListener(v -> mostrar(fragmentAvui));
        findViewById(R.id.menuFitxatges).setOnClickListener(v -> mostrar(fragmentFitxatges));
        findViewById(R.id.menuVacances).setOnClickListener(v -> mostrar(fragmentVacances));
        findViewById(R.id.menuPerfil).setOnClickListener(v -> mostrar(fragmentPerfil));

        // Location starts only when KEY_TELOCALITZACIO is stored as true; when the key is absent,
        // location stays off.
        if (sharedPrefs.getBoolean(ActivitySplash.KEY_TELOCALITZACIO, false)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                iniciarLocalitzacio();
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    private void mostrar(Fragment fragment) {
        // commit runs later, but actiu changes at once. Queued transactions run in order, so a
        // quick second tap still hides the right fragment.
        getSupportFragmentManager().beginTransaction().hide(actiu).show(fragment).commit();
        actiu = fragment;
    }

    /**
     * The lint check is suppressed because both callers reach this method only after the
     * fine-location permission is known to be granted.
     */
    @SuppressLint("MissingPermission")
    private void iniciarLocalitzacio() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Seeds the position with the last GPS fix, so a clock-in right after opening can already
        // send one. The value is null when the provider has no stored fix.
        localitzacio = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Asks for updates about every 10000 ms with a minimum distance of 0 metres, so any
        // movement can be reported.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted; location then stays off until
        // the activity is created again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            iniciarLocalitzacio();
    }

    @Override
    protected void onDestroy() {
        // Only iniciarLocalitzacio sets locationManager, so it is null when location was never
        // started.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Moves the calendar to 00:00:00.000 of the same date; for example, 14:35 on the 3rd becomes
     * 00:00 on the 3rd.
     */
    public static void setTimeToBeginningOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Moves the calendar to 23:59:59.999 of the same date, the last millisecond before the next
     * day begins.
     */
    public static void setTimeToEndofDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Reloads the month shown in the month list.
     */
    public void actualitzarFitxatges() {
        fragmentFitxatges.actualitzarFitxatges();
    }

    /**
     * Logs out once no request is waiting for an answer: clears the session and the local
     * entries, then opens the login screen.
     */
    public void esperarWebservice() {
        // Rechecks every 100 ms through a Handler on the main looper, with no upper limit, until
        // countActiveRequests is 0.
        if (webservice.countActiveRequests > 0) {
            new Handler().postDelayed(this::esperarWebservice, 100);
            return;
        }
        // commit clears every stored preference synchronously, token included, before the login
        // screen starts.
        sharedPrefs.edit().clear().commit();
        dataHelper.deleteFitxatges();
        startActivity(new Intent(this, ActivityLogin.class));
        finish();
    }

    /**
     * Blocks (false) or unblocks (true) touches on the whole window.
     */
    public void interaccioUsuari(boolean permetre) {
        if (permetre)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * The tabs and adapters start screens through this activity; each tab picks out its own
     * request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hidden fragments are in this list too, so a result reaches a tab even while another tab
        // is shown.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            fragment.onActivityResult(requestCode, resultCode, data);
    }
}
