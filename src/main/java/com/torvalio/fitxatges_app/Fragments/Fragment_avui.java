/*
 * Shows today's clock-in entries for the signed-in worker and drives starting, ending and pausing
 * a shift against the web service. Every refresh goes through SincronitzaServidor: it downloads
 * today's entries into the local database, asks whether a shift is still open, then reloads the
 * list from the database and recomputes the button states. The fields enPausa and isRefreshing and
 * the last entry of llistaContingut carry the shift and pause state between these callbacks. On
 * each start the fragment waits for any token refresh to finish, then starts a ticking clock and
 * synchronises.
 */
package com.torvalio.fitxatges_app.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.ActivityDietes;
import com.torvalio.fitxatges_app.Adapters.AdapterAvui;
import com.torvalio.fitxatges_app.MainActivity;
import com.torvalio.fitxatges_app.Model.ItemFitxatge;
import com.torvalio.fitxatges_app.Model.ServerCallback;
import com.torvalio.fitxatges_app.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the current day; it reads the worker id, edit and pause permissions and tokens from
 * the owning MainActivity's shared preferences.
 */
public class Fragment_avui extends Fragment {
    /**
     * Today's entries loaded from the local database; the last element is treated as the current
     * shift by the button logic and the pause and finish actions.
     */
    ArrayList<ItemFitxatge> llistaContingut;
    TextView dataAvui, horaAvui, totalJornada;
    Button btnIniciar, btnFi, btnDietes, btnPausa;
    RecyclerView llista;
    ProgressBar barraLoading;
    MainActivity activity;

    AdapterAvui adpAvui;

    /**
     * Selects whether the pause button starts or stops a pause; it is set after server replies,
     * not when the button is pressed.
     */
    boolean enPausa = false;
    /**
     * True while a token refresh request is in flight; comprovarToken checks it to avoid a second
     * request, and the start-up task waits on it.
     */
    boolean isRefreshing = false;

    ImageButton btnRefresh;
    /**
     * Toggled on each clock tick so the hour separator alternates between a colon and a space.
     */
    boolean intermitentSegons = false;
    /**
     * Copied from the "PotEditar" preference; it controls the header edit button, the adapter's
     * edit mode and whether an over-limit finish opens the edit dialog.
     */
    boolean potEditar = false;

