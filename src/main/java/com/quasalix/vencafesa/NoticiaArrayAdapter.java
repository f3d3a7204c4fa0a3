/*
 * Renders each Noticia as a row from row_noticia. The row shows the item's description as its
 * title and either its decoded Base64 image or a fixed drawable.
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NoticiaArrayAdapter extends ArrayAdapter<Noticia> {
    private final Context context;
    private final ArrayList<Noticia> values;

    public NoticiaArrayAdapter(Context context, ArrayList<Noticia> values) {
        super(context, -1, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_noticia, parent, false);
        TextView txtTitulo = rowView.findViewById(R.id.txtTitulo);
        ImageView img = rowView.findViewById(R.id.imgNoticia);
        // The title view shows the descripcion field, not txtNoticia.
        txtTitulo.setText(values.get(position).getDescripcion());
        // "noPhoto" is the marker Noticias stores when no image came with the item; any other
        // value is treated as Base64 image data.
        if(!values.get(position).getImgNoticia().equals("noPhoto")){
            byte[] decodedString = Base64.decode(values.get(position).getImgNoticia(), Base64.DEFAULT);
            // BitmapFactory returns null when the bytes are not a decodable image, and setting a
            // null bitmap leaves the image view empty.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            img.setImageBitmap(decodedByte);
        }else{
            img.setImageResource(R.drawable.borrar2);
        }
        return rowView;
    }
}
