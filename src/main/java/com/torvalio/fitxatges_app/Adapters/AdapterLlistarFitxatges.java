/*
 * Shows one month of clock-in records as a list. An item whose day is "DIA" becomes a header row
 * with its own layout and no bound data; every other item is a body row showing day, entry time,
 * exit time and total hours. getItemViewType picks the layout in onCreateViewHolder and the branch
 * in onBindViewHolder, so these two methods stay consistent. When both month/year pairs given to
 * the constructor are equal, body rows respond to a long click. It opens the edit popup with
 * request code 105 if editing is allowed, or shows a toast if not.
 */
package com.torvalio.fitxatges_app.Adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Fragments.Popup_avui_editar;
import com.torvalio.fitxatges_app.Model.ItemLlistarWebservice;
import com.torvalio.fitxatges_app.R;

import java.util.ArrayList;

public class AdapterLlistarFitxatges extends RecyclerView.Adapter<AdapterLlistarFitxatges.ItemHolder>{

    ArrayList<ItemLlistarWebservice> items;
    FragmentActivity context;
    private boolean edit;
    /**
     * Rows can be edited by long click only when mesVeritat equals mesActual and anyVeritat equals
     * anyActual. The values are fixed when the adapter is built.
     */
    private int mesVeritat;
    private int anyVeritat;
    private int mesActual;
    private int anyActual;

    public static final int TYPE_HEAD = 0;
    public static final int TYPE_BODY = 1;

    public AdapterLlistarFitxatges(FragmentActivity context, int idTreballador, ArrayList<ItemLlistarWebservice> items, int mesVeritat, int anyVeritat, int mesActual, int anyActual, boolean editar) {
        this.context = context;
        this.items = items;
        this.mesVeritat = mesVeritat;
        this.anyVeritat = anyVeritat;
        this.mesActual = mesActual;
        this.anyActual = anyActual;
        edit = editar;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemHolder holder;

        // Header holders leave every TextView field null, which is why binding skips header rows
        // through the same type check.
        if (viewType == TYPE_HEAD){
            View view = LayoutInflater.from(context).inflate(R.layout.llista_fitxatges_header, parent, false);
            holder = new ItemHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.llista_fitxatges_body, parent, false);
            holder = new ItemHolder(view);

            holder.dia = view.findViewById(R.id.txtDia);
            holder.dataInici = view.findViewById(R.id.txtEntrada);
            holder.dataFi = view.findViewById(R.id.txtSortida);
            holder.total = view.findViewById(R.id.txtTotal);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder vh, int position) {
        ItemLlistarWebservice item = items.get(position);

        if (getItemViewType(position)==TYPE_HEAD){
            //No fa res
        } else {
            // The day arrives dash-separated in year-month-day order and is shown in
            // day-month-year order.
            vh.dia.setText(dateAmericanToEuropean(item.getDia()));
            // Keeps only hours and minutes: "08:30:00" becomes "08:30". The value must contain at
            // least one colon, or indexing [1] throws.
            vh.dataInici.setText(item.getEntrada().split(":")[0] + ":" + item.getEntrada().split(":")[1]);
            vh.dataFi.setText(item.getSortida().split(":")[0] + ":" + item.getSortida().split(":")[1]);
            // Treats a total written as exactly one hour, in any of three spellings, as singular
            // by passing quantity 1. Any other value passes 2 to get the plural form. In both
            // cases the total string itself is inserted into the text.
            if (item.getTotal().equals("1,00") || item.getTotal().equals("1.00") || item.getTotal().equals("1")) {
                vh.total.setText(context.getResources().getQuantityString(R.plurals.quantHoresPlural, 1, item.getTotal()));
            } else {
                vh.total.setText(context.getResources().getQuantityString(R.plurals.quantHoresPlural, 2, item.getTotal()));
            }

            // A top border is drawn only when the day changes from the row above. The first row
            // never gets one.
            if (position == 0 || items.get(position - 1).getDia().equals(item.getDia())) {
                vh.itemView.findViewById(R.id.bodyLayout).setBackgroundResource(R.drawable.custom_ripple);
            } else {
                vh.itemView.findViewById(R.id.bodyLayout).setBackgroundResource(R.drawable.custom_ripple_bordertop);
            }

            // The listener is attached only for the matching month and year. Inside it, the edit
            // flag decides between opening the popup and showing a toast.
            if (anyVeritat == anyActual && mesVeritat == mesActual) {
                vh.itemView.setOnLongClickListener(view -> {
                    if (edit) {
                        Intent intent = new Intent(context, Popup_avui_editar.class);
                        intent.putExtra("Id", item.getId());
                        // Joins the day and the time with "T" into the "yyyy-MM-dd'T'HH:mm:ss"
                        // form the popup receives. The exit uses getDiaSortida, so a shift that
                        // ends on a later day keeps its own exit date.
                        intent.putExtra("DataInici", item.getDia() + "T" + item.getEntrada());
                        intent.putExtra("DataFi", item.getDiaSortida() + "T" + item.getSortida());
                        context.startActivityForResult(intent, 105);
                    } else {
                        Toast.makeText(context, context.getText(R.string.TOAST_ERROR_EDIT), Toast.LENGTH_SHORT).show();
                    }

                    // Returning true consumes the long click, so no ordinary click is also
                    // delivered.
                    return true;
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The literal "DIA" in the day field marks the header row. Every other value is a body
        // row.
        if (items.get(position).getDia().equals("DIA"))
            return TYPE_HEAD;
        else
            return TYPE_BODY;
    }

    /**
     * Reverses three dash-separated parts, so "YYYY-MM-DD" becomes "DD-MM-YYYY". With fewer than
     * three parts, indexing [2] throws.
     */
    String dateAmericanToEuropean(String dataAmerican) {
        String[] parts = dataAmerican.split("-");


        return parts[2] + "-" + parts[1] + "-" + parts[0];
    }


    public class ItemHolder extends RecyclerView.ViewHolder {

        TextView dataInici;
        TextView dataFi;
        TextView total;
        TextView dia;

        /**
         * Constructor de la classe superior.
         *
         * @param itemView View de cada fitxatge.
         */
        public ItemHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
