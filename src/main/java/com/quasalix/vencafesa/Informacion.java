/*
 * Shows the text held in Variables.aviso_legal and offers back navigation and a shortcut to the
 * Incidencia screen. goBack and goToIncidencia take a View, the signature a layout onClick
 * attribute calls.
 */
package com.quasalix.vencafesa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class Informacion extends AppCompatActivity
{
    private TextView tv_aviso_legal;

    public void goBack(View view)
    {
        finish();
        overridePendingTransition(R.anim.stop_anim, R.anim.exit_right);
    }

    public void goToIncidencia(View v) 
    {
        Intent i = new Intent(Informacion.this, Incidencia.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed ()
    {
        // The back key and goBack both finish with the same exit animation.
        finish();
        overridePendingTransition(R.anim.stop_anim, R.anim.exit_right);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacion);

        tv_aviso_legal = findViewById(R.id.tv_aviso_legal);
        tv_aviso_legal.setText(Variables.aviso_legal);
    }
}
