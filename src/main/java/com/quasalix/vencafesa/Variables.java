/*
 * Holds app-wide settings as public static fields, fixed Spanish legal and consent texts, and a
 * network connectivity check. The company code, name and active flag start with built-in values.
 * The QR reader overwrites them in memory after a valid scan, so later readers in the same
 * process, such as the account deletion request, see the scanned company. Nothing here is
 * persisted; the QR reader writes the same values to shared preferences itself. isConnected takes
 * no arguments and reaches the system connectivity service through the Facebook SDK's application
 * context.
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.facebook.FacebookSdk;

/**
 * Every member is static, so all screens share one copy of each value for the life of the process,
 * and a new process starts again from the initial values below.
 */
public class Variables {


    /**
     * Company code sent as an integer property in the account deletion SOAP request; the QR reader
     * replaces it with the first ';'-separated field of a decoded code.
     */
    public static int empresa = 51;
    /**
     * Company display name; the QR reader replaces it with the second field of a decoded code.
     */
    public static String nombre_empresa = "NORTEMAQ";
    /**
     * The QR reader sets this to true on every accepted scan and never to false.
     */
    public static boolean activo = true;




    /**
     * Legal notice in Spanish, joined from literals into a single constant at compile time.
     * Paragraphs are separated by "\n\n", and many segments begin with a space, which ends up at
     * the start of the following line. Its last sentence repeats the refund notice in
     * empresa_set_saldo_1, so a wording change belongs in both places.
     */
    public static String aviso_legal =
            "El presente aviso legal regula el uso de la app NORTEMAQ (en adelante, LA APP), de la que es titular NORTEMAQ, S.L. (en adelante, NORTEMAQ). " +
            "La navegación por la app de NORTEMAQ atribuye la condición de usuario del mismo e implica la aceptación plena y sin reservas de todas y cada una de " +
            "las disposiciones incluidas en este Aviso Legal, que pueden sufrir modificaciones. El usuario se obliga a hacer un uso correcto de la app de conformidad " +
            "con las leyes, la buena fe, el orden público, los usos del tráfico y el presente Aviso Legal. El usuario responderá frente a NORTEMAQ o frente a " +
            "terceros, de cualesquiera daños y perjuicios que pudieran causarse como consecuencia del incumplimiento de dicha obligación.\n\n" +

            " NORTEMAQ informa que los datos personales que el usuario introduzca al realizar el pago con la tarjeta bancaria, quedarán almacenados en los sistemas" +
            " de REDSÝS, sin que NORTEMAQ tenga acceso a ellos en ningún momento.\n\n" +

            " NORTEMAQ, en cumplimiento de la Ley 34/2002, de 11 de julio, de servicios de la sociedad de la información y de comercio electrónico, le informa de que:\n\n" +

            " Su denominación social es: NORTEMAQ S.L.\n" +
            " Su CIF es: B00000000\n" +
            " Su domicilio social está en: C/Ejemplo 1; Pol. Ind. Ejemplo; 00000 – Ciudad Ejemplo (Provincia Ejemplo)\n\n" +

            " Para comunicarse con nosotros, ponemos a su disposición diferentes medios de contacto que detallamos a continuación:\n" +
            " Teléfono: 900000000\n" +
            " Email: info@nortemaq.example\n\n" +

            " No se admiten devoluciones a través de la aplicación, para cualquier duda o consulta 90 000 00 00 Todas las notificaciones y comunicaciones entre los usuarios y NORTEMAQ se considerarán eficaces, a todos los efectos, cuando se realicen a través de correo postal o cualquier otro medio de los detallados anteriormente.";

    /**
     * Data-protection policy in Spanish, also one concatenated constant. Headings are plain lines
     * followed by blank lines, and list items start with a bullet character. All layout is carried
     * by newline characters, with no markup.
     */
    public static String politica_protecion_datos_gdrp =
            "Mediante la presente política de protección de datos, NORTEMAQ S.L.. informa a los usuarios de su web y de sus aplicaciones de la forma en que se van a gestionar" +
            " los datos de sus usuarios, con el fin de que decidan, libre y voluntariamente, si desean facilitar la información solicitada. \n\n" +

            "Se respetan y protegen los datos personales de los usuarios. Como tal debe saber que sus derechos están garantizados. \n\n" +

            "Desde NORTEMAQ S.L. le garantizamos el cumplimiento de los siguientes principios con el objetivo de garantizar su privacidad:\n\n" +

            " • Nunca solicitamos información personal a menos que realmente sea necesaria para prestar los servicios que el cliente nos requiera.\n\n" +

            " • Nunca compartimos información personal de nuestros usuarios con nadie, excepto para cumplir con la ley o en caso que contemos con la autorización expresa del usuario.\n\n" +

