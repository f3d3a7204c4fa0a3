/*
 * RecyclerView adapter that lists incidences, with each row showing title, state and date. Rows
 * whose incidence has messages show a button that opens IncidenciaDetalle with the Incidence as a
 * Serializable extra. The host activity starts that screen for a result with request code 23, so
 * the outcome comes back to the host's onActivityResult. The list and the activity are held by
 * reference, so list changes appear only after the owner notifies the adapter.
 */
package com.quasalix.vencafesa;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class IncidencesAdapter extends RecyclerView.Adapter<IncidencesAdapter.IncidencesViewHolder> {

    public class IncidencesViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView stateView;
        TextView dateView;
        Button showButton;

        public IncidencesViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.incidence_text);
            stateView = itemView.findViewById(R.id.incidence_state);
            dateView = itemView.findViewById(R.id.incidence_date);
            showButton = itemView.findViewById(R.id.button_show);
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it stays correct after items move. NO_POSITION means the row is being
                    // removed or is not yet laid out, and the click is then ignored.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Incidence incidence = incidences.get(pos);
                    Intent i = new Intent(v.getContext(), IncidenciaDetalle.class);
                    i.putExtra("incidence", incidence);
                    // Started through the stored activity rather than the view's context, so the
                    // result returns to that activity with code 23.
                    activity.startActivityForResult(i, 23);
                    activity.overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
                }
            });
        }
    }

    private Activity activity;

    private List<Incidence> incidences;
    public IncidencesAdapter(List<Incidence> incidences, Activity activity) {
        this.incidences = incidences;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return incidences.size();
    }

    @Override
    public void onBindViewHolder(@NonNull IncidencesViewHolder holder, int position) {
        holder.titleView.setText(incidences.get(position).getTitle());
        // Exact string comparison: only the state text "Resuelto" turns green.
        if(incidences.get(position).getState().equals("Resuelto")){
            holder.stateView.setTextColor(
                    ContextCompat.getColor(activity.getBaseContext(), R.color.verde)
            );
        }else{
            // A recycled holder may still carry the green from an earlier row, so every other
            // state copies the date view's colors back.
            holder.stateView.setTextColor(holder.dateView.getTextColors());
        }
        holder.stateView.setText(incidences.get(position).getState());
        // Both branches set visibility explicitly, so a recycled row never keeps a button from the
        // incidence it showed before.
        if(incidences.get(position).getMessages().size() > 0){
            holder.showButton.setVisibility(View.VISIBLE);
        }
        else{
            holder.showButton.setVisibility(View.GONE);
        }
        holder.dateView.setText(incidences.get(position).getDateString());
    }

    @NonNull
    @Override
    public IncidencesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_incidence, parent, false);

        return new IncidencesViewHolder(view);
    }
}
