/*
 * Lets the user pick a recharge amount on a seek bar, previews the resulting balance with any card
 * promotion applied, and pays through a bank page loaded into an embedded WebView. onCreate wires
 * the views and starts a SOAP promo lookup; onResume reloads the user id, balance and
 * remember-card switch from the "MyPrefs" preferences. showCredito enforces a per-day total of 50
 * before asking the server for a stored card identifier, and that answer feeds prepareWebView,
 * which posts a self-submitting form. Page loads ending in ok.php record the day's running total
 * and close the screen, while error.php counts failures. Every SOAP action, method, namespace,
 * endpoint and property name comes from the native getMessage by key.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Implements the switch listener itself, so onCheckedChanged receives the remember-card toggles
 * registered in loadData.
 */
public class SetSaldo extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    public SeekBar seekBar;
    public TextView txtCantidad;
    public String cantidadArecargar;
    public String id_usuario;
    public String saldo;
    public int numIntentos = 0;
    public Button btnRecargar;
    public Object response;
    public Object responseTarjeta;
    /**
     * Shared by AsyncCallPromo and AsyncCallRemoveCard, and each resets it in onPreExecute;
     * AsyncCallPromo's onPostExecute parses whatever it holds as JSON.
     */
    public Object response3;
    public LinearLayout viewCredito;
    public RelativeLayout tpvView;
    public WebView webView;
    private ProgressDialog progressDialog;
    private ProgressDialog progressBar;
    public String urlActual;
    /**
     * Target of the generated payment form, built once in onCreate.
     */
    public String urlBanco;
    public TextView tv_empresa_set_saldo_1, tv_empresa_set_saldo_2;
    /**
     * When checked, the form sends the user id prefixed with "." and AsyncCallWSTarjeta passes the
     * stored card identifier on to the form.
     */
    public Switch recordar;
    public Boolean isOk = true;
    public TextView txtSaldoActual;
    public TextView txtSaldoFuturo;
    public TextView txtPromo;

    /**
     * Multiplier on the chosen amount in the balance preview; 1 means no bonus, and managePromo
     * raises it only when a promotion applies.
     */
    private double value_apply = 1;

    private String token;
    /**
     * Counts error.php pages for this activity instance; the third one triggers card removal.
     */
    private int counter_failed = 0;

    static {
        // Runs at class initialisation, so the library is loaded before any getMessage call can
        // happen.
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in native-lib; each string used to build SOAP requests and urlBanco is looked up
     * here by key.
     */
    public native String getMessage(String parametro);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_saldo);

        seekBar = findViewById(R.id.seekBarCantidad);
        seekBar.setProgress(5);
        viewCredito = findViewById(R.id.viewCredito);
        txtCantidad = findViewById(R.id.txtCantidad);
        txtSaldoFuturo = findViewById(R.id.saldo_futuro);
        // setProgress above runs before the seek bar listener is attached, so the label for the
        // starting amount of 5 has to be set by hand.
        txtCantidad.setText(String.valueOf(5) + " €");
        recordar = findViewById(R.id.switch13);
        tv_empresa_set_saldo_2 = findViewById(R.id.tv_empresa_set_saldo_2);
        tv_empresa_set_saldo_1 = findViewById(R.id.tv_empresa_set_saldo_1);
        tv_empresa_set_saldo_1.setText(Variables.empresa_set_saldo_1);
        tv_empresa_set_saldo_2.setText(Variables.empresa_set_saldo_2);
        tpvView = findViewById(R.id.tpvView);
        webView = findViewById(R.id.webView);

        txtSaldoActual = findViewById(R.id.textView18);

        txtPromo = findViewById(R.id.text_promo);

        btnRecargar = findViewById(R.id.button5);

        urlBanco = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
        // Drops the last eight characters of the native string, which uses the same key as the
        // SOAP namespace, and appends Variables.url_tpv.
        urlBanco = urlBanco.substring(0, urlBanco.length() - 8) + Variables.url_tpv;

        ocultarViews();

        // The promo task's onPostExecute dismisses the progressDialog shown just below; it runs
        // later on the main thread, so the dialog already exists by then.
        AsyncCallPromo task = new AsyncCallPromo();
        task.execute();

        progressDialog = ProgressDialog.show(this, "Conectando",
                "Esperando respuesta...");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updated continuously as the user slides the thumb
                txtCantidad.setText(String.valueOf(progress) + " €");
                // saldo is loaded in onResume, which runs before any user sliding. Example:
                // progress 10, value_apply 1, saldo "3.50" gives 10 * 1 + 3.5 = 13.5, shown as "Tu
                // saldo será: 13.50 €".
                double future_balance = progress * value_apply +
                        Double.parseDouble(saldo);
                txtSaldoFuturo.setText(String.format(
                        "Tu saldo será: %.2f €", future_balance));
                // A zero amount disables the recharge button, so showCredito is never reached with
                // nothing to pay.
                if (progress == 0) {
                    btnRecargar.setEnabled(false);
                } else {
                    btnRecargar.setEnabled(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // called when the user first touches the SeekBar

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // called after the user finishes moving the SeekBar

            }
        });

        //obtenemos el token de Braintree
        SharedPreferences preferences = this.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);
        // Missing key yields an empty string rather than null.
        token = preferences.getString("token_braintree", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ocultarViews();
        // Reloaded on every resume so the balance and switch match what is stored, including
        // changes made while the screen was in the background.
        loadData();
        isOk = true;
    }

    private void loadData() {
        SharedPreferences preferences = this.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);
        // The fallback is the field's current value, so a missing key keeps the previous value
        // (null on the first load).
        id_usuario = preferences.getString("Id", id_usuario);
        saldo = preferences.getString("saldo", saldo);
        txtSaldoActual.setText(saldo + " €");
        recordar.setChecked(preferences.getBoolean("recordar", recordar.isChecked()));
        // On the first resume the listener is attached only after the stored value is restored, so
        // restoring it does not open the removal dialog.
        recordar.setOnCheckedChangeListener(this);
    }

    private void managePromo (String id, int property) {
        // Only a promo with id "1" and a non-zero percentage is shown; otherwise value_apply keeps
        // its current value, 1 unless set earlier.
        if (!id.equals("1") || property == 0) {
            txtPromo.setVisibility(View.GONE);
            txtSaldoFuturo.setVisibility(View.VISIBLE);
        } else {
            txtPromo.setVisibility(View.VISIBLE);
            txtSaldoFuturo.setVisibility(View.VISIBLE);
            txtPromo.setText("Promo +" + property + "% de recarga con tarjeta");
            // Computed in float before widening to double; property 5 gives about 1.05, so 10 on
            // the bar previews about 10.50 plus the balance.
            value_apply = 1 + ((float) property)/100;
        }

        int amount_add_saldo = seekBar.getProgress();
        SharedPreferences preferences = this.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);
        // Re-reads the stored balance because this runs from the promo task's onPostExecute and
        // must not depend on the field already holding a value.
        saldo = preferences.getString("saldo", saldo);
        double future_balance = amount_add_saldo * value_apply +
                Double.parseDouble(saldo);
        txtSaldoFuturo.setText(String.format("Tu saldo será: %.2f €", future_balance));
    }

    private void ocultarViews() {
        viewCredito.setVisibility(View.INVISIBLE);
    }

    public void goBack(View view){
        finish();
        overridePendingTransition(R.anim.stop_anim, R.anim.exit_up);
    }

    public void showCredito(View view){
        SharedPreferences preferences = this.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);
        // A missing key counts as "false", so users with no recorded cards always get the warning
        // and never reach payment.
        String tiene_tarjetas = preferences.getString("tiene_tarjetas", "false");

        if (tiene_tarjetas.equals("false")) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle("¡Atención!");

            // set dialog message
            alertDialogBuilder
                    .setMessage("Si no tienes soportes vinculados no podrás usar el saldo.")
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
        } else {
            // Stored as "<date>-<total>", where the date is year, zero-padded month and
            // zero-padded day, as written by paymentFinished.
            String cantidad_diaria = preferences.getString(
                    "cantidaddiaria", null);
            boolean superado = false;
            if (cantidad_diaria != null) {
                String[] parts = cantidad_diaria.split("-");
                // Fails with an exception if the stored value has no "-" part or a non-numeric
                // total.
                int intentadoGastar = Integer.parseInt(parts[1]);
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based; paymentFinished formats the date the same way, so
                // the keys still match each other.
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                if (parts[0].equals(String.format("%d%02d%02d", year, month, day))) {
                    // Example: stored total for today 30 and progress 25 gives 55 > 50, so the
                    // recharge is refused; progress 20 gives exactly 50 and is allowed.
                    if (intentadoGastar + seekBar.getProgress() > 50) {
                        superado = true;
                    } else {
                        superado = false;
                    }
                } else {
                    superado = false;
                }
            }
            if (!superado) {
                // Dismissed in onPageFinished, or hidden in prepareWebView when there is no
                // connection.
                progressBar = ProgressDialog.show(this, "TPV", "Loading...");

                AsyncCallWSTarjeta task = new AsyncCallWSTarjeta();
                task.execute();
            } else {
                Toast.makeText(this, "Por seguridad no se permiten recargas superiores a 50€. Vuelva a intentarlo en 24 horas, disculpe las molestias", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void hideCredito(View view){
        viewCredito.setVisibility(View.INVISIBLE);
        // Hides the panel and then closes the activity with the exit animation.
        goBack(null);
    }

    private void paymentFinished() {
        SharedPreferences preferences = this.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);
        String cantidad_diaria = preferences.getString(
                "cantidaddiaria", null);
        int intentadoGastar = 0;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        if (cantidad_diaria != null) {
            String[] parts = cantidad_diaria.split("-");

            // An entry from another day is discarded, so the running total restarts at the amount
            // just paid.
            if (parts[0].equals(String.format("%d%02d%02d", year, month, day))) {
                intentadoGastar = Integer.parseInt(parts[1]);
            } else {
                intentadoGastar = 0;
            }
        }
        int TotalGastar = intentadoGastar + seekBar.getProgress();

        SharedPreferences.Editor editor = preferences.edit();
        // Example: stored today-30 and progress 15 writes the same date with total 45, which
        // showCredito then checks against 50.
        editor.putString("cantidaddiaria", String.format("%d%02d%02d", year, month, day) + "-"+TotalGastar);
        editor.apply();

        Toast.makeText(this, "Saldo recargado, actualiza para ver", Toast.LENGTH_LONG).show();
        // Closes the screen; the caller sees the new balance only after refreshing, as the toast
        // says.
        finish();
    }

    public void cerrarWeb(View view) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("¡Atención!");

        // set dialog message
        alertDialogBuilder
                .setMessage("El proceso de pago no ha finalizado.")
                .setPositiveButton("Si, cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only hides the payment panel; the WebView keeps its current page until
                        // prepareWebView loads a new form.
                        tpvView.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create()
                .show();
    }

    private void prepareWebView (String agregar_tarjeta) {
        // JavaScript is required because the generated form submits itself from an inline script.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }

            public void onPageFinished (WebView view, String url) {
                // The first finished page after the form post closes the loading dialog opened in
                // showCredito.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
                urlActual = url;

                // The result is detected only by substring in the final URL: ok.php records the
                // payment and closes the activity.
                if (url.contains("ok.php")) {
                    tpvView.setVisibility(View.GONE);
                    paymentFinished();
                } else if (url.contains("error.php")) {
                    progressBar.dismiss();
                    tpvView.setVisibility(View.GONE);
                    counter_failed++;
                    // Fires only on exactly the third failure in this activity instance; later
                    // failures do not repeat the removal.
                    if (counter_failed == 3) {
                        AsyncCallRemoveCard task = new AsyncCallRemoveCard();
                        task.execute();
                    }
                    Toast.makeText(SetSaldo.this, "Proceso cancelado", Toast.LENGTH_LONG).show();
                }
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        // Sent as an integer hundredfold of the chosen amount, e.g. 5 on the bar sends 500.
        int cantidadNum = seekBar.getProgress() * 100;
        String Id = id_usuario;

        if (recordar.isChecked()) {
            // The "." prefix on the user id is what the form uses to mark a remember-card request.
            Id = "." + id_usuario;
        } else {
            Id = id_usuario;
        }
        String Empresa = String.valueOf(Variables.empresa);
        String campoTarjeta = "";
        // The identifier field is added only when AsyncCallWSTarjeta passed a real identifier
        // instead of the "false" marker.
        if (!agregar_tarjeta.equals("false")) {
            campoTarjeta = "<input type=\"hidden\" name=\"identifer\" value=\""+ TextUtils.htmlEncode(agregar_tarjeta) + "\" />";
        }
        // Each value is HTML-encoded, so quotes or angle brackets in it stay inside its value
        // attribute.
        String formulario = "<html><body><form id=\"form\" action=\""+urlBanco+"\" method=\"post\">" +
                "<input type=\"hidden\" name=\"cantidad\" value=\""+cantidadNum+"\" />" +
                "<input type=\"hidden\" name=\"id_usuario\" value=\""+TextUtils.htmlEncode(Id)+"\" />" +
                campoTarjeta +
                "<input type=\"hidden\" name=\"empresa\" value=\""+TextUtils.htmlEncode(Empresa)+"\" />"+
                "<script>document.getElementById('form').submit();</script></form></body></html>";
        ConnectivityManager cm = (ConnectivityManager) SetSaldo.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm!=null){
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            // The panel is shown and the form loaded only with an active or connecting network;
            // otherwise the loading dialog is hidden and a toast explains why.
            if (isConnected) {
                tpvView.setVisibility(View.VISIBLE);
                webView.loadData(formulario, "text/html; charset=utf-8", "UTF-8");
            } else {
                progressBar.hide();
                Toast.makeText(this, "No tienes conexión a internet", Toast.LENGTH_LONG).show();
            }
        }else{
            // Without a ConnectivityManager the dialog is hidden and no message is shown.
            progressBar.hide();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking asks for confirmation: "Sí" removes the stored card on the server, "No"
        // re-checks the switch, which calls this method again with true and stores it.
        if (!isChecked) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetSaldo.this)
                    .setMessage("Estás seguro de eliminar el recordatorio de la tarjeta?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AsyncCallRemoveCard removecard = new AsyncCallRemoveCard();
                            removecard.execute();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            recordar.setChecked(true);
                        }
                    });
            alertDialog.show();
        } else {
            SharedPreferences preferences = this.getSharedPreferences(
                    "MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Only a checked state is saved here; an unchecked state is saved by
            // AsyncCallRemoveCard's onPostExecute.
            editor.putBoolean("recordar", recordar.isChecked());
            editor.apply();
        }
    }

    private class AsyncCallRemoveCard extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("5D68DC9B2AFA744C8782B1F23623F0E5");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);


                String ID = getMessage("077F3DBFEE7D38F4755740CC84D92508");
                Request.addProperty(ID, id_usuario);

                ID = getMessage("6A83D376CA98CB59614FD72551287EF8");
                // This property is sent with a null value.
                Request.addProperty(ID, null);


                ID = getMessage("C0FE11CCA23AC2CFBF2C49F115485970");
                Request.addProperty(ID, Integer.valueOf(Variables.empresa));

                SoapSerializationEnvelope soapEnvelope =
                        new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(Request);

                HttpTransportSE transport = new HttpTransportSE(URL);
                transport.call(SOAP_ACTION, soapEnvelope);

                response3 = soapEnvelope.getResponse();

            } catch (Exception e) {
                // Toasts and view changes must run on the UI thread; re-checking the switch fires
                // onCheckedChanged, which stores true again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                SetSaldo.this,
                                "Ha ocurrido un error al eliminar la tarjeta", Toast.LENGTH_LONG).show();
                        recordar.setChecked(true);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Placeholder so the field is never null before the request finishes.
            response3 = new Object();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismisses the progressDialog opened in onCreate if still showing.
            progressDialog.dismiss();
            try {
                SharedPreferences preferences = getSharedPreferences(
                        "MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Saves the switch state as it is after the call, so a failed removal (switch
                // re-checked) keeps true stored.
                editor.putBoolean("recordar", recordar.isChecked());
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class AsyncCallPromo extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("C7A2B23FDB3DE68A6A806E3D8559EB59");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                String ID = getMessage("C0FE11CCA23AC2CFBF2C49F115485970");
                Request.addProperty(ID, Integer.valueOf(Variables.empresa));

                SoapSerializationEnvelope soapEnvelope =
                        new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(Request);

                HttpTransportSE transport = new HttpTransportSE(URL);
                transport.call(SOAP_ACTION, soapEnvelope);

                // On any exception the field keeps the placeholder from onPreExecute, and parsing
                // it in onPostExecute fails and is only logged.
                response3 = soapEnvelope.getResponse();

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            response3 = new Object();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            try {
                // Expects a JSON object with "id" and "property"; on any parse failure managePromo
                // is skipped, leaving value_apply at 1 and the promo label as laid out.
                JSONObject promo = new JSONObject(response3.toString());
                String promo_id = promo.getString("id");
                int property = promo.getInt("property");
               managePromo(promo_id, property);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class AsyncCallWSTarjeta extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("E784A2EE46B0E08451CEF1C075D1146E");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                String ID = getMessage("077F3DBFEE7D38F4755740CC84D92508");
                Request.addProperty(ID, id_usuario.toString());

                ID = getMessage("C0FE11CCA23AC2CFBF2C49F115485970");
                Request.addProperty(ID, Integer.valueOf(Variables.empresa));

                SoapSerializationEnvelope soapEnvelope =
                        new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(Request);

                HttpTransportSE transport = new HttpTransportSE(URL);
                transport.call(SOAP_ACTION, soapEnvelope);

                responseTarjeta = soapEnvelope.getResponse();

            } catch (Exception e) {
                // Null makes the toString call in onPostExecute throw, which sends the flow to the
                // catch branch and a form without a card.
                responseTarjeta = null;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            responseTarjeta = new Object();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The answer "-1", a blank answer, or an unchecked switch all lead to a form
                // without a card identifier; only a non-blank answer with the switch checked is
                // passed on.
                if (!responseTarjeta.toString().equals("-1")) {
                    if (responseTarjeta.toString().trim().length() != 0) {
                        if (recordar.isChecked()) {
                            prepareWebView(responseTarjeta.toString());
                        } else {
                            prepareWebView("false");
                        }
                    } else {
                        prepareWebView("false");
                    }
                } else {
                    prepareWebView("false");
                }
            } catch (Exception e) {
                prepareWebView("false");
            }
        }
    }

    private class AsyncCallDoTransaction extends  AsyncTask<Void, Void, String> {
        private String nonce;

        /**
         * Declared here, so it shadows the activity's response field and holds only this task's
         * result.
         */
        Object response = null;

        public AsyncCallDoTransaction (String nonce) {
            this.nonce = nonce;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("161DCE23C0D5575D3B14D5C4C9361EA5");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String ID = "";
            // Example: 10 on the bar gives 10 * 1.03 + 0.35, about 10.65, sent as its
            // Double.toString text.
            double cantidad = (seekBar.getProgress() * 1.03) + 0.35;

            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);


                ID = getMessage("CF0BE001434DEA4E867FAEDE3311753D");
                Request.addProperty(ID, Double.toString(cantidad));

                ID = getMessage("077F3DBFEE7D38F4755740CC84D92508");
                Request.addProperty(ID, id_usuario);


                ID = getMessage("F2B03C0E03EF4A390F60E228E9DA3785");
                Request.addProperty(ID, nonce);

                ID = getMessage("C0FE11CCA23AC2CFBF2C49F115485970");
                Request.addProperty(ID, Integer.valueOf(Variables.empresa));

                SoapSerializationEnvelope soapEnvelope =
                        new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(Request);

                HttpTransportSE transport = new HttpTransportSE(URL);
                transport.call(SOAP_ACTION, soapEnvelope);

                response = soapEnvelope.getResponse();

            } catch (Exception e) {
            }
            // The result stays in the response field rather than the return value, so
            // onPostExecute always receives null.
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Only a server answer of "0" counts as success; anything else, or a failed call,
            // closes the dialog without recording the payment.
            if (response != null) {
                if (response.toString().equals("0")) {
                    paymentFinished();
                }
            }
        }
    }
}
