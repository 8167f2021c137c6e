package com.torvalio.fitxatges_app.Adapters;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Fragments.Popup_avui_editar;
import com.torvalio.fitxatges_app.MainActivity;
import com.torvalio.fitxatges_app.Model.ItemFitxatge;
import com.torvalio.fitxatges_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter de la llista de fitxatges de l'apartat avui.
 */
public class AdapterAvui extends RecyclerView.Adapter<AdapterAvui.ItemHolder> {

    private final ArrayList<ItemFitxatge> items;
    private final FragmentActivity context;
    private final boolean edit;

    public static final int TYPE_HEAD = 0;
    public static final int TYPE_BODY = 1;

    /**
     * Constructor de la classe del adaptador del RecyclerView.
     *
     * @param context Context on s'utilitza la classe.
     * @param items   Llista amb els elements.
     * @param editar  Indica si es poden editar els fitxatges.
     */
    public AdapterAvui(FragmentActivity context, ArrayList<ItemFitxatge> items, boolean editar) {
        this.context = context;
        this.items = items;
        edit = editar;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemHolder holder;

        //Per cada filera crea una vista amb el seu layout.
        View view = LayoutInflater.from(context).inflate(R.layout.llista_avui_body, parent, false);
        holder = new ItemHolder(view);

        //Busca dins la vista que ha creat cada element per guardar-lo a l'adaptador.
        holder.dataInici = view.findViewById(R.id.txtHoraInici);
        holder.dataFi = view.findViewById(R.id.txtSortidaAvui);
        holder.btnEditar = view.findViewById(R.id.btnEditar);
        holder.tempsPausa = view.findViewById(R.id.txtPausaAvui);


        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder vh, int position) {
        ItemFitxatge itemActual = items.get(position);

        //Determina el color de fons de les files a partir de la seva posició.
        if (position % 2 == 0) {
            vh.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            vh.itemView.setBackgroundColor(Color.WHITE);
        }

        // Takes hours and minutes from an entry shaped like "yyyy-MM-ddTHH:mm:ss": the part after
        // "T" is split on ":". For example "…T08:15:00" shows as "08:15".
        vh.dataInici.setText(context.getString(R.string.avui_from) + " " + itemActual.getDataEntrada().split("T")[1].split(":")[0] + ":" + itemActual.getDataEntrada().split("T")[1].split(":")[1]);

        //Canvia el color a vermell si l'hora és d'un dia anterior.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        // The entry time is parsed as GMT, while the day boundary below comes from the device's
        // default time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calActual = Calendar.getInstance();
        // This is the start of the current day. An entry before it belongs to an earlier day.
        MainActivity.setTimeToBeginningOfDay(calActual);
        Calendar calItem = Calendar.getInstance();
        try {
            calItem.setTime(format.parse(itemActual.getDataEntrada()));
            // Only entries from before today turn red.
            if (calItem.before(calActual))
                vh.dataInici.setTextColor(Color.RED);
            else
                vh.dataInici.setTextColor(vh.dataFi.getTextColors());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //Mostra el temps total de pausa i en vermell si supera el màxim.
        vh.tempsPausa.setText("" + itemActual.getTotalPausa());
        // The pause total turns red only when it is strictly greater than the maximum. Equal to
        // the maximum stays in the default colour.
        if (itemActual.getTotalPausa() > itemActual.getMaxPausa()) {
            vh.tempsPausa.setTextColor(Color.RED);
        } else {
            vh.tempsPausa.setTextColor(vh.dataFi.getTextColors());
        }


        //Si l'element té una data de fi te un format específic i s'habilita el botó d'editar.
        if (itemActual.getDataSortida().equals("") || itemActual.getDataSortida().equals("null")) {
            vh.btnEditar.setOnClickListener(null);
            vh.btnEditar.setVisibility(View.INVISIBLE);
            vh.dataFi.setText(context.getString(R.string.avui_to) + "--:--");
        } else {
            vh.dataFi.setText(context.getString(R.string.avui_to) + " " + itemActual.getDataSortida().split("T")[1].split(":")[0] + ":" + itemActual.getDataSortida().split("T")[1].split(":")[1]);
            vh.btnEditar.setOnClickListener(view -> {
                Intent intent = new Intent(context, Popup_avui_editar.class);
                intent.putExtra("Id", itemActual.getId());
                intent.putExtra("DataInici", itemActual.getDataEntrada());
                intent.putExtra("DataFi", itemActual.getDataSortida());
                // Request code 100 lets the activity tell this edit result apart from others.
                context.startActivityForResult(intent, 100);
            });
            vh.btnEditar.setVisibility(View.VISIBLE);
        }

        // This runs last, so it overrides the visibility set above. GONE also frees the button's
        // space.
        if (!edit) {
            vh.btnEditar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A worker id of 0 marks the row as the header type.
        if (items.get(position).getIdtreballador() == 0)
            return TYPE_HEAD;
        else
            return TYPE_BODY;
    }

    /**
     * Classe interna de l'adaptador on es guarden els views dels layouts.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        TextView dataInici;
        TextView dataFi;
        TextView tempsPausa;
        ImageButton btnEditar;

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
