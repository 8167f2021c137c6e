/*
 * Lets the user edit the start and end date-times of one entry received through the launching
 * intent, then hands the edited values back as the activity result. onCreate splits each incoming
 * string at "T" into a dd-MM-yyyy date and an HH:mm time for display. The four picker listeners
 * update those fields, set IniciEditat or FiEditat for their side, and call actualitzarHores to
 * refresh the running total. Confirm runs compararTemps and, if it passes, returns Id, both
 * date-times and DlgControl with RESULT_OK; Cancel returns only DlgControl with RESULT_CANCELED.
 */
package com.torvalio.fitxatges_app.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvalio.fitxatges_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.TimeZone;

public class Popup_avui_editar extends AppCompatActivity {
    TextView txtHoraInici,
                txtHoraFi,
                txtTotalhoresdia,
                txtDataInici,
                txtDataFi;
    Button btnConfirmar, btnCancelar;

    /**
     * Taken from the DlgControl extra and echoed back unchanged on both confirm and cancel.
     */
    int iDlgControl;
    /**
     * DataInici and DataFi hold dd-MM-yyyy display dates; the Unedited pair keep the raw incoming
     * strings, returned verbatim for any side the user did not touch; HoraInici and HoraFi hold
     * HH:mm.
     */
    String DataInici,
            DataFi,
            DataIniciUnedited,
            DataFiUnedited,
            HoraFi,
            HoraInici;

    long id;

