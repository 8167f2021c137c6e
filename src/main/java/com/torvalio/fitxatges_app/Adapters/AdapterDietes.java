/*
 * Shows a list of Dieta entries, one row per entry, with its date, concept and price, on a grey
 * background when the entry is not exported and a white one when it is. Each row's modify and
 * delete buttons send their clicks to the single listener set through setClickListener. The
 * listener gets the clicked view and the row's adapter position, so it tells the two buttons apart
 * by the view it receives. Until a listener is set, button clicks do nothing.
 */
package com.torvalio.fitxatges_app.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalio.fitxatges_app.Dieta;
import com.torvalio.fitxatges_app.R;

import java.util.List;

public class AdapterDietes extends RecyclerView.Adapter<AdapterDietes.ViewHolder> {
    /**
     * Holds the caller's list by reference, so changes the caller makes show only after it
     * notifies the adapter.
     */
    private List<Dieta> items;
    private LayoutInflater mInflater;
    /**
     * Null until setClickListener is called; onClick checks for null before using it.
     */
    private ItemClickListener mClickListener;

    public AdapterDietes(Context context, List<Dieta> dietes){
        this.mInflater = LayoutInflater.from(context);
        this.items = dietes;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_dietes, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.myData.setText(items.get(position).data);
        holder.myConcepte.setText(items.get(position).concepte);
        // The price field is turned into text by string concatenation, with a euro sign added
        // after it.
        holder.myPreu.setText(items.get(position).preu + "€");
        if (!items.get(position).exportat) {
            //No esta exportat
            holder.background.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.grey));
        } else {
            holder.background.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.colorblanc));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up every child view once, in the constructor, and registers itself as the click
     * handler for both buttons, so binding only has to set text and colour.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myData;
        TextView myConcepte;
        TextView myPreu;
        ImageButton btn_modificar;
        ImageButton btn_eliminar;
        RelativeLayout background;

        ViewHolder(View itemView){
            super(itemView);
            background = itemView.findViewById(R.id.dieta_background);
            myData = itemView.findViewById(R.id.dieta_data);
            myConcepte = itemView.findViewById(R.id.dieta_concepte);
            myPreu = itemView.findViewById(R.id.dieta_preu);
            btn_modificar = itemView.findViewById(R.id.dieta_modificar);
            btn_eliminar = itemView.findViewById(R.id.dieta_eliminar);
            btn_modificar.setOnClickListener(this);
            btn_eliminar.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the view itself, so the listener can tell the modify button from the delete
            // button by its id. getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the
            // row has been removed from the adapter but is still on screen.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Returns only the date string of the entry, not the Dieta object.
     */
    public String getItem(int position){
        return items.get(position).data;
    }

    public void setClickListener(ItemClickListener itemClickListener){
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener{
        void onItemClick(View view, int position);
    }
}
