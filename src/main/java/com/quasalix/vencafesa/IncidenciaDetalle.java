/*
 * Shows the message thread of one incidence passed in the launching intent and lets the user reply
 * to it. onCreate reads the incidence, wires the send and back buttons, and reverses the message
 * list into a bottom-anchored RecyclerView. It then sends a read receipt for each unread message
 * from the other side. Sending adds the message to the list first, and a background SOAP call then
 * either keeps it or rolls it back. While the screen is resumed, a broadcast receiver adds pushed
 * messages for this same incidence to the same shared list.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class IncidenciaDetalle extends AppCompatActivity {

    private EditText mensaje_edit;
    private ImageButton enviar_boton;
    private IncidencesMessagesAdapter adapter;
    private Incidence incidencia;
    private ImageView atras;

    private ProgressDialog progressDialog;
    private Object response;
    private int numIntentos = 0;


    /**
     * Implemented in the native library loaded below; the tasks pass fixed keys through it to
     * obtain the service address, SOAP action, method, namespace and parameter names.
     */
    public native String getMessage(String str);
// Loads the 'native-lib' library that provides getMessage.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Empty or whitespace-only input is ignored. Otherwise the message is shown at once with id
     * -1, marked as the user's own and read, and the send task decides whether it stays. The
     * progress dialog is assigned after execute but before the task can dismiss it, because
     * onPostExecute is posted to the main thread and cannot run until this click handler returns.
     */
    private void addMessage() {
        String response_text = this.mensaje_edit.getText().toString().trim();

        if (!response_text.isEmpty()) {
            mensaje_edit.setText("");
            IncidenceMessage incidenceMessage = new IncidenceMessage(-1, response_text, new Date(), true, true);
            // Index 0 is drawn at the bottom by the reversed layout, so the newest message appears
            // last.
            this.incidencia.getMessages().add(0, incidenceMessage);
            adapter.notifyDataSetChanged();

            new AsyncCallIncidenceMessage(incidenceMessage).execute();
            progressDialog = ProgressDialog.show(IncidenciaDetalle.this, "Conectando", "Esperando respuesta...");
        }

    }

    private void initEvents(){


        enviar_boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMessage();
            }
        });


        atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Plays the same slide-out animation as onBackPressed when leaving through the
                // on-screen back arrow.
                overridePendingTransition( R.anim.slide_left, R.anim.exit_right);
            }
        });


    }

    private void initMessages(){

        RecyclerView messages_list = findViewById(R.id.list_messages);

        messages_list.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager( this );
        layoutManager.setReverseLayout(true);

        messages_list.setLayoutManager(layoutManager);

        // The reversed list plus the reversed layout keep the server order from top to bottom.
        // Messages [m1, m2, m3] become [m3, m2, m1], m3 is drawn lowest, and later inserts at
        // index 0 land beneath it.
        Collections.reverse(incidencia.getMessages());

        // The adapter is given the incidence's list, and every later change in this class mutates
        // that list and then calls notifyDataSetChanged.
        adapter = new IncidencesMessagesAdapter(incidencia.getMessages());

        messages_list.setAdapter(adapter);

    }

    /**
     * Starts one separate task per message that came from the other side and is still unread; the
     * user's own messages are skipped.
     */
    private void markMessagesRead() {
        for (IncidenceMessage message: incidencia.getMessages()) {
            if (!message.is_user() && !message.is_read()) { // MARCAR COMO LEIDO
                new AsyncCallIncidenceMessageRead(message).execute();
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition( R.anim.slide_left, R.anim.exit_right);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencia_detalle);

        // The launching intent must carry a serialized Incidence under "incidence"; without it
        // incidencia is null and the title lookup below throws.
        this.incidencia = (Incidence)getIntent().getSerializableExtra("incidence");
        this.enviar_boton = findViewById(R.id.send_button);
        this.mensaje_edit = findViewById(R.id.message);
        this.atras = findViewById(R.id.back);
        TextView title = findViewById(R.id.title);
        title.setText(this.incidencia.getTitle());

        initEvents();
        initMessages();
        markMessagesRead();

    }

    @Override
    protected void onPause() {
        // Unregisters from the application context, the same context onResume registered with;
        // registration and removal must stay paired, since unregistering a receiver that is not
        // registered throws.
        this.getApplicationContext().unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // From API 33 a receiver for a non-system action must declare whether it is exported; here
        // it is not, so only this app's "refreshIncidences" broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getApplicationContext().registerReceiver(notificationReceiver,
                    new IntentFilter("refreshIncidences"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getApplicationContext().registerReceiver(notificationReceiver,
                    new IntentFilter("refreshIncidences"));
        }
        super.onResume();
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the broadcast to carry the new message and the incidence id. A message for
            // any other incidence is ignored, and a matching one goes to index 0 so it shows at
            // the bottom.
            IncidenceMessage message = (IncidenceMessage) intent.getSerializableExtra("message_notification");

            int incidence_id = intent.getExtras().getInt("id_incidence");

            if (incidencia.getId() == incidence_id) {
                incidencia.getMessages().add(0, message);
                adapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Sends one user message. On failure the message added locally leaves the list and its text
     * goes back to the input.
     */
    private class AsyncCallIncidenceMessage extends AsyncTask<Void, Void, Void> {

        /**
         * Kept so onPostExecute can remove exactly this instance from the list on failure.
         */
        private IncidenceMessage message;
        /**
         * Set only after the SOAP call returns without throwing; any exception leaves it false and
         * triggers the rollback.
         */
        private boolean enviado = false;

        public AsyncCallIncidenceMessage(IncidenceMessage message) {
            this.message = message;
        }


        @Override
        protected void onPreExecute() {
            response = new Object();

        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String method = getMessage("C58BBEC80E056E7D54D8BFF1ECDA2DC1");
            String namespace = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String cadena_conexion = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try{
                // The request carries the incidence id, the message text, the date in the form
                // returned by getDateApi, and Variables.empresa.
                SoapObject request = new SoapObject(namespace, method);

                request.addProperty(getMessage("F4A77AF7CB310F05A2B88EDDF4713238"), incidencia.getId());
                request.addProperty(getMessage("85C1DFE7E6896A9BF81802B9C789E132"), message.getText());
                request.addProperty(getMessage("262D821C83BF213BD0FAA39570D89A8C"), message.getDateApi());
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Makes ksoap2 serialize the request in the style expected by .NET SOAP services.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                // Turns off HTTP keep-alive for the whole process, so each call opens a fresh
                // connection.
                System.setProperty("http.keepAlive", "false");

                HttpTransportSE transporte = new HttpTransportSE(cadena_conexion);
                transporte.call(url, envelope);

                response = envelope.getResponse();
                enviado = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed on success and on failure alike. Only a failure removes the
            // message, puts its text back in the input and shows a toast.
            progressDialog.dismiss();
            if (!enviado) {
                incidencia.getMessages().remove(message);
                adapter.notifyDataSetChanged();
                mensaje_edit.setText(message.getText());
                Toast.makeText(IncidenciaDetalle.this, "No se ha podido enviar el mensaje", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks one message as read on the server, sending its id and Variables.empresa. The outcome
     * is not checked and nothing on screen changes.
     */
    private class AsyncCallIncidenceMessageRead extends AsyncTask<Void, Void, Void> {

        private IncidenceMessage message;

        public AsyncCallIncidenceMessageRead(IncidenceMessage message) {
            this.message = message;
        }


        @Override
        protected void onPreExecute() {
            response = new Object();

        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String method = getMessage("7D32DCC7E6C6B09E227E2E6D04BD3670");
            String namespace = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String cadena_conexion = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try{
                SoapObject request = new SoapObject(namespace, method);

                request.addProperty(getMessage("66E730AC8505BF57C24DF5949B6B0583"), message.getId());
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
        }
    }

}
