package com.quasalix.vencafesa;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.Arrays;

/**
 * The phone as a card for a machine's NFC reader. A SELECT of the app's AID (res/xml/aid_list.xml)
 * is answered by TaskHCE with the account tag; any other command gets UNKNOWN_CMD_SW.
 */
public class CardService extends HostApduService {
    private static final String AID = "F056454E434146";
    private static final byte[] SELECT_APDU = BuildSelectApdu(AID);
    public static final byte[] SELECT_OK_SW = {(byte) 0x90, (byte) 0x00};
    public static final byte[] UNKNOWN_CMD_SW = {(byte) 0x00, (byte) 0x00};

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        if (Arrays.equals(SELECT_APDU, commandApdu)) {
            // TaskHCE answers through sendResponseApdu once it has read the tag
            new TaskHCE(this, this).execute();
            return null;
        }
        return UNKNOWN_CMD_SW;
    }

    @Override
    public void onDeactivated(int reason) {
    }

    /**
     * SELECT by name: CLA INS P1 P2, then the AID's length and the AID.
     */
    private static byte[] BuildSelectApdu(String aid) {
        byte[] apdu = new byte[5 + aid.length() / 2];
        apdu[1] = (byte) 0xA4;
        apdu[2] = (byte) 0x04;
        apdu[4] = (byte) (aid.length() / 2);
        for (int i = 0; i < aid.length() / 2; i++) {
            apdu[5 + i] = (byte) Integer.parseInt(aid.substring(2 * i, 2 * i + 2), 16);
        }
        return apdu;
    }

    public static byte[] ConcatArrays(byte[] first, byte[]... rest) {
        int length = first.length;
        for (byte[] array : rest) {
            length += array.length;
        }
        byte[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
