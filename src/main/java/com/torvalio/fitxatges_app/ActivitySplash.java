/*
 * Splash screen that decides at startup whether to resume a stored session or send the user to
 * login. With a stored token expiry it runs a chain of web requests, each started from the
 * previous success callback: refresh the tokens, fetch the worker record, fetch the user's email,
 * request company settings, then open MainActivity. Every step writes its results into the same
 * private preferences file. A failure in the first three steps wipes that file and returns to
 * login. getMd5 is a separate static helper.
 */
package com.torvalio.fitxatges_app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvalio.fitxatges_app.Globals.WebserviceFitxatges;
import com.torvalio.fitxatges_app.Model.ServerCallback;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Keys into the PREFS_NAME preferences file; the other activities read the same keys, so
     * renaming one here splits stored data from its readers.
     */
    public static final String KEY_IDTREBALLADOR = "IDTreballador";
    public static final String KEY_NOMEMPRESA = "NomEmpresa";

    public static final String PREFS_NAME = "userPrefs";
    public static final String KEY_TIPUSJORNADA = "TipusJornada";
    public static final String KEY_USERNAME = "Username";
    public static final String KEY_USERMAIL = "UserMail";
    public static final String KEY_DNI = "DNI";
    public static final String KEY_IDEMPRESA = "IdEmpresa";
    public static final String KEY_TOKEN = "Token";
    public static final String KEY_REFRESH_TOKEN = "RefToken";
    public static final String KEY_TOKEN_EXPIRE = "ExpToken";
    public static final String KEY_POTEDITAR = "PotEditar";
    public static final String KEY_TEVACANCES = "TeVacances";
    public static final String KEY_POTPAUSES = "PotPauses";
    public static final String KEY_PWDHASH = "PasswordHash";
    public static final String KEY_TELOCALITZACIO = "TeLocalitzacio";

    /**
     * Created in refrescarToken and reused by refrescarUsuari and obtenirEmpresaPermisos, so those
     * two must only run after the refresh has started.
     */
    WebserviceFitxatges webservice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String dataToken = sharedPreferences.getString(KEY_TOKEN_EXPIRE,"");
        // The stored expiry is only checked for presence, not compared with the current time; any
        // saved session triggers a refresh.
        if(!dataToken.equals(""))
            refrescarToken(sharedPreferences);
        else {
            Intent intent = new Intent(this, ActivityLogin.class);
            startActivity(intent);
            finish();
        }
    }

    private void refrescarToken(final SharedPreferences sharedPreferences){
        webservice = new WebserviceFitxatges();
        // Called once before the first request; later steps reuse this instance instead of
        // repeating it.
        webservice.crearCua(this.getBaseContext());
        webservice.refreshToken(sharedPreferences, new ServerCallback() {
            @Override
            public void onSuccess(String Result) {
                try {
                    JSONObject jsonObject = new JSONObject(Result);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // All three values are written together, and only after all three keys were
                    // read, so a reply missing one leaves the old tokens in place.
                    editor.putString(KEY_TOKEN, jsonObject.getString("access_token"));
                    editor.putString(KEY_REFRESH_TOKEN, jsonObject.getString("refresh_token"));
                    editor.putString(KEY_TOKEN_EXPIRE, generarDataExpirat(jsonObject.getString("expires_in")));
                    editor.apply();
                    refrescarUsuari(sharedPreferences);
                } catch(JSONException e){
                    // A malformed reply is taken as a failed refresh.
                    e.printStackTrace();
                    onError(e.toString());
                }
            }

            @Override
            public void onError(String result) {
                // Matched as substrings of the error text; any other failure gets the generic
                // refresh message, and both paths clear the session.
                if(result.contains("Timeout") || result.contains("Connection refused"))
                    Toast.makeText(ActivitySplash.this, R.string.TOAST_CONNECTION_REFUSED, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ActivitySplash.this, R.string.TOAST_ERROR_REFRESH_SESSION , Toast.LENGTH_LONG).show();
                tornarAlLogin();
            }
        });
    }

    private void refrescarUsuari(final SharedPreferences sharedPreferences){
        webservice.getTreballadorbySelf(sharedPreferences, new ServerCallback() {
            @Override
            public void onSuccess(String Result) {
                try {
                    JSONObject jsonObject = new JSONObject(Result);
                    JSONObject empresaObject = jsonObject.getJSONObject("empresa");
                    // Re-opens the same preferences file under the same name, so it holds the same
                    // data as the parameter it shadows.
                    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(KEY_IDTREBALLADOR, jsonObject.getInt("id"));
                    editor.putString(KEY_USERNAME, jsonObject.getString("nom"));
                    editor.putString(KEY_DNI, jsonObject.getString("nif"));
                    // Always stored as "Indefinit", whatever the server returns.
                    editor.putString(KEY_TIPUSJORNADA, "Indefinit");
                    editor.putInt(KEY_IDEMPRESA, empresaObject.getInt("id"));
                    editor.putString(KEY_NOMEMPRESA, empresaObject.getString("nom"));
                    // A reply without geolocalitzacio stores false.
                    editor.putBoolean(KEY_TELOCALITZACIO, jsonObject.has("geolocalitzacio") ? jsonObject.getBoolean("geolocalitzacio") : false);
                    editor.apply();
                    // Chained inside the success path so the user request runs only after the
                    // worker data has been saved.
                    webservice.getUserBySelf(sharedPreferences, new ServerCallback() {
                        @Override
                        public void onSuccess(String Result) {
                            try {
                                JSONObject jsonObject = new JSONObject(Result);
                                SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString(KEY_USERMAIL, jsonObject.getString("email"));
                                editor.apply();
                                // The company settings request is issued before MainActivity
                                // starts; its result lands in the same preferences file.
                                obtenirEmpresaPermisos(sharedPreferences);
                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                startActivity(intent);
                                finish();
                            } catch(JSONException e){
                                e.printStackTrace();
                                // Calls this inner callback's onError, so a bad user reply also
                                // clears the session and returns to login.
                                onError(e.toString());
                            }
                        }

                        @Override
                        public void onError(String Result) {
                            Log.e("ERROR", Result);
                            Toast.makeText(ActivitySplash.this, R.string.TOAST_ERROR_DESCARREGANT_USUARI_SERVIDOR, Toast.LENGTH_SHORT).show();
                            tornarAlLogin();
                        }
                    });
                } catch(JSONException e){
                    e.printStackTrace();
                    // A bad worker reply goes to the outer onError, which clears the session like
                    // a network failure.
                    onError(e.toString());
                }
            }

            @Override
            public void onError(String Result) {
                Log.e("ERROR", Result);
                Toast.makeText(ActivitySplash.this, R.string.TOAST_ERROR_DESCARREGANT_TREBALLADOR_SERVIDOR, Toast.LENGTH_SHORT).show();
                tornarAlLogin();
            }
        });
    }

    private void obtenirEmpresaPermisos(final SharedPreferences sharedPreferences){
        webservice.configuracioEmpresa(sharedPreferences, new ServerCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Stores true when modificarFitxatges is missing or 0, and false for any other
                    // number.
                    editor.putBoolean(KEY_POTEDITAR, jsonObject.optInt("modificarFitxatges", 0) == 0);
                    // getBoolean throws when the key is absent; the catch below only prints, and
                    // commit is skipped, so none of the three flags change.
                    editor.putBoolean(KEY_TEVACANCES, jsonObject.getBoolean("demanarPermisos"));
                    editor.putBoolean(KEY_POTPAUSES, jsonObject.getBoolean("pausesActives"));
                    editor.commit();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String response) {
                // Unlike the other failures, this one keeps the session and does not return to
                // login.
                Toast.makeText(ActivitySplash.this, R.string.TOAST_ERROR_EMPRESA, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Wipes the stored session and opens login in place of the splash. commit() writes
     * synchronously, so the cleared preferences are on disk before the login screen reads them.
     */
    private void tornarAlLogin(){
        getBaseContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit(); //Esborrem totes les dades desades a les Preferences
        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
        startActivity(intent);
        finish();
    }

    private String generarDataExpirat(String Expira){
        // The pattern comes from the formatData string resource; the ENGLISH locale keeps month
        // and day names independent of the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.formatData), Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Expira is a count of seconds: "3600" gives the current time plus one hour.
        // Integer.parseInt throws on non-numeric text.
        calendar.add(Calendar.SECOND, Integer.parseInt(Expira));
        return dateFormat.format(calendar.getTime());
    }

    public static String getMd5(String input)
    {
        try {
            // Static getInstance method is called with hashing MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            // digest() method is called to calculate message digest
            //  of an input digest() return array of byte
            byte[] messageDigest = md.digest(input.getBytes());

            // Convert byte array into signum representation
            BigInteger no = new BigInteger(1, messageDigest);

            // Convert message digest into hex value
            String hashtext = no.toString(16);
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints as 31
            // hex digits; this loop pads it back to 32.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        }

        // For specifying wrong message digest algorithms
        catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need not handle it.
            throw new RuntimeException(e);
        }
    }
}
