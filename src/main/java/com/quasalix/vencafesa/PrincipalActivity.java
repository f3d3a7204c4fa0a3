/*
 * Runs the main screen after sign-in: it shows the user's balance, a badge of new news, a count of
 * open incidences, a short list of recently used machines, an optional event web overlay and a
 * consent panel. Each server exchange is an AsyncTask that builds a ksoap2 SOAP request in
 * doInBackground, stores the raw reply in a field, and parses it on the UI thread in
 * onPostExecute, usually caching the result in the "MyPrefs" SharedPreferences. onCreate binds the
 * views and starts the incidences, events, token and cloud-id requests. onResume reloads the user
 * from preferences, starts the balance, news and cards requests and registers a receiver that
 * reruns news and incidences, and onPause unregisters it. Sending credit checks the typed machine
 * number, asks the server, and on success reorders and saves the machine list through
 * manageMachines.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Expects the user's "Name" and "Id" to be in MyPrefs already, because loadData and several tasks
 * read them from there. The optional accept_gdpr extra decides whether the consent panel is shown.
 */
public class PrincipalActivity extends AppCompatActivity {

    /**
     * News badge. It shows how many new active news items the last refresh added, and goToNoticias
     * hides it again.
     */
    public TextView notificacion;
    public ImageButton btnNoticia;
    public TextView txtSaldo;
    public TextView txtMachine;
    public TextView txtMensaje;
    /**
     * Incidence counter. It is hidden before every refresh and shown again only for replies other
     * than "-1" and "0".
     */
    private TextView numberIncidences;
    /**
     * Created by sendCredit just before AsyncCallGetMachine starts, and dismissed in that task's
     * onPostExecute, so it must exist before the task finishes.
     */
    public ProgressDialog progressBar;
    public Button view_planogram;
    public ImageView imgDestacada;
    /**
     * response, responseNoticias, responseIncidencias and responseEventos are shared slots for the
     * balance, news, incidences and events tasks. Each task's onPreExecute resets its slot to a
     * bare Object. If the call fails, that placeholder is what onPostExecute sees, and parsing it
     * throws. A second task of the same kind started before the first finishes overwrites the same
     * slot.
     */
    public Object response;
    public Object responseNoticias;
    public Object responseCloudId;
    public Object responseIncidencias;
    public Object responseEventos;
    /**
     * Holds only the balance task started through getSaldo. Balance tasks started from onResume or
     * from a retry are not stored here.
     */
    public AsyncCallWS task;
    /**
     * Local copy of the "tiene_tarjetas" preference that AsyncCallCards writes. It is refreshed
     * only when goSetSaldo runs.
     */
    public String tiene_tarjetas;
    /**
     * Loaded from the "Id" preference in loadData, which runs from onResume. The balance, news,
     * cards, consent and machine tasks read this field, while the incidences, events and cloud-id
     * tasks read "Id" from preferences themselves.
     */
    public String id_usuario;
    /**
     * Retry counter shared by the balance, incidences and cards tasks. Each failed parse retries
     * while the counter is at most 2 and then adds one: 0, 1 and 2 each allow a retry and 3 stops.
     * Together the three task kinds get three extra attempts, and only a successful balance parse
     * resets the counter to 0.
     */
    public  int numIntentos=0;
    /**
     * Starts empty and is filled from the cache in each news onPostExecute. The news
     * doInBackground checks whether it is empty to choose the start timestamp it sends.
     */
    public ArrayList<Noticia> listaNoticiasArray = new ArrayList<Noticia>();
    /**
     * Scratch list for the active-only filter. After filtering, listaNoticiasArray and this field
     * point to the same list.
     */
    public ArrayList<Noticia> listaNoticiasArrayAux = new ArrayList<Noticia>();
    public ArrayList<Noticia> listDestacadas = new ArrayList<Noticia>();
    public ArrayList<Noticia> noticias = new ArrayList<>();
    public  AnimationSet animation = new AnimationSet(false);
    WebView webView;
    public  Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    public  Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    public Button CerrarEvento;
    public RelativeLayout CEventosRL;
    Handler handler = new Handler();
    public int contador = 0;
    public boolean isPlaying = false;
    private TextView tv_registro_1;

    /**
     * Implemented in the native-lib library that the static block loads. The tasks get their SOAP
     * action, address, namespace and property names from it by key, and every operation name
     * except the events one.
     */
    public native String getMessage(String i);



    private TextView openPolitics;
    private Button acceptGDPR;
    private LinearLayout viewGDPR;


    /**
     * AnimationSet(false) lets each animation keep its own interpolator. On the set's timeline
     * fadeIn runs from 0 to 2000 ms, and fadeOut, because of its 2000 ms start offset, runs from
     * 2000 to 4000 ms.
     */
    private void createAnimate() {
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(2000);

        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(2000);
        fadeOut.setDuration(2000);

        animation.addAnimation(fadeOut);
        animation.addAnimation(fadeIn);
    }




