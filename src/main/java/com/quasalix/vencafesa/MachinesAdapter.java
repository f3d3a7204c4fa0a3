/*
 * Binds a list of Machine objects to rows showing number, name and a star icon, and reports taps
 * to the hosting activity, which must be a PrincipalActivity or the casts throw. Tapping the star
 * flips the machine's favorite flag, redraws that star and passes the machine to manageMachines.
 * Tapping a row clears every other machine's selection, toggles its own, redraws all rows and
 * sends the machine, or null when deselected, to setMachineNumber. Selection and favorite state
 * live in the Machine objects, so they persist across rebinding.
 */
package com.quasalix.vencafesa;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MachinesAdapter extends RecyclerView.Adapter<MachinesAdapter.MachinesViewHolder> {
    /**
     * Held by reference, so item count and taps read the caller's list directly; changes made
     * elsewhere show only after a notify call.
     */
    private List<Machine> machines;
    private Activity activity;

    public class MachinesViewHolder extends RecyclerView.ViewHolder {
        LinearLayout containerLayout;
        TextView numberView;
        TextView nameView;
        ImageView starView;

        public MachinesViewHolder(View itemView) {
            super(itemView);
            // Captured so the anonymous listener can hand this holder to setFavorite.
            final MachinesViewHolder viewHolder = this;

            containerLayout = itemView.findViewById(R.id.container);
            numberView = itemView.findViewById(R.id.number);
            nameView = itemView.findViewById(R.id.name);
            starView = itemView.findViewById(R.id.star);

            starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Machine machine = machines.get(getAdapterPosition());
                    machine.setFavorite(!machine.isFavorite());
                    // Only this holder's star is redrawn, with no notify call, so the change shows
                    // at once without rebinding.
                    setFavorite(machine.isFavorite(), viewHolder);

                    ((PrincipalActivity)activity).manageMachines(machine);
                }
            });

            containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();

                    // Keeps at most one selection: with rows 0 to 2 and row 1 tapped, rows 0 and 2
                    // are cleared while row 1 keeps its flag so the toggle below can flip it.
                    for (int i = 0; i < machines.size(); i++) {
                        if (position != i) {
                            machines.get(i).setSelected(false);
                        }
                    }

                    // Toggle the selection of the clicked machine
                    Machine machine = machines.get(getAdapterPosition());
                    machine.setSelected(!machine.isSelected());
                    // A full refresh is needed because another row may have just lost its
                    // highlight.
                    notifyDataSetChanged();
                    if (machine.isSelected()) {
                        ((PrincipalActivity) activity).setMachineNumber(machine);
                    } else {
                        ((PrincipalActivity) activity).setMachineNumber(null);
                    }
                }
            });
        }
    }

    public MachinesAdapter(List<Machine> machines, Activity activity) {
        this.machines = machines;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return machines.size();
    }

    @Override
    public void onBindViewHolder(MachinesViewHolder machinesViewHolder, int i) {
        machinesViewHolder.numberView.setText(Integer.toString(machines.get(i).getNumber()));
        machinesViewHolder.nameView.setText(machines.get(i).getName());
        // Both styles are set on every bind, since a recycled holder still shows the previous
        // row's colors and star.
        setSelected(machines.get(i).isSelected(), machinesViewHolder);
        setFavorite(machines.get(i).isFavorite(), machinesViewHolder);
    }

    @Override
    public MachinesViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_machine, viewGroup, false);

        return new MachinesViewHolder(v);
    }

    /**
     * Selected rows get the highlighted background with white text; others get the grey background
     * with separate number and name colors.
     */
    private void setSelected(boolean selected, MachinesViewHolder viewHolder) {
        if (selected) {
            viewHolder.containerLayout.setBackgroundResource(R.drawable.shape_machine_selected);
            viewHolder.numberView.setTextColor(activity.getResources().getColor(R.color.white));
            viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.white));
        } else {
            viewHolder.containerLayout.setBackgroundResource(R.drawable.shape_machine_grey);
            viewHolder.numberView.setTextColor(activity.getResources().getColor(R.color.GrisClaor));
            viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.Alert));
        }
    }

    private void setFavorite(boolean favorite, MachinesViewHolder viewHolder) {
        if (favorite) {
            viewHolder.starView.setImageResource(R.drawable.star_full);
        } else {
            viewHolder.starView.setImageResource(R.drawable.star);
        }
    }
}
