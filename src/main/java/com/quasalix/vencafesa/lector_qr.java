/*
 * Lets the user pick the company by scanning a QR code. The screen is locked to portrait, and a
 * button press replaces its layout with a camera scanner view that reports codes to handleResult.
 * Each scanned text is decoded by desencriptar and split on ';'. Its first two fields become the
 * company code and name, which are written both to the "MyPrefs" preferences and to the static
 * fields in Variables before MainActivity opens. onResume and onPause start and stop the camera
 * only once the scanner view exists.
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class lector_qr extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Null until btnEscaner runs, which is why the lifecycle methods check it before touching the
     * camera.
     */
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lector_qr);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Reverses a shift substitution over the 79-entry table below. Each input character found in
     * the table is replaced by the entry five positions earlier, wrapping round to the end of the
     * table.
     */
    private String desencriptar(String cadena) {
        String cadena_desencriptada = "";
        char[] cadena_encrypcion = cadena.toCharArray();
        try {
            char[] alfabeto = {'a', 'b', '%', '$', '@', 'c', '.', 'd', 'C', 'D', '<', 'M', 'N', 'A', 'T', 'X', 'Y', 'Z', 'Ñ', 'O', 'E', '5', '6', '!', 'e', 'f', '>', 'g',
                    '&', 'h', 'F', 'G', 'U', 'V', 'W', 'H', ';', 'I', 'J', 'i', 'j', ')', '(', '3', 'L', 'P', 'Q', 'R', '4',
                    'k', '=', 'l', 'm', 'v', 'w', 'B', 'K', 'S', 'x', 'y', 'n', 'ñ', 'o', '9', '_', '-', 'p', 'q', '^', 'r',
                    '1', '2', 's', 't', 'u', 'z', '0', '7', '8'};
            int index = 0;
            for (int i = 0; i <= cadena.length(); i++) {
                for (int j = 0; j <= 79; j++) {
                    if (cadena_encrypcion[i] == alfabeto[j]) {

                        int indexAux = j;
                        int index2;
                        // Wrap-around position for the first five entries. For example, a match at
                        // position 2 gives index2 = -3, so index = 79 - (5 - 2) = 76. A match at
                        // position 7 gives index2 = 2, which is used directly.
                        index = 79 - (5 - indexAux);
                        index2 = indexAux - 5;

                        if (index2 >= 0) {
                            cadena_desencriptada = cadena_desencriptada + alfabeto[index2];
                        } else {
                            cadena_desencriptada = cadena_desencriptada + alfabeto[index];
                        }

                        // Stops at the first match, so each matched input character adds exactly
                        // one output character.
                        break;
                    }
                }
            }


        } catch (Exception ex) {
            ex.getMessage();
        }
        return cadena_desencriptada;
    }


    /**
     * Starting the camera is deferred until the user asks, so the initial layout shows no camera
     * preview.
     */
    public void btnEscaner(View view) {
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        mScannerView.setResultHandler(lector_qr.this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera after a pause, but only once btnEscaner has created the scanner.
        if (mScannerView != null) {
            mScannerView.setResultHandler(lector_qr.this);
            mScannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void handleResult(Result result) {
        // Called by the scanner with the raw text of a detected code. A usable code needs at least
        // two ';'-separated decoded fields, the first one an integer; any further fields are
        // ignored.
        final String myResult = result.getText();
        final String informacion;

        informacion = desencriptar(myResult);

        // For example, a decoded text of "12;Demo" yields company code 12 and name "Demo".
        String[] parts = informacion.split(";");


        SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // The editor is applied only after both fields are read. If either step fails, nothing is
        // saved, even though putInt may already have been queued.
        try {
            editor.putInt("empresa", Integer.valueOf(parts[0]));
            editor.putString("nombre_empresa", parts[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            Toast.makeText(lector_qr.this, "Código QR no válido", Toast.LENGTH_LONG).show();
            // The scanner delivers a single result and then waits, so the preview is resumed to
            // let the user try another code.
            mScannerView.resumeCameraPreview(this);
            return;
        }
        editor.putBoolean("activo", true);
        editor.apply();

        // Parsing the same field again cannot fail here, because it already succeeded inside the
        // try. The static fields now match what was saved to preferences.
        Variables.empresa = Integer.valueOf(parts[0]);
        Variables.nombre_empresa = parts[1];
        Variables.activo = true;

        mScannerView.removeAllViews();
        mScannerView.stopCamera();
        mScannerView.resumeCameraPreview(this);


        Toast.makeText(lector_qr.this, "Pulsa ahora en el icono para poder logearte", Toast.LENGTH_LONG).show();

        // This activity is not finished, so it stays on the back stack beneath MainActivity.
        Intent intent = new Intent(lector_qr.this, MainActivity.class);
        startActivity(intent);
    }


}
