/*
 * Tests CardService as a reader sees it: each read builds a fresh service, sends the command
 * through its bound Messenger as the NFC host does, and waits for the reply. Before any login a
 * SELECT gets UNKNOWN_CMD_SW. After login it gets the stored tag followed by SELECT_OK_SW, while
 * other commands still get UNKNOWN_CMD_SW.
 */
package com.quasalix.vencafesa;

import static org.junit.Assert.assertArrayEquals;

import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CardServiceTest {
    /**
     * SELECT by name as CardService builds it: CLA 00, INS A4, P1 04, P2 00, length 7, then the
     * seven AID bytes.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
            (byte) 0xF0, 0x56, 0x45, 0x4E, 0x43, 0x41, 0x46};
    private byte[] answer;

    @Before
    public void service() throws Exception {
        App.startService();
        // Reset so that each test starts from the value that TaskHCE treats as no known tag.
        AccountStorage.DEFAULT_ACCOUNT_NUMBER = "00000000";
    }

    /** Plays the phone's NFC host: hands the card service a reader's command and waits for its answer. */
    private byte[] read(byte[] command) throws RemoteException {
        CardService card = Robolectric.buildService(CardService.class).create().get();
        answer = null;
        Message message = Message.obtain(null, 0);
        Bundle data = new Bundle();
        data.putByteArray("data", command);
        message.setData(data);
        // As across processes, the answer is read as it is sent rather than queued on a handler
        message.replyTo = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message reply) {
                answer = reply.getData().getByteArray("data");
            }
        });
        new Messenger(card.onBind(null)).send(message);
        App.waitFor("the card's answer", () -> answer != null);
        return answer;
    }

    @Test
    public void aReaderGetsThisPhonesTagOnceTheAccountHasOne() throws Exception {
        assertArrayEquals(CardService.UNKNOWN_CMD_SW, read(SELECT));

        App.loginDemo();
        // After login, the tag sits in the preferences under 1001, the key of the account in
        // OperatorService.accounts.
        String tag = App.prefs().getString("1001", null);
        assertArrayEquals(CardService.ConcatArrays(tag.getBytes(StandardCharsets.UTF_8), CardService.SELECT_OK_SW), read(SELECT));
        assertArrayEquals(CardService.UNKNOWN_CMD_SW, read(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00}));
    }
}
