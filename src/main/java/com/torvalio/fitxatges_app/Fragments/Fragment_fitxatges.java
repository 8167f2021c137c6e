/*
 * Shows one month's clock entries fetched from the web service, their total hours, and a control
 * for signing that month, with buttons that step the shown month backwards or forwards. Each month
 * change or refresh goes through carregarWebservice, which builds a UTC interval, stores it in
 * dataIniciMesGMT and dataFinalMesGMT, and fills the RecyclerView adapter from the JSON reply. The
 * sign button launches ActivitySignature with request 101; onActivityResult scales and trims the
 * returned image, then uploads it for the interval last loaded. Request 105 sends a manual edit
 * for an entry only when it falls in the shown month, then reloads.
 */
package com.torvalio.fitxatges_app.Fragments;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.ActivitySignature;
import com.torvalio.fitxatges_app.Adapters.AdapterLlistarFitxatges;
import com.torvalio.fitxatges_app.MainActivity;
import com.torvalio.fitxatges_app.Model.ItemFitxatge;
import com.torvalio.fitxatges_app.Model.ItemLlistarWebservice;
import com.torvalio.fitxatges_app.Model.ServerCallback;
import com.torvalio.fitxatges_app.R;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_fitxatges extends Fragment {


    /**
     * Host activity, cast in onCreateView; it supplies the web service client, shared preferences
     * and resources used by the requests and callbacks below.
     */
    MainActivity activity;

    ConstraintLayout layoutContent;
    RecyclerView llistaWebservice;
    /**
     * Rows for the shown month; replaced with a new list on each successful load and handed to a
     * new adapter.
     */
    ArrayList<ItemLlistarWebservice> dataSource;

    AdapterLlistarFitxatges adpLlistar;

    TextView txtTotalHoresMes, txtLlistaBuida, txtMes;
    Button btnFirma;
    ImageButton btnMesAnterior, btnMesSeguent;
    ImageView imgFirma;
    ProgressBar barraLoading;

    /**
     * Month names indexed from 0 for January, the same numbering as Calendar.MONTH, so mesActual
     * indexes it directly.
     */
    String[] selectorMesos;
    /**
     * Formatted UTC bounds of the interval last requested; the signature upload reuses them, so it
     * signs whichever month was loaded most recently.
     */
    String dataIniciMesGMT;
    String dataFinalMesGMT;

    /**
     * True while a month request is in flight; the month buttons ignore clicks until onSuccess or
     * onError clears it.
     */
    Boolean canviantMes = false;

    /**
     * Month (0-based) and year when the fragment object was created; the month matching these can
     * never be signed.
     */
    int mesVeritat = Calendar.getInstance().get(Calendar.MONTH);
    int anyVeritat = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Month and year being shown, starting at the real ones and changed only by the arrow buttons.
     */
    int mesActual = mesVeritat;
    int anyActual = anyVeritat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Built here rather than in a field initializer because getString needs the fragment
        // attached to a context.
        selectorMesos =  new String[]
                {
                getString(R.string.mes_gener),
                getString(R.string.mes_febrer),
                getString(R.string.mes_marc),
                getString(R.string.mes_abril),
                getString(R.string.mes_maig),
                getString(R.string.mes_juny),
                getString(R.string.mes_juliol),
                getString(R.string.mes_agost),
                getString(R.string.mes_setembre),
                getString(R.string.mes_octubre),
                getString(R.string.mes_novembre),
                getString(R.string.mes_desembre)
                };
        View view = inflater.inflate(R.layout.fragment_fitxatges, container, false);
        activity = (MainActivity) getActivity();
        layoutContent = view.findViewById(R.id.contentFitxatges);
        txtMes = view.findViewById(R.id.txtMes);    txtMes.setText(selectorMesos[mesActual] + " " + anyActual );
        txtTotalHoresMes = view.findViewById(R.id.txtTotalHoresMes);
        txtLlistaBuida = view.findViewById(R.id.txtLlistaBuida);
        llistaWebservice = view.findViewById(R.id.llistaEntrades);
        btnFirma = view.findViewById(R.id.btnFirmar);
        btnMesAnterior = view.findViewById(R.id.btnMesAnterior);
        btnMesSeguent = view.findViewById(R.id.btnMesSeguent);
        imgFirma = view.findViewById(R.id.imgSignatura);
        barraLoading = view.findViewById(R.id.progressbar);

        // Placeholder total of 0 before data arrives; quantity 2 picks the same plural form used
        // for every total other than exactly 1.
        txtTotalHoresMes.setText(getResources().getQuantityString(R.plurals.totalHoresMesPlural, 2, 0));

        // Starts the signing screen with request 101, handled in onActivityResult. If activity or
        // getActivity() is null the call throws NullPointerException, which is caught to show an
        // error toast.
        btnFirma.setOnClickListener(clickedView -> {
            try
            {
                Intent signingActivity = new Intent(activity.getApplicationContext(), ActivitySignature.class);
                getActivity().startActivityForResult(signingActivity, 101);
            }
            catch (NullPointerException e)
            {
                Toast.makeText(getContext(), getString(R.string.TOAST_ERROR_INI_FIRMA),Toast.LENGTH_SHORT).show();
            }
        });

        btnMesAnterior.setOnClickListener(clickedView -> {

            if (!canviantMes)
            {
                // Wraps January to December of the previous year: mesActual 0 becomes 12, the
                // pre-decrement below makes it 11, and anyActual drops by one, e.g. January 2024
                // to December 2023.
                if (mesActual == 0) {
                    anyActual--;
                    mesActual = 12;
                }
                txtMes.setText(selectorMesos[--mesActual] + " " + anyActual);
                carregarWebservice(mesActual);
            }
        });

        btnMesSeguent.setOnClickListener(clickedView -> {

            if (!canviantMes)
            {
                // Mirror of the previous-month wrap: 11 becomes -1 and the pre-increment gives 0
                // in the next year, e.g. December 2024 to January 2025.
                if (mesActual == 11) {
                    anyActual++;
                    mesActual = -1;
                }
                txtMes.setText(selectorMesos[++mesActual] + " " + anyActual);
                carregarWebservice(mesActual);
            }
        });

        // First load for the current month; the month buttons stay inactive until it answers.
        carregarWebservice(mesActual);

        return view;
    }

    /**
     * Loads the entries of month mesActual of year anyActual and rebuilds the list. The parameter
     * shadows the field of the same name; callers pass the field, and the year always comes from
     * the field anyActual.
     */
    private void carregarWebservice(int mesActual) {
        // Hides the list and empty-state text and shows the spinner until one of the callbacks
        // below restores the views.
        canviantMes = true;
        txtLlistaBuida.setVisibility(View.INVISIBLE);
        barraLoading.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.INVISIBLE);

        // UTC formatter with the app's date pattern from resources; Locale.ENGLISH keeps the
        // formatted text independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(activity.getResources().getString(R.string.formatData), Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Starts from the current instant in UTC and overrides month, year and day-of-month; the
        // time of day is then passed through MainActivity.setTimeToBeginningOfDay before
        // formatting.
        Calendar dataIniciMesCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dataIniciMesCal.set(Calendar.MONTH, mesActual);
        dataIniciMesCal.set(Calendar.YEAR, anyActual);
        dataIniciMesCal.set(Calendar.DAY_OF_MONTH, 1);
        MainActivity.setTimeToBeginningOfDay(dataIniciMesCal);
        dataIniciMesGMT = dateFormat.format(dataIniciMesCal.getTime());

        // End bound is the start plus one month plus one hour, e.g. a start of 1 March 00:00 UTC
        // gives 1 April 01:00 UTC; adding a month to December rolls into January of the next year.
        Calendar dataFinalMesCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dataFinalMesCal.setTime(dataIniciMesCal.getTime());
        dataFinalMesCal.add(Calendar.MONTH, 1);
        dataFinalMesCal.add(Calendar.HOUR_OF_DAY,1);
        dataFinalMesGMT = dateFormat.format(dataFinalMesCal.getTime());

        // Both callbacks clear canviantMes, so the month buttons are unlocked whether the request
        // succeeds, fails, or the reply cannot be parsed.
        activity.webservice.getFitxatgesByInterval(activity.sharedPrefs, dataIniciMesGMT, dataFinalMesGMT, new ServerCallback() {
            @Override
            public void onSuccess(String result)
            {
                double sumaTotalHoresMes =0;

                try
                {
                    // Used only for the month total: up to two decimals with trailing zeros
                    // dropped, e.g. 40.0 shows as 40 and 37.5 as 37.5.
                    DecimalFormat df = new DecimalFormat("0.##");
                    df.setRoundingMode(RoundingMode.HALF_EVEN);

                    dataSource = new ArrayList<>();
                    JSONObject objRespostaMes = new JSONObject(result);

                    // The month still in progress can never be signed; for any other month the
                    // button is enabled only when the reply's firma flag is false.
                    if(mesActual == mesVeritat && anyActual == anyVeritat)
                    {
                        firmaEnabled(false);
                    }
                    else
                    {
                        firmaEnabled(!objRespostaMes.getBoolean("firma"));
                    }

                    // A missing items or firma key throws JSONException, which the catch routes to
                    // onError.
                    JSONArray arrEntrades = objRespostaMes.getJSONArray("items");
                    if(arrEntrades.length() > 0) {
                        for (int i = 0; i < arrEntrades.length(); i++) {
                            JSONObject fitxatge = arrEntrades.getJSONObject(i);
                            ItemLlistarWebservice itemLlistat = new ItemLlistarWebservice();
                            // Start and end are converted to local time first; the splits on T
                            // below take the text before it as the day and after it as the time,
                            // and need a T to be present.
                            String dataEntrada = activity.webservice.gmttoLocalDate(fitxatge.getString("dataInici"));
                            String dataSortida = activity.webservice.gmttoLocalDate(fitxatge.getString("dataFi"));

                            itemLlistat.setId(fitxatge.getLong("id"));
                            itemLlistat.setDia(dataEntrada.split("T")[0]);
                            itemLlistat.setDiaSortida(dataSortida.split("T")[0]);

                            itemLlistat.setEntrada(dataEntrada.split("T")[1]);
                            itemLlistat.setSortida(dataSortida.split("T")[1]);

                            // The server total is used when present; a null totalHores falls back
                            // to the difference computed locally from the converted times.
                            double totalHores;
                            if(!fitxatge.isNull("totalHores")) {
                                totalHores = fitxatge.getDouble("totalHores");
                            }
                            else {
                                totalHores = diferenciaHoresDates(dataEntrada, dataSortida);
                            }
                            sumaTotalHoresMes += totalHores;

                            // Per-row total always shows two decimals, formatted with the device
                            // locale, unlike the month total.
                            itemLlistat.setTotal(String.format("%.2f", totalHores));
                            dataSource.add(itemLlistat);
                        }

                        // Plural form 1 only for exactly 1.0 hours; any other sum, including
                        // fractions like 0.5, uses form 2.
                        if (sumaTotalHoresMes == 1) {
                            txtTotalHoresMes.setText(activity.getResources().getQuantityString(R.plurals.totalHoresMesPlural, 1, df.format(sumaTotalHoresMes)));
                        } else {
                            txtTotalHoresMes.setText(activity.getResources().getQuantityString(R.plurals.totalHoresMesPlural, 2, df.format(sumaTotalHoresMes)));
                        }

                        LinearLayoutManager layoutManagerEntrades = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                        // A new adapter is built per load with the row list, the real and shown
                        // month and year, and the PotEditar preference, which defaults to false
                        // when absent.
                        adpLlistar = new AdapterLlistarFitxatges(activity, R.id.llistaEntrades, dataSource, mesVeritat, anyVeritat, mesActual, anyActual, activity.sharedPrefs.getBoolean("PotEditar", false));
                        llistaWebservice.setAdapter(adpLlistar);
                        llistaWebservice.setHasFixedSize(true);
                        llistaWebservice.setLayoutManager(layoutManagerEntrades);

                        barraLoading.setVisibility(View.INVISIBLE);
                        layoutContent.setVisibility(View.VISIBLE);
                    }
                    else {
                        // No entries: only the empty-state text is shown and the content layout
                        // stays hidden.
                        txtLlistaBuida.setVisibility(View.VISIBLE);
                        barraLoading.setVisibility(View.INVISIBLE);
                        layoutContent.setVisibility(View.INVISIBLE);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures reuse the error path, which then picks its toast from the
                    // exception text.
                    onError(e.toString());
                }
                canviantMes = false;
            }

            @Override
            public void onError(String error) {
                canviantMes = false;
                // A NoConnection marker in the error text selects the connection toast; every
                // other error gets the generic download message.
                if(error.contains("NoConnection"))
                {
                    Toast.makeText(activity, R.string.TOAST_CONNECTION_REFUSED,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(activity, R.string.TOAST_ERROR_DESCARREGANT_INTERVAL_FITXATGES_SERVIDOR,Toast.LENGTH_SHORT).show();
                }

                barraLoading.setVisibility(View.INVISIBLE);
                layoutContent.setVisibility(View.INVISIBLE);

            }
        });
    }

    /**
     * Hours between two local timestamps, used when the server omits totalHores. Text from the
     * first dot on is dropped before parsing and seconds are zeroed, so only whole minutes count:
     * 08:00:45 to 16:30:10 gives 30600 seconds, i.e. 8.5 hours. An exit before the entry yields a
     * negative value, and an unparseable string leaves the result at 0, so that row adds nothing
     * to the month total.
     */
    private float diferenciaHoresDates(String dataEntrada, String dataSortida) {
        float horesTrabajades = 0;
        SimpleDateFormat format = new SimpleDateFormat(activity.getResources().getString(R.string.formatData), Locale.ENGLISH);

        try {
            Date date1 = format.parse(dataEntrada.split("\\.")[0]);
            date1.setSeconds(0);

            Date date2 = format.parse(dataSortida.split("\\.")[0]);
            date2.setSeconds(0);

            int segons = (int) (date2.getTime() - date1.getTime()) / 1000 ;
            horesTrabajades = (segons / 60f) / 60f;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return horesTrabajades;
    }

    /**
     * Enabled state and text colour always change together: colorText when signing is possible,
     * colorPrimary when it is not.
     */
    void firmaEnabled(boolean enabled) {
        btnFirma.setEnabled(enabled);
        if(enabled) {
            btnFirma.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.colorText));
        }
        else {
            btnFirma.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.colorPrimary));
        }
    }

    /**
     * Reloads the month currently shown; called after a manual edit succeeds and public for use by
     * other classes.
     */
    public void actualitzarFitxatges() {
        carregarWebservice(mesActual);
    }

    /**
     * Handles request 101 from the signing screen and 105 carrying a manually edited entry; other
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 101:
                if(resultCode == RESULT_OK) {
                    // The signature arrives as encoded image bytes under Firma; it is decoded,
                    // scaled toward a 500 by 230 box by scaleBitmap, then cropped to its drawn
                    // area.
                    byte[] catchedSignature = data.getByteArrayExtra("Firma");

                    Bitmap bmSignature = BitmapFactory.decodeByteArray(catchedSignature, 0 ,catchedSignature.length);
                    bmSignature = scaleBitmap(bmSignature);
                    bmSignature = TrimBitmap(bmSignature);

                    // TrimBitmap returns null when it finds no non-transparent span, so nothing is
                    // uploaded and the image view is left unchanged.
                    if(bmSignature == null) {                    // Si la firma està buida
                        Toast.makeText(activity, R.string.TOAST_ERROR_FIRMA,Toast.LENGTH_SHORT).show();
                    }

                    else {
                        imgFirma.setImageBitmap(bmSignature);

                        ByteArrayOutputStream compressedSignature = new ByteArrayOutputStream();
                        // PNG keeps the transparent background that TrimBitmap scans for; the
                        // quality argument has no effect on PNG output.
                        bmSignature.compress(Bitmap.CompressFormat.PNG, 100, compressedSignature);
                        byte[] byteArraySignature = compressedSignature.toByteArray();

                        // Uploads for the interval of the last load, which is the month on screen;
                        // on success the button is disabled until the next load re-reads the firma
                        // flag.
                        activity.webservice.enviarFirma(activity.sharedPrefs, byteArraySignature, dataIniciMesGMT, dataFinalMesGMT, new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {
                                Toast.makeText(activity, result,Toast.LENGTH_SHORT).show();
                                firmaEnabled(false);
                            }

                            @Override
                            public void onError(String error) {
                                Toast.makeText(activity, error,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                else
                {
                    // Any result other than RESULT_OK, such as backing out of the signing screen,
                    // shows the cancelled toast.
                    Toast.makeText(activity, R.string.TOAST_CANCELLED,Toast.LENGTH_SHORT).show();
                }
            break;

            case 105:
                if(resultCode == RESULT_OK) {
                    // Rebuilds the edited entry from the extras; a missing Id becomes 0.
                    ItemFitxatge itemSenseEntrada = new ItemFitxatge();
                    itemSenseEntrada.setId(data.getLongExtra("Id", 0));
                    itemSenseEntrada.setDataEntrada(data.getStringExtra("DataInici"));
                    itemSenseEntrada.setDataSortida(data.getStringExtra("DataFi"));

                    // DataInici must start with year and month separated by dashes; the month
                    // there is 1-based and is converted to the 0-based Calendar value, e.g.
                    // 2024-03-15 gives mesEntrada 2 and anyEntrada 2024.
                    int mesEntrada = (Integer.parseInt(itemSenseEntrada.getDataEntrada().split("-")[1])) - 1 ;
                    int anyEntrada = Integer.parseInt(itemSenseEntrada.getDataEntrada().split("-")[0]);

                    // Only entries in the shown month are sent; any other month gets the mismatch
                    // toast and nothing is sent.
                    if(mesEntrada == mesActual && anyEntrada == anyActual) {
                        activity.webservice.actualitzarFitxaManual(activity.sharedPrefs, itemSenseEntrada, new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {
                                // Reload and success toast; any exception thrown while reloading
                                // is caught and reported as a refresh error.
                                try {
                                    actualitzarFitxatges();
                                    Toast.makeText(activity, R.string.TOAST_SUCCESS_REFRESHING_VALUES, Toast.LENGTH_SHORT).show();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(activity, R.string.TOAST_ERROR_REFRESHING_ENTRY,Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // On failure the server's error text is appended to the toast and
                                // the activity's own refresh is called instead of this fragment's.
                                Toast.makeText(activity, activity.getString(R.string.TOAST_ERROR_UPDATING_ENTRY) + error,Toast.LENGTH_SHORT).show();
                                activity.actualitzarFitxatges();
                            }
                        });
                    }
                    else {
                        Toast.makeText(activity, R.string.TOAST_ERROR_MONTH_MISMATCH,Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    /**
     * Fits the signature to a 500 by 230 target, scaling by the longer side and keeping the aspect
     * ratio: 1000x600 becomes 500x300 and 200x460 becomes 100x230. A square image takes neither
     * branch and is stretched to 500x230.
     */
    private Bitmap scaleBitmap(Bitmap bm) {


        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth = 500;
        int newHeight = 230;

        if (width > height) {
            float ratio = (float) width / newWidth;
            newHeight = (int) (height / ratio);
        } else if (height > width) {
            float ratio = (float) height / newHeight;
            newWidth = (int) (width / ratio);
        }

        bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        return bm;
    }

    /**
     * Crops a bitmap to the box around its non-transparent pixels. Each of the four scans walks
     * columns or rows inward from one edge and keeps going until its bound is set to a nonzero
     * index, with 0 doubling as the not-found value. Width and height are end minus start, e.g.
     * content in columns 40 to 300 and rows 20 to 180 gives a 260 by 160 crop at (40, 20).
     */
    public static Bitmap TrimBitmap(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth  = bmp.getWidth();

        //TRIM WIDTH - LEFT
        int startWidth = 0;
        for (int x = 0; x < imgWidth; x++) {
            if (startWidth == 0) {
                for (int y = 0; y < imgHeight; y++) {
                    if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                        startWidth = x;
                        break;
                    }
                }
            } else break;
        }

        //TRIM WIDTH - RIGHT
        int endWidth = 0;
        for (int x = imgWidth - 1; x >= 0; x--) {
            if (endWidth == 0) {
                for (int y = 0; y < imgHeight; y++) {
                    if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                        endWidth = x;
                        break;
                    }
                }
            } else break;
        }

        //TRIM HEIGHT - TOP
        int startHeight = 0;
        for (int y = 0; y < imgHeight; y++) {
            if (startHeight == 0) {
                for (int x = 0; x < imgWidth; x++) {
                    if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                        startHeight = y;
                        break;
                    }
                }
            } else break;
        }

        //TRIM HEIGHT - BOTTOM
        int endHeight = 0;
        for (int y = imgHeight - 1; y >= 0; y--) {
            if (endHeight == 0) {
                for (int x = 0; x < imgWidth; x++) {
                    if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                        endHeight = y;
                        break;
                    }
                }
            } else break;
        }

        int newBitmapWidth = endWidth-startWidth;
        int newBitmapHeight = endHeight - startHeight;

        // A zero span on either axis, which includes a fully transparent bitmap where every bound
        // stays 0, yields null for the caller to report.
        if ((newBitmapWidth == 0) || (newBitmapHeight == 0)) {
            return      null;
        }

        return Bitmap.createBitmap(bmp, startWidth, startHeight, newBitmapWidth, newBitmapHeight);
    }
}
