/*
 * Turns a list of Movimiento into list rows. Each getView call inflates row_movimiento, copies the
 * four strings into its text views and colours the amount by its sign.
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MovimientoArrayAdapter extends ArrayAdapter<Movimiento> {
    private final Context context;
    private final ArrayList<Movimiento> values;

    public MovimientoArrayAdapter(Context context, ArrayList<Movimiento> values) {
        // getView is overridden and inflates its own layout, so the -1 resource id is not used to
        // build these rows.
        super(context, -1, values);
        this.context = context;
        this.values = values;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated for every position, so no text or colour is carried over from
        // an earlier row.
        View rowView = inflater.inflate(R.layout.row_movimiento, parent, false);
        TextView txtFecha = rowView.findViewById(R.id.txtFecha);
        TextView txtProducto = rowView.findViewById(R.id.txtProducto);
        TextView txtTagName = rowView.findViewById(R.id.txtTagName);
        TextView txtPrecio = rowView.findViewById(R.id.textView63);

        txtFecha.setText(values.get(position).getFecha());
        txtProducto.setText(values.get(position).getProducto());
        txtTagName.setText(values.get(position).getTagName());
        txtPrecio.setText(values.get(position).getPrecio());
        // Negative amounts in red, the rest in green
        if(txtPrecio.getText().toString().indexOf("-")!=-1){
            txtPrecio.setTextColor(Color.rgb(255,0,0));
        }else{
            txtPrecio.setTextColor(Color.rgb(0,255,0));
        }
        return rowView;
    }
}
