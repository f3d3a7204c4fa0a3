/*
 * Shows a list of news items that is cached as JSON in SharedPreferences and refreshed from a SOAP
 * service. On create the cached list is loaded, and a download starts instead if the cache is
 * empty or unreadable; a "refreshNews" broadcast or a call to reloadNoticias also starts one. Each
 * download runs calculate on a background thread, merges the returned items into noticias by
 * codigo, writes the list back to the cache and refills the adapter.
 */
package com.quasalix.vencafesa;

import android.annotation.TargetApi;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Noticias extends AppCompatActivity {


    /**
     * Backs the adapter directly. It is replaced by a new list when the cache is parsed, and
     * merged into in place after each download.
     */
    public ArrayList<Noticia> noticias = new ArrayList<>();
    public NoticiaArrayAdapter arrayAdapter;
    public ListView listNoticias;
    public String id_usuario = "";
    public ProgressDialog progressBar;
    /**
     * Written by calculate on the background thread and read in onPostExecute; it holds a plain
     * Object placeholder until a call succeeds.
     */
    public Object response;

    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }


    private void getNoticias(){
        try {
            SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            Gson gson = new Gson();
            // A missing key gives null, and an empty cached list is stored as "[]"; both cases,
            // and any parse failure below, trigger a fresh download.
            String json = prefs.getString("noticias", null);
            Type type = new TypeToken<ArrayList<Noticia>>() {}.getType();
            if(json == null || json.equals("[]")){
                reloadNoticias(null);
            }else{
                noticias = gson.fromJson(json, type);
            }
        }catch (Exception ex){
            reloadNoticias(null);
        }

    }

    public void goBack(View view){
        finish();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticias);
        this.listNoticias  = findViewById(R.id.listViewNoticias);
        this.listNoticias.setDivider(null);
        this.listNoticias.setDividerHeight(0);
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        id_usuario = prefs.getString("Id", null);
        // Must run before the adapter is built, because parsing the cache assigns a new list to
        // noticias. A download started from here delivers its result only after onCreate returns,
        // when arrayAdapter is already set.
        getNoticias();
        arrayAdapter = new NoticiaArrayAdapter(this, noticias);
        try{
            this.listNoticias.setAdapter(arrayAdapter);
        }catch (Exception ex){}
        this.listNoticias.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                Intent intent = new Intent(view.getContext(), DetailNoticia.class);
                intent.putExtra("noticia", noticias.get(position));

                startActivity(intent);
                overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while this
        // screen is in the foreground.
        getApplicationContext().unregisterReceiver(notificationReceiver);
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the export flag is given explicitly; RECEIVER_EXPORTED lets
            // "refreshNews" broadcasts from outside the app reach the receiver as well.
            getApplicationContext().registerReceiver(notificationReceiver, new IntentFilter("refreshNews"), Context.RECEIVER_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(notificationReceiver, new IntentFilter("refreshNews"));
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast starts a full download with its own progress dialog.
            reloadNoticias(null);
        }
    };

    /**
     * Blocking SOAP call, run on the AsyncTask's background thread. The result goes into response.
     * On any exception response keeps the placeholder set in onPreExecute.
     */
    public void calculate(){
        final String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
        final String METHOD_NAME = getMessage("1274A5838B2844DBFD6DD00ACCC56CAF");
        final String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
        final String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
        Calendar cal = Calendar.getInstance();
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        // Month and day are padded to two digits, so month 3 and day 7 become "03" and "07", and
        // the request value is the year, "0307" and "0000".
        if(month.length() == 1){
            month = "0" + month;
        }
        if(day.length() == 1){
            day = "0" + day;
        }
        // When nothing is cached, today's value is replaced by the fixed one below, so the request
        // carries that value instead.
        if(this.noticias.size()==0){
            year="2016";
            month = "01";
            day = "01";
        }
        try{
            // The namespace, method, URL and every property name come from the native getMessage
            // rather than being written here.
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"),this.id_usuario);
            request.addProperty(getMessage("D567882B8B6DD04A4396FA3797FB9335"), year + month + day + "0000");

            request.addProperty(getMessage("8FF90C0EBCABFE9F645F110131CE7698"), 10);
            request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Tells ksoap2 to shape the envelope for a .NET-style service.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE ht = new HttpTransportSE(URL);

            ht.call(SOAP_ACTION, envelope);
            this.response = envelope.getResponse();

        } catch (Exception ex) {

        }
    }
    public native String getMessage(String name);
    public void reloadNoticias(View view){
        // Each download dismisses its own dialog at the end of onPostExecute.
        this.progressBar = ProgressDialog.show(this, "Noticias", "Conectando ...");
        // The task reads progressBar when it is constructed, so the dialog must be shown before
        // the task is created.
        new AsyncCallWSNoticias().execute();
    }
    private class AsyncCallWSNoticias extends AsyncTask<Void, Void, Void> {
        /**
         * Captured at construction, so a later reload that replaces progressBar does not change
         * which dialog this task dismisses.
         */
        private final ProgressDialog dialog = Noticias.this.progressBar;

        protected void onPreExecute() {
                // Reset so that a failed call leaves a non-Vector here. The cast in onPostExecute
                // then fails, vector stays empty, and the cached list is saved and shown
                // unchanged.
                Noticias.this.response = new Object();
        }


        protected Void doInBackground(Void... params) {
            calculate();
            return null;
        }


        protected void onPostExecute(Void result) {
            Vector<?> vector = new Vector<Object>();
            try{
                vector = (Vector) Noticias.this.response;
            }catch (Exception ex){

            }
            for (int i = 0; i < vector.size(); i++) {
                Boolean modificada = false;
                SoapObject so = (SoapObject) vector.get(i);
                // Items without imagen1 or imagen2 get the "noPhoto" marker that the adapter
                // checks for.
                String imgNoticia = "noPhoto";
                String imgDestacada = "noPhoto";
                if(so.getProperty("imagen1")!=null){
                    imgNoticia = so.getProperty("imagen1").toString();
                }
                if(so.getProperty("imagen2")!=null){
                    imgDestacada = so.getProperty("imagen2").toString();
                }
                Noticia noticia = new Noticia(so.getProperty("texto").toString(), imgNoticia, so.getProperty("codigo").toString(), so.getProperty("destacado").toString(), so.getProperty("fecha").toString(), so.getProperty("descripcion").toString(),imgDestacada, so.getProperty("activa").toString(), so.getProperty("encuesta").toString());
                // Every cached entry with the same codigo is replaced, and the item is appended
                // only if none matched. For example, cached A,B plus incoming B,C gives A, the new
                // B, and C.
                for(int j = 0; j < Noticias.this.noticias.size(); j++){
                    if(noticia.getCodigo().equals(Noticias.this.noticias.get(j).getCodigo())){
                        Noticias.this.noticias.set(j, noticia);
                        modificada = true;
                    }
                }
                if(!modificada){
                    Noticias.this.noticias.add(noticia);
                }
            }
            // The merged list is written back so that the next onCreate can show it without a
            // download.
            SharedPreferences.Editor prefs = Noticias.this.getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            Gson gson = new Gson();
            String json = gson.toJson(Noticias.this.noticias);
            prefs.putString("noticias", json);
            prefs.apply();
            // The adapter is backed by the same list, so copy it before clearing
            ArrayList<Noticia> copia = new ArrayList<>(Noticias.this.noticias);
            arrayAdapter.clear();
            arrayAdapter.addAll(copia);
            arrayAdapter.notifyDataSetChanged();
            dialog.dismiss();

        }

    }

}
