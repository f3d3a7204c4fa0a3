/*
 * Shows one card, received whole as the serializable "dispositivo" extra: its name, and "Activa"
 * or "Inactiva" for its state. When the user asks for its movements, the same object goes on to
 * UltimosMovimientos under the same extra key.
 */
package com.quasalix.vencafesa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the card that ListaDispositivos passes as the "dispositivo" extra, and opens its
 * movements.
 */
public class DetailDispositivo extends AppCompatActivity {
    /**
     * Kept from onCreate so that goToMovimientos can forward the same card.
     */
    public Dispositivo dispositivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_dispositivo);

        // The caller must supply this extra, because the next line reads the card's name straight
        // away.
        dispositivo = (Dispositivo) getIntent().getSerializableExtra("dispositivo");
        ((TextView) findViewById(R.id.txtNombreDisp)).setText(dispositivo.getNameDispositivo());
        ((TextView) findViewById(R.id.txtEstado)).setText(dispositivo.getActivo() ? "Activa" : "Inactiva");
    }

    public void goToMovimientos(View view) {
        Intent intent = new Intent(this, UltimosMovimientos.class);
        intent.putExtra("dispositivo", dispositivo);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }
}
