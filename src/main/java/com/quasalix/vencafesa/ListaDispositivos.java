/*
 * Shows the user's cards, fetched from a SOAP service, and lets the user open one or move to other
 * screens. On every resume it reloads the user id and balance from the "MyPrefs" preferences,
 * shows a progress dialog and starts AsyncCallWS, whose background step runs calculate to fill the
 * shared response field. onPostExecute then parses that response as a JSON array and rebuilds the
 * list with the card matching the locally stored tag placed first. It also toggles the empty view
 * and records whether any cards exist. Parse failures restart the whole call up to three times.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ListaDispositivos extends AppCompatActivity {
    public ListView listDispositivos;
    public ArrayList<Dispositivo> dispositivos = new ArrayList<>();
    public DispositivoArrayAdapter arrayAdapter;
    /**
     * Written by calculate on the background thread and read in onPostExecute; onPreExecute resets
     * it to a plain Object before each call.
     */
    public Object response;
    public Object responseSaldo;
    public ProgressDialog progressBar;
    public String id_usuario;
    /**
     * Counts consecutive failed parses; it goes back to 0 only after a successful parse.
     */
    public int numIntentos = 0;
    public LinearLayout noDataView;
    public TextView txtSaldoTotal;
    public String saldo;
    private Button show_all_movements;

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Every SOAP identifier in this class comes from this native method: the action, method name,
     * namespace, URL and property names. The same key yields both the action and the URL.
     */
    public native String getMessage(String param);

    private void initShowAllMovements() {
        show_all_movements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListaDispositivos.this, UltimosMovimientos.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Each getString falls back to the field's current value, so a missing key keeps whatever was
     * loaded before instead of clearing it. A stored balance "12.50" shows as "12.50 €", and no
     * stored balance shows "0 €".
     */
    private void loadData() {
        SharedPreferences sp = getSharedPreferences("MyPrefs", 0);
        id_usuario = sp.getString("Id", id_usuario);
        saldo = sp.getString("saldo", saldo);
        if (saldo == null)
            txtSaldoTotal.setText("0 €");
        else
            txtSaldoTotal.setText(String.format("%s €", saldo));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
        // Runs on every resume, so coming back from a detail screen fetches the list again;
        // onCreate has already wired the views this needs.
        getDispositivos(null);
    }

    /**
     * Runs on the AsyncTask's background thread. Any exception is swallowed, which leaves response
     * as the placeholder from onPreExecute; that placeholder then fails JSON parsing in
     * onPostExecute and triggers the retry path.
     */
    public void calculate() {
        String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
        String FUNC_NAME = getMessage("B474C072D553B5FB621A96359E0A4700");
        String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
        String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

        try {
            SoapObject Request = new SoapObject(NAMESPACE, FUNC_NAME);

            Request.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"), id_usuario);
            Request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag makes ksoap2 serialize the request in the style .NET web services
            // expect.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(Request);
            HttpTransportSE ht = new HttpTransportSE(URL);
            ht.call(SOAP_ACTION, envelope);
            response = envelope.getResponse();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_dispositivos);
        noDataView = findViewById(R.id.noDataView);
        listDispositivos = findViewById(R.id.listDispositivos);
        listDispositivos.setDivider(null);
        listDispositivos.setDividerHeight(0);
        arrayAdapter = new DispositivoArrayAdapter(this, dispositivos);
        listDispositivos.setAdapter(arrayAdapter);
        txtSaldoTotal = findViewById(R.id.textView47);
        show_all_movements = findViewById(R.id.show_all_movements);

        listDispositivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Dispositivo dispositivo = (Dispositivo) parent.getItemAtPosition(position);
                Intent intent = new Intent(v.getContext(), DetailDispositivo.class);
                // The parsed Dispositivo is passed in the Intent, so DetailDispositivo gets the
                // id, name and flags without another request.
                intent.putExtra("dispositivo", dispositivo);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
            }
        });

        initShowAllMovements();
    }

    public void getDispositivos(View view) {
        // The dialog is kept in a field so onPostExecute can dismiss it. A new task is created on
        // each call because an AsyncTask instance can run only once.
        progressBar = ProgressDialog.show(ListaDispositivos.this, "Conectando", "Obteniendo tarjetas...");
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    public void goPasoUno(View view) {
        Intent intent = new Intent(this, PasoDosNoQR.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_up, R.anim.stop_anim);
    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            calculate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed before any check, so the dialog closes whether the reply is parsed,
            // retried or null.
            progressBar.dismiss();
            if (response != null) {
                try {
                    SharedPreferences settings = ListaDispositivos.this.getSharedPreferences("MyPrefs", 0);
                    // This is the tag stored under the user id, which LoginCorreo writes after
                    // registration. It marks the card belonging to this phone and is null if none
                    // was stored.
                    String tagHCE = settings.getString(id_usuario, null);
                    dispositivos = new ArrayList<>();
                    JSONArray jArray = new JSONArray(response.toString());
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = new JSONObject(jArray.getString(i));
                        // Each element's properties array is read by position: index 0 is the
                        // name, 1 the active flag ("1" means active), and 2 the tag compared with
                        // the stored one.
                        JSONArray arrProperties = new JSONArray(obj.getString("properties"));

                        boolean isCurrent = arrProperties.getString(2).equals(tagHCE);

                        int id = obj.getInt("id");
                        boolean activo = false;
                        if (arrProperties.getString(1).equals("1"))
                            activo = true;
                        String name = arrProperties.getString(0).trim();
                        // A blank name becomes "Tarjeta" plus the array index, e.g. the third
                        // element (i = 2) shows as "Tarjeta 2". The server name "Tarjeta App" is
                        // relabelled for display.
                        if (name.length() == 0)
                            name = "Tarjeta " + i;
                        else if (name.equals("Tarjeta App"))
                            name = "Móvil Android";

                        Dispositivo dispositivo = new Dispositivo(id, name, activo, isCurrent);

                        // The card matching this phone's tag goes to the front so it is listed
                        // first; the other cards keep the server's order.
                        if (isCurrent)
                            dispositivos.add(0, dispositivo);
                        else
                            dispositivos.add(dispositivo);
                    }
                    // Uses the raw array length; since the loop adds one entry per element, this
                    // equals the list size.
                    if (jArray.length() == 0)
                        noDataView.setVisibility(View.VISIBLE);
                    else
                        noDataView.setVisibility(View.INVISIBLE);

                    // The adapter is emptied and refilled from the list just built, rather than
                    // relying on the field being pointed at a new list.
                    arrayAdapter.clear();
                    arrayAdapter.addAll(dispositivos);
                    listDispositivos.deferNotifyDataSetChanged();
                    numIntentos = 0;
                    SharedPreferences.Editor editor;
                    // Stored as the string "true" or "false", not as a boolean.
                    if (dispositivos.size() == 0) {
                        editor = settings.edit();
                        editor.putString("tiene_tarjetas", "false");
                    } else {
                        editor = settings.edit();
                        editor.putString("tiene_tarjetas", "true");
                    }
                    editor.apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The count is checked before it is incremented, so failures at counts 0, 1
                    // and 2 each start a new task, giving three retries after the first attempt.
                    // The fourth consecutive failure shows the toast and leaves the counter at 3
                    // until a later success resets it.
                    if (numIntentos <= 2) {
                        AsyncCallWS task = new AsyncCallWS();
                        task.execute();
                        numIntentos++;
                    } else {
                        Toast.makeText(ListaDispositivos.this, "Error de conexión", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // A placeholder rather than null, so a failed call still reaches the parsing branch in
            // onPostExecute and can be retried.
            response = new Object();
        }
    }

    public void goBack(View view) {
        finish();
    }
}