    /**
     * Main-thread handler that runs the clock runnable once per second.
     */
    Handler h;
    Runnable runnable;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_avui, container, false);
        dataAvui = view.findViewById(R.id.dataAvui);
        horaAvui = view.findViewById(R.id.horaAvui);
        totalJornada = view.findViewById(R.id.totalHoresJornada);
        btnIniciar = view.findViewById(R.id.btnIniciar);
        btnFi = view.findViewById(R.id.btnFi);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        llista = view.findViewById(R.id.horesEntrades);
        barraLoading = view.findViewById(R.id.progressbar);
        btnDietes = view.findViewById(R.id.btn_Dietes);
        btnPausa = view.findViewById(R.id.btnPausa);

        h = new Handler();
        // carregarTaula runs before potEditar is read from preferences, so the adapter built here
        // gets the field's initial false; later reloads pass the stored value.
        carregarTaula();

        potEditar = activity.sharedPrefs.getBoolean("PotEditar", false);

        // Sets the total and the initial button states from the locally stored entries, before any
        // server reply arrives.
        controlTotalHores();

        teJornadaPausa(view);



        // Each action button disables itself and shows the progress bar until the server callback
        // re-enables the buttons, so a second tap cannot send a duplicate request.
        btnIniciar.setOnClickListener(view1 -> {
            btnIniciar.setEnabled(false);
            barraLoading.setVisibility(View.VISIBLE);
            iniciarFitxatge();
        });
        btnFi.setOnClickListener(view1 -> {
            btnFi.setEnabled(false);
            barraLoading.setVisibility(View.VISIBLE);
            finalitzarFitxatge();
        });
        // The same button starts or ends a pause depending on enPausa, which the callbacks of
        // iniciarPausa, pararPausa and getFitxatgeIniciat keep up to date.
        btnPausa.setOnClickListener(view1 -> {
            btnPausa.setEnabled(false);
            barraLoading.setVisibility(View.VISIBLE);
            if(!enPausa){
                iniciarPausa();
            }else{
                pararPausa();
            }
        });
        btnRefresh.setOnClickListener(v -> SincronitzaServidor());
        btnDietes.setOnClickListener(view1 -> startActivity(new Intent(getActivity(), ActivityDietes.class)));

        setUpHeader(view);

        return view;
    }

    /**
     * Hides the header edit button when the worker may not edit hours; with edit permission it
     * stays as laid out.
     */
    private void setUpHeader(View view) {
        if(!potEditar){
            ImageButton avuiHeaderBtn = view.findViewById(R.id.avui_header_btn);
            avuiHeaderBtn.setVisibility(View.GONE);
        }

    }





    /**
     * Tells the user that the entry's worked hours passed the limit, showing them with two
     * decimals, and on OK opens the editor so the times can be corrected.
     */
    public void openDlgModificarHores(final ItemFitxatge item){
        String hores = String.format("%.2f", item.TotalHoresTreballades(getContext()));
        String msgMax = getString(R.string.TOAST_ERROR_CREATING_LIMITHORES) + " " + hores + " h";

        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setMessage(msgMax);
        dlg.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            Log.i("dialeg", "acceptat");
            MostrarDialegEditar(item);
        });

        dlg.create().show();
    }
    /**
     * Opens the edit popup with DlgControl 1, which onActivityResult uses to tell this over-limit
     * correction apart from other edits. If the entry has no exit yet (null or shorter than 5
     * characters), the current local time is proposed as its end. Request code 100 is the one
     * onActivityResult checks.
     */
    private void MostrarDialegEditar(ItemFitxatge item){
        Intent i = new Intent(getActivity(), Popup_avui_editar.class);
        i.putExtra("Id", item.getId());
        i.putExtra("DataInici", item.getDataEntrada());
        i.putExtra("DlgControl", 1);
        if(item.getDataSortida() != null && item.getDataSortida().length() >= 5){
            i.putExtra("DataFi", item.getDataSortida());
        }else{
            SimpleDateFormat sdf = new SimpleDateFormat(getActivity().getResources().getString(R.string.formatData));
            i.putExtra("DataFi",sdf.format(new Date().getTime()));
        }
        getActivity().startActivityForResult(i, 100);
    }




    /**
     * Downloads today's entries. The calendar is moved to the start and end of the local day and
     * then formatted in GMT. For example, with local time two hours ahead of GMT, local midnight
     * is sent as 22:00 of the previous day in GMT.
     */
    private void SincronitzaServidor() {
        SimpleDateFormat sdf = new SimpleDateFormat(activity.getResources().getString(R.string.formatData), Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar c = Calendar.getInstance();
        MainActivity.setTimeToBeginningOfDay(c);
        String dataInici = sdf.format(c.getTime());
        MainActivity.setTimeToEndofDay(c);
        String dataFi = sdf.format(c.getTime());
        barraLoading.setVisibility(View.VISIBLE);
        // Diets stay disabled until the download callback finishes, on success or error.
        setButtonEnabled(btnDietes,false);
        getFitxatgesInterval(dataInici, dataFi);
    }




    /**
     * This also assigns activity, which later code such as the potEditar read depends on. Once the
     * fragment is detached, the activity it had is kept.
     */
    private void carregarTaula(){
        if(isAdded()) activity = ((MainActivity) getActivity());

        // open from DataHelper if it exists
        if(activity.dataHelper != null){
            llistaContingut = activity.dataHelper.getFitxatgesByTreballadorID(activity.sharedPrefs.getInt("IDTreballador", 0));
        }

        RecyclerView.LayoutManager rvLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // A new adapter is built on every call, so each reload replaces the RecyclerView's adapter
        // instead of notifying the old one.
        adpAvui = new AdapterAvui(getActivity(), llistaContingut, potEditar);
        llista.setAdapter(adpAvui);
        llista.setHasFixedSize(true);
        llista.setLayoutManager(rvLayoutManager);
    }

    /**
     * Adds the stored hours of every entry that has an exit (neither empty nor the text "null").
     * The open shift therefore does not count toward the total. The result is formatted with at
     * most two decimals, rounding half-even. For example, 7.456 becomes "7.46" and 8.0 becomes
     * "8".
     */
    private void controlTotalHores() {
        double total = 0;
        for(ItemFitxatge item : llistaContingut){
            if(!item.getDataSortida().equals("") && !item.getDataSortida().equals("null")){
                total += item.getTotalHores();
            }
        }
        DecimalFormat df = new DecimalFormat("0.##");
        df.setRoundingMode(RoundingMode.HALF_EVEN);

        // The singular plural form is used only when the total is exactly 1; every other value,
        // including 0, takes the plural form.
        if(total == 1){
            totalJornada.setText(activity.getResources().getQuantityString(R.plurals.totalHoresJornadaPlural, 1, df.format(total)));
        }else{
            totalJornada.setText(activity.getResources().getQuantityString(R.plurals.totalHoresJornadaPlural, 2, df.format(total)));
        }




        // A last entry with an empty exit is the open shift: Start is disabled, Pause is enabled,
        // and Finish is enabled unless that entry is paused. Otherwise only Start is enabled.
        if(llistaContingut.size() > 0 && llistaContingut.get(llistaContingut.size() - 1).getDataSortida().equals("")){
            setButtonEnabled(btnIniciar,false);
            setButtonEnabled(btnPausa,true);
            if(llistaContingut.get(llistaContingut.size() - 1).isEnPausa()){
                setButtonEnabled(btnFi,false);
                btnPausa.setText(R.string.avui_fi_pausa);
            }else{
                setButtonEnabled(btnFi,true);
                btnPausa.setText(R.string.avui_ini_pausa);
            }
        }else{
            setButtonEnabled(btnIniciar,true);
            setButtonEnabled(btnFi,false);
            setButtonEnabled(btnPausa,false);
        }
    }
    /**
     * Keeps the text colour in step with the enabled state, so disabled buttons are drawn in the
     * primary colour and enabled ones in the text colour.
     */
    private void setButtonEnabled(Button btn, boolean enabled){
        btn.setEnabled(enabled);
        if(enabled){
            btn.setTextColor(ContextCompat.getColor(activity.getBaseContext(),R.color.colorText));
        }else{
            btn.setTextColor(ContextCompat.getColor(activity.getBaseContext(),R.color.colorPrimary));
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from the edit popup opened with request code 100; DlgControl defaults to
        // 0 when the extra is absent.
        if(requestCode == 100){
            if(data != null){
                final int DlgControl = data.getIntExtra("DlgControl", 0);
                if(resultCode == Activity.RESULT_OK){
                    long idItem = data.getLongExtra("Id", 0);
                    ItemFitxatge item;
                    // Looks up the edited entry by id: below API 24 with a plain loop that leaves
                    // null when nothing matches, otherwise with a stream that falls back to a new
                    // empty item.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                        item = null;
                        for(Iterator<ItemFitxatge> it = llistaContingut.iterator(); it.hasNext(); ) {
                            ItemFitxatge candidat = it.next();
                            if(candidat.getId() == idItem){
                                item = candidat;
                                break;
                            }
                        }

                    }else{
                        item = llistaContingut.stream().filter(f -> f.getId() == idItem).findFirst().orElse(new ItemFitxatge());
                    }

                    // A null result or an id of 0 means no edit is sent to the server and an
                    // internal error is shown instead.
                    if(item != null && item.getId() != 0){
                        // The edited times are marked as manual for both entry and exit, and the
                        // hours are recomputed from the new start and end strings before upload.
                        item.setManualEntrada(1);
                        item.setManualSortida(1);
                        item.setDataEntrada(data.getStringExtra("DataInici"));
                        item.setDataSortida(data.getStringExtra("DataFi"));
                        item.setTotalHores(
                                diferenciaHoresDates(item.getDataEntrada(),
                                        item.getDataSortida()
                                )
                        );
                        final ItemFitxatge finalItem = item;
                        activity.webservice.actualitzarFitxaManual(activity.sharedPrefs, finalItem, new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    int estat = jsonObject.getInt("estat");
                                    //actualizar fitxatge en db
                                    activity.dataHelper.updateFitxatge(finalItem);
                                    adpAvui.notifyDataSetChanged();
                                    controlTotalHores();
                                    activity.actualitzarFitxatges();
                                    // A server status of 2 reopens the over-limit dialog, but only
                                    // for edits that did not come from it (DlgControl 0); this
                                    // stops the dialog from reopening after its own correction.
                                    if(estat == 2 && DlgControl == 0){
                                        openDlgModificarHores(finalItem);
                                    }
                                    Toast.makeText(activity,R.string.TOAST_SUCCESS_REFRESHING_VALUES,Toast.LENGTH_SHORT).show();

                                    // After an over-limit correction the day is downloaded again
                                    // so the list reflects the server's values.
                                    if(DlgControl == 1){
                                        SincronitzaServidor();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(activity,R.string.TOAST_ERROR_REFRESHING_ENTRY,Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onError(String error) {
                                Toast.makeText(activity,activity.getString(R.string.TOAST_ERROR_UPDATING_ENTRY)+error,Toast.LENGTH_SHORT).show();
                                activity.actualitzarFitxatges();
                            }
                        });
                    }else{
                        Toast.makeText(activity, R.string.TOAST_ERROR_INTERN, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // When the over-limit editor is cancelled, the shift is still closed locally
                    // the same way finalitzarFitxatge does when no dialog is needed: buttons
                    // reset, last row redrawn, data resynchronised.
                    if(DlgControl == 1) {
                        controlTotalHores();
                        setButtonEnabled(btnIniciar,true);
                        setButtonEnabled(btnFi,false);
                        setButtonEnabled(btnPausa,false);
                        adpAvui.notifyItemChanged(llistaContingut.size() - 1);
                        activity.actualitzarFitxatges();
                        SincronitzaServidor();
                    }
                }
            }
        }
    }


    //gestiona los runnables de iniciar
    @Override
    public void onStop() {
        // Stops the clock so it does not keep ticking, and refreshing the token, while the
        // fragment is not visible.
        h.removeCallbacks(runnable); //end clock task
        super.onStop();
    }
    @Override
    public void onStart() {
        // Runs before the wait task so that an expired token sets isRefreshing first and the task
        // then waits for the new token.
        comprovarToken();//por si ha expirado la sesion
        new asyncEsperarRefresh().execute("");
        super.onStart();
    }

    /**
     * Blocks user interaction while a token refresh is pending, then starts the clock and
     * synchronises. The background loop checks isRefreshing once a second, so loading starts up to
     * a second after the refresh ends. If no refresh is pending, onPostExecute runs almost at
     * once.
     */
    private class asyncEsperarRefresh extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            activity.interaccioUsuari(false);
        }
        @Override
        protected void onProgressUpdate(Void... values) {

        }
        @Override
        protected String doInBackground(String... strings) {
            while(isRefreshing) {//espera a que compruebe si le hace falta el refreshToken
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            activity.interaccioUsuari(true);//carga aqui todo

            iniciarRellotge();
            SincronitzaServidor();
            activity.actualitzarFitxatges();// refresca los fichajes

        }
    }

    /**
     * Removing the previous runnable before posting a new one keeps a single clock chain even when
     * onStart runs several times. Each tick re-posts itself one second later until onStop or
     * onDestroyView removes it. Every tick also calls comprovarToken, so an expired token is
     * refreshed while the screen is open.
     */
    private void iniciarRellotge(){
        h.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                //Creem el 1r part de la data amb els valors de l'any mes i dia
                String format = "dd/MM/yyyy_HH:mm";
                // Alternating formats make the separator blink. At 09:05, for example, the hour
                // label shows "09:05" and "09 05" on alternate seconds. Only the part after '_'
                // changes.
                if(!intermitentSegons){
                    format = "dd/MM/yyyy_HH mm";
                }

                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);

                String datehora = sdf.format(new Date());
                dataAvui.setText(datehora.split("_")[0]);
                horaAvui.setText(datehora.split("_")[1]);

                intermitentSegons = !intermitentSegons;
                comprovarToken();
                h.postDelayed(this,1000);
            }
        };
        h.post(runnable);
    }
    @Override
    public void onDestroyView() {
        h.removeCallbacks(runnable);//destruye
        super.onDestroyView();
    }


    //Segun fecha Intervalo obtiene las horas y resetea la tabla
    private void getFitxatgesInterval(String dataInici, String dataFi) {
        activity.webservice.getFitxatgesByInterval(activity.sharedPrefs, dataInici, dataFi,
                new ServerCallback() {

                    @Override
                    public void onSuccess(String result) {
                        // Esborrem els fitxatges anteriors de la BBDD
                        activity.dataHelper.deleteFitxatges();
                        try {
                            JSONObject json = new JSONObject(result);
                            JSONArray jsonArray = json.getJSONArray("items");

                            if(jsonArray.length() > 0) {
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject objectItem = jsonArray.getJSONObject(i);
                                    ItemFitxatge item = new ItemFitxatge();
                                    // The four timestamps are converted from GMT to local time
                                    // before storing, so the list and the hours calculation work
                                    // in local time.
                                    String dataInici    = activity.webservice.gmttoLocalDate(objectItem.getString("dataInici"));
                                    String dataIniReal  = activity.webservice.gmttoLocalDate(objectItem.getString("dataIniciReal"));
                                    String dataFi       = activity.webservice.gmttoLocalDate(objectItem.getString("dataFi"));
                                    String dataFiReal   = activity.webservice.gmttoLocalDate(objectItem.getString("dataFiReal"));

                                    item.setId(objectItem.getLong("id"));
                                    item.setIdtreballador(activity.sharedPrefs.getInt("IDTreballador",0));
                                    item.setDataEntrada(dataInici);
                                    item.setDataEntradaReal(dataIniReal);
                                    item.setDataSortida(dataFi);
                                    item.setDataSortidaReal(dataFiReal);
                                    item.setTotalPausa(objectItem.getInt("totalPausa"));
                                    item.setEnPausa(objectItem.getBoolean("pausaOberta"));
                                    item.setMaxPausa(objectItem.getInt("maxPausa"));
                                    // Hours sent by the server are used when present; otherwise
                                    // they are computed from the local start and end. For example,
                                    // 08:00 to 16:30 gives 8.5.
                                    if(!objectItem.isNull("totalHores")){
                                        item.setTotalHores(objectItem.getDouble("totalHores"));
                                    }else{
                                        item.setTotalHores(diferenciaHoresDates(dataInici, dataFi));
                                    }
                                    activity.dataHelper.afegirFitxatge(item);
                                }

                            }
                            boolean pausaOn = json.getBoolean("pausaOn");
                            // The open-shift request runs after this download, and only its
                            // callback reloads the table, so the list is rebuilt once with both
                            // results.
                            getFitxatgeIniciat(pausaOn);

                        }catch(JSONException e){
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.TOAST_ERROR_REFRESHING_VALUES, Toast.LENGTH_SHORT).show();
                            carregarTaula();
                            controlTotalHores();
                        }
                        // The progress bar is hidden here, before the open-shift request started
                        // just above has answered.
                        barraLoading.setVisibility(View.INVISIBLE);
                        setButtonEnabled(btnDietes,true);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(activity, R.string.TOAST_ERROR_REFRESHING_VALUES, Toast.LENGTH_SHORT).show();
                        barraLoading.setVisibility(View.INVISIBLE);
                        setButtonEnabled(btnDietes,true);
                    }
                });
    }
    /**
     * The reply "NoIniciat" means no shift is open. Otherwise the open entry is added to the local
     * database with its dates stored as received, without the GMT-to-local conversion used for the
     * day's entries. In both cases the table and totals are reloaded.
     */
    private void getFitxatgeIniciat(final boolean pausaOn) {
        activity.webservice.getIniciat(activity.sharedPrefs, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                if(!result.equals("NoIniciat")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        ItemFitxatge item = new ItemFitxatge();
                        item.setId(jsonObject.getLong("id"));
                        item.setIdtreballador(activity.sharedPrefs.getInt("IDTreballador",0));
                        item.setDataEntrada(jsonObject.getString("dataInici"));
                        item.setDataEntradaReal(jsonObject.getString("dataIniciReal"));
                        item.setDataSortida(jsonObject.getString("dataFi"));
                        item.setDataSortidaReal(jsonObject.getString("dataFiReal"));
                        item.setTotalPausa(jsonObject.getInt("totalPausa"));
                        item.setMaxPausa(jsonObject.getInt("maxPausa"));
                        item.setEnPausa(jsonObject.getBoolean("pausaOberta"));

                        boolean fitxatgeSuspitos = jsonObject.getBoolean("fitxatgeSuspitos");
                        // A suspicious entry leaves only Finish enabled. controlTotalHores runs
                        // afterwards and sets the buttons again from the last loaded entry, so its
                        // result is what the user sees.
                        if(fitxatgeSuspitos){
                            setButtonEnabled(btnPausa,false);
                            setButtonEnabled(btnIniciar,false);
                            setButtonEnabled(btnFi,true);
                        }else{
                            setButtonEnabled(btnIniciar, false);
                            setButtonEnabled(btnPausa, true);
                            if(item.isEnPausa()){
                                // enPausa is set only here and in the pause callbacks;
                                // controlTotalHores changes the pause button's label but not this
                                // flag.
                                enPausa = true;
                                btnPausa.setText(R.string.avui_fi_pausa);
                                setButtonEnabled(btnFi, false);
                            }else{
                                enPausa = false;
                                setButtonEnabled(btnFi, true);
                            }
                        }


                        activity.dataHelper.afegirFitxatge(item);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                carregarTaula();
                controlTotalHores();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(activity, R.string.TOAST_ERROR_DOWNLOADING_INTERVAL, Toast.LENGTH_SHORT).show();
                carregarTaula();
                controlTotalHores();
            }
        });
    }

    /**
     * Called on start and on every clock tick, so it must do nothing cheaply when the token is
     * still valid.
     */
    public void comprovarToken(){
        //refrescamos el token si ha expirado
        if(activity.webservice.comprovarExpirat(activity.sharedPrefs)){//Si el token ha expirado
            // Only one refresh request is in flight at a time. The flag is cleared whenever the
            // reply arrives or the request fails.
            if(!isRefreshing) {//Si no está actualizando el token
                isRefreshing = true;
                activity.webservice.refreshToken(activity.sharedPrefs, new ServerCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            //Modificamos las variables SharedPreferences donde guardamos la información.
                            SharedPreferences.Editor editor = activity.sharedPrefs.edit();
                            // The new access and refresh tokens and the computed expiry time are
                            // written together with a single apply.
                            editor.putString("Token", jsonObject.getString("access_token"));
                            editor.putString("RefToken", jsonObject.getString("refresh_token"));
                            String dataExpirat = jsonObject.getString("expires_in");
                            editor.putString("ExpToken", generarDataExpirat(dataExpirat));
                            editor.apply();

                            isRefreshing = false;

                        } catch (JSONException e) {
                            isRefreshing = false;
                            Toast.makeText(activity, R.string.TOAST_ERROR_REFRESH_SESSION, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            // When the refresh fails, in either branch, the flag is cleared so a
                            // later tick can try again, and the activity's esperarWebservice is
                            // called.
                            activity.esperarWebservice();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        isRefreshing = false;
                        Toast.makeText(activity, R.string.TOAST_ERROR_REFRESH_SESSION, Toast.LENGTH_SHORT).show();
                        activity.esperarWebservice();
                    }
                });
            }
        }
    }
    //recibimos los segundos de validez y devolvemos la fecha de expiración con formato formatData
    private String generarDataExpirat(String dataExpirat) {
        SimpleDateFormat sdf = new SimpleDateFormat(activity.getResources().getString(R.string.formatData), Locale.GERMAN);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.SECOND, Integer.parseInt(dataExpirat));
        return sdf.format(calendar.getTime());
    }

    /**
     * Starts a new shift, attaching the current location when the activity has one. On success the
     * server's id and start dates are applied. The id is then replaced by the value returned from
     * the local insert, and the entry is appended to the list, so finish and pause act on it as
     * the last element.
     */
    private void iniciarFitxatge(){
        ItemFitxatge item = new ItemFitxatge();
        if(activity.localitzacio != null){
            item.setLatitud(activity.localitzacio.getLatitude());
            item.setLongitud(activity.localitzacio.getLongitude());
        }
        item.setIdtreballador(activity.sharedPrefs.getInt("IDTreballador", 0));
        activity.webservice.iniciFiIntervalAvui(activity.sharedPrefs, item, true, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    item.setId(jsonObject.getLong("id"));
                    item.setDataEntrada(jsonObject.getString("dataInici"));
                    item.setDataEntradaReal(jsonObject.getString("dataIniciReal"));
                }catch (JSONException e){
                    e.printStackTrace();
                    // A malformed reply goes through the same error path, so Start is enabled
                    // again and the progress bar is hidden.
                    onError(e.toString());
                    return;
                }
                //afegir en la bd el itemFitxatge
                item.setId(activity.dataHelper.afegirFitxatge(item));
                //afegimos al final el fitxatge
                llistaContingut.add(item);
                //Notifica el fitxatge agregado
                adpAvui.notifyItemInserted(llistaContingut.size() - 1);
                setButtonEnabled(btnFi,true);
                setButtonEnabled(btnIniciar,false);
                setButtonEnabled(btnPausa,true);
                barraLoading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(String error) {
                errorFitxar(error);
                setButtonEnabled(btnIniciar,true);
                barraLoading.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Closes the last entry in the list, which must be the open shift. The list must not be empty
     * here; the button states from controlTotalHores keep Finish disabled when there is no open
     * entry.
     */
    private void finalitzarFitxatge(){
        ItemFitxatge item = llistaContingut.get(llistaContingut.size() - 1);
        if(activity.localitzacio != null){
            item.setLatitud(activity.localitzacio.getLatitude());
            item.setLongitud(activity.localitzacio.getLongitude());
        }
        activity.webservice.iniciFiIntervalAvui(activity.sharedPrefs, item, false, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                int resultado = 0;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    resultado = jsonObject.getInt("estat");
                    item.setDataSortida(jsonObject.getString("dataFi"));
                    item.setDataSortidaReal(jsonObject.getString("dataFiReal"));
                }catch(JSONException e){
                    e.printStackTrace();
                    onError(e.toString());
                    return;
                }
                // Status 2 means the hours passed the limit. With edit permission the dialog takes
                // over, and the buttons are reset later in onActivityResult. Without permission
                // the shift closes normally.
                if(resultado == 2 && potEditar){//las horas superaron limiteHoras
                    openDlgModificarHores(item);
                }else{
                    controlTotalHores();
                    setButtonEnabled(btnIniciar,true);
                    setButtonEnabled(btnFi,false);
                    setButtonEnabled(btnPausa,false);
                    adpAvui.notifyItemChanged(llistaContingut.size() - 1);

                    activity.actualitzarFitxatges();//refresca los fichajes
                    SincronitzaServidor();
                }

                //actualitza el fitxatge a la bd
                activity.dataHelper.updateFitxatge(item);


                barraLoading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(String error) {
                errorFitxar(error);
                setButtonEnabled(btnFi,true);
                barraLoading.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Hides the pause button and its label unless the worker may pause. With pause permission, the
     * server is asked, using the current GMT time, whether today's schedule includes a pause, and
     * the controls are shown only when "pausa" is positive. A failed or malformed reply leaves
     * them as laid out.
     */
    private void teJornadaPausa(View view){
        final TextView pausaLabel = view.findViewById(R.id.avui_header_pausa);
        boolean potPauses = activity.sharedPrefs.getBoolean("PotPauses", false);
        if(!potPauses){
            btnPausa.setVisibility(View.GONE);
            pausaLabel.setVisibility(View.GONE);
        }else {
            //obtenemos fecha actual en formato GMT+0
            SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.formatData), Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dataActual = sdf.format(Calendar.getInstance().getTime());
            activity.webservice.teJornadaPausa(activity.sharedPrefs, dataActual, new ServerCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int teJornada = jsonObject.getInt("pausa");
                        if (teJornada > 0) {
                            btnPausa.setVisibility(View.VISIBLE);
                            pausaLabel.setVisibility(View.VISIBLE);
                        } else {
                            btnPausa.setVisibility(View.GONE);
                            pausaLabel.setVisibility(View.GONE);
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.i("PAUSA","incorrecte");
                }
            });
        }

    }




    /**
     * Finish is disabled directly, without the colour change, so the shift cannot be closed while
     * the pause request is pending. On success the pause flags and button label are updated; on
     * error both buttons are enabled again.
     */
    private void iniciarPausa(){
        btnFi.setEnabled(false);
        final ItemFitxatge item = llistaContingut.get(llistaContingut.size() - 1);
        if(activity.localitzacio != null){
            item.setLatitud(activity.localitzacio.getLatitude());
            item.setLongitud(activity.localitzacio.getLongitude());
        }
        activity.webservice.iniciFiPausaAvui(activity.sharedPrefs, item, true, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                item.setEnPausa(true);//establece en el objeto modificado el estado pausa
                enPausa = true;
                btnPausa.setText(R.string.avui_fi_pausa);
                setButtonEnabled(btnFi,false);
                setButtonEnabled(btnPausa,true);
                barraLoading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(String error) {
                errorFitxar(error);
                setButtonEnabled(btnPausa,true);
                setButtonEnabled(btnFi,true);
                barraLoading.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Ends the pause on the last entry. A reply of exactly "OK" carries no data; any other reply
     * is read as JSON whose "totalHores" is truncated to an int and added to the entry's pause
     * total. For example, 2.7 adds 2.
     */
    private void pararPausa(){
        final ItemFitxatge item = llistaContingut.get(llistaContingut.size() - 1);
        if(activity.localitzacio != null){
            item.setLatitud(activity.localitzacio.getLatitude());
            item.setLongitud(activity.localitzacio.getLongitude());
        }
        activity.webservice.iniciFiPausaAvui(activity.sharedPrefs, item, false, new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                if(!result.equals("OK")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        double horesExcedides = jsonObject.getDouble("totalHores");
                        // A reply that is neither "OK" nor valid JSON is only logged, and the
                        // pause is still cleared locally.
                        item.incrementaTotalPausa((int) horesExcedides);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                item.setEnPausa(false);//volvemos a poner la pausa a desactivado
                adpAvui.notifyItemChanged(llistaContingut.size() - 1);
                enPausa = false;
                btnPausa.setText(R.string.avui_ini_pausa);
                setButtonEnabled(btnPausa,true);
                setButtonEnabled(btnFi,true);
                barraLoading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(String error) {
                errorFitxar(error);
                setButtonEnabled(btnPausa,true);
                barraLoading.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Maps the error text to a message by substring, checking in this order, and the first match
     * wins. Any text without a known code gets the generic creation error.
     */
    private void errorFitxar(String error){
        if(error.contains("err_ip")){
            Toast.makeText(activity, R.string.TOAST_ERROR_SIGN_IP, Toast.LENGTH_SHORT).show();
        }else if(error.contains("err_gps_mis")){
            Toast.makeText(activity, R.string.TOAST_ERROR_SIGN_MISSING, Toast.LENGTH_SHORT).show();
        }else if(error.contains("err_gps_outofrange")){
            Toast.makeText(activity, R.string.TOAST_ERROR_SIGN_RANGE, Toast.LENGTH_SHORT).show();
        }else if(error.contains("NoConnectionError")){
            Toast.makeText(activity, R.string.TOAST_CONNECTION_REFUSED, Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(activity, R.string.TOAST_ERROR_CREATING_ENTRY, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the hours between two timestamps in the formatData pattern. Anything after the first
     * '.' is dropped first, so fractional seconds do not break parsing. For example, 08:00:00.000
     * to 16:30:00 is 30600 seconds, which gives 8.5. If either string fails to parse, the result
     * is 0.
     */
    private double diferenciaHoresDates(String inici, String fi){
        SimpleDateFormat sdf = new SimpleDateFormat(activity.getResources().getString(R.string.formatData), Locale.ENGLISH);
        int tempsSortida = 0;

        try {
            String dataInici = inici.split("\\.")[0];
            String dataFi = fi.split("\\.")[0];
            Date d1 = sdf.parse(dataInici);
            Date d2 = sdf.parse(dataFi);

            // The cast applies to the millisecond difference before dividing by 1000.
            tempsSortida = (int) (d2.getTime() - d1.getTime()) / 1000;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tempsSortida / 60f / 60f; //convierte de segundos a h
    }
    
}