            " • Nunca utilizaremos sus datos personales con una finalidad diferente a la expresada en esta política de privacidad.\n " +
            "\nEs preciso advertir que esta Política de Privacidad puede modificarse con el fin de adaptarse a nuevas exigencias normativas, por lo que se aconseja a los usuarios que la visiten periódicamente." +
            " NORTEMAQ S.L. se ha adecuado a las exigencias del Reglamento (UE) 2016/679 del Parlamento Europeo y del Consejo de 27 de abril de 2016 relativo a la protección de las " +
            "personas físicas (RGPD), así como de la Ley 34/2002, de 11 de julio, de Servicios de la Sociedad de la Información y Comercio Electrónico (LSSICE o LSSI). \n\n\n" +


            "Responsable del tratamiento de sus datos personales\n\n" +

            "• Identidad del Responsable: NORTEMAQ S.L.\n " +
            "• CIF: B00000000\n " +
            "• Dirección: C/Ejemplo 1; Pol. Ind. Ejemplo \n " +
            "• Correo electrónico: : info@nortemaq.example\n\n " +

            "Para el tratamiento de datos de nuestros usuarios, implementamos todas las medidas técnicas y organizativas de seguridad establecidas en la legislación vigente.\n\n" +

            "Principios que aplicaremos a su información personal\n\n" +
            "En el tratamiento de sus datos personales, aplicaremos los siguientes principios que se ajustan a las exigencias del nuevo RGPD: \n\n" +

            " • Licitud, lealtad y transparencia: Siempre vamos a requerir su consentimiento para el tratamiento de sus datos personales para uno o varios fines específicos de" +
            " los cuales le informaremos previamente con absoluta transparencia.\n\n " +

            "• Minimización de datos: Solo vamos a solicitar datos estrictamente necesarios en relación con los fines para los que los requerimos.\n\n " +

            "• Limitación del plazo de conservación: los datos serán mantenidos durante no más tiempo del necesario para los fines del tratamiento.\n\n " +

            "• Integridad y confidencialidad: Sus datos serán tratados de tal manera que se garantice una seguridad adecuada de los datos personales y se garantice confidencialidad." +
            " NORTEMAQ S.L. tomará las precauciones necesarias para evitar el acceso no autorizado o uso indebido de los datos de nuestros usuarios por parte de terceros.\n\n\n" +

            "¿Cómo hemos obtenido sus datos?\n\n" +
            "Han sido facilitados por parte del usuario con la finalidad de que se le preste el servicio.\n\n" +

            "¿Cuáles son sus derechos cuando nos facilita sus datos?\n\n\n" +

            "Las personas interesadas tienen derecho a:\n\n " +

            "• Solicitar el acceso a los datos personales recogidos\n\n " +

            "• Solicitar la rectificación o supresión de sus datos\n\n " +

            "• Solicitar la limitación de su tratamiento\n\n " +

            "• Oponerse al tratamiento\n\n " +

            "• Solicitar la portabilidad de los datos\n\n " +

            "Los interesados podrán acceder a sus datos personales, así como solicitar la rectificación de los datos inexactos o, en su caso, solicitar su supresión cuando, entre otros motivos," +
            " los datos ya no sean necesarios para los fines que fueron recogidos.\n " +

            "\nEn determinadas circunstancias, los interesados podrán solicitar la limitación del tratamiento de sus datos, en cuyo caso únicamente se conservarán para el ejercicio o la defensa" +
            " de reclamaciones. En determinadas circunstancias y por motivos relacionados con su situación particular, los interesados podrán oponerse al tratamiento de sus datos. NORTEMAQ S.L." +
            " dejará de tratar los datos, salvo por motivos legítimos, o el ejercicio o la defensa de posibles reclamaciones. Cómo interesado, tiene derecho a que se efectúa la portabilidad de los datos," +
            " es decir, a recibir los datos personales que nos haya facilitado y a transmitirlos a otro responsable del tratamiento cuando:\n\n " +

            "• El tratamiento esté basado en el consentimiento\n\n " +
            "• Los datos hayan sido facilitados por la persona interesada.\n\n " +
            "• El tratamiento se efectúe por medios automatizados.\n\n " +

            "Al ejercer su derecho a la portabilidad de los datos, tendrá derecho a que los datos personales se transmitan directamente de responsable a responsable cuando sea técnicamente posible. " +
            "Los interesados también tendrán derecho a la tutela judicial efectiva y podrán presentar una reclamación ante la autoridad de control, en este caso, la Agencia Española de Protección de Datos," +
            " si consideran que el tratamiento de datos personales que le conciernen infringe el Reglamento.\n\n\n" +

            "¿Con qué finalidad tratamos sus datos personales?\n\n" +
            "Gestión administrativa, fiscal, comercial y contable.\n\n" +

