/*
 * Renders a list of Dispositivo objects as rows. Each position gets a newly inflated
 * row_dispositivo view that shows the device name, and the entry flagged as current is drawn in
 * the primary color.
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DispositivoArrayAdapter extends ArrayAdapter<Dispositivo> {
    private final Context context;
    private final ArrayList<Dispositivo> values;

    public DispositivoArrayAdapter(Context context, ArrayList<Dispositivo> values) {
        // Passes -1 as the layout resource because getView below inflates its own row layout.
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a new row. The false argument leaves
        // attaching the row to the list itself.
        View rowView = inflater.inflate(R.layout.row_dispositivo, parent, false);

        TextView txtNombre = rowView.findViewById(R.id.txtNombreDisp);
        txtNombre.setText(values.get(position).getNameDispositivo());

        // Only the current device is recolored; other rows keep the layout's default text color.
        if(values.get(position).getIs_current()){
            txtNombre.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        return rowView;
    }
}