    /**
     * Set only by the pickers of their own side; once true, that side is rebuilt from the display
     * date and time with seconds forced to :00 instead of reusing the original string.
     */
    boolean  IniciEditat = false,
                FiEditat = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView installs the content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_avui_editar);

        //Fem transparent el fons del rectangle
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        txtHoraInici = findViewById(R.id.txtHoraInici);
        txtDataInici = findViewById(R.id.txtDataInici);
        txtDataFi = findViewById(R.id.txtSortidaAvui);
        txtHoraFi = findViewById(R.id.txtHoraFi);
        btnConfirmar = findViewById(R.id.btnConfirmar);
        btnCancelar = findViewById(R.id.btnCancelar);
        txtTotalhoresdia = findViewById(R.id.txtTotalhoresdia);

        // getExtras() is dereferenced directly, so the launching intent must carry extras;
        // DataInici and DataFi are required too, since calling split on a null string throws
        // NullPointerException.
        iDlgControl = getIntent().getExtras().getInt("DlgControl",0);
        DataIniciUnedited = getIntent().getExtras().getString("DataInici");
        DataFiUnedited = getIntent().getExtras().getString("DataFi");
        id = getIntent().getLongExtra("Id",0);

        // Incoming strings are expected as a dash-separated date, a "T", then a colon-separated
        // time with at least hours and minutes; the date has its first and third fields swapped,
        // so yyyy-MM-dd becomes dd-MM-yyyy.
        DataInici = dateAmericanToEuropean(DataIniciUnedited.split("T")[0]);
        DataFi = dateAmericanToEuropean(DataFiUnedited.split("T")[0]);

        HoraInici = DataIniciUnedited.split("T")[1]; //agafem l'hora amb minuts i segons i traiem els segons
        // Only the first two colon fields are kept, e.g. 08:30:00 gives 08:30.
        HoraInici = HoraInici.split(":")[0] + ":" + HoraInici.split(":")[1];
        HoraFi = DataFiUnedited.split("T")[1];
        HoraFi = HoraFi.split(":")[0] + ":" + HoraFi.split(":")[1];

        txtHoraInici.setText(HoraInici);
        txtHoraFi.setText(HoraFi);
        txtDataInici.setText(DataInici);
        txtDataFi.setText(DataFi);

        // Fills the total straight away from the unedited strings, since both flags are still
        // false here.
        actualitzarHores();

        txtHoraInici.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the currently shown start time, parsed back out of
                // HoraInici, and is created in 24-hour mode (last argument true).
                int hora = Integer.parseInt(HoraInici.split(":")[0]);
                int minut = Integer.parseInt(HoraInici.split(":")[1]);

                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(Popup_avui_editar.this, R.style.Theme_MyTheme_TimePicker,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                IniciEditat = true;

                                String hora = String.valueOf(hourOfDay);
                                String minuts = String.valueOf(minute);

                                // Zero-padding keeps the HH:mm shape that the confirm step and
                                // compararTemps split on, e.g. 7 and 5 become 07:05.
                                if (hora.length() < 2) {
                                    hora = "0" + hora;
                                }

                                if (minuts.length() < 2) {
                                    minuts = "0" + minuts;
                                }

                                HoraInici = hora + ":" + minuts;

                                txtHoraInici.setText(HoraInici);

                                // Actualitzem el textview amb la diferencia d'hores
                                actualitzarHores();
                            }
                        }, hora, minut, true);
                timePickerDialog.show();
            }
        });

        // The picker is seeded from DataInici read as dd-MM-yyyy: year from the third field, month
        // minus one because the picker's month is zero-based, day from the first field.
        txtDataInici.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Launch Date Picker Dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(Popup_avui_editar.this, R.style.Theme_MyTheme_TimePicker,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                IniciEditat = true;

                                // Day and month are padded to two digits and the month is shifted
                                // by one, e.g. dayOfMonth 5 with monthOfYear 2 gives 05-03-year.
                                Formatter fdia = new Formatter();
                                fdia.format("%02d", dayOfMonth);

                                Formatter  fmes = new Formatter();
                                fmes.format("%02d", monthOfYear+1);

                                DataInici = fdia.toString() + "-" + fmes + "-" + year; // DataInici en format europeu
                                txtDataInici.setText(DataInici);

                                actualitzarHores();

                            }
                        }, Integer.parseInt(DataInici.split("-")[2]), Integer.parseInt(DataInici.split("-")[1]) - 1, Integer.parseInt(DataInici.split("-")[0]));
                datePickerDialog.show();
            }
        });
        // Works like the start date picker but sets only FiEditat, so changing the end never
        // forces the start to be rebuilt.
        txtDataFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Launch Date Picker Dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(Popup_avui_editar.this, R.style.Theme_MyTheme_TimePicker,
                        (view, year, monthOfYear, dayOfMonth) -> {

                            FiEditat = true;

                            Formatter fdia = new Formatter();
                            fdia.format("%02d", dayOfMonth);

                            Formatter  fmes = new Formatter();
                            fmes.format("%02d", monthOfYear+1);

                            DataFi = fdia.toString() + "-" + fmes + "-" + year; // DataFi en format europeu
                            txtDataFi.setText(DataFi);

                            actualitzarHores();

                        }, Integer.parseInt(DataFi.split("-")[2]), Integer.parseInt(DataFi.split("-")[1]) - 1, Integer.parseInt(DataFi.split("-")[0]));
                datePickerDialog.show();
            }
        });
        txtHoraFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same 24-hour time picker as for the start, seeded from HoraFi and affecting only
                // the end side.
                int hora = Integer.parseInt(HoraFi.split(":")[0]);
                int minut = Integer.parseInt(HoraFi.split(":")[1]);

                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(Popup_avui_editar.this, R.style.Theme_MyTheme_TimePicker,
                        (view1, hourOfDay, minute) -> {
                            FiEditat = true;

                            String hora1 = String.valueOf(hourOfDay);
                            String minuts = String.valueOf(minute);

                            if (hora1.length() < 2) {
                                hora1 = "0" + hora1;
                            }

                            if (minuts.length() < 2) {
                                minuts = "0" + minuts;
                            }

                            HoraFi = hora1 + ":" + minuts;

                            txtHoraFi.setText(HoraFi);

                            // Actualitzem el textview amb la diferencia d'hores
                            actualitzarHores();
                        }, hora, minut, true);
                timePickerDialog.show();
            }
        });

        // Only a valid interval closes the popup; otherwise a toast is shown and the activity
        // stays open for correction.
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comprovem que la hora d'inici sigui d'abans que la hora de fi
                if (compararTemps()) {

                    Intent returnIntent = new Intent();

                    returnIntent.putExtra("Id", id); // Id de la entrada a editar

                    // DataInici de la entrada
                    if(IniciEditat) {
                        // dateAmericanToEuropean turns the dd-MM-yyyy display date back into
                        // yyyy-MM-dd, e.g. 05-03-year with 08:30 becomes year-03-05T08:30:00.
                        returnIntent.putExtra("DataInici", dateAmericanToEuropean(DataInici) + "T" + txtHoraInici.getText().toString() + ":00");
                    }else{
                        // An untouched side is returned exactly as received, keeping its original
                        // seconds.
                        returnIntent.putExtra("DataInici", DataIniciUnedited);
                    }

                    // DataFi de la entrada
                    if(FiEditat) {
                        returnIntent.putExtra("DataFi", dateAmericanToEuropean(DataFi) + "T" + txtHoraFi.getText().toString() + ":00");
                    }else{
                        returnIntent.putExtra("DataFi", DataFiUnedited);
                    }

                    returnIntent.putExtra("DlgControl", iDlgControl); // DlgControl

                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();

                } else {
                    // Notifiquem que les dates/hores no són vàlides
                    Toast.makeText(Popup_avui_editar.this, R.string.TOAST_WRONG_TIME_INTERVAL, Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel still returns DlgControl, but neither the Id nor any date.
                Intent returnIntent = new Intent();

                returnIntent.putExtra("DlgControl", iDlgControl); // DlgControl

                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }
        });
    }

    /**
     * Actualitza el TextView amb el total d'hores.
     */
    private void actualitzarHores() {
        double milisegons;
        double hores;
        String h = "";
        String DataIn, DataOut;
        try {
            // Builds the same strings the confirm step returns, so the total shown matches what
            // would be saved.
            if(IniciEditat)
                DataIn = dateAmericanToEuropean(DataInici) + "T" + txtHoraInici.getText().toString() + ":00";
            else
                DataIn = DataIniciUnedited;
            if(FiEditat)
                DataOut = dateAmericanToEuropean(DataFi) + "T" + txtHoraFi.getText().toString() + ":00";
            else
                DataOut = DataFiUnedited;

            // Both sides are parsed with the pattern from the formatData string resource, so the
            // strings built above must match it; a parse failure leaves h empty and clears the
            // total.
            SimpleDateFormat simpleDateFormatIN = new SimpleDateFormat(getResources().getString(R.string.formatData));
            Date startDate = simpleDateFormatIN.parse(DataIn);
            SimpleDateFormat simpleDateFormatOUT = new SimpleDateFormat(getResources().getString(R.string.formatData));
            Date endDate = simpleDateFormatOUT.parse(DataOut);

            milisegons = endDate.getTime() - startDate.getTime();
            // Milliseconds to hours as a double, e.g. 9,000,000 ms gives 2.5, shown as 2.50 with
            // the default locale's decimal separator; an end before the start yields a negative
            // figure, which compararTemps rejects on confirm.
            hores = (milisegons / 1000 / 60 / 60);

            h = String.format("%.2f", (hores));

            // More than 24 hours only raises a warning toast; confirming is not blocked by it.
            if (hores > 24) // En el cas que sigui més d'un dia, ho notifiquem a l'usuari
            {
                Toast.makeText(this, R.string.TOAST_ERROR_CREATING_LIMITHORES, Toast.LENGTH_SHORT).show();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        txtTotalhoresdia.setText(h);
    }

    /**
     * Compara els temps introduïts en l'activity, la data d'inici i la data de fi i comprova que l'interval de temps sigui vàlid.
     *
     * @return un <i>boolean</i> amb la validesa del temps.
     */
    private boolean compararTemps() {
        String horaInici, horaFi, dataInici, dataFi;
        long DataIF, DataFI;
        int dies = 0;

        // Checks the displayed values: dates as dd-MM-yyyy and times as HH:mm.
        horaInici = txtHoraInici.getText().toString();
        horaFi = txtHoraFi.getText().toString();
        dataInici = txtDataInici.getText().toString();
        dataFi = txtDataFi.getText().toString();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // In UTC every day lasts 24 hours, so a daylight-saving change cannot shorten the gap.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d1 = null;
        Date d2 = null;

        // If either date fails to parse, dies stays 0 and the same-day branch decides.
        try {
            d1 = sdf.parse(dataInici);
            d2 = sdf.parse(dataFi);
            DataIF = d1.getTime();
            DataFI = d2.getTime();
            // Whole days from end to start, truncated toward zero: a start one day after the end
            // gives 1 and is rejected, while a start before the end gives a negative count and is
            // accepted whatever the hours.
            dies = (int) (((DataIF - DataFI) / (1000 * 60 * 60 * 24)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dies == 0) {// El dia d'inici i fi són els mateixos; comprovem la hora per saber si és correcta
            if (dataInici.equals(dataFi)) {
                // Hours are compared first and minutes only on a tie, so 09:59 to 10:00 passes and
                // equal times such as 10:00 to 10:00 also pass.
                if (Integer.parseInt(horaInici.split(":")[0]) > Integer.parseInt(horaFi.split(":")[0])) {
                    // Hora d'inici és més gran que la d'acabar -> NO ÉS CORRECTE
                    return false;
                } else if (Integer.parseInt(horaInici.split(":")[0]) < Integer.parseInt(horaFi.split(":")[0])) {
                    // Hora d'inici és menor que la d'acabar -> SÍ ÉS CORRECTE
                    return true;
                } else {
                    // Hora d'inici i final són iguals; forcem que els minuts es comprovin:
                    return Integer.parseInt(horaInici.split(":")[1]) <= Integer.parseInt(horaFi.split(":")[1]);
                }
            } else
                return true;
        } else if (dies > 0) { // DataInici és més gran que la DataFi
            return false;
        } else if (dies < 0) { // DataInici és menor que DataFi -> SÍ ÉS CORRECTE
            return true;
        }
        return true;
    }

    /**
     * Converteix una data en format americà a europeu (i viceversa).
     *
     * @param Data (més concretament, el Data seleccionat per el
     *             <i>DatePickerDialog</i>), en format americà.
     * @return el Data en format europeu.
     */
    String dateAmericanToEuropean(String Data) {
        // Swapping the first and third dash-separated fields makes the same call convert both
        // ways, yyyy-MM-dd to dd-MM-yyyy and back; input with fewer than three fields throws
        // ArrayIndexOutOfBoundsException.
        return Data.split("-")[2] + "-" + Data.split("-")[1] + "-" + Data.split("-")[0];
    }
}
