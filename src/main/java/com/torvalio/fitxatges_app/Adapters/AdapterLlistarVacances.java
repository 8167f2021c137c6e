/*
 * Lists holiday and leave requests, with a header row for any item whose start date is "TITOL".
 * Body rows are coloured by type name and show start date, end date and a status mapped from
 * getAcceptat. Tapping a row opens a dialog naming the request's type. A pending request owned by
 * the current worker, identified by the id in the activity's shared preferences, shows a delete
 * button. Confirming the deletion calls the webservice endpoint for holidays or for leave, and
 * only on success is the item taken out of the list and the change announced to the RecyclerView.
 */
package com.torvalio.fitxatges_app.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.MainActivity;
import com.torvalio.fitxatges_app.Model.ItemLlistarVacances;
import com.torvalio.fitxatges_app.Model.ServerCallback;
import com.torvalio.fitxatges_app.R;

import java.util.ArrayList;

public class AdapterLlistarVacances extends RecyclerView.Adapter<AdapterLlistarVacances.ItemHolder>{

    /**
     * The same list the caller passed in; esborrarItem removes entries from it directly.
     */
    private ArrayList<ItemLlistarVacances> items;
    /**
     * Supplies sharedPrefs, for the ownership check, and webservice, for the delete calls.
     */
    private MainActivity activity;
    FragmentActivity context;

    public static final int TYPE_HEAD = 0;
    public static final int TYPE_BODY = 1;

    public AdapterLlistarVacances(FragmentActivity context, int idTreballador, ArrayList<ItemLlistarVacances> items, MainActivity activity) {
        this.context = context;
        this.items = items;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemHolder holder;

        // Header holders keep null view fields; onBindViewHolder relies on the same type check to
        // leave them untouched.
        if (viewType == TYPE_HEAD) {
            View view = LayoutInflater.from(context).inflate(R.layout.llista_vacances_header, parent, false);
            holder = new ItemHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.llista_vacances_body, parent, false);
            holder = new ItemHolder(view);

            holder.DiaInici = view.findViewById(R.id.txtDiaInici);
            holder.DiaFi = view.findViewById(R.id.txtDiaFi);
            holder.Acceptat = view.findViewById(R.id.txtAcceptat);
            holder.btnEliminar = view.findViewById(R.id.btnEliminar);
        }

        return  holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder vh, int position) {
        ItemLlistarVacances item = items.get(position);

        if(getItemViewType(position)==TYPE_HEAD){
            //No fa res
        } else {
            // The type is recognised by comparing its name with two localized string resources, so
            // a match depends on the server's name equalling the resource text in the current
            // language. Any other name gives a white row.
            if (item.getTipusNom().equals(context.getString(R.string.vacances_tipus_2))) {
                vh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.vacancesGenerals));
            } else if (item.getTipusNom().equals(context.getString(R.string.vacances_tipus_1))) {
                vh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.vacancesPersonals));
            } else {
                vh.itemView.setBackgroundColor(Color.WHITE);
            }


            vh.DiaInici.setText(item.getDataInici());
            vh.DiaFi.setText(item.getDataFi());
            String estat;
            // Status codes: 0 pending, 1 accepted, 2 denied, anything else unknown. Every branch
            // also sets the delete button, so a recycled holder never keeps a previous row's
            // button state. Only code 0 can make the button visible.
            switch (item.getAcceptat()) {
                case 1:
                    estat = context.getString(R.string.peticions_estat_acceptat);
                    buttonEliminarPendent(false, vh, item);
                    break;
                case 2:
                    estat = context.getString(R.string.peticions_estat_denegat);
                    buttonEliminarPendent(false, vh, item);
                    break;
                case 0:
                    estat = context.getString(R.string.peticions_estat_pendent);
                    buttonEliminarPendent(true, vh, item);
                    break;
                default:
                    estat = context.getString(R.string.peticions_estat_desconegut);
                    buttonEliminarPendent(false, vh, item);
                    break;
            }
            vh.Acceptat.setText(estat);

            // The dialog title depends on getEsVacanca (holiday versus leave), and the message is
            // the type name.
            vh.itemView.setOnClickListener(view -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                if (item.getEsVacanca())
                    dialog.setTitle(context.getResources().getString(R.string.tipus_vacances));
                else
                    dialog.setTitle(context.getResources().getString(R.string.tipus_permis));
                dialog.setMessage(item.getTipusNom())
                        .setPositiveButton(context.getResources().getString(R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss());
                dialog.create().show();
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The literal "TITOL" in the start date marks the header row.
        if (items.get(position).getDataInici().equals("TITOL"))
            return TYPE_HEAD;
        else
            return TYPE_BODY;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        TextView DiaInici;
        TextView DiaFi;
        TextView Acceptat;
        AppCompatImageButton btnEliminar;

        /**
         * Constructor de la classe superior.
         *
         * @param itemView View de cada fitxatge.
         */
        public ItemHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * The button is shown only when the request is pending and getIdEntitat equals the stored
     * "IDTreballador". If that key is missing, the comparison is against 0. Otherwise the button
     * becomes INVISIBLE, which keeps its layout space, and its listener is cleared so a recycled
     * row cannot delete an earlier item.
     */
    private void buttonEliminarPendent(boolean pendent, ItemHolder vh, ItemLlistarVacances item){
        if (pendent && item.getIdEntitat() == activity.sharedPrefs.getInt("IDTreballador", 0)) {
            vh.btnEliminar.setVisibility(View.VISIBLE);
            vh.btnEliminar.setOnClickListener(view -> {
                crearAlertaEsborrar(item);
            });
        } else {
            vh.btnEliminar.setVisibility(View.INVISIBLE);
            vh.btnEliminar.setOnClickListener(null);
        }
    }

    /**
     * Asks for confirmation before deleting. OK chooses the holiday or leave endpoint from
     * getEsVacanca, and both share the same success and error handling. Cancel only closes the
     * dialog.
     */
    private void crearAlertaEsborrar(ItemLlistarVacances item){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (item.getEsVacanca()) {
                activity.webservice.esborrarVacances(activity.sharedPrefs, item.getId(),  new ServerCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The item is removed locally only after the server reports success. On
                        // error a toast is shown and the list stays unchanged.
                        esborrarItem(item);
                    }
                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, context.getResources().getString(R.string.err_borrar), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                activity.webservice.esborrarPermisos(activity.sharedPrefs, item.getId(),  new ServerCallback() {
                    @Override
                    public void onSuccess(String result) {
                        esborrarItem(item);
                    }
                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, context.getResources().getString(R.string.err_borrar), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setTitle(context.getResources().getString(R.string.pregunta_borrar));
        builder.show();
    }

    /**
     * Shows the confirmation toast and removes the item from the adapter. The index is read before
     * removal, because indexOf cannot find the item afterwards. remove takes out the first element
     * equal to item. notifyItemRemoved animates the removal, and notifyItemRangeChanged rebinds
     * the rows from that index onward, whose positions have shifted by one.
     */
    final void esborrarItem(ItemLlistarVacances item) {
        Toast.makeText(context, context.getResources().getString(R.string.confirm_borrar), Toast.LENGTH_SHORT).show();
        int poss = items.indexOf(item);
        items.remove(item);
        notifyItemRemoved(poss);
        notifyItemRangeChanged(poss, items.size());
    }
}
