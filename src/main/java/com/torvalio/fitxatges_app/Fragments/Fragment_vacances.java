package com.torvalio.fitxatges_app.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Adapters.AdapterLlistarVacances;
import com.torvalio.fitxatges_app.MainActivity;
import com.torvalio.fitxatges_app.Model.ItemLlistarVacances;
import com.torvalio.fitxatges_app.Model.ServerCallback;
import com.torvalio.fitxatges_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_vacances extends Fragment {

    Button btnDemanar, btnPermisos, btnVacances;
    ImageButton btnRefreshVacances;
    ProgressBar barraLoading;

    Spinner spinner;                    // Spinner anys
    ArrayAdapter<String> spinnerAdapter;// Adaptador spinner anys
    ArrayList<String> llistaAnys;       // Llista dels anys de l'spinner
    private String NO_FILTRE;           // Opció de l'spinner sense filtre d'any

    MainActivity activity;

    TextView titol;         // Títol de la pàgina
    TextView totalDiesFesta;          // Dies de vacances

    ArrayList<ItemLlistarVacances> dataVacances, dataPermisos;      // Totes les dades de vacances/permisos
    ArrayList<ItemLlistarVacances> currentVacances, currentPermisos;// Llista vacances/permisos a mostrar

    RecyclerView llistaVacances, llistaPermisos;   // Recyclerview que mostra les vacances/permisos a l'usuari
    AdapterLlistarVacances adapterVacances, adapterPermisos; // Adaptador de les llistes de vacances/permisos

    Map<String, String> vacancesTraduccio;      // Map amb les traduccions dels tipus de vacances
    Map<String, String> permisosTraduccio;      // Map amb les traduccions dels tipus de permisos

    static ArrayList<Integer> vacancesId, permisosId;      // IDs dels tipus de vacances/permisos
    static ArrayList<String> vacancesNom = new ArrayList<>(), permisosNom = new ArrayList<>(); // NOMs dels tipus de vacances/permisos

    // boolean per saber si la empresa te permisos activats
    boolean demanarPermisos = false;
    boolean selectedVacances = true;

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_vacances, container, false);

        // Botons
        btnDemanar = v.findViewById(R.id.btnDemanar);
        btnRefreshVacances = v.findViewById(R.id.btnRefreshVacances);

        // Loading
        barraLoading = v.findViewById(R.id.progressbar);

        titol = v.findViewById(R.id.nomTreballador);
        totalDiesFesta = v.findViewById(R.id.txtTotalDiesFesta);

        llistaVacances = v.findViewById(R.id.llistaVacances);
        llistaPermisos = v.findViewById(R.id.llistaPermisos);

        btnVacances = v.findViewById(R.id.btnVacances);
        btnPermisos = v.findViewById(R.id.btnPermisos);

        spinner = v.findViewById(R.id.filtreAny);

        activity = (MainActivity) this.getActivity();

        titol.setText(getResources().getString(R.string.title_vacances));

        // Iniciem els ArrayList
        dataVacances = new ArrayList<>();
        dataPermisos = new ArrayList<>();
        currentVacances = new ArrayList<>();
        currentPermisos = new ArrayList<>();

        vacancesTraduccio = new HashMap<>();
        permisosTraduccio = new HashMap<>();

        // Reassigning the static ID lists on each view creation drops any list references taken
        // earlier. The name lists are static and are never reassigned, only cleared when types are
        // loaded.
        vacancesId = new ArrayList<>();
        permisosId = new ArrayList<>();

        llistaAnys = new ArrayList<>();

        // Afegim els anys a la llista
        NO_FILTRE = getString(R.string.peticions_tots);
        llistaAnys.add(NO_FILTRE);
        final Calendar calendar = Calendar.getInstance();
        llistaAnys.add(calendar.get(Calendar.YEAR) + "");  // Any actual

        // Creem l'adapter de l'spinner
        spinnerAdapter = new ArrayAdapter<>(activity.getApplicationContext(), R.layout.spinner_item_white, llistaAnys);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        spinner.setAdapter(spinnerAdapter);
        // Position 1 is the current year added just above, so the list starts filtered to this
        // year.
        spinner.setSelection(1);  // Seleccionem l'any actual per defecte

        btnDemanar.setOnClickListener(view -> {

            // Iniciem el popup demanar vacances
            Intent intent = new Intent(activity.getApplicationContext(), Popup_vacances_demanar.class);
            intent.putExtra("VACANCES", selectedVacances);
            // Request code 102 is the value that onActivityResult checks for. The activity's
            // startActivityForResult is used, so the result reaches this fragment only if
            // MainActivity forwards it.
            activity.startActivityForResult(intent, 102);
        });

        btnRefreshVacances.setOnClickListener(view ->{

            carregarLlistaVacances();
            if(demanarPermisos)
                carregarLlistaPermisos();
        });

        btnVacances.setOnClickListener(view ->{

            if(!selectedVacances) {

                selectedVacances = true;

                btnPermisos.setBackgroundColor(getResources().getColor(R.color.colorblanc));
                btnPermisos.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnVacances.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                btnVacances.setTextColor(getResources().getColor(R.color.colorText));

                llistaPermisos.setVisibility(View.GONE);
                llistaVacances.setVisibility(View.VISIBLE);
            }
        });

        btnVacances.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btnVacances.setTextColor(getResources().getColor(R.color.colorText));

        btnPermisos.setBackgroundColor(getResources().getColor(R.color.colorblanc));
        btnPermisos.setTextColor(getResources().getColor(R.color.colorPrimary));

        btnPermisos.setOnClickListener(view ->{

            if(selectedVacances) {

                selectedVacances = false;

                btnVacances.setBackgroundColor(getResources().getColor(R.color.colorblanc));
                btnVacances.setTextColor(getResources().getColor(R.color.colorPrimary));
                btnPermisos.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                btnPermisos.setTextColor(getResources().getColor(R.color.colorText));

                llistaVacances.setVisibility(View.GONE);
                llistaPermisos.setVisibility(View.VISIBLE);
            }
        });

        // Spinner per filtrar les vacances/permisos per l'any seleccionat
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                try {

                    //Any seleccionat
                    String selectedYear = llistaAnys.get(position);

                    // Canviem la taula segons l'any seleccionat
                    canviarTaulaPermisos(selectedYear);
                    canviarTaulaVacances(selectedYear);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // Creem l'adapter de la llista de vacances/permisos
        crearAdapters();

        // Inicialitzem el map de traduccions dels tipus de vacances
        iniMapTraduccionsVacances();

        // Obtenim els tipus de vacances d'aquesta empresa en concret
        obtenirTipusVacances();
        // Obtenim les vacances i mostrem les dades
        carregarLlistaVacances();

        // Comprovem si la empresa pot demanar permisos
        // The "TeVacances" preference controls the permissions tab. When it is missing,
        // permissions stay hidden.
        potEmpresaPermisos(activity.sharedPrefs.getBoolean("TeVacances",false));

        return v;
    }

    /**  Resultats demanar permisos (popup_demanar_vacances) */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 102) {

            if (resultCode == Activity.RESULT_OK) {

                // Agafem les dades del permis demanat
                String dataInici = data.getStringExtra("DataInici");
                String dataFi = data.getStringExtra("DataFi");
                boolean sonVacances = data.getBooleanExtra("Vacances",false);
                int id = data.getIntExtra("Tipus",-1);

                // A permission request is sent only when permissions are enabled for the company.
                // A missing "Tipus" extra, which defaults to -1, always ends in the error toast.
                if(id != -1 && demanarPermisos && !sonVacances)
                    demanarPermisos(dataInici, dataFi, id);
                else if(sonVacances && id != -1)
                    demanarVacances(dataInici, dataFi, id);
                else Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Demanem vacances al servidor */
    private void demanarVacances(String dataInici, String dataFi, int id) {

        activity.webservice.demanarVacances(activity.sharedPrefs, dataInici, dataFi, id, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                carregarLlistaVacances();
            }
            @Override
            public void onError(String error) {
                Toast.makeText(activity, R.string.TOAST_ERROR_CREATING_VACATION, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Demanem permisos al servidor */
    private void demanarPermisos(String dataInici, String dataFi, int id) {

        activity.webservice.demanarPermisos(activity.sharedPrefs, dataInici, dataFi, id, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                carregarLlistaPermisos();
            }
            @Override
            public void onError(String error) {
                Toast.makeText(activity, R.string.TOAST_ERROR_CREATING_PERMISION, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Creem els adapters de les llistes de vacances/permisos */
    void crearAdapters() {

        // Each RecyclerView needs its own LayoutManager instance. One instance cannot be shared
        // between two lists.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Each adapter holds the current* list itself. canviarTaula* must clear and refill that
        // same list, never replace it, for notifyDataSetChanged to show the change.
        adapterPermisos = new AdapterLlistarVacances(getActivity(), R.id.horesEntrades, currentPermisos, activity);
        llistaPermisos.setAdapter(adapterPermisos);
        llistaPermisos.setHasFixedSize(true);
        llistaPermisos.setLayoutManager(llm);

        LinearLayoutManager ll = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        adapterVacances = new AdapterLlistarVacances(getActivity(), R.id.horesEntrades, currentVacances, activity);
        llistaVacances.setAdapter(adapterVacances);
        llistaVacances.setHasFixedSize(true);
        llistaVacances.setLayoutManager(ll);
    }

    /** Segons si la empresa te permisos activats canviem la interfície */
    private void potEmpresaPermisos (boolean hasAccess) {

        // Called once from onCreateView after the vacation load has started. demanarPermisos
        // starts false, so refresh and result handling skip permissions unless this branch runs.
        if(hasAccess) {

            demanarPermisos = true;
            btnPermisos.setVisibility(View.VISIBLE);
            // The translation map must be filled before loading, because canviarNomPermis reads it
            // while each row and type is parsed.
            iniMapTraduccionsPermisos();
            carregarLlistaPermisos();
            obtenirTipusPermisos();

        } else btnPermisos.setVisibility(View.GONE);
    }

    /** Obtenim els tipus de vacances d'aquesta empresa */
    public void obtenirTipusVacances() {

        activity.webservice.retornaTipusVacances(activity.sharedPrefs, new ServerCallback(){
            @Override
            public void onSuccess(String result) {
                try {    // Si surt bé la petició

                    JSONObject obj = new JSONObject(result);
                    final JSONArray arrayVacances = obj.getJSONArray("items");  // les dades en format JsonArray

                    // Agafem les dades de vacances que necessitem i les afegim a les llistes
                    if(arrayVacances.length() > 0) {

                        // Lists are cleared only when the server returns at least one type. An
                        // empty response keeps the previous types.
                        vacancesNom.clear();
                        vacancesId.clear();

                        for (int i = 0 ; i < arrayVacances.length() ; i++) {

                            JSONObject rows = arrayVacances.getJSONObject(i);
                            String nom = canviarNomVacances(rows.getString("nom"));
                            // vacancesNom and vacancesId are filled in step so that index i of one
                            // matches index i of the other. Both are static, so they outlive this
                            // fragment and are shared with any other reader of these fields.
                            vacancesNom.add(nom);
                            vacancesId.add(rows.getInt("id"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String error) {
                Log.e("volley_err ", error);
            }
        });
    }

    /** Obtenim els tipus de permisos d'aquesta empresa */
    public void obtenirTipusPermisos() {

        activity.webservice.retornaTipusPermisos(activity.sharedPrefs, new ServerCallback(){
            @Override
            public void onSuccess(String result) {
                try {    // Si surt bé la petició

                    JSONObject obj = new JSONObject(result);
                    final JSONArray arrayPermisos = obj.getJSONArray("items");  // les dades en format JsonArray

                    // Agafem les dades de permisos que necessitem i les afegim a les llistes
                    if(arrayPermisos.length() > 0) {

                        // Same rule as for vacation types: the lists are replaced only on a
                        // non-empty response, and they are kept index-aligned.
                        permisosNom.clear();
                        permisosId.clear();

                        for (int i = 0 ; i < arrayPermisos.length() ; i++) {

                            JSONObject rows = arrayPermisos.getJSONObject(i);
                            String nom = canviarNomPermis(rows.getString("nom"));
                            permisosNom.add(nom);
                            permisosId.add(rows.getInt("id"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String error) {
                Log.e("volley_err ", error);
            }
        });
    }

    /** Accedim a la API i obtenim les vacances del treballador */
    private void carregarLlistaVacances() {

        // Mostrem la roda loading. Quan acabi d'actualitzar la amaguem
        barraLoading.setVisibility(View.VISIBLE);

        activity.webservice.retornaVacances(activity.sharedPrefs, new ServerCallback(){
            @Override
            public void onSuccess(String result) {
                int totalDias = 0;

                try {   // Si surt bé la petició

                    JSONObject obj = new JSONObject(result);
                    final JSONArray arrayVacances = obj.getJSONArray("items");  // les dades en format JsonArray

                    // The rows are replaced by the reply, so an empty "items" array leaves the
                    // list empty and the total at 0.
                    dataVacances.clear();
                    if(arrayVacances.length() > 0) {

                        for (int i = 0 ; i < arrayVacances.length() ; i++) {

                            JSONObject rows = arrayVacances.getJSONObject(i);
                            JSONObject entitat = rows.getJSONObject("entitat");
                            JSONObject tipus_vacances = null;

                            if(!rows.isNull("tipusVacances"))
                                tipus_vacances = rows.getJSONObject("tipusVacances");

                            ItemLlistarVacances itemVacances = new ItemLlistarVacances();

                            itemVacances.setId(rows.getInt("id"));
                            itemVacances.setIdEntitat(entitat.getInt("id"));
                            itemVacances.setDataInici(formatVacances(gmttoLocalDate(rows.getString("dataInici"))));
                            itemVacances.setDataFi(formatVacances(gmttoLocalDate(rows.getString("dataFi"))));

                            // The day count uses the raw UTC strings, not the local dates shown in
                            // the list. So the displayed start and end can disagree with the count
                            // by a day.
                            itemVacances.setTotal(diesEntreDates(rows.getString("dataInici"), rows.getString("dataFi")));

                            if(tipus_vacances != null) {
                                String nom = canviarNomVacances(tipus_vacances.getString("nom"));
                                itemVacances.setTipusNom(nom);
                            }
                            itemVacances.setAcceptat(rows.getInt("estat"));
                            itemVacances.setEsVacanca(true);

                            // Afegim a l'inici de l'ArrayList per tenir les últimes vacances primer
                            dataVacances.add(0, itemVacances);

                            totalDias += Integer.parseInt(itemVacances.getTotal());
                        }
                    }
                    // Both the vacation and the permission loaders write this same label.
                    // Whichever response arrives last sets the total shown, regardless of which
                    // tab is selected.
                    totalDiesFesta.setText("Total dies: " + totalDias + " dies");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Filtrem la taula segons l'any seleccionat a l'spinner
                canviarTaulaVacances(spinner.getSelectedItem().toString());
                // Amaguem la roda loading
                barraLoading.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onError(String error) {
                Toast.makeText(activity,activity.getResources().getString(R.string.TOAST_ERROR_DOWNLOADING_VACATION),Toast.LENGTH_SHORT).show();
                barraLoading.setVisibility(View.INVISIBLE);
            }
        });
    }

    /** Accedim a la API i obtenim els permisos del treballador */
    private void carregarLlistaPermisos() {

        // Mostrem la roda loading. Quan acabi d'actualitzar la amaguem
        barraLoading.setVisibility(View.VISIBLE);

        activity.webservice.retornaPermisos(activity.sharedPrefs, new ServerCallback(){
            @Override
            public void onSuccess(String result) {
                int totalDias = 0;

                try {   // Si surt bé la petició

                    JSONObject obj = new JSONObject(result);
                    final JSONArray arrayPermisos = obj.getJSONArray("items");  // les dades en format JsonArray

                    // As with vacations, an empty response leaves no permission rows.
                    dataPermisos.clear();
                    if(arrayPermisos.length() > 0) {

                        for (int i = 0 ; i < arrayPermisos.length() ; i++) {

                            JSONObject rows = arrayPermisos.getJSONObject(i);
                            JSONObject entitat = rows.getJSONObject("entitat");
                            JSONObject tipus_baixa = null;

                            if(!rows.isNull("tipusBaixa"))
                                tipus_baixa = rows.getJSONObject("tipusBaixa");

                            ItemLlistarVacances itemPermisos = new ItemLlistarVacances();

                            itemPermisos.setId(rows.getInt("id"));
                            itemPermisos.setIdEntitat(entitat.getInt("id"));
                            itemPermisos.setDataInici(formatVacances(gmttoLocalDate(rows.getString("dataInici"))));
                            itemPermisos.setDataFi(formatVacances(gmttoLocalDate(rows.getString("dataFi"))));

                            itemPermisos.setTotal(diesEntreDates(rows.getString("dataInici"), rows.getString("dataFi")));

                            if(tipus_baixa != null) {
                                String nom = canviarNomPermis(tipus_baixa.getString("nom"));
                                itemPermisos.setTipusNom(nom);
                            }
                            itemPermisos.setAcceptat(rows.getInt("estat"));
                            itemPermisos.setEsVacanca(false);

                            // Afegim a l'inici de l'ArrayList per tenir els últims permisos primer
                            dataPermisos.add(0, itemPermisos);

                            totalDias += Integer.parseInt(itemPermisos.getTotal());
                        }
                    }
                    totalDiesFesta.setText("Total dies: " + totalDias + " dies");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Filtrem la taula segons l'any seleccionat a l'spinner
                canviarTaulaPermisos(spinner.getSelectedItem().toString());
                // Amaguem la roda loading
                barraLoading.setVisibility(View.INVISIBLE);
            }
            @Override   // Si el server no contesta
            public void onError(String error) {
                Toast.makeText(activity,activity.getResources().getString(R.string.TOAST_ERROR_DOWNLOADING_PERMISION),Toast.LENGTH_SHORT).show();
                barraLoading.setVisibility(View.INVISIBLE);
            }
        });
    }

    /** Canviem el format de les dates de les vacances */
    String formatVacances(String data) {

        // Expects text shaped like "yyyy-MM-ddT..." and keeps only the date part. For example,
        // "2024-03-05T10:00:00" becomes "05-03-24". The empty text that gmttoLocalDate gives for a
        // missing date stays empty.
        if(data.isEmpty())
            return data;
        String aux = data.split("T")[0];

        String an = aux.split("-")[0];
        // Keeps only the last two digits of the year, which is why dataEnAny parses with the
        // pattern "dd-MM-yy".
        an = an.substring(2);

        String mes = aux.split("-")[1];

        String dia = aux.split("-")[2];

        return dia + "-" + mes + "-" + an;
    }

    /** Calculem el número de dies entre dues dates */
    String diesEntreDates(String dataInici, String dataFi) {

        String format = activity.getResources().getString(R.string.formatData);

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);

        long diferencia = 0;    // milisegons entre inici i fi de les vacances

        String days = "0";      // numero de dies

        try {
            // Agafem les dates en format Date
            Date d1 = sdf.parse(dataInici);
            Date d2 = sdf.parse(dataFi);
            // Obtenim el numero de milisegons entre les dues dates
            diferencia = d2.getTime() - d1.getTime();
            // Convertim el valor obtingut a dies
            days = String.valueOf(TimeUnit.DAYS.convert(diferencia, TimeUnit.MILLISECONDS));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Returns "0" when either date fails to parse, such as a missing end sent as null.
        return days;
    }

    /** Passem la data d'UTC a la zona horària local i afegim el seu any a la llista d'anys */
    public String gmttoLocalDate(String inputDate){

        // The server can send a JSON null that reaches this method as the literal text "null" via
        // getString. That case returns an empty string, which formatVacances keeps as it is.
        if (inputDate.equals("null")) {
            return "";
        } else {

            String FORMAT = activity.getResources().getString(R.string.formatData);

            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT, Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date value = null;
            String dateToReturn = "";
            try {
                value = formatter.parse(inputDate);

                // Afegim a la llista d'anys possibles
                String any = getYear(value);
                if(!llistaAnys.contains(any)) {
                    // Index 2 is the slot just after NO_FILTRE (0) and the current year (1). Each
                    // newly parsed year is inserted there, so the newest insert lands first and
                    // those two fixed entries never move. The spinner keeps its selected position,
                    // not its value, so a selection at index 2 or later can shift to another year
                    // after this insert.
                    llistaAnys.add(2, any);
                    spinnerAdapter.notifyDataSetChanged();
                }

                SimpleDateFormat dateFormatter = new SimpleDateFormat(FORMAT, Locale.ENGLISH);
                // Formats the instant in the device's current time zone, so a date near midnight
                // UTC can move to the previous or next day. The year added to llistaAnys above
                // comes from the same Date, read by getYear through the default Calendar, so it
                // also reflects the local zone.
                dateFormatter.setTimeZone(TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID()));
                dateToReturn = dateFormatter.format(value);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            return dateToReturn;
        }
    }

    /** Agafem el any de una Data determinada */
    private String getYear(Date value) {

        Calendar c = Calendar.getInstance();
        c.setTime(value);
        return c.get(Calendar.YEAR) + "";
    }

    /** Comprovem si una data (dd-MM-yy) pertany a l'any seleccionat */
    private boolean dataEnAny(String anySelected, String data) {

        boolean correcte;

        // The "all" option matches every date without parsing, including empty ones.
        if(anySelected.equals(NO_FILTRE))
            correcte = true;
        else {
            String format = "dd-MM-yy";

            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            // The stored string is a local date with no time, so it is parsed as local midnight,
            // the zone that getYear reads it in.
            sdf.setTimeZone(TimeZone.getDefault());

            try {
                Date d1 = sdf.parse(data);
                correcte = anySelected.equals(getYear(d1));
            } catch (ParseException e) {
                e.printStackTrace();
                correcte = false;
            }
        }
        return correcte;
    }

    /** Ompliem la llista de vacances de l'usuari en un any determinat */
    private void canviarTaulaVacances(String anySelected) {

        currentVacances.clear();

        for (ItemLlistarVacances iv: dataVacances) {

            boolean afegir = false;
            // An entry is kept if its end date or its start date falls in the selected year. So a
            // period spanning New Year appears under both years. Dates are the "dd-MM-yy" strings
            // produced by formatVacances.
            if(dataEnAny(anySelected, iv.getDataFi()))
                afegir = true;
            else if(dataEnAny(anySelected, iv.getDataInici()))
                afegir = true;

           if(afegir)
               currentVacances.add(iv);
        }
        /* Notifiquem que hem canviat la llista i carreguem les dades */
        adapterVacances.notifyDataSetChanged();
    }

    /** Ompliem la llista de permisos de l'usuari en un any determinat */
    private void canviarTaulaPermisos(String anySelected) {

        currentPermisos.clear();

        for (ItemLlistarVacances iv: dataPermisos) {

            boolean afegir = false;
            if(dataEnAny(anySelected, iv.getDataFi()))
                afegir = true;
            else if(dataEnAny(anySelected, iv.getDataInici()))
                afegir = true;

            if(afegir)
                currentPermisos.add(iv);
        }
        /* Notifiquem que hem canviat la llista i carreguem les dades */
        adapterPermisos.notifyDataSetChanged();
    }

    /** Inicialitzem el map de tipus de permisos que pot demanar l'usuari */
    private void iniMapTraduccionsPermisos() {

        permisosTraduccio.put("AccidentFamiliar", getResources().getString(R.string.peticions_tipus_1));
        permisosTraduccio.put("Altres", getResources().getString(R.string.altres));
        permisosTraduccio.put("AssumptePropi", getResources().getString(R.string.peticions_tipus_3));
        permisosTraduccio.put("AsumpteAnyAnterior", getResources().getString(R.string.peticions_tipus_4));
        permisosTraduccio.put("Compensacions", getResources().getString(R.string.peticions_tipus_5));
        permisosTraduccio.put("Enfermetat", getResources().getString(R.string.peticions_tipus_6));
        permisosTraduccio.put("Formacio", getResources().getString(R.string.peticions_tipus_7));
        permisosTraduccio.put("FuncPublic", getResources().getString(R.string.peticions_tipus_8));
        permisosTraduccio.put("FuncSindical", getResources().getString(R.string.peticions_tipus_9));
        permisosTraduccio.put("GestionsTreball", getResources().getString(R.string.peticions_tipus_10));
        permisosTraduccio.put("Indisposicio", getResources().getString(R.string.peticions_tipus_11));
        permisosTraduccio.put("Justificada", getResources().getString(R.string.peticions_tipus_12));
        permisosTraduccio.put("Laboral", getResources().getString(R.string.peticions_tipus_13));
        permisosTraduccio.put("Maternitat", getResources().getString(R.string.peticions_tipus_14));
        permisosTraduccio.put("Matrimoni", getResources().getString(R.string.peticions_tipus_15));
        permisosTraduccio.put("Metge", getResources().getString(R.string.peticions_tipus_16));
        permisosTraduccio.put("MortFamiliar", getResources().getString(R.string.peticions_tipus_17));
        permisosTraduccio.put("Trasllat", getResources().getString(R.string.peticions_tipus_18));
        permisosTraduccio.put("Vaga", getResources().getString(R.string.peticions_tipus_19));
    }

    /** Inicialitzem el map de tipus de vacances que pot demanar l'usuari */
    private void iniMapTraduccionsVacances() {

        vacancesTraduccio.put("Personals", getResources().getString(R.string.vacances_tipus_1));
        vacancesTraduccio.put("Generals", getResources().getString(R.string.vacances_tipus_2));
        vacancesTraduccio.put("Locals", getResources().getString(R.string.vacances_tipus_3));
        vacancesTraduccio.put("Altres", getResources().getString(R.string.altres));
        // "AssumptePropi" uses the same label string as the permission map, so it reads the same
        // in both lists.
        vacancesTraduccio.put("AssumptePropi", getResources().getString(R.string.peticions_tipus_3));
    }

    /** Agafem el tipus de permis i el canviem al nom (del map permisosTraduccio) */
    private String canviarNomPermis(String nom) {

        // Si el nom s'ha d'actualitzar
        if(permisosTraduccio.containsKey(nom))
            nom = permisosTraduccio.get(nom);

        return nom;
    }

    /** Agafem el tipus de vacances i el canviem al nom (del map vacancesTraduccio) */
    private String canviarNomVacances(String nom) {

        // Si el nom s'ha d'actualitzar
        if(vacancesTraduccio.containsKey(nom))
            nom = vacancesTraduccio.get(nom);

        return nom;
    }
}
