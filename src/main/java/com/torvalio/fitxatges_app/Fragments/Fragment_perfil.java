/*
 * Shows the signed-in user's profile, read from the activity's shared preferences, together with
 * the app version, and offers two actions. The exit button calls activity.esperarWebservice, and
 * the password button opens Popup_canviar_password through the activity with request 104, passing
 * the stored hash. When that popup returns RESULT_OK, onActivityResult sends the current and new
 * password to the web service and, only after the server accepts it, stores the new hash so the
 * next popup receives it.
 */
package com.torvalio.fitxatges_app.Fragments;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torvalio.fitxatges_app.BuildConfig;
import com.torvalio.fitxatges_app.MainActivity;
import com.torvalio.fitxatges_app.Model.ServerCallback;
import com.torvalio.fitxatges_app.R;

public class Fragment_perfil extends Fragment {

    MainActivity activity;
    TextView nomCognom, dni, nomEmpresa, mail, versionNumber;
    Button btnSortir, btnPassword;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_perfil, container, false);
        activity = (MainActivity) getActivity();

        nomCognom = view.findViewById(R.id.nomCognom);
        dni = view.findViewById(R.id.dni);
        nomEmpresa = view.findViewById(R.id.empresa);
        mail = view.findViewById(R.id.mail);
        versionNumber = view.findViewById(R.id.versionCode);
        versionNumber.setText("V " + BuildConfig.VERSION_NAME);

        // Each missing preference shows as empty text rather than failing.
        nomCognom.setText(activity.sharedPrefs.getString("Username", ""));
        dni.setText(activity.sharedPrefs.getString("DNI", ""));
        nomEmpresa.setText(activity.sharedPrefs.getString("NomEmpresa", ""));
        mail.setText(activity.sharedPrefs.getString("UserMail", ""));

        btnSortir = view.findViewById(R.id.btnSortir);
        btnPassword = view.findViewById(R.id.btnPassword);

        btnSortir.setOnClickListener(clickedView -> activity.esperarWebservice());

        btnPassword.setOnClickListener(clickedView -> {
            Intent intent = new Intent(activity, Popup_canviar_password.class);
            intent.putExtra("PwdHash",  activity.sharedPrefs.getString("PasswordHash","") );
            // Started on the activity, not the fragment, so the result arrives in the activity's
            // onActivityResult and reaches this fragment only if the activity passes it on.
            activity.startActivityForResult(intent, 104);
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                String currentPass = data.getStringExtra("currentPassword");
                String newPass = data.getStringExtra("newPassword");
                String newPassHash = data.getStringExtra("newPasswordHash");

                // The plain current and new passwords go to the server; the new hash from the
                // popup is kept aside for the success callback.
                activity.webservice.canviContrassenya(activity.sharedPrefs,currentPass, newPass, new ServerCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The stored hash changes only on success; on error the old hash stays.
                        // apply writes to disk in the background, while the in-memory preferences
                        // show the new value at once.
                        SharedPreferences.Editor sharedEditor = activity.sharedPrefs.edit();
                        sharedEditor.putString("PasswordHash", newPassHash);
                        sharedEditor.apply();
                        Toast.makeText(activity, R.string.TOAST_SUCCESS_PASSWORD_CHANGE,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(activity, R.string.TOAST_ERROR_PASSWORD_CHANGE,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
