/*
 * Shows a list of account movements fetched from a SOAP service. When the launching intent carries
 * a "dispositivo" device, getMovimientos starts AsyncCallWS, whose background step calls
 * calculate() for that device. Otherwise it starts AsyncCallAllMovements for the user "Id" stored
 * in preferences. Each task leaves the raw response in its own field. onPostExecute then parses it
 * as JSON into purchase or top-up Movimiento rows and hands them to the adapter. A progress dialog
 * covers the first call, and an unparseable response starts a new task up to three times, counted
 * in numIntentos.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UltimosMovimientos extends AppCompatActivity {

    static {
        // Loading in a static block makes the native getMessage available before any instance
        // runs.
        System.loadLibrary("native-lib");
    }

    public MovimientoArrayAdapter arrayAdapter;
    public Dispositivo disp;
    public ListView listMovimientos;
    /**
     * Replaced by a new list on each parse.
     */
    public ArrayList<Movimiento> movimientos = new ArrayList<Movimiento>();
    public ProgressDialog progressDialog;
    /**
     * Written by calculate() on the worker thread and read in AsyncCallWS.onPostExecute. The reset
     * to a plain Object means a failed call leaves a value whose toString is not JSON, which leads
     * to the retry branch. A null result from the service skips both parsing and retry.
     */
    public Object response;
    /**
     * Same role as response, for AsyncCallAllMovements.
     */
    public Object responseAllMovements;
    public int id_tag;
    /**
     * Counts retries after unparseable responses; both tasks share it, and a successful parse
     * resets it to 0.
     */
    public int numIntentos =0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ultimos_movimientos);

        // The extra picks the mode. With a device, only that device's movements are requested.
        // Without one, the heading changes and all movements for the stored user are requested.
        if(getIntent().hasExtra("dispositivo")) {
            disp = (Dispositivo)getIntent().getSerializableExtra("dispositivo");
        }else{
            TextView textView = findViewById(R.id.textView44);
            textView.setText("Todos los movimientos");
        }


        listMovimientos = findViewById(R.id.listMovimientos);
        listMovimientos.setDivider(null);
        listMovimientos.setDividerHeight(0);


        arrayAdapter = new MovimientoArrayAdapter(this, movimientos);

        listMovimientos.setAdapter(arrayAdapter);
        // Called last so the adapter is attached before any result arrives.
        getMovimientos();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here covers a task still running when the screen closes; its onPostExecute
        // then returns before touching the dialog.
        progressDialog.dismiss();
        super.onDestroy();
    }

    public void getMovimientos(){
        // Retries started from onPostExecute show no new dialog; only this first call is covered.
        progressDialog = ProgressDialog.show(UltimosMovimientos.this, "Conectando","Obteniendo movimientos");
        if(disp != null){
        new AsyncCallWS().execute();
        }else{
            new AsyncCallAllMovements().execute();
        }

    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
           response = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs the blocking SOAP call off the main thread and leaves its result in response.
            calculate();

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // A screen closed meanwhile dismissed the dialog itself and takes no results.
            if (isDestroyed()) {
                return;
            }
            progressDialog.dismiss();
            if(response != null) {
                try {


                    // A fresh list for each parse keeps a retried task from adding rows twice.
                    movimientos = new ArrayList<Movimiento>();

                    // The response text must be a JSON array. Each element is itself a JSON string
                    // whose "properties" field holds another array, read by position.
                    JSONArray jsonarray = new JSONArray(response.toString());
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = new JSONObject(jsonarray.getString(i));

                        JSONArray arrayProperties = new JSONArray(jsonobject.getString("properties"));

                        // A non-blank index 1 marks a purchase, shown as "- " plus index 1, so
                        // "3.50" becomes "- 3.50". Otherwise the row is a top-up shown as "+ "
                        // plus index 2. Index 0 is the date, and index 5 is passed as the third
                        // Movimiento argument.
                        if(arrayProperties.get(1).toString().trim().length() >=1) {

                            // A blank date still yields a row, with empty date text.
                            if(arrayProperties.get(0).toString().trim().length() ==0 ){
                                movimientos.add(new Movimiento("", "- "+arrayProperties.get(1).toString(), arrayProperties.getString(5),"Compra "));
                            }else {
                                String date = arrayProperties.get(0).toString();
                                // The date is reformatted from "dd/MM/yyyy HH:mm:ss" to
                                // "dd-MM-yyyy HH:mm", dropping seconds. A string that fails to
                                // parse throws ParseException and skips only this row.
                                final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                try {
                                    Date fecha = df.parse(date);
                                    SimpleDateFormat formato = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                    String fechaTexto = formato.format(fecha);

                                    movimientos.add(new Movimiento(fechaTexto, "- "+arrayProperties.get(1).toString(), arrayProperties.getString(5),"Compra "));

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                        }else{

                            if(arrayProperties.get(0).toString().trim().length() ==0 ){
                                movimientos.add(new Movimiento("", "+ "+arrayProperties.get(2).toString(), arrayProperties.getString(5),"Recarga"));
                            }else {
                                String date = arrayProperties.get(0).toString();
                                // This pattern has no seconds field. parse() reads only the
                                // leading text it needs, so a trailing ":ss" is ignored, while a
                                // shorter string fails and drops the row.
                                final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                try {
                                    Date fecha = df.parse(date);
                                    SimpleDateFormat formato = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                    String fechaTexto = formato.format(fecha);

                                    movimientos.add(new Movimiento(fechaTexto, "+ "+arrayProperties.get(2).toString(), arrayProperties.getString(5),"Recarga"));

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }


                        }

                    }

                    // Rows reach the screen only through the adapter; reassigning movimientos
                    // alone would not change what the list shows.
                    arrayAdapter.clear();
                    arrayAdapter.addAll(movimientos);
                    listMovimientos.deferNotifyDataSetChanged();
                    numIntentos = 0;
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Counts 0, 1 and 2 each start a new task, so at most three retries follow a
                    // run of failures. Each new task resets its response field and calls the
                    // service again.
                    if(numIntentos<=2) {
                        new AsyncCallWS().execute();
                        numIntentos++;
                    }
                }
            }

        }

    }

    /**
     * Runs on the worker thread and reads disp, so it is started only when a device was passed. It
     * sends the device id, the number 20 and Variables.empresa as three properties under keys from
     * getMessage. Any exception, network errors included, is only printed, and response keeps the
     * value set in onPreExecute.
     */
    public void calculate() {
        final String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
        final String METHOD_NAME = getMessage("08145E6CCB78B295D8E9509917C48606");
        final String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
        final String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");


        try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty(getMessage("CF56D2DB0771CDB9148A22BCDC2A756E"),String.valueOf(disp.getId()));
            request.addProperty(getMessage("78BCBEE55540FEFC3EA5B71974896261"),20);
            request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 format the request parameters the way .NET SOAP services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);


            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

            androidHttpTransport.call(SOAP_ACTION, envelope);

            // The toString of this result is what onPostExecute parses as JSON.
            response = envelope.getResponse();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void goBack(View v){
        // The slide animations are applied right after finish(), in place of the default exit
        // transition.
        finish();
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }

    /**
     * Same flow as AsyncCallWS, but the request is built inline and names the user by the "Id"
     * string in MyPrefs instead of a device id.
     */
    private class AsyncCallAllMovements extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            responseAllMovements = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {

            final String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            final String METHOD_NAME = getMessage("205E6E923577AE9D65EC5A44848FFB26");
            final String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            final String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");


            try {
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                SharedPreferences sharedPreferences = getSharedPreferences(
                        "MyPrefs", Context.MODE_PRIVATE);
                // The stored value is passed on unchecked.
                String Id = sharedPreferences.getString("Id", null);

                request.addProperty(getMessage("077F3DBFEE7D38F4755740CC84D92508"),Id);
                request.addProperty(getMessage("78BCBEE55540FEFC3EA5B71974896261"),20);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);


                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

                androidHttpTransport.call(SOAP_ACTION, envelope);

                responseAllMovements = envelope.getResponse();


            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Same closed-screen guard as in AsyncCallWS.
            if (isDestroyed()) {
                return;
            }
            progressDialog.dismiss();
            if(responseAllMovements != null) {
                try {

                    // Parsing matches AsyncCallWS row for row, except that both date branches here
                    // expect seconds.
                    movimientos = new ArrayList<Movimiento>();

                    JSONArray jsonarray = new JSONArray(responseAllMovements.toString());
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = new JSONObject(jsonarray.getString(i));

                        JSONArray arrayProperties = new JSONArray(jsonobject.getString("properties"));

                        if(arrayProperties.get(1).toString().trim().length() >=1) {

                            if(arrayProperties.get(0).toString().trim().length() ==0 ){
                                movimientos.add(new Movimiento("", "- "+arrayProperties.get(1).toString(), arrayProperties.getString(5),"Compra "));
                            }else {
                                String date = arrayProperties.get(0).toString();
                                final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                try {
                                    Date fecha = df.parse(date);
                                    SimpleDateFormat formato = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                    String fechaTexto = formato.format(fecha);

                                    movimientos.add(new Movimiento(fechaTexto, "- "+arrayProperties.get(1).toString(), arrayProperties.getString(5),"Compra "));

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else{

                            if(arrayProperties.get(0).toString().trim().length() ==0 ){
                                movimientos.add(new Movimiento("", "+ "+arrayProperties.get(2).toString(), arrayProperties.getString(5),"Recarga"));
                            }else {
                                String date = arrayProperties.get(0).toString();
                                final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                try {
                                    Date fecha = df.parse(date);
                                    SimpleDateFormat formato = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                    String fechaTexto = formato.format(fecha);

                                    movimientos.add(new Movimiento(fechaTexto, "+ "+arrayProperties.get(2).toString(), arrayProperties.getString(5),"Recarga"));

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }


                        }

                    }

                    arrayAdapter.clear();
                    arrayAdapter.addAll(movimientos);
                    listMovimientos.deferNotifyDataSetChanged();
                    numIntentos = 0;
                } catch (JSONException e) {
                    e.printStackTrace();

                    if(numIntentos<=2) {
                        // A retry starts this task type again and shares the numIntentos budget
                        // with AsyncCallWS.
                        new AsyncCallAllMovements().execute();
                        numIntentos++;
                    }


                }
            }

    }

    }



    // Resolves the service strings held in the native library
    public native String getMessage(String key);
}
