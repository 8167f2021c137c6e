/*
 * Returns the Id, DataInici and DataFi extras unchanged with RESULT_OK and finishes inside
 * onCreate without setting any layout, so the caller receives the same keys Popup_avui_editar
 * returns on confirm.
 */
package com.torvalio.fitxatges_app.Fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Popup_retorn_placeholder extends AppCompatActivity {

    long id;
    String DataInici, DataFi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        id = getIntent().getLongExtra("Id",0);
        // getExtras() must be non-null; missing date extras are passed back as null.
        DataInici = getIntent().getExtras().getString("DataInici");
        DataFi = getIntent().getExtras().getString("DataFi");

        Intent returnIntent = new Intent();

        returnIntent.putExtra("Id", id);

        returnIntent.putExtra("DataInici", DataInici);
        returnIntent.putExtra("DataFi", DataFi);

        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
