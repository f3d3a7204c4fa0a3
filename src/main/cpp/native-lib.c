/*
 * native-lib: stands in for the app's hidden string table.
 *
 * The app asks this library for every service string through getMessage(key). The real table
 * is the operator's and is not part of this project, so this library holds none of its strings
 * and decodes nothing:
 *  - the service address key and the namespace key answer with the settings
 *    VENCAFESA_SERVICE_URL and VENCAFESA_SERVICE_NAMESPACE (see README.md), which point at the
 *    service replacement in stubs/ on this machine;
 *  - every other key comes back unchanged, and the service replacement answers to those names.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define KEY_ADDRESS "A88BEA4B3702B00090EDE9F73B2C08B0"
#define KEY_NAMESPACE "2FAD55A7DAE2FDA9DBC71E3CE16CB3B1"

static jstring lookup(JNIEnv *env, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *setting = NULL;
    if (strcmp(k, KEY_ADDRESS) == 0) {
        setting = "VENCAFESA_SERVICE_URL";
    } else if (strcmp(k, KEY_NAMESPACE) == 0) {
        setting = "VENCAFESA_SERVICE_NAMESPACE";
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (setting == NULL) {
        return key;
    }
    const char *value = getenv(setting);
    return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

#define GET_MESSAGE(cls) \
    JNIEXPORT jstring JNICALL Java_com_quasalix_vencafesa_##cls##_getMessage( \
            JNIEnv *env, jobject self, jstring key) { \
        return lookup(env, key); \
    }

GET_MESSAGE(EditarPerfil)
GET_MESSAGE(Incidencia)
GET_MESSAGE(IncidenciaDetalle)
GET_MESSAGE(Incidencias)
GET_MESSAGE(ListaDispositivos)
GET_MESSAGE(LoginCorreo)
GET_MESSAGE(LostPassActivity)
GET_MESSAGE(MainActivity)
GET_MESSAGE(Noticias)
GET_MESSAGE(PasoCuatroDos)
GET_MESSAGE(PasoCuatroUno)
GET_MESSAGE(PasoDosNoQR)
GET_MESSAGE(Perfil)
GET_MESSAGE(PrincipalActivity)
GET_MESSAGE(RegistroCorreo)
GET_MESSAGE(SetSaldo)
GET_MESSAGE(UltimosMovimientos)
GET_MESSAGE(eliminar_1cuenta)
