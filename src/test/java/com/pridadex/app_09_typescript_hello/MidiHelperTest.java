/*
 * Tests MidiHelper's device listing, hot-plug handling, port handles and message flow against
 * LoopbackMidiService, registered as the MIDI binder service. The loopback sends what the output
 * port writes back into the input port. So a test sends through the openOutput handle and watches
 * the openInput handle receive it, both as engine log lines and as entries drained by
 * pollMessages. Log lines arrive from another thread, so awaitEngine polls for them, while idle()
 * runs queued main-looper work after hot-plug and port opens.
 */
package com.pridadex.app_09_typescript_hello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10-12: MIDI devices, in and out, called as the engine calls MidiHelper. */
@RunWith(RobolectricTestRunner.class)
public class MidiHelperTest {

    private LoopbackMidiService mService;
    private MidiHelper mMidi;

    @Before
    public void setUp() throws Exception {
        // The constructor makes a FIFO with the host's mkfifo command, and that FIFO carries the
        // bytes from the output port back to the input port.
        mService = new LoopbackMidiService();
        // The service is registered before the helper is created below, as LoopbackMidiService
        // requires.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                mService.asInterface());
        // The engine runs inside the started app, which loads libbudo; a fresh singleton each test.
        BudoActivity activity = Robolectric.buildActivity(BudoActivity.class).create().get();
        ReflectionHelpers.setStaticField(MidiHelper.class, "sInstance", null);
        mMidi = MidiHelper.getInstance(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's lines that start with the call's name, once there are this many. */
    private static List<String> awaitEngine(String call, int count) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        for (int tries = 0; tries < 500 && lines.size() < count; tries++) {
            Thread.sleep(10);
            lines.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("budo")) {
                if (item.msg.startsWith(call)) {
                    lines.add(item.msg);
                }
            }
        }
        return lines;
    }

    @Test
    public void listsTheLoopbackBothWaysAndFollowsHotPlug() throws Exception {
        assertEquals(1, mMidi.getInputCount());
        assertEquals(1, mMidi.getOutputCount());
        assertEquals(LoopbackMidiService.NAME, mMidi.getInputName(0));
        assertEquals(LoopbackMidiService.NAME, mMidi.getOutputName(0));

        // setConnected(false) calls each registered listener's onDeviceRemoved, and after idle the
        // helper lists no port in either direction.
        mService.setConnected(false);
        idle();
        assertEquals(0, mMidi.getInputCount());
        assertEquals(0, mMidi.getOutputCount());

        mService.setConnected(true);
        idle();
        assertEquals(1, mMidi.getInputCount());
    }

    @Test
    public void badIndexGivesNoNameAndNoHandle() {
        // Index 1 is past the single port and -1 is below zero, so names come back null and opens
        // return -1.
        assertNull(mMidi.getInputName(1));
        assertNull(mMidi.getOutputName(-1));
        assertEquals(-1, mMidi.openInput(-1));
        assertEquals(-1, mMidi.openOutput(1));
    }

    @Test
    public void inputQueuesAndPassesOnMessagesUntilClosed() throws Exception {
        int in = mMidi.openInput(0);
        int out = mMidi.openOutput(0);
        idle();

        // Status 0x90 reaches the engine as 144 decimal, and the receiving handle leads the line.
        assertTrue(mMidi.sendMessage(out, (byte) 0x90, (byte) 60, (byte) 100));
        assertEquals(List.of("nativeOnMidiMessage " + in + " 144 60 100"),
                awaitEngine("nativeOnMidiMessage", 1));
        // pollMessages returns four ints per message (handle, status and two data bytes) and
        // empties the queue, so the next poll is empty.
        assertArrayEquals(new int[]{in, 0x90, 60, 100}, mMidi.pollMessages());
        assertEquals(0, mMidi.pollMessages().length);

        mMidi.closeInput(in);
        // The output is still open, so the send succeeds, but the closed input queues nothing even
        // after the 300 ms wait.
        assertTrue(mMidi.sendMessage(out, (byte) 0x80, (byte) 60, (byte) 0));
        Thread.sleep(300);
        assertEquals(0, mMidi.pollMessages().length);
    }

    @Test
    public void outputSendsRawSysExUntilClosed() throws Exception {
        int out = mMidi.openOutput(0);
        int in = mMidi.openInput(0);
        idle();

        byte[] sysEx = {(byte) 0xF0, 0x7E, 0x7F, 0x06, 0x01, (byte) 0xF7};
        assertTrue(mMidi.sendRaw(out, sysEx));
        // SysEx reaches the engine as raw bytes in two-digit lowercase hex, start and end bytes
        // included.
        assertEquals(List.of("nativeOnMidiSysEx " + in + " f0 7e 7f 06 01 f7"),
                awaitEngine("nativeOnMidiSysEx", 1));

        mMidi.closeOutput(out);
        assertFalse(mMidi.sendMessage(out, (byte) 0x90, (byte) 60, (byte) 100));
        assertFalse(mMidi.sendRaw(out, sysEx));
    }

    @Test
    public void parserDropsStrayDataRealTimeAndCutOffMessages() throws Exception {
        int in = mMidi.openInput(0);
        int out = mMidi.openOutput(0);
        idle();

        // A data byte with no status, a clock tick, a note on, and a note off cut off at the end.
        byte[] chunk = {60, (byte) 0xF8, (byte) 0x90, 60, 100, (byte) 0x80, 60};
        // Through the parser, 60 has no status before it and is dropped, 0xF8 is real-time and
        // dropped, 0x90 60 100 passes, and 0x80 60 lacks its last data byte and is dropped.
        assertTrue(mMidi.sendRaw(out, chunk));
        awaitEngine("nativeOnMidiMessage", 1);
        // A port reads one packet at a time, so the next goes once the last has arrived.
        assertTrue(mMidi.sendMessage(out, (byte) 0xC0, (byte) 5, (byte) 0));
        assertEquals(List.of("nativeOnMidiMessage " + in + " 144 60 100",
                "nativeOnMidiMessage " + in + " 192 5 0"), awaitEngine("nativeOnMidiMessage", 2));
        // Both messages sit in the queue in arrival order, four ints each.
        assertArrayEquals(new int[]{in, 0x90, 60, 100, in, 0xC0, 5, 0}, mMidi.pollMessages());
    }
}
