/*
 * Activity shown as a borderless popup that collects a leave request: a start and end date as
 * dd-MM-yyyy, a start and end time as HH:mm, and a type from one of two lists in
 * Fragment_vacances, chosen by a boolean intent extra. The pickers write into the text views and
 * into DataInici and DataFi, and picking a start date later than the end date moves the end date
 * up to it. On confirm, compararTemps checks the interval; if it passes, the result intent carries
 * both moments as yyyy-MM-ddTHH:mm:ss strings, the flag and the id of the chosen type. Cancel
 * returns RESULT_CANCELED with no data.
 */
package com.torvalio.fitxatges_app.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvalio.fitxatges_app.Globals.GLOBALS;
import com.torvalio.fitxatges_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.TimeZone;

public class Popup_vacances_demanar extends AppCompatActivity {
    //DECLARACIÓ VARIABLEs
    boolean vacances;
    /**
     * Holds the type names shown in the spinner; the selected position is reused on confirm to
     * pick the matching id.
     */
    ArrayAdapter<String> spinnerAdapter;
    TextView txtDataInici, txtDataFi, txtHoraInici, txtHoraFi;
    /**
     * Selected dates as dd-MM-yyyy strings; the date pickers split them on "-" to reopen at the
     * current choice, and confirm converts them for the result, so they must stay equal to the
     * text views.
     */
    String DataInici, DataFi;
    Button btnConfirmar, btnCancelar;
    Spinner spinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView; it removes the title bar so the activity looks like a dialog.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_vacances_demanar);

        // A transparent window background leaves only the layout's own drawn area visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        txtDataInici = findViewById(R.id.v_data_ini);
        txtDataFi = findViewById(R.id.v_data_fi);
        txtHoraInici = findViewById(R.id.v_hora_ini);
        txtHoraFi = findViewById(R.id.v_hora_fi);
        btnConfirmar = findViewById(R.id.v_confirm);
        btnCancelar = findViewById(R.id.v_cancel);
        spinner = findViewById(R.id.v_tipus);

        //****************** POSAR DATES PER DEFECTE ****************************************

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added; for example 2 becomes 3 and prints as "03".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Both dates default to today, zero-padded, e.g. day 5 and month 3 give "05-03-" followed
        // by the four-digit year.
        DataInici = String.format("%02d-%02d-%04d", day, month, year);
        txtDataInici.setText(DataInici);
        DataFi = String.format("%02d-%02d-%04d", day, month, year);
        txtDataFi.setText(DataFi);
        // The default times span the whole day, 00:00 to 23:59.
        txtHoraInici.setText(String.format("%02d:%02d", 0, 0));
        txtHoraFi.setText(String.format("%02d:%02d", 23, 59));
        // Without the extra the flag defaults to true, so the vacation list is used.
        vacances = getIntent().getBooleanExtra(GLOBALS.EXTRA_KEY_VACANCES, true);

        // Confirm looks up the id at the same position in vacancesId or permisosId, so each name
        // list must stay in the same order and length as its id list.
        if (vacances)
            spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_black, Fragment_vacances.vacancesNom);
        else
            spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_black, Fragment_vacances.permisosNom);

        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        spinner.setAdapter(spinnerAdapter);

        //+++++++++++++++ HORA INICI
        txtHoraInici.setOnClickListener(v -> {
            // Pads hour and minute to two digits, e.g. 9 and 5 become "09:05", the form
            // compararTemps splits on ":".
            TimePickerDialog.OnTimeSetListener mTimeSetListener = (view, hourOfDay, minutes) -> {
                String hora = String.valueOf(hourOfDay);
                String minut = String.valueOf(minutes);

                if(hora.length() < 2) hora = "0"+hora;
                if(minut.length() < 2) minut = "0"+minut;

                txtHoraInici.setText(String.format("%s:%s", hora, minut));
            };

            // The dialog opens at 00:00 in 24-hour mode, not at the time already displayed.
            TimePickerDialog dialog = new TimePickerDialog(
                    Popup_vacances_demanar.this,
                    R.style.Theme_MyTheme_TimePicker,
                    mTimeSetListener, 0, 0,
                    true
            );
            dialog.show();
        });
        //++++++++++++++++ HORA FINAL
        txtHoraFi.setOnClickListener(v -> {
            TimePickerDialog.OnTimeSetListener mTimeSetListener = (view, hourOfDay, minutes) -> {
                String hora = String.valueOf(hourOfDay);
                String minut = String.valueOf(minutes);

                if(hora.length() < 2) hora = "0"+hora;
                if(minut.length() < 2) minut = "0"+minut;

                txtHoraFi.setText(String.format("%s:%s", hora, minut));
            };

            // Opens at 23:59 whatever end time is displayed.
            TimePickerDialog dialog = new TimePickerDialog(
                    Popup_vacances_demanar.this,
                    R.style.Theme_MyTheme_TimePicker,
                    mTimeSetListener, 23, 59,
                    true
            );
            dialog.show();
        });
        //++++++++++++++++ DATA INICI
        txtDataInici.setOnClickListener(v -> {
            // DatePicker months are 0-based, so 1 is added before display; for example
            // monthOfYear = 0 gives "01".
            DatePickerDialog.OnDateSetListener dateSetListener = (datePicker, selectedYear, monthOfYear, dayOfMonth) -> {
                Formatter formatDia = new Formatter();
                formatDia.format("%02d", dayOfMonth);
                Formatter formatMes = new Formatter();
                formatMes.format("%02d", monthOfYear+1);

                // The month Formatter is turned into text by string concatenation; the year is
                // appended as the picker gives it, without padding.
                DataInici = formatDia.toString() + "-" + formatMes + "-" + selectedYear;
                txtDataInici.setText(DataInici);

                //If the end date is before the start date, set end = start
                if(GLOBALS.stringToDate(txtDataFi.getText().toString()).before(GLOBALS.stringToDate(DataInici))) {
                    // DataFi is updated along with the text because the end picker and the confirm
                    // button read DataFi, not the view.
                    DataFi = DataInici;
                    txtDataFi.setText(DataInici);
                }
            };

            // Reopens on the current start date: field 2 is the year, field 1 the month made
            // 0-based, field 0 the day.
            DatePickerDialog dialog = new DatePickerDialog(
                    Popup_vacances_demanar.this,
                    R.style.Theme_MyTheme_TimePicker,
                    dateSetListener,
                    Integer.parseInt(DataInici.split("-")[2]),
                    Integer.parseInt(DataInici.split("-")[1])-1,
                    Integer.parseInt(DataInici.split("-")[0])
            );
            dialog.show();
        });
        //++++++++++++++++ DATA FI
        txtDataFi.setOnClickListener(v -> {
            // No check against the start date here; an end before the start is rejected only by
            // compararTemps on confirm.
            DatePickerDialog.OnDateSetListener dateSetListener = (datePicker, selectedYear, monthOfYear, dayOfMonth) -> {
                Formatter formatDia = new Formatter();
                formatDia.format("%02d", dayOfMonth);
                Formatter formatMes = new Formatter();
                formatMes.format("%02d", monthOfYear+1);

                DataFi = formatDia.toString() + "-" + formatMes + "-" + selectedYear;
                txtDataFi.setText(DataFi);
            };

            DatePickerDialog dialog = new DatePickerDialog(
                    Popup_vacances_demanar.this,
                    R.style.Theme_MyTheme_TimePicker,
                    dateSetListener,
                    Integer.parseInt(DataFi.split("-")[2]),
                    Integer.parseInt(DataFi.split("-")[1]) - 1,
                    Integer.parseInt(DataFi.split("-")[0])
            );
            dialog.show();
        });
        //++++++++++++++++ BOTO CONFIRMAR
        btnConfirmar.setOnClickListener(v -> {
            // Only a valid interval produces a result; otherwise the popup stays open and a toast
            // is shown.
            if(compararTemps()){
                Intent result = new Intent();
                // Dates become yyyy-MM-dd joined to the time by "T"; the start gets ":00" seconds
                // and the end ":59", so an end time of 23:59 covers up to 23:59:59. For example
                // "05-03-YYYY" at 08:30 becomes "YYYY-03-05T08:30:00".
                result.putExtra("DataInici", dateAmericanToEuropean(DataInici)+"T"+txtHoraInici.getText().toString()+":00");
                result.putExtra("DataFi", dateAmericanToEuropean(DataFi)+"T"+txtHoraFi.getText().toString()+":59");
                result.putExtra("Vacances", vacances);
                // Tipus is the id at the spinner's selected position, taken from the list that
                // matches the flag used to fill the spinner.
                if (vacances)
                    result.putExtra("Tipus", Fragment_vacances.vacancesId.get(spinner.getSelectedItemPosition()));
                else
                    result.putExtra("Tipus", Fragment_vacances.permisosId.get(spinner.getSelectedItemPosition()));
                // The caller reads these extras from the RESULT_OK intent, and finish closes the
                // popup.
                setResult(Activity.RESULT_OK, result);
                finish();
            }
            else
                Toast.makeText(this, R.string.TOAST_WRONG_TIME_INTERVAL, Toast.LENGTH_SHORT).show();
        });

        //++++++++++++++++ BOTO CANCELAR
        btnCancelar.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    //COMPAROR DATA FI AMB DATA INICI
    private boolean compararTemps(){
        String horaInici = txtHoraInici.getText().toString();
        String horaFi = txtHoraFi.getText().toString();
        String dataIni = txtDataInici.getText().toString();
        String dataFi = txtDataFi.getText().toString();
        SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy");
        // In UTC every day lasts 24 hours, so a daylight-saving change cannot shorten the gap.
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Stays 0 if either date fails to parse, which sends the check into the same-day branch.
        int differenceInDays = 0;
        try {
            Date startDate = myFormat.parse(dataIni);
            Date endDate = myFormat.parse(dataFi);
            // Positive when the start date is later than the end date.
            long difference = (startDate.getTime() - endDate.getTime());
            // Both dates parse to midnight UTC, so the gap is a whole number of days; e.g. a start
            // one day after the end gives 86,400,000 / 86,400,000 = 1 and the interval is
            // rejected, while a negative result means the end is later and is accepted.
            differenceInDays = (int) (difference / (1000 * 60 * 60 * 24));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // With a zero day gap, equal date strings go on to compare the times; differing strings
        // with a zero gap are accepted.
        if(differenceInDays == 0){
            if(dataIni.equals(dataFi)){
                // Hours decide unless they are equal, then minutes decide, with equal times
                // allowed; e.g. 10:30 to 10:15 gives 30 <= 15, which is false.
                if (Integer.parseInt(horaInici.split(":")[0]) > Integer.parseInt(horaFi.split(":")[0]))
                    return false;
                else if (Integer.parseInt(horaInici.split(":")[0]) < Integer.parseInt(horaFi.split(":")[0]))
                    return true;
                else
                    return Integer.parseInt(horaInici.split(":")[1]) <= Integer.parseInt(horaFi.split(":")[1]);
            }else
                return true;
        }else
            return differenceInDays <= 0;
    }
    //MÈTODES CONVERSIÓ DATES
    String dateAmericanToEuropean(String data_america){
        // Swaps the first and third "-" fields, turning dd-MM-yyyy into yyyy-MM-dd, e.g.
        // "05-03-YYYY" becomes "YYYY-03-05".
        return data_america.split("-")[2]+"-"+data_america.split("-")[1]+"-"+data_america.split("-")[0];
    }
}
