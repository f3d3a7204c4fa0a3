/*
 * Shows the operator's company name and two detail fields from Variables, with empresa_set_saldo_2
 * placed above empresa_set_saldo_1 and a blank line between them; goBack closes the screen with
 * the leftward slide.
 */
package com.quasalix.vencafesa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * The operator's corporate screen: the company name and details that Variables holds.
 */
public class Corporativa extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corporativa);

        ((TextView) findViewById(R.id.txtEmpresa)).setText(Variables.nombre_empresa);
        ((TextView) findViewById(R.id.txtDatosEmpresa)).setText(
                Variables.empresa_set_saldo_2 + "\n\n" + Variables.empresa_set_saldo_1);
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }
}
