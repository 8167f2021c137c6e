/*
 * Lists the expenses held in GLOBALS.dietes through AdapterDietes. The adapter's two row buttons
 * either open Popup_dieta with the tapped position or remove that entry on the spot. The add
 * button opens Popup_dieta with no position. Both popups use request code 1, and any RESULT_OK
 * reply makes the adapter redraw every row.
 */
package com.torvalio.fitxatges_app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Adapters.AdapterDietes;
import com.torvalio.fitxatges_app.Fragments.Popup_dieta;
import com.torvalio.fitxatges_app.Globals.GLOBALS;

/**
 * Expenses kept in GLOBALS.dietes: add, modify and delete them through Popup_dieta.
 */
public class ActivityDietes extends AppCompatActivity {

    AdapterDietes adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dietes);

        RecyclerView llista = findViewById(R.id.llistaDietes);
        adapter = new AdapterDietes(this, GLOBALS.dietes);
        // One listener serves both row buttons and tells them apart by the clicked view's id. A
        // click on any other view does nothing.
        adapter.setClickListener((view, position) -> {
            if (view.getId() == R.id.dieta_modificar) {
                Intent intent = new Intent(this, Popup_dieta.class);
                intent.putExtra(GLOBALS.EXTRA_KEY_POSICIO, position);
                startActivityForResult(intent, 1);
            } else if (view.getId() == R.id.dieta_eliminar) {
                // The entry leaves the list before the adapter is notified, so the adapter's count
                // matches the list size when the RecyclerView lays the rows out again.
                GLOBALS.dietes.remove(position);
                adapter.notifyItemRemoved(position);
            }
        });
        llista.setLayoutManager(new LinearLayoutManager(this));
        llista.setAdapter(adapter);

        findViewById(R.id.btnAfegirDieta).setOnClickListener(v ->
                startActivityForResult(new Intent(this, Popup_dieta.class), 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled popup leaves the rows as they are, so nothing is redrawn.
        if (resultCode == RESULT_OK)
            adapter.notifyDataSetChanged();
    }
}
