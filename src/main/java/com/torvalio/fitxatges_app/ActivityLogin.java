/*
 * Sends the typed user and password to the web service. When the reply holds the token fields, it
 * stores the access and refresh tokens, their expiry moment and an MD5 hash of the password in the
 * preferences named by ActivitySplash, then replaces itself with ActivitySplash. The login button
 * stays disabled while a request waits and is enabled again only through onError. onError also
 * tells network failures apart from refused logins when choosing the toast.
 */
package com.torvalio.fitxatges_app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvalio.fitxatges_app.Globals.WebserviceFitxatges;
import com.torvalio.fitxatges_app.Model.ServerCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: on accepted credentials it stores the session and hands on to ActivitySplash,
 * which loads the worker and opens the main screen.
 */
public class ActivityLogin extends AppCompatActivity {

    WebserviceFitxatges webservice;
    EditText txtUsuari, txtPassword;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        webservice = new WebserviceFitxatges();
        webservice.crearCua(this);

        txtUsuari = findViewById(R.id.txtUsuari);
        txtPassword = findViewById(R.id.txtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> entrar(txtUsuari.getText().toString(), txtPassword.getText().toString()));
    }

    private void entrar(String usuari, String password) {
        // Disabling the button first stops a second tap from sending a duplicate login while this
        // one waits.
        btnLogin.setEnabled(false);
        webservice.loginCredencials(usuari, password, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The expiry is the current moment plus expires_in seconds; for example, 3600
                    // gives a moment one hour after the reply is handled. It is stored as text in
                    // formatData with the English locale.
                    Calendar expira = Calendar.getInstance();
                    expira.add(Calendar.SECOND, jsonObject.getInt("expires_in"));
                    SharedPreferences.Editor editor = getSharedPreferences(ActivitySplash.PREFS_NAME, Context.MODE_PRIVATE).edit();
                    editor.putString(ActivitySplash.KEY_TOKEN, jsonObject.getString("access_token"));
                    editor.putString(ActivitySplash.KEY_REFRESH_TOKEN, jsonObject.getString("refresh_token"));
                    editor.putString(ActivitySplash.KEY_TOKEN_EXPIRE,
                            new SimpleDateFormat(getString(R.string.formatData), Locale.ENGLISH).format(expira.getTime()));
                    // The password itself is not written; only the hash returned by
                    // ActivitySplash.getMd5 is kept.
                    editor.putString(ActivitySplash.KEY_PWDHASH, ActivitySplash.getMd5(password));
                    // commit writes synchronously, so the session values are stored before
                    // ActivitySplash is started on the next line.
                    editor.commit();
                    startActivity(new Intent(ActivityLogin.this, ActivitySplash.class));
                    // finish removes the login screen from the back stack, so Back from the next
                    // screen does not return here.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON, or lacks expires_in, access_token or
                    // refresh_token, goes through the same path as a failed login: the button
                    // comes back and a toast is shown.
                    onError(e.toString());
                }
            }

            @Override
            public void onError(String error) {
                btnLogin.setEnabled(true);
                // The choice rests on the error text alone. Text containing Timeout, Connection
                // refused or NoConnection gives the connection toast; anything else, wrong
                // credentials included, gives the login error toast.
                if (error.contains("Timeout") || error.contains("Connection refused") || error.contains("NoConnection"))
                    Toast.makeText(ActivityLogin.this, R.string.TOAST_CONNECTION_REFUSED, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ActivityLogin.this, R.string.TOAST_ERROR_LOGIN, Toast.LENGTH_LONG).show();
            }
        });
    }
}
