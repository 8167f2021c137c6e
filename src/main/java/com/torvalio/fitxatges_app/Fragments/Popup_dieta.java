/*
 * Adds a new expense entry or edits an existing one in the shared GLOBALS.dietes list, choosing by
 * the POSICIO extra, where -1 means add. The form takes a date from a picker capped at today, a
 * concept from a spinner whose last option reveals a free-text field, a price, and a photo path
 * returned by ActivityCamera under request code 1. Confirm builds a new Dieta, appends it or
 * replaces the one at posicio, then finishes with RESULT_OK and a result intent without extras.
 */
package com.torvalio.fitxatges_app.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvalio.fitxatges_app.Dieta;
import com.torvalio.fitxatges_app.Globals.GLOBALS;
import com.torvalio.fitxatges_app.R;
import com.torvalio.fitxatges_app.camera.ActivityCamera;

import java.text.DecimalFormat;
import java.util.Calendar;

public class Popup_dieta extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    Button calendari,cancelar,confirmar;
    ImageButton foto;
    Spinner concepte;
    EditText concepte_altres;
    EditText preu;
    TextView titol;
    /**
     * Label of the spinner entry last chosen; the blank first entry leaves it empty, which confirm
     * treats as a missing concept.
     */
    String seleccionat="";
    /**
     * Empty means no photo yet; confirm requires it to be non-empty.
     */
    String path_foto="";
    /**
     * -1 for a new entry, otherwise the index in GLOBALS.dietes being edited.
     */
    int posicio = -1;

    String[] llista_concepte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //se elimina el título del diálogo
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.popup_dieta);

        //Fem transparent el fons del rectangle
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        calendari = findViewById(R.id.dieta_add_calendari);
        foto = findViewById(R.id.dieta_add_foto);
        confirmar = findViewById(R.id.dieta_add_confirmar);
        cancelar = findViewById(R.id.dieta_add_cancelar);
        concepte = findViewById(R.id.dieta_add_concepte_spinner);
        concepte_altres = findViewById(R.id.dieta_add_concepte_text);
        preu = findViewById(R.id.dieta_add_preu);
        titol = findViewById(R.id.dieta_add_titol);
        // The leading empty string gives the spinner a blank default, and the "other" option must
        // stay last because edit mode selects llista_concepte.length - 1 for unknown concepts.
        llista_concepte = new String[]{"", this.getString(R.string.dieta_concepte_1), this.getString(R.string.dieta_concepte_2),
                this.getString(R.string.altres)};

        concepte.setOnItemSelectedListener(this);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, llista_concepte);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        concepte.setAdapter(spinnerArrayAdapter);

        // Pads day and month to two digits, so dates are stored as dd-MM-yyyy, the shape the edit
        // branch splits back apart.
        final DecimalFormat format = new DecimalFormat("00");
        String data_display = "";
        String concepte_s = "";
        int any, mes,dia;

        posicio = getIntent().getIntExtra("POSICIO", -1);
        if(posicio != -1){
            titol.setText(getString(R.string.dieta_modificar));

            data_display = GLOBALS.dietes.get(posicio).data;
            concepte_s = GLOBALS.dietes.get(posicio).concepte;
            preu.setText(GLOBALS.dietes.get(posicio).preu);
            path_foto = GLOBALS.dietes.get(posicio).path_foto;
            if(path_foto.length() > 0)
                foto.setBackground(getResources().getDrawable(R.drawable.rectangle_ple_verd));

            // A stored concept matching no spinner label is treated as free text: the last option
            // is selected and the text placed in concepte_altres, which onItemSelected then shows
            // without clearing.
            int concepte_pos =spinnerArrayAdapter.getPosition(concepte_s);
            if(concepte_pos != -1) {
                concepte.setSelection(concepte_pos);
            }
            else{
                concepte.setSelection(llista_concepte.length - 1);
                concepte_altres.setText(concepte_s);
            }

            String[] split = data_display.split("-");
            dia = Integer.parseInt(split[0]);
            // El DatePickerDialog espera el mes començant per 0
            mes = Integer.parseInt(split[1]) - 1;
            any = Integer.parseInt(split[2]);
        }else{
            // New entries default to today; Calendar.MONTH is already zero-based, hence mes+1 when
            // building the display text.
            Calendar calendar = Calendar.getInstance();
            any = calendar.get(Calendar.YEAR);
            mes = calendar.get(Calendar.MONTH);
            dia = calendar.get(Calendar.DAY_OF_MONTH);

            data_display = format.format(dia) + "-" + format.format(mes+1) + "-" + any;
        }
        calendari.setText(data_display);
        // The picker always opens on the initial any/mes/dia captured here, not on a date chosen
        // earlier in the same session.
        calendari.setOnClickListener(v -> {
            // Launch Date Picker Dialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    Popup_dieta.this, R.style.Popupeditar,
                    (view, year, monthOfYear, dayOfMonth) -> {
                        String data_display1 = format.format(dayOfMonth) + "-" + format.format(monthOfYear + 1) + "-" + year;

                        calendari.setText(data_display1);
                    }, any, mes, dia);

            // Només volem que puguin clicar dies fins avui
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

            datePickerDialog.show();
        });

        confirmar.setOnClickListener(v -> {
            String concepte_final = "";
            // Choosing the "other" option takes the concept from the free-text field instead of
            // the spinner label.
            if(!seleccionat.equals(getString(R.string.altres))){
                concepte_final = seleccionat;
            }
            else{
                concepte_final = concepte_altres.getText().toString();
            }
            // Price, concept and photo are all required; when only the photo is missing a specific
            // toast appears, and any other gap gives the generic fill-fields toast.
            if(preu.getText().length() >0 && concepte_final.length() > 0 && path_foto.length() > 0) {
                // A fresh Dieta replaces the old object in edit mode rather than mutating it; the
                // price is kept as the raw text.
                Dieta dieta = new Dieta(calendari.getText().toString(), concepte_final, preu.getText().toString());
                dieta.setFoto(path_foto);

                if(posicio == -1)
                    GLOBALS.dietes.add(dieta);
                else
                    GLOBALS.dietes.set(posicio, dieta);

                Intent i = new Intent();
                setResult(Activity.RESULT_OK,i);
                finish();
            }
            else if(preu.getText().length() >0 && concepte_final.length() > 0)
                Toast.makeText(getApplicationContext(),getString(R.string.TOAST_ERROR_FALTA_FOTO),Toast.LENGTH_SHORT).show();
            else{
                Toast.makeText(getApplicationContext(),getString(R.string.TOAST_ERROR_OMPLIR_CAMPS),Toast.LENGTH_SHORT).show();
            }
        });

        cancelar.setOnClickListener(v -> {
            Intent i = new Intent();
            setResult(Activity.RESULT_CANCELED,i);
            finish();
        });

        // The chosen photo path comes back in onActivityResult under request code 1.
        foto.setOnClickListener(v -> {
            Intent i = new Intent(this, ActivityCamera.class);
            startActivityForResult(i,1);
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1,
                               int position, long id) {
        // Leaving the "other" option clears and hides the free-text field, discarding its old
        // text.
        seleccionat = llista_concepte[position];
        if(seleccionat.equals(this.getString(R.string.altres))){
            concepte_altres.setVisibility(View.VISIBLE);
        }
        else{
            if(concepte_altres.getVisibility() == View.VISIBLE){
                concepte_altres.setText("");
                concepte_altres.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {

            // A cancelled capture keeps any earlier photo path; a missing PATH_PHOTO extra resets
            // it to empty so the later length checks never see null.
            if (resultCode == Activity.RESULT_OK) {
                path_foto = data.getStringExtra("PATH_PHOTO");
                if(path_foto != null)
                    foto.setBackground(getResources().getDrawable(R.drawable.rectangle_ple_verd));
                else
                    path_foto = "";
            }
        }
    }
}
