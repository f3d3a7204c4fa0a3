/*
 * When Firebase refreshes the instance ID token, this fetches the new token and discards the
 * returned value.
 */
package com.quasalix.vencafesa;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PushNotificationDeviceService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Obtener el token de registro actualizado.
        FirebaseInstanceId.getInstance().getToken();
    }

}
