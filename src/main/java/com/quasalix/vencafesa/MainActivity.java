/*
 * Drives the app's entry screen: company activation by QR scan, then Facebook or Google sign-in
 * followed by registration against a SOAP web service. On launch it restores a saved user id and
 * account tag from the "MyPrefs" preferences, jumping to PrincipalActivity when an id exists, and
 * fetches an encoded payment URL for the current company in the background. A scanned QR code is
 * decoded by a character-substitution routine into a company id and name, which are stored both in
 * preferences and in the static Variables fields. Both sign-in providers fill the shared
 * id_usuario, name_usuario and email_usuario fields and then run the same registration task. That
 * task retries on unreadable replies and, on success, saves the user and opens PrincipalActivity.
 */
package com.quasalix.vencafesa;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;


import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Implementing both listener interfaces lets the activity itself receive Google connection
 * failures (via enableAutoManage in onCreate) and barcode results from the scanner view.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        ZXingScannerView.ResultHandler {

    /**
     * Request code passed to startActivityForResult for Google sign-in; onActivityResult routes
     * every other code to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int OUR_REQUEST_CODE = 49404;
    private static final String TAG = "SignInActivity";
    private GoogleApiClient mGoogleApiClient;

    /**
     * Mail registration panel; onResume, hideMail and the back button hide it, and showMail
     * reveals it only once a company is active.
     */
    public LinearLayout viewMail;
    private TextView conectado_aux;

    public CallbackManager callbackManager;
    /**
     * Result of the registration SOAP call, written on the background thread and parsed in
     * onPostExecute; onPreExecute resets it to a placeholder before each attempt.
     */
    public Object response;
    /**
     * Result of the payment URL SOAP call, written in Pedir_Url's background step and read in its
     * onPostExecute.
     */
    public Object responseUrl;

    /**
     * One dialog shared by the Facebook and Google flows; the registration task dismisses it when
     * it finishes or gives up.
     */
    public ProgressDialog progressBar;

    /**
     * Starts empty so the registration request never sends null for the email when the provider
     * supplied none.
     */
    public String email_usuario = "";
    public String name_usuario;
    public String id_usuario;
    public String id_guardado;
    /**
     * Account tag kept in preferences under the user id as key; when present it is pushed into
     * AccountStorage.
     */
    public String tagHCE;

    /**
     * Count of registration retries after unreadable replies; reset to 0 before each sign-in so
     * every login gets its own budget.
     */
    private int numIntentos = 0;
    public LoginButton btnFacebook;


    /**
     * True while the scanner view replaces the normal layout, so onBackPressed knows to close the
     * camera instead of leaving the app.
     */
    private boolean dentro_qr = false;

    private ZXingScannerView mScannerView;
    /**
     * Request code for the camera permission prompt, matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private TextView tv_registro_1;

    static {
        // The library has to be loaded before any call to the native getMessage method, so it is
        // loaded once when the class is initialised.
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in the native library; every SOAP endpoint, namespace and parameter name in this
     * class is fetched through it by key.
     */
    public native String getMessage(String key);

    /**
     * Restores a prior login: the saved "Id" selects the preference entry that holds that user's
     * account tag. Any exception, including one from a missing id, is swallowed, so a fresh
     * install just stays on this screen.
     */
    private void comprobarUser(){
        try {
            SharedPreferences preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            id_guardado = (preferences.getString("Id", id_guardado));
            tagHCE = preferences.getString(id_guardado, tagHCE);
            // The tag only gets into AccountStorage when a value was stored under the saved id.
            if(tagHCE != null){
                AccountStorage.DEFAULT_ACCOUNT_NUMBER = tagHCE;
                AccountStorage.SetAccount(this, tagHCE);
            }
            // Starts PrincipalActivity without finishing this activity, so the rest of onCreate
            // still runs and this screen stays on the back stack.
            if(id_guardado != null){
                startActivity(new Intent(MainActivity.this, PrincipalActivity.class));
            }
        }catch (Exception ex){

        }
    }

    /**
     * Reverses a substitution cipher used for the payment URL: each input character is looked up
     * in the table and replaced by the entry five places earlier, wrapping toward the end of the
     * table. Characters not found produce no output.
     */
    private String desencriptar_url(String codigo){
        String respuesta = "";
        char[] data = codigo.toCharArray();
        try {

            int j = 0;
            char[] tabla = { 'a', 'b', '%', '$', '@', 'c',  '<',  'M',  '/', 'N',
                    'A', 'T', 'X', '.', 'd', 'C', 'D',  ',',  'Y', 'Z',
                    ':', 'Ñ', 'O', 'E', '5', '6', '!', 'e', 'f',  '>',
                    'g', '&', 'h', 'F', 'I', 'J', 'i', 'j', ')',  '3',
                    'L', 'G', 'U', 'V', 'W', 'H', ';', 'P', 'Q', 'R',
                    'v', 'w', 'B', 'K', 'S', 'x', 'y', '4', 'k',  '=',
                    'l', 'm', 'n', 'ñ', 'o', '9', '_', '-', 'p', 'q',
                    '^', 'r', '1', '2', 's', 't', 'u', 'z', '0', '7', '8', };

            for (int x = 0; x <= codigo.length(); x++)
            {
                for (int y = 0; y <= 81; y++)
                {
                    if (data[x] == tabla[y])
                    {
                        // Wrap target when the match sits in the first five slots: index 3 gives j
                        // = 81 - 2 = 79, so tabla[79] is emitted; index 12 instead emits tabla[7].
                        j = 81 - (5 - y);
                        y -= 5;

                        if (y >= 0)
                        {
                            respuesta = respuesta + tabla[y];
                        }
                        else
                        {
                            respuesta = respuesta + tabla[j];
                        }
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception ends decoding, and the characters decoded up to that point are
            // returned.
            ex.getMessage();
        }

        return respuesta;
    }

    /**
     * Same substitution scheme as desencriptar_url but with a different, shorter table and a wrap
     * base of 79; it decodes the text read from QR codes.
     */
    private String desencriptar(String codigo){
        String respuesta = "";
        char[] data = codigo.toCharArray();
        try {

            int j = 0;
            char[] tabla = { 'a', 'b', '%', '$', '@', 'c',  '.',  'd',  'C', 'D',
                    '<', 'M', 'N', 'A', 'T', 'X', 'Y',  'Z',  'Ñ', 'O',
                    'E', '5', '6', '!', 'e', 'f', '>', 'g', '&',  'h',
                    'F', 'G', 'U', 'V', 'W', 'H', ';', 'I', 'J', 'i',
                    'j', ')', '(', '3', 'L', 'P', 'Q', 'R', '4', 'k',
                    '=', 'l', 'm', 'v', 'w', 'B', 'K', 'S', 'x', 'y',
                    'n', 'ñ', 'o', '9', '_', '-', 'p', 'q', '^', 'r',
                    '1', '2', 's', 't', 'u', 'z', '0', '7', '8', };

            for (int x = 0; x <= codigo.length(); x++)
            {
                for (int y = 0; y <= 79; y++)
                {
                    if (data[x] == tabla[y])
                    {
                        // For a match at index 2, j = 79 - 3 = 76 and y becomes -3, so tabla[76]
                        // is used; for a match at index 7, tabla[2] is used.
                        j = 79 - (5 - y);
                        y -= 5;

                        if (y >= 0)
                        {
                            respuesta = respuesta + tabla[y];
                        }
                        else
                        {
                            respuesta = respuesta + tabla[j];
                        }
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.getMessage();
        }

        return respuesta;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK and the callback manager must exist before prepareFacebooklogin
        // registers its callback on the login button.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Runs before setContentView, so a returning user is sent on to PrincipalActivity as early
        // as possible.
        comprobarUser();

        setContentView(R.layout.activity_main);

        prepareFacebooklogin();
        viewMail = findViewById(R.id.viewMail);
        // viewMail has to be looked up first, otherwise hiding it here would hit a null reference.
        ocultarViews();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        SignInButton btn_google = findViewById(R.id.sign_in_button);
        btn_google.setSize(SignInButton.SIZE_STANDARD);
        btn_google.setScopes(gso.getScopeArray());


        initClickGoogleLogin();

        initEventCorp();

        conectado_aux = findViewById(R.id.textView53);


        // Fetches the payment URL on every creation, using whatever company id Variables currently
        // holds.
        new Pedir_Url().execute();

    }

    /**
     * Wires the Facebook login button. On success, a Graph "me" request fetches id, name and
     * email, marks Facebook as the active provider in preferences and starts the shared
     * registration task.
     */
    private void prepareFacebooklogin(){
        btnFacebook = findViewById(R.id.login_button);
        btnFacebook.setReadPermissions("public_profile");
        btnFacebook.setReadPermissions(("email"));

        btnFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    if(object.has("id"))
                                    {
                                        id_usuario = object.getString("id");
                                    }

                                    if (object.has("name"))
                                    {
                                        name_usuario = object.getString("name");
                                    }

                                    // Cleared first so that an email left over from an earlier
                                    // sign-in is not sent when this profile has none.
                                    email_usuario = "";

                                    if(object.has("email"))
                                    {
                                        email_usuario = object.getString("email");
                                    }

                                    SharedPreferences preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();

                                    // These flags decide which provider gets signed out if
                                    // registration later fails.
                                    editor.putString("isFacebook", "true");
                                    editor.putString("isGoogle", "false");
                                    editor.apply();

                                    // Shows the dialog before the task starts; the task's
                                    // onPostExecute dismisses it.
                                    numIntentos = 0;
                                    progressBar = ProgressDialog.show(MainActivity.this, "Conectando","Conectando ...");
                                    new AsyncCallWSFacebook().execute();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // Without an explicit fields list the "me" request would not return the email, so
                // the three fields are named here.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), "Cancelado", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getApplicationContext(), "Error de conexión", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Without an active company the user is sent to the QR reader activity instead of the news
     * screen.
     */
    public void goToNoticias(View view) {
        if (!Variables.activo)
            startActivity(new Intent(MainActivity.this, lector_qr.class));
        else
            startActivity(new Intent(MainActivity.this, Noticias.class));
    }

    private void ocultarViews(){
        viewMail.setVisibility(View.INVISIBLE);
    }
    public void goToIncidencia(View view) {
        startActivity(new Intent(MainActivity.this, Incidencia.class));
    }

    /**
     * The panel stays hidden until a company has been activated by a QR scan.
     */
    public void showMail(View view) {
        if (Variables.activo) {
            viewMail.setVisibility(View.VISIBLE);
        }
    }

    public void hideMail(View view){
        viewMail.setVisibility(View.INVISIBLE);
    }

    public void goToRegMail(View view){
        startActivity(new Intent(MainActivity.this,RegistroCorreo.class));

    }

    /**
     * Back first closes the mail panel. With the panel hidden, it either leaves the app by
     * finishing and opening the home screen, or, while scanning, stops the camera.
     */
    @Override
    public void onBackPressed(){
        if(viewMail.getVisibility() == View.INVISIBLE) {
            if (!dentro_qr) {
                finish();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                dentro_qr = false;
                mScannerView.stopCamera();
                // setContentView swapped the layout for the scanner, so a new MainActivity is
                // started to bring the normal screen back.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }else{
            ocultarViews();
        }
    }

    /**
     * Hides the mail panel each time the screen returns to the front, so it never stays open
     * across navigation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ocultarViews();
    }

    /**
     * From Android 6.0 the camera permission is checked at runtime; if it is missing, a request is
     * made and scanning continues in onRequestPermissionsResult. Older versions grant it at
     * install, so the scanner opens at once.
     */
    public void btnEscaner(View view){
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int PermissionCamara = MainActivity.this.checkSelfPermission(Manifest.permission.CAMERA);
            if (PermissionCamara != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                if(PermissionCamara == PackageManager.PERMISSION_GRANTED){
                    dentro_qr = true;
                    mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
                    setContentView(mScannerView);
                    mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
                    mScannerView.startCamera();          // Start camera
                }
            }
        }else{
           dentro_qr = true;
            mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
            setContentView(mScannerView);
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera();          // Start camera
        }
    }

    /**
     * Scanner callback. The decoded text must be "id;name" with an integer id, for example
     * "12;Name" stores company 12 named "Name".
     */
    @Override
    public void handleResult(com.google.zxing.Result result) {
        String datos_decodificados = desencriptar(result.getText());
        String[] todos = datos_decodificados.split(";");
        SharedPreferences preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Both values are written to the editor before anything is applied, so an invalid code
        // leaves the stored preferences untouched.
        try {
            editor.putInt("empresa",Integer.valueOf(todos[0]));
            editor.putString("nombre_empresa", todos[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            Toast.makeText(this, "Código QR no válido", Toast.LENGTH_LONG).show();
            mScannerView.resumeCameraPreview(this);
            return;
        }
        // Preferences and the static Variables fields both get the company, so the current process
        // and later launches see the same activation.
        editor.putBoolean("activo",true);
        editor.apply();
        Variables.empresa = Integer.valueOf(todos[0]);
        Variables.nombre_empresa = todos[1];
        Variables.activo = true;

        mScannerView.removeAllViews();
        mScannerView.stopCamera();

        mScannerView.resumeCameraPreview(this);
        Toast.makeText(this, "Pulsa ahora en el icono para poder logearte", Toast.LENGTH_LONG).show();

       // Starts a fresh MainActivity to leave the scanner layout and show the login screen for the
       // newly activated company.
       startActivity(new Intent(MainActivity.this, MainActivity.class));
    }

    private void initClickGoogleLogin() {
        SignInButton btn_google_client = findViewById(R.id.sign_in_button);
        btn_google_client.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                signIn();
            }
        });
    }

    /**
     * Requests the company's encoded payment URL from the web service, decodes it with
     * desencriptar_url and saves it in Variables.url_tpv and the "aux_23" preference.
     */
    private class Pedir_Url extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The SOAP action and the endpoint URL come from the same native key, so both get
                // the same string.
                String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
                char[] _method = {'d', 'e', 'v', 'o', 'l', 'v', 'e', 'r', '_', 'u', 'r', 'l', '_', 't', 'p', 'v'};

                String METHOD_NAME = new String(_method);
                String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
                String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The dotNet flag makes ksoap2 build the envelope in the form .NET services
                // expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE transport = new HttpTransportSE(URL);
                transport.call(SOAP_ACTION, envelope);
                // Network errors are swallowed, leaving responseUrl as it was; onPostExecute then
                // fails on it and only prints the trace.
                responseUrl = envelope.getResponse();

            }catch (Exception ex){

            }
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try{
                // Runs on the UI thread; the reply is parsed as JSON and the encoded URL is read
                // from its "property" field.
                JSONObject jsonObj = new JSONObject(responseUrl.toString());
                String url_cifrada =  jsonObj.getString("property");

                Variables.url_tpv = desencriptar_url(url_cifrada);


                SharedPreferences preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Persisted under "aux_23" so the decoded URL outlives this process.
                editor.putString("aux_23",desencriptar_url(url_cifrada));
                editor.apply();
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
    }

    private void initEventCorp(){
        TextView btn_corp = findViewById(R.id.mvot_corp);
        btn_corp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent actividadCorp = new Intent(MainActivity.this, Corporativa.class);
                startActivity(actividadCorp);
                overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google returns here through startActivityForResult. Facebook's LoginButton results must
        // be handed to callbackManager, or its onSuccess, onCancel and onError never run.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The progress dialog is shown after the sign-in screen is launched; handleSignInResult
     * dismisses it when the result comes back.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
        progressBar = ProgressDialog.show(MainActivity.this, "Gmail","Conectando ...");
    }

    /**
     * Copies the non-null fields of a successful Google account into the shared user fields. A
     * null field keeps whatever value it already held, unlike the Facebook path, which clears the
     * email.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        progressBar.dismiss();
        if (result.isSuccess()) {
            GoogleSignInAccount acc = result.getSignInAccount();
            try {
                if (acc.getId() != null) {
                    id_usuario = acc.getId();
                }
                if (acc.getDisplayName() != null) {
                    name_usuario = acc.getDisplayName();
                }
                try {

                    if (acc.getEmail() != null) {
                        email_usuario = acc.getEmail();
                    }
                } catch (Exception ex) {
                    email_usuario = "";
                }

                SharedPreferences preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // The provider flags tell the registration task's failure path to revoke Google
                // access rather than log out of Facebook.
                editor.putString("isFacebook", "false");
                editor.putString("isGoogle", "true");
                editor.apply();


                numIntentos = 0;

                progressBar.setTitle("Conectando");
                progressBar.setMessage("Conectando ...");
                // Google users go through the same registration task as Facebook users.
                new AsyncCallWSFacebook().execute();

            } catch (Exception e) {

            }

        } else {
            Toast.makeText(MainActivity.this, "Error al conectar", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the auto-managed Google client cannot connect; access is revoked and the message
     * is shown once revocation completes.
     */
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Toast.makeText(MainActivity.this, "No se ha podido hacer el login correctamente", Toast.LENGTH_LONG).show();
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (REQUEST_CODE_ASK_PERMISSIONS == requestCode) {
            // Same scanner setup as btnEscaner, run only when the single requested permission was
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dentro_qr = true;
                mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
                setContentView(mScannerView);
                mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
                mScannerView.startCamera();          // Start camera
            }  else {
                Toast.makeText(this, "Sin permisos para la camara no puede identificar la máquina", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Results for other request codes go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registers the signed-in user with the web service and handles the reply. The request carries
     * id, name, email, a flag that is true only when no account tag is stored for this user, the
     * app version name and the company id.
     */
    private class AsyncCallWSFacebook extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("ED4585C6C87595AF139053EA51B359BC");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            try {
                SoapObject SOAP_REQUEST = new SoapObject(NAMESPACE, METHOD_NAME);

                SOAP_REQUEST.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"), id_usuario);
                SOAP_REQUEST.addProperty(getMessage("275B26BEBC72997B2E5386A1D5158BAF"), name_usuario);
                SOAP_REQUEST.addProperty(getMessage("BAEF27F5348395CE240ADCF92D208C2A"), email_usuario);

                // A tag already stored for this user is sent to AccountStorage right away and the
                // flag is false; a missing tag or any error sends true.
                try{
                    SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    tagHCE = prefs.getString(id_usuario, tagHCE);
                    if(tagHCE != null){
                        SOAP_REQUEST.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"), false);
                        AccountStorage.DEFAULT_ACCOUNT_NUMBER = tagHCE;
                        AccountStorage.SetAccount(MainActivity.this, tagHCE);
                    }else{
                        SOAP_REQUEST.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"), true);
                    }
                }catch (Exception ex){
                    SOAP_REQUEST.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"), true);
                }

                // The version name is read from the package manager.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                SOAP_REQUEST.addProperty(getMessage("AE05FFA27067E6B67381A7D6C5534DBC"), version);
                SOAP_REQUEST.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(SOAP_REQUEST);

                HttpTransportSE HTTP_TRANSPORT = new HttpTransportSE(URL);

                HTTP_TRANSPORT.call(SOAP_ACTION, envelope);
                // Failures only print the trace, leaving the placeholder set in onPreExecute,
                // which then sends onPostExecute into its retry path.
                response = envelope.getResponse();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // A plain Object's toString is not JSON, so a call that failed makes parsing throw
            // JSONException, which sends control to the retry branch.
            response = new Object();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (response != null) {
                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    String id_reg = jsonObj.getString("id");

                    // "1" in the "id" field means the registration was accepted; any other value
                    // counts as a rejection.
                    if (id_reg.equals("1")) {
                        SharedPreferences preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("Name", name_usuario);
                        // The saved "Id" is what comprobarUser reads on the next launch to skip
                        // this screen.
                        editor.putString("Id", id_usuario);

                        editor.putString("Correo", email_usuario);

                        // getString throws JSONException when "property" or "code" is absent,
                        // which counts as an unreadable reply and starts a retry.
                        if(jsonObj.getString("property").length() > 0){
                            editor.putString(id_usuario, jsonObj.getString("property"));
                            AccountStorage.DEFAULT_ACCOUNT_NUMBER = jsonObj.getString("property");
                            AccountStorage.SetAccount(MainActivity.this, jsonObj.getString("property"));
                        }

                        if(!jsonObj.getString("code").trim().isEmpty()){
                            editor.putString("code_user_machine", jsonObj.getString("code"));
                        }

                        // Without a "gdpr" field the consent is taken as given
                        Boolean isAlreadyAccepted = Boolean.TRUE;
                        if (jsonObj.has("gdpr")) {
                            isAlreadyAccepted = jsonObj.getString("gdpr").equals("1");
                        }

                        // Preferences are applied before PrincipalActivity starts, so the next
                        // screen reads the saved user.
                        editor.apply();

                        progressBar.dismiss();
                        Intent intent = new Intent(getApplicationContext(), PrincipalActivity.class);
                        intent.putExtra("accept_gdpr", isAlreadyAccepted);
                        startActivity(intent);
                    } else {
                        progressBar.dismiss();
                        Toast.makeText(MainActivity.this, "En estos momentos no podemos realizar el registro. Disculpe las molestias.", Toast.LENGTH_LONG).show();

                        SharedPreferences preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        String isFacebook = preferences.getString("isFacebook", "false");
                        String isGoogle = preferences.getString("isGoogle", "false");

                        if (isGoogle.equals("true")) {
                            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                                    new ResultCallback<com.google.android.gms.common.api.Status>() {
                                        @Override
                                        public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                        }
                                    });

                        } else if (isFacebook.equals("true")) {
                            LoginManager.getInstance().logOut();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Retries run while numIntentos is 0, 1 or 2, so at most three retries follow
                    // the first attempt. The counter is raised after execute, but the new task's
                    // onPostExecute always runs later on the UI thread.
                    if (numIntentos <= 2) {
                        new AsyncCallWSFacebook().execute();
                        numIntentos++;
                    } else {
                        // Once the retries are used up, the dialog is closed and the provider
                        // session is ended, with a failure message for either provider.
                        progressBar.dismiss();
                        SharedPreferences preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        String isFacebook = preferences.getString("isFacebook", "false");
                        String isGoogle = preferences.getString("isGoogle", "false");

                        if (isGoogle.equals("true")) {
                            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                                    new ResultCallback<com.google.android.gms.common.api.Status>() {
                                        @Override
                                        public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                            Toast.makeText(MainActivity.this, "No se ha podido hacer el login correctamente", Toast.LENGTH_LONG).show();

                                        }
                                    });

                        } else if (isFacebook.equals("true")) {
                            LoginManager.getInstance().logOut();
                            Toast.makeText(MainActivity.this, "No se ha podido hacer el login correctamente", Toast.LENGTH_LONG).show();

                        }
                    }
                }
            }
        }
    }

}