    private String name;
    private TextView txtName;
    private RecyclerView machines_list;
    private RecyclerView.LayoutManager layoutManager;
    private List<Machine> machines;
    private boolean show_user = true;

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Reads the machine list saved by manageMachines as JSON. The TypeToken supplies the generic
     * list type that erasure would otherwise lose. With no saved value, the list starts empty so
     * the adapter always gets a non-null list.
     */
    private void getMachines() {
        SharedPreferences pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String json = pref.getString("machines", null);
        if(json != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Machine>>() {}.getType();
            machines = gson.fromJson(json, listType);
        } else {
            machines = new ArrayList<>();
        }
    }

    private void initClickSendCredit() {
        Button send_credit = findViewById(R.id.send_credit);
        send_credit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCredit();
            }
        });
    }

    /**
     * The machine input must hold digits within int range, because parseInt turns the text into
     * the number sent to the server. For example, "105" is sent as 105. Blank or whitespace-only
     * input only shows a toast.
     */
    private void sendCredit() {
        String machine_number = txtMachine.getText().toString();
        if(machine_number.trim().isEmpty()) {
            Toast.makeText(this, "Introduce un número", Toast.LENGTH_LONG).show();
        } else {
            // The dialog is shown before the task starts so that the task's onPostExecute always
            // has a dialog to dismiss.
            progressBar = ProgressDialog.show(this, "", "Enviando crédito...");
            new AsyncCallGetMachine(Integer.parseInt(machine_number)).execute();
        }
    }

    private void initEventCorp() {
        LinearLayout delikia_corp = findViewById(R.id.delikia_corp);
        delikia_corp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(PrincipalActivity.this, Corporativa.class);
                PrincipalActivity.this.startActivity(myIntent);
                PrincipalActivity.this.overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
            }
        });
    }

    /**
     * Builds the machine RecyclerView from the cached list. manageMachines later swaps in a new
     * adapter whenever the list changes.
     */
    private void initMachinesList() {
        getMachines();
        machines_list = findViewById(R.id.machines_list);
        machines_list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        machines_list.setLayoutManager(layoutManager);
        MachinesAdapter adapter = new MachinesAdapter(machines, this);
        machines_list.setAdapter(adapter);
    }

    /**
     * Each preference read falls back to the field's current value, so a missing key keeps the
     * previous value, which is null at first. The balance, news and cards requests all use the id
     * loaded here. If anything throws, only the balance request is started again, even if it had
     * already started.
     */
    private void loadData() {
        try {
            SharedPreferences pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // The name is shown as soon as it is read, before any request returns.
            name = pref.getString("Name", name);
            id_usuario = pref.getString("Id", id_usuario);
            txtName.setText(name);
            getSaldo(null);
            new AsyncCallWSNoticias().execute();
            new AsyncCallCards().execute();
        }catch(Exception e){
            getSaldo(null);
        }
    }


    /**
     * Passes the current Firebase Instance ID token, which may be null if none has been generated
     * yet, to the cloud-id task, which sends it to the server with the stored user id.
     */
    private void saveCloudId() {
        String cloudId = FirebaseInstanceId.getInstance().getToken();
        new AsyncCallAddCloudId(cloudId).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        // The views are looked up before any task is started, because every onPostExecute writes
        // to them on the UI thread.
        webView = findViewById(R.id.eventoWV);
        CEventosRL = findViewById(R.id.eventosRL);
        CerrarEvento = findViewById(R.id.bCerrarEvento);
        CEventosRL.setVisibility(View.GONE);

        txtName = findViewById(R.id.txtNameUser);

        txtSaldo = findViewById(R.id.txtSaldo);
        imgDestacada = findViewById(R.id.imgFondoDestacada);
        txtMensaje = findViewById(R.id.textView4);
        notificacion = findViewById(R.id.textView59);
        btnNoticia = findViewById(R.id.imageButton4);
        txtMachine = findViewById(R.id.machine_input);
        numberIncidences = findViewById(R.id.textView_chat);

        viewGDPR = findViewById(R.id.viewGDPR);

        acceptGDPR = findViewById(R.id.button_accept_gdpr);
        openPolitics = findViewById(R.id.open_politics);
        // Underlines the whole politics link text by spanning from 0 to its length.
        String politics_link = getString(R.string.politicas_link);
        SpannableString politics_link_underline = new SpannableString(politics_link);
        politics_link_underline.setSpan(new UnderlineSpan(),0,politics_link.length(),0);
        openPolitics.setText(politics_link_underline);

        Intent intent = getIntent();
        // Defaults to true, so the consent panel stays hidden unless the starting intent
        // explicitly passes false.
        boolean accept = intent.getBooleanExtra("accept_gdpr", true);


        createAnimate();
        // Places the news badge at the coordinates of the news button.
        notificacion.setY(btnNoticia.getY());
        notificacion.setX(btnNoticia.getX());

        initEventCorp();
        saveCloudId();
        initMachinesList();
        initClickSendCredit();


        // These three requests run once for each creation of the activity. Incidences also rerun
        // after the Incidencias screen returns and when a refresh broadcast arrives.
        new AsyncCallMessagesIncidences().execute();
        new AsyncCallEventos().execute();
        new AsyncCallGetToken().execute();

        if(!accept){
            viewGDPR.setVisibility(View.VISIBLE);
            tv_registro_1 = this.findViewById(R.id.tv_registro_1);

            // Exceptions while setting the registration text are ignored, so the consent panel
            // still shows without it.
            try{
                tv_registro_1.setText(Variables.registro_correo);
            }catch (Exception e){
            }
        }

        // Both consent listeners are set even when the panel is hidden, so the panel can act
        // whenever it is visible.
        setClickGDPR();
    }

    private void setClickGDPR() {
        openPolitics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(PrincipalActivity.this, GDPR.class);
                PrincipalActivity.this.startActivity(myIntent);
            }
        });

        acceptGDPR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AsyncCallAcceptGDPR().execute();
            }
        });
    }
    /**
     * Only hides the event overlay. The WebView keeps the page it loaded.
     */
    public  void cerrarWeb(View v){
        CEventosRL.setVisibility(View.GONE);
    }

    /**
     * Pairs with the registration in onResume. One unregisterReceiver call removes the receiver
     * from both of its filters.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getApplicationContext().unregisterReceiver(notificationReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the balance, news and cards data refresh each
        // time the activity comes back.
        loadData();

        isPlaying=false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // From API 33 a receiver registered at runtime must state whether it is exported.
            // RECEIVER_EXPORTED also lets broadcasts from other apps trigger the refresh.
            getApplicationContext().registerReceiver(this.notificationReceiver, new IntentFilter("refreshNews"), Context.RECEIVER_EXPORTED);
            getApplicationContext().registerReceiver(this.notificationReceiver, new IntentFilter("refreshIncidences"), Context.RECEIVER_EXPORTED);
        }else {
            getApplicationContext().registerReceiver(this.notificationReceiver, new IntentFilter("refreshNews"));
            getApplicationContext().registerReceiver(this.notificationReceiver, new IntentFilter("refreshIncidences"));
        }

        // A second balance request. loadData above may already have started one through getSaldo,
        // and both write the shared response slot.
        try {
            if (Variables.isConnected()){
                new AsyncCallWS().execute();
            }
        }catch(Exception e){
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20 is the request code used by goToIncidencia, so returning from the incidences screen
        // refreshes the counter.
        if(requestCode == 20){
            new AsyncCallMessagesIncidences().execute();
        }
    }

    /**
     * finishAffinity finishes this activity and every activity below it in the task, so back
     * leaves the app instead of going to earlier screens.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    public void goToIncidencia(View v){
        Intent myIntent = new Intent(PrincipalActivity.this, Incidencias.class);
        PrincipalActivity.this.startActivityForResult(myIntent, 20);
    }

    public void goToPerfil(View v){
        Intent myIntent = new Intent(PrincipalActivity.this, Perfil.class);
        PrincipalActivity.this.startActivity(myIntent);
    }
    public void goToNoticias(View v){
        notificacion.setVisibility(View.INVISIBLE);
        Intent myIntent = new Intent(PrincipalActivity.this,Noticias.class);
        PrincipalActivity.this.startActivity(myIntent);
    }

    public void goToVincular(View v){
        Intent intent = new Intent(PrincipalActivity.this, ListaDispositivos.class);
        PrincipalActivity.this.startActivity(intent);
    }

    /**
     * Shows "- €" while loading. The View parameter is ignored, so the method can serve as a click
     * handler and can also be called with null.
     */
    public void getSaldo(View v){
            txtSaldo.setText("- €");
        if(isNetworkAvailable()){
            task = new AsyncCallWS();
            task.execute();
        }else{
            Toast.makeText(PrincipalActivity.this,"Problemas de conexión", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * SetSaldo always opens. The branch only decides whether a warning dialog is shown first: that
     * happens when the balance reads exactly "0 €" and the cards preference is "false", or when
     * reading or comparing it throws, for example when the preference is missing and the field is
     * null.
     */
    public void goSetSaldo(View v){
        Intent intent;
        if (txtSaldo.getText().equals("0 €")){
            try{
                SharedPreferences pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                tiene_tarjetas = pref.getString("tiene_tarjetas", tiene_tarjetas);

                if (tiene_tarjetas.equals("false")){
                    new AlertDialog.Builder(this).setTitle("¡Atención!")
                            .setMessage("Si no tienes soportes vinculados no podrás usar el saldo.")
                            .setPositiveButton("Ok", null).show();
                    intent = new Intent(PrincipalActivity.this, SetSaldo.class);
                }else{
                    intent = new Intent(PrincipalActivity.this, SetSaldo.class);
                }

            }catch(Exception e){
                new AlertDialog.Builder(this).setTitle("¡Atención!")
                        .setMessage("Si no tienes soportes vinculados no podrás usar el saldo.")
                        .setPositiveButton("Ok", null).show();
                intent = new Intent(PrincipalActivity.this, SetSaldo.class);
            }

        }else{
            intent = new Intent(PrincipalActivity.this, SetSaldo.class);
        }
        PrincipalActivity.this.startActivity(intent);
        overridePendingTransition(R.anim.enter_up, R.anim.stop_anim);
    }

    /**
     * True only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo returns null and the method returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Fetches the balance for id_usuario and shows it in txtSaldo, caches it in the "saldo"
     * preference and retries through numIntentos when parsing fails.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            response = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The SOAP action and the endpoint address are looked up with the same key.
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String OPERATION_NAME = getMessage("36D906003B9BA8864B242F9DB4DEA155");
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try {

                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                request.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"), id_usuario);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);
                // The installed app's versionName is sent along with the user and company.
                PackageInfo pinfo =  getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionName = pinfo.versionName;
                request.addProperty(getMessage("AE05FFA27067E6B67381A7D6C5534DBC"), versionName);

                try {
                    // When Variables.isConnected() is false, a toast is posted to the UI thread
                    // and response keeps the placeholder, so onPostExecute fails to parse it and
                    // goes down the retry path.
                    if (Variables.isConnected()){
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        envelope.dotNet = true;

                        envelope.setOutputSoapObject(request);

                        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

                        androidHttpTransport.call(SOAP_ACTION, envelope);
                        response = envelope.getResponse();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PrincipalActivity.this,"No tienes conexión a internet, Por favor cierra y abre la aplicación completamente para intentar solucionar el problema",Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }catch(Exception e){
                }
            }catch(Exception e){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Expected shape: a JSON array whose first element is an object with a
                // "properties" array whose first entry is the balance. For example,
                // [{"properties":["12.50"]}] shows "12.50 €" and stores "12.50".
                JSONArray jsonArray = new JSONArray(response.toString());
                JSONObject json = new JSONObject(jsonArray.getString(0));
                JSONArray array = new JSONArray(json.getString("properties"));
                String saldo = array.getString(0);

                // An empty balance is shown as "0 €". goSetSaldo compares against exactly this
                // text.
                if(saldo.length()>0){
                    txtSaldo.setText(array.getString(0)+" €");
                    SharedPreferences settings = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("saldo", array.getString(0));
                    editor.apply();
                }else{
                    txtSaldo.setText("0 €");
                    SharedPreferences settings = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("saldo", "0");
                    editor.apply();
                }

                numIntentos = 0;

            } catch (Exception e) {
                // On any parse failure the screen shows "- €" and the cache holds "0".
                txtSaldo.setText("- €");
                SharedPreferences settings = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("saldo", "0");
                editor.apply();
                e.printStackTrace();

                if(numIntentos <=2){
                    new AsyncCallWS().execute();
                    numIntentos = numIntentos +1;
                }
            }
        }

    }

    /**
     * Fetches news since a start timestamp, merges them into the cached list by codigo, keeps only
     * active items, updates the news badge and saves the result back to preferences.
     */
    private class AsyncCallWSNoticias extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            responseNoticias = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String OPERATION_NAME = getMessage("1274A5838B2844DBFD6DD00ACCC56CAF");
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            // Builds a yyyyMMdd string from the current date. Calendar.MONTH is zero-based, so a
            // MONTH value of 2 becomes "3" and then "03", and a day of 5 becomes "05". The request
            // then appends "0000", giving 12 characters.
            Calendar c = Calendar.getInstance();
            String year= String.valueOf(c.get(Calendar.YEAR));
            String month= String.valueOf(c.get(Calendar.MONTH)+1);
            String day= String.valueOf(c.get(Calendar.DAY_OF_MONTH));

            if(month.length()==1){
                month = "0"+month;
            }
            if(day.length()==1){
                day= "0"+day;
            }

            // With an empty in-memory list, which is always the case on the first refresh of an
            // activity instance, a fixed early timestamp replaces today so that the full history
            // is requested.
            if(listaNoticiasArray.size()==0){
                year="2016";
                month="01";
                day="01";
            }

            try {

                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                // If id_usuario is null, toString throws here and the outer catch leaves
                // responseNoticias as the placeholder.
                request.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"), id_usuario.toString());
                request.addProperty(getMessage("D567882B8B6DD04A4396FA3797FB9335"),year+month+day+"0000");
                request.addProperty(getMessage("8FF90C0EBCABFE9F645F110131CE7698"),10);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

                try {
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;

                    envelope.setOutputSoapObject(request);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    responseNoticias = envelope.getResponse();

                }catch(Exception e){
                }
            }catch(Exception e){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Vector<SoapObject> noticiasRecibidas = new Vector<>();

            // Reloads the cache and trims it to 10 items by removing from the end. For example, 13
            // cached items lose 3 and indices 0 to 9 remain. A JSON error resets the list to
            // empty.
            try{
                SharedPreferences pref = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                Gson gson = new Gson();
                String json = pref.getString("noticias", null);
                Type listType = new TypeToken<ArrayList<Noticia>>(){}.getType();

                if (json != null) {
                    listaNoticiasArray = gson.fromJson(json, listType);
                    if(listaNoticiasArray.size()>10){
                        int numeroEliminar = listaNoticiasArray.size()-10;
                        for(int i = 0; i<numeroEliminar;i++){
                            listaNoticiasArray.remove(listaNoticiasArray.size()-1);
                        }
                    }
                } else{
                    listaNoticiasArray = new ArrayList<Noticia>();
                }
            }catch(Exception e){
                listaNoticiasArray = new ArrayList<Noticia>();
            }

            // If responseNoticias is still the placeholder or any non-Vector value, the cast
            // throws. noticiasRecibidas then stays empty, and only the cache is filtered and saved
            // again.
            try {
                noticiasRecibidas = (Vector<SoapObject>) responseNoticias;
            } catch (Exception e) {

            }
            int numeroNoticiasNuevas=0;


            for (int i = 0; i < noticiasRecibidas.size(); i++) {
                Boolean existe = false;
                SoapObject object = noticiasRecibidas.get(i);
                // Items without an image use "noPhoto" for both the main and the full image.
                String imgPrincipal = "noPhoto";
                String imgFull = "noPhoto";

                if (object.getProperty("imagen1") == null) {
                    imgPrincipal = "noPhoto";
                }else{
                    imgPrincipal = object.getProperty("imagen1").toString();
                }



                if (object.getProperty("imagen2") == null) {
                    imgFull = "noPhoto";
                }else{
                    imgFull = object.getProperty("imagen2").toString();
                }

                // texto, codigo, destacado, fecha, descripcion, activa and encuesta are read as
                // strings and passed to the constructor in that order.
                Noticia n = new Noticia(object.getProperty("texto").toString(),imgPrincipal,object.getProperty("codigo").toString(),object.getProperty("destacado").toString(),object.getProperty("fecha").toString(),object.getProperty("descripcion").toString(),imgFull,object.getProperty("activa").toString(),object.getProperty("encuesta").toString());

                // existe becomes true when an item with the same codigo is already in the list.
                // That item is replaced in place and is not counted.
                for(int j = 0; j<listaNoticiasArray.size();j++){
                    if(n.getCodigo().equals(listaNoticiasArray.get(j).getCodigo())){
                        listaNoticiasArray.set(j,n);
                        existe = true;
                    }
                }

                // Only items that are both new and active raise the badge count. For example, a
                // reply of three items where one codigo is already cached and one of the other two
                // is active gives a count of 1.
                if(!existe){
                    listaNoticiasArray.add(n);
                    if(n.getActiva().equals("true")){
                        numeroNoticiasNuevas++;
                    }
                }
            }

            // Removes inactive items, including cached ones that the server has just replaced with
            // an inactive version.
            listaNoticiasArrayAux = new ArrayList<>();
            for(Noticia n : listaNoticiasArray){
                if(n.getActiva().equals("true"))
                    listaNoticiasArrayAux.add(n);
            }
            listaNoticiasArray = listaNoticiasArrayAux;

            // When there are no new items, the badge keeps whatever state it had before.
            if(numeroNoticiasNuevas>0){
                notificacion.setText(String.valueOf(numeroNoticiasNuevas));
                notificacion.setVisibility(View.VISIBLE);

            }

            SharedPreferences settings = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            Gson gson=new Gson();
            // Saves the filtered list, which the next refresh reloads and trims.
            editor.putString("noticias", gson.toJson(listaNoticiasArray));
            editor.apply();

            // Rebuilt from scratch on each refresh, keeping the items whose destacado is "true".
            listDestacadas= new ArrayList<Noticia>();

            for(Noticia n : listaNoticiasArray){
                if(n.getDestacado().equals("true")){
                    listDestacadas.add(n);
                }
            }

        }

    }



    /**
     * Asks the server for the user's incidence count and shows it in numberIncidences.
     */
    private class AsyncCallMessagesIncidences extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            responseIncidencias = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String OPERATION_NAME = getMessage("38BFA42536F02F76AC4162C71C960744");
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            SharedPreferences settings = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // This local id comes straight from preferences and shadows the activity field.
            String id_usuario = settings.getString("Id",null);

            try{

                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                request.addProperty(getMessage("077F3DBFEE7D38F4755740CC84D92508"),id_usuario);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

                try {
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);
                    // Disables HTTP keep-alive through a JVM-wide system property, so the setting
                    // also applies to every later HttpURLConnection in the process.
                    System.setProperty("http.keepAlive", "false");
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
                    androidHttpTransport.call(SOAP_ACTION, envelope);

                    responseIncidencias = envelope.getResponse();
                }catch(Exception e){
                    e.printStackTrace();
                    // Setting null on a failed call makes toString throw in onPostExecute, which
                    // sends the failure to the retry path.
                    responseIncidencias = null;
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                numberIncidences.setVisibility(View.INVISIBLE);

                // For example, "3" shows 3. "-1" and "0" leave the counter hidden.
                if(!responseIncidencias.toString().equals("-1") && !responseIncidencias.toString().equals("0")){
                    numberIncidences.setText(responseIncidencias.toString());
                    numberIncidences.setVisibility(View.VISIBLE);
                }


            }catch (Exception e){
                e.printStackTrace();

                if(numIntentos <=2){
                    new AsyncCallMessagesIncidences().execute();
                    numIntentos = numIntentos +1;
                }
            }
        }

    }

    /**
     * Fetches an event for the user and, when it has a usable URL, shows it in the WebView
     * overlay.
     */
    private class AsyncCallEventos extends AsyncTask<Void, Void, Void> {

        /**
         * The event's bloqueante value. 0 lets the user close the overlay.
         */
        int bloqueante=0;

        @Override
        protected void onPreExecute() {
            responseEventos = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            // Unlike the other operations, the events operation name is a literal rather than a
            // getMessage key.
            String OPERATION_NAME = "devuelve_eventos_app";
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            SharedPreferences settings = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            String id_usuario = settings.getString("Id",null);

            try{

                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                request.addProperty(getMessage("077F3DBFEE7D38F4755740CC84D92508"),id_usuario);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

                try {
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);
                    System.setProperty("http.keepAlive", "false");
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
                    androidHttpTransport.call(SOAP_ACTION, envelope);

                    responseEventos = envelope.getResponse();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try
            {
                String string_json = responseEventos.toString();

                // Wraps the raw reply as {"DATA":[ ... ]} so that a single JSON object becomes a
                // one-element array. For example, {"url":"x","bloqueante":1} becomes DATA holding
                // that one object.
                string_json = "{\"DATA\":[" + string_json + "]}";

                JSONObject jsonObject = new JSONObject(string_json);
                JSONArray jArray = jsonObject.getJSONArray("DATA");

                String  web = "";
                // jsonObject has only the key DATA, so this loop runs once and reads only the
                // first event.
                for (int i=0; i < jsonObject.length(); i++) {
                    JSONObject oneObject = jArray.getJSONObject(i);

                     web = oneObject.getString("url");
                    bloqueante = oneObject.getInt("bloqueante");
                }

                // Only URLs longer than 4 characters open the overlay. An empty URL, or a failed
                // parse, leaves it hidden.
                if (web.length() > 4){
                    CEventosRL.setVisibility(View.VISIBLE);
                    webView.loadUrl(web);
                    // With bloqueante 0 the close button is enabled and visible. Any other value
                    // disables and hides it.
                    if (bloqueante == 0){
                    CerrarEvento.setEnabled(true);
                    CerrarEvento.setVisibility(View.VISIBLE);}
                    else{
                        CerrarEvento.setEnabled(false);
                        CerrarEvento.setVisibility(View.INVISIBLE);}
                }
            }catch (Exception e) {
            }

        }

    }

    /**
     * Checks whether the user has any linked cards and stores the answer in the "tiene_tarjetas"
     * preference.
     */
    private class AsyncCallCards extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the activity's response field, so this task does not touch the balance slot.
         */
        Object response = null;

        @Override
        protected void onPreExecute() {
            // If the call fails, this placeholder is still non-null. Its toString is not JSON, so
            // the JSONArray constructor throws and the task retries.
            response = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String OPERATION_NAME = getMessage("B474C072D553B5FB621A96359E0A4700");
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try {
                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                request.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"),id_usuario);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

                try {
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
                    androidHttpTransport.call(SOAP_ACTION, envelope);

                    response = envelope.getResponse();
                }catch(Exception e){
                }
            }catch(Exception e){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(response!=null){

                try {
                    JSONArray recibido = new JSONArray(response.toString());
                    SharedPreferences pref = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Writes "false" first and overwrites it with "true" only for a non-empty
                    // array. For example, [] stores "false".
                    editor.putString("tiene_tarjetas", "false");

                    if(recibido.length()>0)
                        editor.putString("tiene_tarjetas","true");

                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(numIntentos <=2){
                        new AsyncCallCards().execute();
                        numIntentos = numIntentos +1;
                    }
                }

            }
        }

    }



    /**
     * Tells the server that the user accepted the consent terms. The panel is hidden whatever the
     * server replies, including when the call fails.
     */
    private class AsyncCallAcceptGDPR extends AsyncTask<Void, Void, String> {
        Object response = null;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String OPERATION_NAME = getMessage("D90D6F6D9D1F9D93C8951C0D29EFF267");
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

            try {
                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                request.addProperty(getMessage("002F88783DF1AD9465E7D3ABBD57F69C"), id_usuario);
                // The acceptance is always sent as true.
                request.addProperty(getMessage("389B965E4EEC297FD14EA5A54688B00D"), true);

                try {
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
                    androidHttpTransport.call(SOAP_ACTION, envelope);

                    response = envelope.getResponse();
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            viewGDPR.setVisibility(View.GONE);
        }
    }



    /**
     * Sends credit to the machine whose number was typed, then reports the outcome and updates the
     * machine list.
     */
    private class AsyncCallGetMachine extends AsyncTask<Void, Void, String> {
        int resultCode;
        int machineNumber;
        Object response = null;


        public AsyncCallGetMachine(int machineNumber) {
            this.machineNumber = machineNumber;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String OPERATION_NAME = getMessage("8444BC2CEEFDC6197207F6059AAB752F");
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // Uses "0" when no code_user_machine has been saved.
            String codeUserVendingMachine = prefs.getString("code_user_machine", "0");


            try {
                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                request.addProperty(getMessage("223CD37A6B6FEDB9D721F60276D69FBC"), machineNumber);
                request.addProperty(getMessage("002F88783DF1AD9465E7D3ABBD57F69C"),id_usuario);
                request.addProperty(getMessage("28B0D7B963AC86B9FEB26D761D1F2BBE"), Variables.empresa);
                request.addProperty(getMessage("05FF091AC570DF33ABB57B4EDCAA63B6"), codeUserVendingMachine);

                try {
                    if (Variables.isConnected()){
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);
                        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
                        androidHttpTransport.call(SOAP_ACTION, envelope);
                        response = envelope.getResponse();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PrincipalActivity.this,"No tienes conexión a internet, Por favor cierra y abre la aplicación completamente para intentar solucionar el problema",Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed in every case. When response is null, nothing else happens
            // and no message is shown.
            progressBar.dismiss();
            Toast toast = null;
            if(response!=null){
                JSONObject jObject  = null;
                try {

                    try {
                        jObject = new JSONObject(response.toString());

                        // id 1 means success, with properties holding the machine number and then
                        // its name. For example, {"id":1,"properties":[105,"X"]} yields
                        // Machine(105, "X", false, false), which becomes the first non-favourite
                        // entry.
                        resultCode = jObject.getInt("id");

                        if(resultCode == 1){
                            JSONArray array= jObject.getJSONArray("properties");
                            int number = array.getInt(0);
                            String name = array.getString(1);
                            Machine machine = new Machine(number, name, false, false);
                            manageMachines(machine);
                            txtMachine.setText("");
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            // If hiding the keyboard throws, for example when no view has focus,
                            // the outer catch still sees resultCode 1 and shows the success
                            // message.
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            toast = Toast.makeText(PrincipalActivity.this, "Crédito enviado correctamente", Toast.LENGTH_LONG);
                        }else{
                            String messageResult = "";
                            // Known failure codes get specific messages, and any other code gets
                            // the generic retry message.
                            switch (resultCode){
                                case -1:
                                    messageResult = "No hay tarjetas asociadas a esta cuenta";
                                    break;
                                case -4:
                                    messageResult = "El número introducido no corresponde con ninguna máquina";
                                    break;
                                case -5:
                                    messageResult = "Esta máquina no soporta esta funcionalidad";
                                    break;
                                case -6:
                                    messageResult = "Tarjeta en uso espere unos segundos";
                                    break;
                                default:
                                    messageResult = "Ha ocurrido un error, vuelve a intentarlo mas tarde";
                                    break;
                            }
                            toast = Toast.makeText(PrincipalActivity.this, messageResult, Toast.LENGTH_LONG);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }catch (Exception e) {
                    if(resultCode == 1){
                        toast = Toast.makeText(PrincipalActivity.this, "Crédito enviado correctamente", Toast.LENGTH_LONG);
                    }else{
                        toast = Toast.makeText(PrincipalActivity.this, "Ha ocurrido un error, vuelve a intentarlo mas tarde", Toast.LENGTH_LONG);
                    }
                }
                // No toast when the response could not be parsed
                if (toast != null) {
                    toast.show();
                }
            }
        }

    }


    /**
     * A null machine clears the input field. Otherwise the machine number fills it.
     */
    public void setMachineNumber(Machine machine) {
        String number = "";
        if(machine != null)
            number = Integer.toString(machine.getNumber());
        txtMachine.setText(number);
    }

    /**
     * Clears every selected flag, moves the matching machine (matched by number) to the front of
     * its group with the new name, adds an unknown machine to the front of the non-favourites, and
     * puts favourites before non-favourites, keeping at most 4. For example, [A*, B, C] with C
     * selected gives [A*, C, B]. [A*, B, C, E] with a new D gives [A*, D, B, C, E], which is cut
     * to [A*, D, B, C].
     */
    public void manageMachines(Machine selectedMachine) {
        boolean existsMachine = false;
        ArrayList<Machine> favoriteMachines = new ArrayList<>();
        ArrayList<Machine> notFavoriteMachines = new ArrayList<>();
        for (Machine machine:machines) {
            machine.setSelected(false);
            if(selectedMachine.getNumber() == machine.getNumber()) {
                existsMachine = true;
                machine.setName(selectedMachine.getName());
                if(machine.isFavorite()) {
                    favoriteMachines.add(0, machine);
                } else {
                    notFavoriteMachines.add(0, machine);
                }
            } else {
                if(machine.isFavorite()) {
                    favoriteMachines.add(machine);
                } else {
                    notFavoriteMachines.add(machine);
                }
            }
        }
        if(!existsMachine) {
            notFavoriteMachines.add(0, selectedMachine);
        }
        favoriteMachines.addAll(notFavoriteMachines);
        if(favoriteMachines.size() > 4) {
            machines = favoriteMachines.subList(0, 4);
        } else {
            machines = favoriteMachines;
        }
        // A new adapter is set so that the list shows the new order, and the same order is saved
        // as JSON for getMachines.
        MachinesAdapter adapter = new MachinesAdapter(machines, this);
        machines_list.setAdapter(adapter);
        String json = new Gson().toJson(machines);
        SharedPreferences pref = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("machines", json);
        editor.apply();
    }

    /**
     * Requests a token with an empty request and saves its string form in MyPrefs. On failure
     * response stays null and the stored value is left unchanged.
     */
    private class AsyncCallGetToken extends AsyncTask<Void, Void, String> {
        Object response = null;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String OPERATION_NAME = getMessage("16A1F79B052F50D0A162AC1D3E985556");
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try {
                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                try {
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
                    androidHttpTransport.call(SOAP_ACTION, envelope);

                    response = envelope.getResponse();
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (response != null) {
                SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("token_braintree", response.toString());
                editor.apply();
            }

        }
    }

    /**
     * Registers the Firebase token for the user id read from preferences. The result in
     * responseCloudId is not used.
     */
    private class AsyncCallAddCloudId extends AsyncTask<Void, Void, Void> {

        String cloudId;
        public AsyncCallAddCloudId(String cloudId) {
            this.cloudId = cloudId;
        }

        @Override
        protected void onPreExecute() {
            responseCloudId = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String OPERATION_NAME = getMessage("7B808F7D2B4E002E20B0C5C008716AEC");
            String WSDL_TARGET_NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String SOAP_ADDRESS = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            SharedPreferences settings = PrincipalActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // Reads the id from preferences and shadows the activity field.
            String id_usuario = settings.getString("Id",null);

            try{

                SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

                request.addProperty(getMessage("077F3DBFEE7D38F4755740CC84D92508"),id_usuario);
                // The token is sent as passed in, even when it is null.
                request.addProperty(getMessage("94D4140195A0C45FDEA7C8231A0D15F9"),cloudId);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

                try {
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);
                    System.setProperty("http.keepAlive", "false");
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
                    androidHttpTransport.call(SOAP_ACTION, envelope);

                    responseCloudId = envelope.getResponse();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }


    /**
     * Reacts to both the refreshNews and refreshIncidences actions in the same way: either action
     * reruns both the news and the incidences requests.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AsyncCallWSNoticias().execute();
            new AsyncCallMessagesIncidences().execute();
        }
    };
}
