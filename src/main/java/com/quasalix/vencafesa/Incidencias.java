/*
 * Lists the user's incidences fetched from a SOAP service and reloads them whenever they may have
 * changed. Each load shows the progress dialog and starts a background call, and onPostExecute
 * parses the JSON reply into Incidence and IncidenceMessage objects and installs a fresh adapter.
 * Loads start from onCreate, from returns with request code 22 or 23, and from "refreshIncidences"
 * broadcasts received while the screen is resumed. The response field and the retry counter are
 * shared by all loads.
 */
package com.quasalix.vencafesa;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Incidencias extends AppCompatActivity {

    private RecyclerView incidences_list;
    private RecyclerView.LayoutManager layoutManager;
    private List<Incidence> incidences;

    public ProgressDialog progressDialog;
    public Object response;
    public int numIntentos = 0;

    public native String getMessage(String str);

    // Loads the 'native-lib' library that provides getMessage.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * progressDialog must already exist; onCreate ensures this by creating it before the first
     * call.
     */
    private void getIncidences() {
        progressDialog.show();
        new AsyncCallIncidencesMessages().execute();
    }

    private void initEvents(){
        ImageView atras = findViewById(R.id.back);
        atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView add = findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Incidencias.this, Incidencia.class);
                // Request code 22 marks a return from the new-incidence screen.
                startActivityForResult(intent, 22);
            }
        });
    }

    /**
     * Called after every successful parse. Each time it looks up the list view and sets a new
     * layout manager and adapter over the freshly built incidences list.
     */
    private void initIncidencesList(){

        incidences_list = findViewById(R.id.list_incidences);

        incidences_list.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager( this );

        incidences_list.setLayoutManager(layoutManager);

        IncidencesAdapter adapter = new IncidencesAdapter(incidences, this);

        incidences_list.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 22 and 23 reload the list for any result code, including cancellation.
        if (requestCode == 22 || requestCode == 23) {
            getIncidences();
        }
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencias);

        // ProgressDialog.show both creates and displays the dialog, which getIncidences then shows
        // again; it has to exist before any load starts.
        progressDialog = ProgressDialog.show(Incidencias.this,"Conectando","Esperando respuesta...");

        initEvents();
        getIncidences();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the registration in onResume on the application context; unregistering a
        // receiver that is not registered throws.
        this.getApplicationContext().unregisterReceiver(notificationReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getApplicationContext().registerReceiver(notificationReceiver,
                    new IntentFilter("refreshIncidences"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getApplicationContext().registerReceiver(notificationReceiver,
                    new IntentFilter("refreshIncidences"));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted whenever the list comes to the
        // foreground.
        notificationManager.cancelAll();

    }


    /**
     * Any "refreshIncidences" broadcast reloads the whole list, whatever its extras.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getIncidences();
        }
    };

    private class AsyncCallIncidencesMessages extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Reset to a plain Object, so a failed call leaves a value whose text is not a JSON
            // array. This sends onPostExecute into its retry branch.
            response = new Object();

        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String method = getMessage("FB233F606366863C016FF86F96B19415");
            String namespace = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String cadena_conexion = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try{
                SoapObject request = new SoapObject(namespace, method);

                // Sends the stored "Id" preference, or an empty string if none is stored, together
                // with Variables.empresa.
                SharedPreferences sharedPref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                String id = sharedPref.getString("Id", "");
                request.addProperty(getMessage("077F3DBFEE7D38F4755740CC84D92508"), id);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                System.setProperty("http.keepAlive", "false");

                HttpTransportSE transporte = new HttpTransportSE(cadena_conexion);
                transporte.call(url, envelope);

                response = envelope.getResponse();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            try {
                // Parsing and list construction share one try block. A failed call, malformed
                // JSON, a missing key or an unparsable date all end in the same retry path.
                JSONArray json = new JSONArray(response.toString());

                incidences = new ArrayList();

                // Incidence dates and message dates must both match day/month/year with 24-hour
                // time to the second; any other layout throws ParseException.
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                int index = 0;
                while (index < json.length()) {
                    // Each element is read as a string and parsed again, which accepts both
                    // embedded objects and JSON-encoded object strings.
                    JSONObject obj = new JSONObject( json.getString(index));

                    // INCIDENCE
                    int id = obj.getInt("id_incidencia");
                    String title = obj.getString("titulo");
                    Date date = dateFormat.parse(obj.getString("fecha"));
                    int id_client = obj.getInt("id_usuario");
                    int state = obj.getInt("estado");
                    String state_description = obj.getString("estado_descripcion");


// MENSAJES
                    List<IncidenceMessage> incidenceMessages = new ArrayList();


                    // The "mensajes" key is optional; without it the incidence gets an empty
                    // message list.
                    if (obj.has("mensajes")) {

                        JSONArray jsonMessages = obj.getJSONArray("mensajes");

                        for (int i = 0; i < jsonMessages.length(); i++) {
                            JSONObject objMessage = jsonMessages.getJSONObject(i);

                            int id_message = objMessage.getInt("id_mensaje");
                            String message = objMessage.getString("mensaje_texto");
                            Date message_date = dateFormat.parse(objMessage.getString("fecha_mensaje"));
                            // Only the exact string "1" counts as true for both flags; "0", "true"
                            // or any other value gives false.
                            boolean is_user = objMessage.getString("usuario_mensaje").equals("1");
                            boolean is_read = objMessage.getString("mensaje_leido").equals("1");

                            IncidenceMessage incidenceMessage = new IncidenceMessage(id_message, message, message_date, is_user, is_read);
                            incidenceMessages.add(incidenceMessage);

                        }
                    }


                    Incidence incidence = new Incidence(id, title, state, state_description, date, id_client, incidenceMessages);
                    incidences.add(incidence);

                    index++;
                }

                initIncidencesList();

            } catch (Exception e) {
                e.printStackTrace();

                // numIntentos is never reset, so at most three retries happen in the activity's
                // lifetime. Failures at counts 0, 1 and 2 each start a new task and raise the
                // counter. A failure at count 3 starts no further load and leaves the dialog
                // dismissed.
                if (numIntentos <= 2) {
                    progressDialog.show();
                    new AsyncCallIncidencesMessages().execute();
                    numIntentos++;
                }
            }
        }
    }

}