            "Legitimación para el tratamiento de tus datos" +

            "\n\nNORTEMAQ S.L. está legitimado al tratamiento de sus datos personales, en base al consentimiento del interesado, " +
            "tal y como se dispone en el artículo 6.1.a del citado RGPD.\n\n" +

            "Plazo de conservación de tus datos\n\n" +
            "Los datos personales proporcionados se conservarán mientras se mantenga una relación comercial y, en su caso, durante los años necesarios para cumplir con las " +
            "obligaciones legales o hasta que el interesado solicite la supresión de sus datos.\n\n" +

            "Medidas de seguridad" +
            "\n\nNORTEMAQ S.L. se compromete en el uso y tratamiento de los datos personales de los usuarios, respetando su confidencialidad, a utilizarlos de acuerdo con la finalidad del mismo, así como a dar " +
            "cumplimiento a su obligación de guardarlos y adaptar todas las medidas para evitar la alteración, pérdida, tratamiento o acceso no autorizado, de conformidad con lo establecido en la normativa " +
            "vigente de protección de datos. Cuando se presente algún incidente de seguridad, al darse cuenta NORTEMAQ S.L., deberá notificarlo al usuario sin demoras indebidas y deberá proporcionarle la información oportuna" +
            " relacionada con el incidente de seguridad cuando se conozca.\n\n\n" +

            "Exactitud de los datos\n\n\n" +
            "El usuario es el único responsable de la veracidad de los datos que remita a NORTEMAQ S.L. exonerándole de cualquier responsabilidad al respecto. " +
            "Los usuarios garantizan y responden, en cualquier caso, de la exactitud, vigencia y autenticidad de los datos personales facilitados, y se comprometen a mantenerlos debidamente actualizados." +
            " El usuario acepta proporcionar información completa y correcta en el formulario de contacto o suscripción.\n\n" +

            "Aceptación y consentimiento" +
            "\n\nEl usuario declara haber sido informado de las condiciones sobre protección de datos de carácter personal, aceptando y consintiendo el tratamiento de los mismos por parte de NORTEMAQ S.L. en la forma y para" +
            " las finalidades indicadas en esta política de privacidad.\n\n" +

            "Revocabilidad\n\n" +
            "El consentimiento prestado, tanto para el tratamiento como para la cesión de los datos de los interesados, es revocable en cualquier momento comunicándolo a NORTEMAQ S.L. en los términos establecidos en esta Política" +
            " de Privacidad para el ejercicio de sus derechos.";



    /**
     * Consent reminder that ends with a colon, so it reads as a lead-in to whatever text or link
     * is placed after it.
     */
    public static String registro_correo =
            "En NORTEMAQ damos mucha importancia a la privacidad de su información y queremos recordarle que nos consta su consentimiento para tratar" +
            " datos personales pero, para adaptarnos a la nueva normativa y para que podamos tratarlos de acuerdo con las finalidades que se expresan en el siguiente" +
            " enlace, necesitamos que acepte nuestra:";

    /**
     * Same refund and contact sentence that closes aviso_legal, kept here as a standalone line
     * with a final period.
     */
    public static String empresa_set_saldo_1 = "No se admiten devoluciones a través de la aplicación, para cualquier duda o consulta 90 000 00 00.";
    /**
     * Single-line company identification: name, address and tax code.
     */
    public static String empresa_set_saldo_2 = "Nortemaq S.L. C/Ejemplo 1; Pol. Ind. Ejemplo, 00000, Ciudad Ejemplo, Provincia Ejemplo, B00000000";


    /**
     * Declared without an initializer, so it is null until some code assigns it.
     */
    public static String url_tpv;


    /**
     * Reports whether the device currently has a usable default network, with one rule for API 23
     * and later and another for older releases.
     */
    public static boolean isConnected() {
        // The context comes from the Facebook SDK rather than from a caller, which lets any class
        // call this without passing a Context.
        Context context = FacebookSdk.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts as true, and each branch below can only clear it, so reaching the end without a
        // failed check means connected.
        boolean isConnected = true;
        // getActiveNetwork and getNetworkCapabilities exist only from API 23 (M), so older devices
        // fall back to the NetworkInfo calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = connectivityManager.getActiveNetwork();
            // No default network at all means offline, without asking for capabilities.
            if (nw == null) return false;
            NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
            // Any non-null capabilities object counts as connected; the transports and
            // capabilities it lists are not inspected.
            isConnected = actNw != null;
        } else {
            // Both "connected" and "connecting" count as online. The null test comes first, so the
            // second getActiveNetworkInfo call is only made once a network info object has been
            // returned.
            if (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
                isConnected = false;
            }
        }
        return isConnected;
    }
}
