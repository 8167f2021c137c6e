/*
 * Collects the current and new password, checks them locally and returns both plus a hash of the
 * new one to the caller. Confirm first tests the new password's strength with comprovarValidesa,
 * then matches the hash of the typed current password against the PwdHash extra with
 * comprovarHash. Each failure shows its own toast and keeps the popup open.
 */
package com.torvalio.fitxatges_app.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvalio.fitxatges_app.ActivitySplash;
import com.torvalio.fitxatges_app.R;

public class Popup_canviar_password extends AppCompatActivity {

    EditText txtCurrentPassword, txtNewPassword;
    String currentPassword, newPassword, md5Current;

    Button btnConfirmar, btnCancelar;

    @Override
    public void onCreate(Bundle savedInstanceState){
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_canviar_password);

        //Fem transparent el fons del rectangle
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        txtCurrentPassword = findViewById(R.id.currentPassword);
        txtNewPassword = findViewById(R.id.newPassword);
        btnConfirmar = findViewById(R.id.btnConfirmar);
        btnCancelar = findViewById(R.id.btnCancelar);

        // If the PwdHash extra is absent this is null, and comprovarHash then returns false
        // because equals(null) is false.
        md5Current = getIntent().getStringExtra("PwdHash");

        btnConfirmar.setOnClickListener(v -> {
            currentPassword = txtCurrentPassword.getText().toString();
            newPassword = txtNewPassword.getText().toString();

            // Strength is checked before the current password, so a weak new password gets the
            // invalid toast even when the current one is also wrong.
            if(comprovarValidesa()) { // Si la nova password compleix amb el pattern
                if(comprovarHash()) { // Si la password actual coincideix amb l'hash rebut
                    Intent returnIntent = new Intent();

                    returnIntent.putExtra("currentPassword", currentPassword); // password actual
                    returnIntent.putExtra("newPassword", newPassword); // nova password
                    returnIntent.putExtra("newPasswordHash", ActivitySplash.getMd5(newPassword)); // hash de la nova password

                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
                else {
                    Toast.makeText(Popup_canviar_password.this, R.string.TOAST_ERROR_PASSWORD_NOT_MATCH, Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(Popup_canviar_password.this, R.string.TOAST_ERROR_PASSWORD_CHANGE_INVALID, Toast.LENGTH_SHORT).show();
            }
        });
        btnCancelar.setOnClickListener(v -> {
            // Cancel returns no data intent at all.
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    private boolean comprovarValidesa(){
        // At least six characters and one digit anywhere, so abc123 passes while abcdef and a1
        // fail.
        boolean conteNumero = newPassword.matches(".*\\d.*"); // comprovar si conté almenys un número
        return newPassword.length() >= 6 && conteNumero; // comprovar longitut i número
    }
    private boolean comprovarHash(){
        return ActivitySplash.getMd5(currentPassword).equals(md5Current); // comprovar que coincideixi l'hash generat amb l'anterior
    }
}
