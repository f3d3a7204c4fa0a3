/*
 * Profile screen: it shows the stored name and email, keeps nine interest switches saved as one
 * dash-joined string, and logs the user out. Logout clears the company and account keys in
 * "MyPrefs" and signs out of Google (by revoking access) or Facebook. It then starts
 * AsyncCallAddCloudId, which sends an empty cloud id for the saved user id and the current company
 * over SOAP. When that task finishes, the app's launch activity is started with a task-clearing
 * flag. onCreate must build the Google client before exit can use it, and getData must have loaded
 * the login flags before exit or goToEdit read them.
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;


import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// Clase que controla los ajustes del menú

public class Perfil extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, CompoundButton.OnCheckedChangeListener {

    public LinearLayout viewCerrar;
    public TextView txtCorreo;
    public TextView txtNombre;
    public String id;
    public String correo;
    public String name;
    public String isFacebook;
    public String isGoogle;
    /**
     * Static, and replaced on every onCreate, so exit's revokeAccess uses the client built most
     * recently.
     */
    public static GoogleApiClient mGoogleApiClient;
    public TextView txtconectado;
    /**
     * Format: nine "true"/"false" values joined by "-", in the order cafes, frutas, ensaladas,
     * productosFrescos, snacks, patrocinios, vaos, promociones, espacios.
     */
    public String listaGustos;
    public Switch cafes;
    public Switch frutas;
    public Switch ensaladas;
    public Switch productosFrescos;
    public Switch snacks;
    public Switch patrocinios;
    public Switch vaos;
    public Switch promociones;
    public Switch espacios;
    /**
     * Reset to a fresh Object in onPreExecute, then replaced by the SOAP result if the call
     * succeeds.
     */
    private Object response;

    /**
     * Each key falls back to the field's current value when it is missing. Both login flags must
     * end up non-null, or the equals calls below throw.
     */
    private void getData() {
        SharedPreferences awesomeSharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        name = awesomeSharedPreferences.getString("Name", name);
        correo = awesomeSharedPreferences.getString("Correo", correo);
        id = awesomeSharedPreferences.getString("Id", id);
        isFacebook = awesomeSharedPreferences.getString("isFacebook",isFacebook);
        isGoogle = awesomeSharedPreferences.getString("isGoogle", isGoogle);
        // Only the exact text "true" switches the image; "false" or any other value keeps the
        // layout's image, matching goToEdit's choice of screen.
        if (isFacebook.equals("true") || isGoogle.equals("true")) {
            ImageButton button = findViewById(R.id.imageButton15);
            button.setImageDrawable(getResources().getDrawable(R.drawable.trash));
        }
        txtNombre.setText(name);
        txtCorreo.setText(correo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        viewCerrar = findViewById(R.id.viewCerrar);
        // The close panel starts hidden; showCerrar reveals it.
        ocultarViews();

        txtCorreo = findViewById(R.id.textView27);
        txtNombre = findViewById(R.id.textView28);
        txtconectado = findViewById(R.id.textView47);

        // The company name is read from Variables, not from preferences.
        txtconectado.setText("Conectado: " + Variables.nombre_empresa);

        // The options request the user's email. enableAutoManage ties the connection to this
        // activity's lifecycle and sends failures to onConnectionFailed.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Binds the switches and restores their saved states before the screen is first shown.
        prepareGustos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ocultarViews();
        // Reloading here, not only in onCreate, shows profile values saved while this screen was
        // in the background.
        getData();
    }

    private void ocultarViews() {
        viewCerrar.setVisibility(View.INVISIBLE);
    }

    public void hideCerrar(View view){
        viewCerrar.setVisibility(View.INVISIBLE);
    }

    public void showCerrar(View view){
        viewCerrar.setVisibility(View.VISIBLE);
    }

    public void goBack(View view) {
        super.onBackPressed();
    }

    public void exit(View view){

        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // The company selection is reset first, with commit writing synchronously before the
        // account keys are removed.
        edit.putInt("empresa", 0);
        edit.putString("nombre_empresa", "");
        edit.putBoolean("activo", false);
        edit.commit();

        SharedPreferences awesomeSharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The Id is read before it is removed below, because removeCloudId still needs it for the
        // server call.
        final String savedId = awesomeSharedPreferences.getString("Id", null);
        boolean logedProperly = false;

        awesomeSharedPreferences.edit().remove("Id").apply();
        awesomeSharedPreferences.edit().remove("Correo").apply();
        awesomeSharedPreferences.edit().remove("Name").apply();
        awesomeSharedPreferences.edit().remove("isFacebook").apply();
        awesomeSharedPreferences.edit().remove("isGoogle").apply();

        // This tests the isGoogle field loaded by getData, not the preference key that was just
        // removed.
        if (isGoogle.equals("true")) {
            // Revocation is asynchronous, so removeCloudId runs only in its callback.
            // logedProperly stays false on this path so the server call is not made twice.
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            removeCloudId(savedId);
                        }
                    });
        } else if (isFacebook.equals("true")) {
            // The Facebook logout returns at once, so the server call can follow directly below.
            LoginManager.getInstance().logOut();
            logedProperly = true;
        }
        else{
            logedProperly = true;
        }

        // Reached with true only on the Facebook path and the plain-account path.
        if (logedProperly)
            removeCloudId(savedId);

    }

    /**
     * Sends an empty cloud id for this user together with the current company; the app's launch
     * screen is opened when the call finishes.
     */
    private void removeCloudId(String userId){
        // An empty string is sent as the cloud id for this user.
        final AsyncCallAddCloudId task = new AsyncCallAddCloudId("", userId);
        task.execute();
    }

    public void goAvisoLegal(View view) {
        startActivity(new Intent(this,Informacion.class));
    }

    public void goIncidencia(View view) {
        startActivity(new Intent(this,Incidencia.class));
    }

    public void goToEdit(View view) {

        Intent intent;

        // Only when both flags are "false" does the edit screen open. Any other pair, such as a
        // Google or Facebook login, opens eliminar_cuenta instead.
        if (isFacebook.equals("false") && isGoogle.equals("false")) {
            intent = new Intent(this, EditarPerfil.class);
        } else {

            intent = new Intent(this, eliminar_cuenta.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Shown for any Google connection failure reported by the auto-managed client.
        Toast.makeText(this, "Error al desconectar", Toast.LENGTH_LONG).show();
    }

    /**
     * The listeners are attached before the saved states are restored, so each setChecked that
     * changes a switch calls onCheckedChanged and rewrites listaGustos mid-restore. The restore is
     * unaffected because the saved string has already been split into lista.
     */
    public void prepareGustos(){
        cafes = findViewById(R.id.switch1);
        frutas = findViewById(R.id.switch2);
        ensaladas = findViewById(R.id.switch8);
        productosFrescos = findViewById(R.id.switch9);
        snacks = findViewById(R.id.switch10);
        patrocinios = findViewById(R.id.switch11);
        vaos = findViewById(R.id.switch12);
        promociones = findViewById(R.id.switch5);
        espacios = findViewById(R.id.switch6);

        cafes.setOnCheckedChangeListener(this);
        frutas.setOnCheckedChangeListener(this);
        ensaladas.setOnCheckedChangeListener(this);
        productosFrescos.setOnCheckedChangeListener(this);
        snacks.setOnCheckedChangeListener(this);
        patrocinios.setOnCheckedChangeListener(this);
        vaos.setOnCheckedChangeListener(this);
        promociones.setOnCheckedChangeListener(this);
        espacios.setOnCheckedChangeListener(this);

        try{
            SharedPreferences awesomeSharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // When the key is absent this is null, split throws, the empty catch swallows it, and
            // the switches keep their layout states.
            listaGustos = awesomeSharedPreferences.getString("listaGustos",null);
            // Example: "true-false-true" sets cafes on, frutas off and ensaladas on, and leaves
            // the other six untouched. Boolean.valueOf gives false for any text but "true" in any
            // case, and entries past the ninth fall into default.
            String[] lista = listaGustos.split("-");
            int i = 0;
            for (String value:lista){
               switch (i){
                   case 0:
                       cafes.setChecked(Boolean.valueOf(value));
                       break;
                   case 1:
                       frutas.setChecked(Boolean.valueOf(value));
                       break;
                   case 2:
                       ensaladas.setChecked(Boolean.valueOf(value));
                       break;
                   case 3:
                       productosFrescos.setChecked(Boolean.valueOf(value));
                       break;
                   case 4:
                       snacks.setChecked(Boolean.valueOf(value));
                       break;
                   case 5:
                       patrocinios.setChecked(Boolean.valueOf(value));
                       break;
                   case 6:
                       vaos.setChecked(Boolean.valueOf(value));
                       break;
                   case 7:
                       promociones.setChecked(Boolean.valueOf(value));
                       break;
                   case 8:
                       espacios.setChecked(Boolean.valueOf(value));
                       break;
                   default:
                       break;
               }
                i++;
            }
        }
        catch (Exception e )
        {

        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String cafesValue,frutasValue,ensaladasValue,productosFrescosValue,snacksValue,patrociniosValue,vaosValue,promocionesValue,espaciosValue;
        cafesValue = String.valueOf(cafes.isChecked());
        frutasValue = String.valueOf(frutas.isChecked());
        ensaladasValue = String.valueOf(ensaladas.isChecked());
        productosFrescosValue = String.valueOf(productosFrescos.isChecked());
        snacksValue = String.valueOf(snacks.isChecked());
        patrociniosValue = String.valueOf(patrocinios.isChecked());
        vaosValue = String.valueOf(vaos.isChecked());
        promocionesValue = String.valueOf(promociones.isChecked());
        espaciosValue = String.valueOf(espacios.isChecked());

        String gustos = cafesValue + "-" + frutasValue +"-" + ensaladasValue + "-" +productosFrescosValue + "-" + snacksValue + "-" + patrociniosValue + "-" + vaosValue + "-" + promocionesValue + "-" + espaciosValue;
        SharedPreferences sharedpreferences = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("listaGustos", gustos);
        editor.apply();

    }

    /**
     * Runs the SOAP call on a background thread, then relaunches the app on the main thread
     * whether or not the call succeeded.
     */
    private class AsyncCallAddCloudId extends AsyncTask<Void, Void, Void> {

        String cloudId;
        String userId;

        public AsyncCallAddCloudId(String cloudId, String userId){
            this.cloudId = cloudId;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            response = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The action, method, namespace and URL come at run time from the native getMessage.
            // SOAP_ACTION and URL pass the same key, so they get the same value.
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("7B808F7D2B4E002E20B0C5C008716AEC");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
                Request.addProperty(getMessage("077F3DBFEE7D38F4755740CC84D92508"), userId);
                Request.addProperty(getMessage("94D4140195A0C45FDEA7C8231A0D15F9"), cloudId);
                // The company id is taken from Variables.empresa, not from the "empresa"
                // preference that exit reset.
                Request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Integer.valueOf(Variables.empresa));

                // dotNet makes parameters namespace-qualified as .NET services expect.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);

                // This sets a process-wide property, so HTTP keep-alive is turned off for the
                // whole app, not just this transport.
                System.setProperty("http.keepAlive", "false");
                HttpTransportSE transporte = new HttpTransportSE(URL);
                transporte.call(SOAP_ACTION, envelope);

                // Any network or SOAP failure is only printed. doInBackground still returns null
                // and onPostExecute still runs.
                response = envelope.getResponse();
            } catch (Exception ex) {

                ex.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // If the package has no launch intent, addFlags throws and the catch prints it, so
                // no activity starts.
                Intent mStartActivity = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mStartActivity);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented in the library loaded by the static block below; the SOAP names and property
     * keys above depend on it.
     */
    public native String getMessage(String clave);

    static {
        // Runs when the class is initialised, before any getMessage call can happen.
        System.loadLibrary("native-lib");
    }
}
