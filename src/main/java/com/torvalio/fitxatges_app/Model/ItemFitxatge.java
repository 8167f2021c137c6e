/*
 * Plain getter and setter pairs wrap each field, plus two helpers. One adds pause minutes to the
 * running total. The other turns the entry and exit texts into worked hours.
 */
package com.torvalio.fitxatges_app.Model;

import android.content.Context;

import com.torvalio.fitxatges_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One work interval, as kept in the local Fitxatge table. Dates are text in R.string.formatData.
 */
public class ItemFitxatge {
    private long Id;
    private int IdTreballador;
    /**
     * The date texts start as empty strings, so an item never filled in fails to parse and yields
     * 0 hours. The setters must not be given null, since the catch below handles only
     * ParseException.
     */
    private String DataEntrada = "";
    private String DataSortida = "";
    private int ManualEntrada;
    private int ManualSortida;
    private String DataEntradaReal = "";
    private String DataSortidaReal = "";
    private double TotalHores;
    private double Longitud;
    private double Latitud;
    /**
     * enPausa marks an open pause and totalPausa sums pause minutes through incrementaTotalPausa.
     * maxPausa is only stored and returned here.
     */
    private boolean enPausa;
    private int maxPausa;
    private int totalPausa;

    public long getId() { return Id; }
    public void setId(long id) { Id = id; }
    public int getIdtreballador() { return IdTreballador; }
    public void setIdtreballador(int idTreballador) { IdTreballador = idTreballador; }
    public String getDataEntrada() { return DataEntrada; }
    public void setDataEntrada(String dataEntrada) { DataEntrada = dataEntrada; }
    public String getDataSortida() { return DataSortida; }
    public void setDataSortida(String dataSortida) { DataSortida = dataSortida; }
    public int getManualEntrada() { return ManualEntrada; }
    public void setManualEntrada(int manualEntrada) { ManualEntrada = manualEntrada; }
    public int getManualSortida() { return ManualSortida; }
    public void setManualSortida(int manualSortida) { ManualSortida = manualSortida; }
    public String getDataEntradaReal() { return DataEntradaReal; }
    public void setDataEntradaReal(String dataEntradaReal) { DataEntradaReal = dataEntradaReal; }
    public String getDataSortidaReal() { return DataSortidaReal; }
    public void setDataSortidaReal(String dataSortidaReal) { DataSortidaReal = dataSortidaReal; }
    public double getTotalHores() { return TotalHores; }
    public void setTotalHores(double totalHores) { TotalHores = totalHores; }
    public double getLongitud() { return Longitud; }
    public void setLongitud(double longitud) { Longitud = longitud; }
    public double getLatitud() { return Latitud; }
    public void setLatitud(double latitud) { Latitud = latitud; }
    public boolean isEnPausa() { return enPausa; }
    public void setEnPausa(boolean enPausa) { this.enPausa = enPausa; }
    public int getMaxPausa() { return maxPausa; }
    public void setMaxPausa(int maxPausa) { this.maxPausa = maxPausa; }
    public int getTotalPausa() { return totalPausa; }
    public void setTotalPausa(int totalPausa) { this.totalPausa = totalPausa; }

    /**
     * Adds rather than replaces: ending a 5-minute pause on a total of 10 leaves 15, and negative
     * minutes lower the total.
     */
    public void incrementaTotalPausa(int minuts) { totalPausa += minuts; }

    /**
     * Hours between entry and exit, read with formatData; 0 when either does not parse.
     */
    public double TotalHoresTreballades(Context context) {
        // A new formatter is built per call, from the resource pattern with the English locale, so
        // parsing does not depend on the device language.
        SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.formatData), Locale.ENGLISH);
        try {
            // Exit minus entry in milliseconds; an exit earlier than the entry gives a negative
            // result.
            long ms = format.parse(DataSortida).getTime() - format.parse(DataEntrada).getTime();
            // Divides by 3 600 000 ms per hour as a double: 8:00 to 12:30 is 16 200 000 ms, which
            // gives 4.5.
            return ms / 3600000d;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
