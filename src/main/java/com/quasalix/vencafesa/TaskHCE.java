/*
 * Answers a card reader from a background thread, using the account stored by AccountStorage and
 * the CardService passed in the constructor.
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.os.AsyncTask;

public class TaskHCE extends AsyncTask<Void, Void, Void> {

    final Context context;
    final CardService cardService;

    public TaskHCE(CardService cardService, Context context) {
        this.cardService = cardService;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String id = AccountStorage.GetAccount(context);
        // An account of "00000000" gets only CardService.UNKNOWN_CMD_SW; any other account is sent
        // as its string bytes followed by CardService.SELECT_OK_SW.
        if (id.equals("00000000")) {
            cardService.sendResponseApdu(CardService.UNKNOWN_CMD_SW);
        } else {
            // getBytes uses the platform default charset, UTF-8 on Android.
            byte[] idBytes = id.getBytes();

            cardService.sendResponseApdu(CardService.ConcatArrays(idBytes, new byte[][]{CardService.SELECT_OK_SW}));
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
