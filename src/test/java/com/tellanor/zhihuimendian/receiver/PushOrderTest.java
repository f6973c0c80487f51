/*
 * Pushes order messages through the app under Robolectric and checks sound, speech and printing:
 * push sends the broadcast, then runs the MusicService the receiver started. Sounds are read from
 * the recorded MediaPlayer shadows, speech from the last TextToSpeech shadow, and printing from
 * the stream PrinterTest.sink ties to the connected printer. setUp gives each test fresh
 * preferences and a connected BluetoothService; each test then sets its switches, pushes and
 * asserts.
 */
package com.tellanor.zhihuimendian.receiver;

import static com.tellanor.zhihuimendian.bluetooth.PrinterTest.ticket;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.baidu.BaiduSpeak;
import com.tellanor.zhihuimendian.bluetooth.BluetoothService;
import com.tellanor.zhihuimendian.bluetooth.PrinterTest;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushOrderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    PreferenceHelper prefs;
    PipedInputStream sink;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes getInstance build a helper over this test's
        // application, so switches set by one test do not carry into the next.
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "instance", null);
        prefs = PreferenceHelper.getInstance(app);
        prefs.setBooleanValue("open", true);
        BaiduSpeak.getInstance().release();
        // Every sound reports 100 ms of length and no preparation delay, so a play ends 100 ms of
        // looper time after it starts; playing() relies on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Keeps every created player's shadow, released ones included, so playing() can search
        // them for a resource.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        BluetoothDevice printer = PrinterTest.device("00:11:22:33:44:55", "P58", 0x0680);
        sink = PrinterTest.sink(printer);
        BluetoothService.getInstance(null).stop();
        BluetoothService.mService = BluetoothService.getInstance(null);
        BluetoothService.mService.connect(printer);
        // Setup fails unless the service reaches state 3 within idleUntil's wait, so no test
        // pushes before the connection gets there.
        assertTrue(TestSupport.idleUntil(() -> BluetoothService.mService.getState() == 3));
    }

    /** The push service delivers the message; the receiver starts MusicService, which runs it. */
    void push(String json) {
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", json));
        TestSupport.idle();
        // Robolectric only records startService, so the test takes the recorded intent, checks the
        // JSON came through as msg, and creates and starts MusicService itself with flags 0 and
        // start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(json, started.getStringExtra("msg"));
        Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        TestSupport.idle();
    }

    /** Whether the sound is still playing after ms (each play lasts 100 ms). */
    boolean playing(int res, long ms) {
        // The looper clock keeps what earlier calls advanced, so successive calls measure
        // cumulative time from the push.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return players.stream().anyMatch(p -> p.getSourceResId() == res
                && p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void pushedTakeoutIsPlayedThriceSpokenAndPrintedInStoredCopies() throws Exception {
        prefs.setBooleanValue("Takeoutfood", true);
        // Two stored copies: the assertion below expects the ticket for A twice in one print
        // stream.
        prefs.setIntValue("takePrint", 2);
        push("{\"voice\":\"true\",\"voiceFile\":\"bookingOrder\",\"voiceData\":\"您有新的订单\","
                + "\"type\":\"takeout\",\"printData\":\"A\"}");
        assertTrue(TestSupport.idleUntil(() -> "您有新的订单".equals(spoken())));
        assertArrayEquals(PrinterTest.bytes(ticket("A"), ticket("A")), PrinterTest.printed(sink));
        // With 100 ms per play, still playing 250 ms on but silent 100 ms later means a third play
        // ran and no fourth followed.
        assertTrue(playing(R.raw.bookingorder, 250));
        assertFalse(playing(R.raw.bookingorder, 100));
    }

    @Test
    public void openBookingPlaysOnceSwitchedOffTypeIsNotPrintedOtherTypePrintsOnce() throws Exception {
        push("{\"voice\":\"true\",\"voiceFile\":\"bookingOrder\",\"confirm\":\"OPEN\",\"type\":\"pay\",\"printData\":\"P\"}");
        // Playing at 50 ms but not at 150 ms: with confirm OPEN the sound runs once instead of
        // repeating.
        assertTrue(playing(R.raw.bookingorder, 50));
        assertFalse(playing(R.raw.bookingorder, 100));
        assertEquals(0, PrinterTest.printed(sink).length);

        push("{\"voice\":\"true\",\"voiceFile\":\"neworder\",\"type\":\"order\",\"printData\":\"O\"}");
        assertTrue(playing(R.raw.newwoo, 50));
        assertArrayEquals(ticket("O"), PrinterTest.printed(sink));
    }

    @Test
    public void voiceOffPlaysNothingButPrints() throws Exception {
        prefs.setBooleanValue("playVoice", false);
        push("{\"voice\":\"true\",\"voiceFile\":\"neworder\",\"voiceData\":\"新订单\",\"type\":\"order\",\"printData\":\"O\"}");
        // Checked at 0 ms, before any play could end; with playVoice off neither sound nor speech
        // starts, yet the ticket still prints.
        assertFalse(playing(R.raw.newwoo, 0));
        assertNull(spoken());
        assertArrayEquals(ticket("O"), PrinterTest.printed(sink));
    }
}
