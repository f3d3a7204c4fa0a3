/*
 * Shows a news item received as the "noticia" extra: its title, taken from getDescripcion, its
 * date and its body text. The featured image arrives as a Base64 string and is decoded into a
 * bitmap, or the borrar2 drawable is shown when the item has no image.
 */
package com.quasalix.vencafesa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the news item that Noticias passes as the "noticia" extra.
 */
public class DetailNoticia extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_noticia);

        Noticia noticia = (Noticia) getIntent().getSerializableExtra("noticia");
        ((TextView) findViewById(R.id.txtTitulo)).setText(noticia.getDescripcion());
        ((TextView) findViewById(R.id.txtFecha)).setText(noticia.getFecha());
        ((TextView) findViewById(R.id.txtNoticia)).setText(noticia.getTxtNoticia());

        // "noPhoto" marks an item sent without an image, as in NoticiaArrayAdapter
        ImageView img = findViewById(R.id.imgNoticia);
        // equals is called on the image string itself, so getImgDestacada must not return null.
        if (!noticia.getImgDestacada().equals("noPhoto")) {
            byte[] decodedString = Base64.decode(noticia.getImgDestacada(), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, and the view is then
            // left empty.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            img.setImageBitmap(decodedByte);
        } else {
            img.setImageResource(R.drawable.borrar2);
        }
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }
}
