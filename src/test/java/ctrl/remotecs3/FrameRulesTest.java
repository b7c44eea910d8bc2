/*
 * Drives UdpSender and CanListenerService directly, without an activity, against a local Station
 * on 127.0.0.1. It also checks the rules for which frames are built, sent or ignored, and how
 * answers update the loco and article tables. The setup sets MainActivity's static address and
 * busy flag and fills its tables with one loco, a traction and five articles. Tests that need the
 * station's answers call listen first, which binds the service and collects its replies in
 * messages. The sender's frames are read from station.received.
 */
package ctrl.remotecs3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import station.Station;

import static org.junit.Assert.*;

/** The frame rules of UdpSender and CanListenerService, against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    Station station;
    UdpSender sender = new UdpSender();
    CanListenerService service;
    List<Message> messages = new ArrayList<Message>();

    @Before
    public void startStation() throws Exception {
        station = Launch.station();
        MainActivity.cs2Address = "127.0.0.1";
        MainActivity.cs2Busy = false;
        // The traction T names 0x4007, which is not loaded as a loco; articles 1, 3, 9, 10 and 11
        // cover a DCC turnout, a three-way turnout and three signal types.
        MainActivity.fillItems(new String[] {
                "lokomotive\n .uid=0x4006\n .name=BR 86\n .funktionen\n ..nr=1\n ..typ=7\nlokomotive\n .uid=0x4f00\n .name=T\n .traktion\n ..lok=0x4006\n ..lok=0x4007\n",
                "artikel\n .id=1\n .typ=linksweiche\n .dectyp=dcc\nartikel\n .id=3\n .typ=dreiwegweiche\nartikel\n .id=9\n .typ=formsignal_HP012\nartikel\n .id=10\n .typ=std_gruen\nartikel\n .id=11\n .typ=lichtsignal_HP012_SH01\n", "", "", ""});
    }

    @After
    public void stopStation() {
        if (service != null) service.stopListening();
        station.stop();
    }

    List<byte[]> framesAtStation(int count) throws InterruptedException {
        // Polls for up to 50 times 20 ms until count frames have arrived, then waits 100 ms more
        // so that surplus frames would show up too; it returns the station's live list.
        for (int i = 0; i < 50 && station.received.size() < count; i++) Thread.sleep(20);
        Thread.sleep(100);
        return station.received;
    }

    @Test
    public void driveFramesCarryTheirParametersOnly() throws Exception {
        DccPacket loco = MainActivity.locoByName.get("BR 86");
        sender.sendDriveCommand(loco, (byte) 8, (byte) 1, (byte) 2);
        framesAtStation(1);
        sender.sendDriveCommand(loco, (byte) 0, (byte) 3, (byte) -1);
        framesAtStation(2);
        sender.sendDriveCommand(loco, (byte) 10, (byte) -1, (byte) -1);
        List<byte[]> frames = framesAtStation(3);
        assertEquals(3, frames.size());
        // The uid 0x4006 sits in bytes 5 to 8 and the given parameters follow from byte 9; a
        // parameter of -1 is left out, and byte 4 is 4 plus the number sent: 6, then 5, then 4.
        assertArrayEquals(new byte[] {0, 8, 23, 30, 6, 0, 0, 0x40, 6, 1, 2, 0, 0}, frames.get(0));
        assertArrayEquals(new byte[] {0, 0, 23, 30, 5, 0, 0, 0x40, 6, 3, 0, 0, 0}, frames.get(1));
        assertEquals(4, frames.get(2)[4]);
        assertEquals(0, frames.get(2)[9]);
    }

    @Test
    public void aTractionDirectionGoesToEachLoco() throws Exception {
        DccPacket traction = MainActivity.locoByName.get("T");
        assertTrue(sender.sendDriveCommand(traction, (byte) 10, (byte) 1, (byte) -1));
        List<byte[]> frames = framesAtStation(2);
        assertEquals(2, frames.size());
        // each frame goes out on its own thread, in any order
        assertEquals(13, frames.get(0)[8] + frames.get(1)[8]);
        assertNotEquals(frames.get(0)[8], frames.get(1)[8]);
    }

    @Test
    public void functionsBeyondTheLocosAreNotSent() throws Exception {
        // BR 86 lists only function 1, so a frame for function 2 is refused and false is returned.
        assertFalse(sender.sendDriveCommand(MainActivity.locoByName.get("BR 86"), (byte) 12, (byte) 2, (byte) 1));
        // a loco that was not loaded sends nothing at all
        assertFalse(sender.sendDriveCommand(new DccPacket(new byte[] {0x40, 6}, "", ""), (byte) 8, (byte) 0, (byte) 0));
        // No frame may arrive, so this waits out the full second.
        assertTrue(framesAtStation(1).isEmpty());
    }

    @Test
    public void aDelayedOffRepeatsItsOwnFrameOnClosedSockets() throws Exception {
        // Counts this process's open file descriptors on Linux, to see afterwards that the delayed
        // send left no sockets open.
        int openFiles = new java.io.File("/proc/self/fd").list().length;
        sender.sendDelayedFunction(CacheUtils.intToBytes(0x3000), (byte) 1, (byte) 1, 200);
        // speed frames go out before the turnout's off
        for (int i = 0; i < 30; i++) sender.sendDriveCommand(MainActivity.locoByName.get("BR 86"), (byte) 8, (byte) 0, (byte) i);
        Launch.run(400);
        List<byte[]> offs = new ArrayList<byte[]>();
        // Exactly one off frame for command 0x16 must reach the station, with address 0x3000 and
        // its own position 1 in byte 9, among the 30 speed frames sent after it.
        for (byte[] frame : framesAtStation(32)) if (frame[1] == 0x16 && frame[10] == 0) offs.add(frame);
        assertEquals(1, offs.size());
        assertEquals(0x3000, Station.toInt(offs.get(0), 5, 4));
        assertEquals(1, offs.get(0)[9]);
        assertTrue(new java.io.File("/proc/self/fd").list().length < openFiles + 10);
    }

    void listen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cs2_ip", "127.0.0.1").commit();
        service = Robolectric.buildService(CanListenerService.class).create().get();
        Messenger toService = new Messenger(service.onBind(null));
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is kept because the Message passed to handleMessage may be recycled
                // once the handler returns.
                Message copy = Message.obtain(msg);
                messages.add(copy);
            }
        });
        toService.send(register);
        toService.send(Message.obtain(null, 5));
        // Replies are handled on the main looper, so they only arrive while waitForMessage runs
        // it.
        waitForMessage(6550);
    }

    Message waitForMessage(int what) throws Exception {
        // Up to 100 rounds of 50 ms of looper time, about five seconds; on no match fail throws,
        // and the return null after it is never reached.
        for (int i = 0; i < 100; i++) {
            for (Message msg : messages) if (msg.what == what) return msg;
            Launch.run(50);
        }
        fail("no message " + what);
        return null;
    }

    @Test
    public void speedsAbove1000AreIgnored() throws Exception {
        listen();
        DccPacket loco = MainActivity.locoByName.get("BR 86");
        // 0x04B0 is 1200, above 1000; the later 0x03E8 is exactly 1000, and only that one produces
        // a message with a speed.
        sender.sendDriveCommand(loco, (byte) 8, (byte) 0x04, (byte) 0xB0);
        framesAtStation(1);
        sender.sendDriveCommand(loco, (byte) 8, (byte) 0x03, (byte) 0xE8);
        assertEquals(1000, waitForMessage(8198).getData().getInt("speed"));
        assertEquals(1, messages.stream().filter(m -> m.what == 8198).count());
    }

    @Test
    public void theStateStreamSetsTheLocoSpeeds() throws Exception {
        listen();
        // Bytes 0x01 and 0x2C give 300, which requestLokStat's answer writes back into the loco.
        sender.sendDriveCommand(MainActivity.locoByName.get("BR 86"), (byte) 8, (byte) 1, (byte) 0x2C);
        waitForMessage(8198);
        sender.requestLokStat();
        waitForMessage(8194);
        assertEquals(300, MainActivity.locoByName.get("BR 86").getSpeed());
    }

    @Test
    public void turnoutAnswersFindTheirArticle() throws Exception {
        listen();
        // the second address of the three-way turnout 3
        sender.sendFunctionUpdate(CacheUtils.intToBytes(4 + 0x2FFF), (byte) 0, (byte) 1);
        assertEquals("3", waitForMessage(6551).getData().getString("key"));
        assertEquals(2, MainActivity.magnetArticleById.get("3").getState());
        messages.clear();
        // the extra address of the Hp0/1/2 signal 9
        sender.sendFunctionUpdate(CacheUtils.intToBytes(10 + 0x2FFF), (byte) 1, (byte) 1);
        assertEquals("9", waitForMessage(6551).getData().getString("key"));
        assertEquals(1, MainActivity.magnetArticleById.get("9").getState());
        // Article 10 has the same address as signal 9's extra one, yet keeps state 0.
        assertEquals(0, MainActivity.magnetArticleById.get("10").getState());
        messages.clear();
        // the second address of the Hp0/1/2 Sh0/1 signal 11 at 0 is Sh1
        sender.sendFunctionUpdate(CacheUtils.intToBytes(12 + 0x2FFF), (byte) 0, (byte) 1);
        assertEquals("11", waitForMessage(6551).getData().getString("key"));
        assertEquals(3, MainActivity.magnetArticleById.get("11").getState());
        messages.clear();
        // DCC article 1 answers at the first address of its range
        sender.sendFunctionUpdate(CacheUtils.intToBytes(0x3800), (byte) 1, (byte) 1);
        assertEquals("1", waitForMessage(6551).getData().getString("key"));
    }
}
