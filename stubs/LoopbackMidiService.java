/*
 * Stand-in for Android's MIDI service, which Robolectric lacks: one virtual loopback device with one
 * input port and one output port, where what is sent to the input port comes out of the output
 * port. A FIFO carries the bytes between the two. It holds only the service members that
 * MidiHelper's calls reach; Robolectric's delegating proxy answers the rest with nothing. Register
 * it before MidiHelper is first created:
 *     ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
 *             service.asInterface());
 */
package com.pridadex.app_09_typescript_hello;

import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.util.ReflectionHelpers;

public class LoopbackMidiService {
    public static final String NAME = "Loopback";
    /** A flush packet of Android's MIDI port format: one byte, type 2. */
    private static final byte[] FLUSH_PACKET = {2};

    private final MidiDeviceInfo mDevice;
    private final File mFifo;
    private final IMidiDeviceServer mServer =
            ReflectionHelpers.createDelegatingProxy(IMidiDeviceServer.class, new DeviceServer());
    private final List<IMidiDeviceListener> mListeners = new CopyOnWriteArrayList<>();
    private final Set<IBinder> mOutputPorts = ConcurrentHashMap.newKeySet();
    private volatile boolean mConnected = true;

    public LoopbackMidiService() throws IOException, InterruptedException {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, NAME);
        mDevice = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 1, new String[]{"in"},
                new String[]{"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        File dir = Files.createTempDirectory("midi").toFile();
        mFifo = new File(dir, "loopback");
        if (new ProcessBuilder("mkfifo", mFifo.getPath()).start().waitFor() != 0) {
            throw new IOException("mkfifo failed for " + mFifo);
        }
        mFifo.deleteOnExit();
        dir.deleteOnExit();
    }

    /** Plugs the device in or out, telling each registered callback as Android's service does. */
    public void setConnected(boolean connected) throws RemoteException {
        mConnected = connected;
        for (IMidiDeviceListener listener : mListeners) {
            if (connected) {
                listener.onDeviceAdded(mDevice);
            } else {
                listener.onDeviceRemoved(mDevice);
            }
        }
    }

    /** The service as Android's MidiManager reaches it. */
    public IMidiManager asInterface() {
        return ReflectionHelpers.createDelegatingProxy(IMidiManager.class, this);
    }

    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        boolean listed = mConnected && transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM;
        return listed ? new MidiDeviceInfo[]{mDevice} : new MidiDeviceInfo[0];
    }

    /**
     * clientToken is ignored, unlike Android's service, which ties each listener to its client.
     */
    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        mListeners.add(listener);
    }

    public void openDevice(IBinder clientToken, MidiDeviceInfo device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        // The device argument is ignored, and this stub always opens its one loopback device,
        // where Android's service opens the device passed in.
        callback.onDeviceOpened(mConnected ? mServer : null, new Binder());
    }

    /** Each port opens the FIFO anew; opened read-write, the open never waits for the other end. */
    private FileDescriptor openFifo() {
        try {
            return new RandomAccessFile(mFifo, "rw").getFD();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The device's side, behind an IMidiDeviceServer proxy. */
    public class DeviceServer {
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            return openFifo();
        }

        public FileDescriptor openOutputPort(IBinder token, int portNumber) {
            mOutputPorts.add(token);
            return openFifo();
        }

        /**
         * A closed output port's reader thread stays blocked on the FIFO, where Android's socket
         * would end it; one flush packet wakes it, and its next read on the closed port ends it.
         */
        public void closePort(IBinder token) throws IOException {
            if (mOutputPorts.remove(token)) {
                try (RandomAccessFile fifo = new RandomAccessFile(mFifo, "rw")) {
                    fifo.write(FLUSH_PACKET);
                }
            }
        }
    }
}
