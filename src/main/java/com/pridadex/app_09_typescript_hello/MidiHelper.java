/*
 * Lists MIDI devices that use the byte-stream transport, opens them by list index and hands back
 * integer handles for receiving and sending. Devices with output ports become inputs, and devices
 * with input ports become outputs. Opening is asynchronous on the main thread, and incoming bytes
 * from port 0 are split into messages that go both to native callbacks and to a queue drained by
 * pollMessages. The handle maps and pending-open sets are shared between caller threads and
 * main-thread callbacks, guarded by synchronized on this instance; the device lists are rebuilt
 * whenever a device connects or disconnects.
 */
package com.pridadex.app_09_typescript_hello;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Helper class for real-time MIDI input and output using Android MidiManager.
 * Incoming messages are passed to native callbacks and also queued for polling.
 */
public class MidiHelper {
    private static final String TAG = "MidiHelper";
    
    /**
     * Created by the first getInstance call and kept from then on.
     */
    private static MidiHelper sInstance;
    
    private final Context mContext;
    private final MidiManager mMidiManager;
    private final Handler mHandler;
    
    /**
     * Rebuilt wholesale on every refresh, so an index can point to a different device after a
     * connect or disconnect; an open handle stays bound to the device it opened.
     */
    private List<MidiDeviceInfo> mInputDevices = new ArrayList<>();
    private List<MidiDeviceInfo> mOutputDevices = new ArrayList<>();
    
    // Open connections
    private Map<Integer, MidiDevice> mOpenInputDevices = new HashMap<>();
    /**
     * Keyed by handle. A handle appears here only once its device and port have opened and it was
     * not closed meanwhile.
     */
    private Map<Integer, MidiOutputPort> mOpenInputPorts = new HashMap<>();
    private Map<Integer, MidiDevice> mOpenOutputDevices = new HashMap<>();
    private Map<Integer, MidiInputPort> mOpenOutputPorts = new HashMap<>();
    // Handles still opening; closing one removes it, so its open callback closes the device.
    private Set<Integer> mOpeningInputs = new HashSet<>();
    private Set<Integer> mOpeningOutputs = new HashSet<>();
    
    /**
     * Separate counters, so input handle 0 and output handle 0 can exist together; handles are
     * never reused.
     */
    private int mNextInputHandle = 0;
    private int mNextOutputHandle = 0;
    
    // Native callbacks for incoming MIDI, called on the MIDI receiver thread
    private static native void nativeOnMidiMessage(int handle, int status, int data1, int data2);
    private static native void nativeOnMidiSysEx(int handle, byte[] data);
    
    // Queue of received messages, drained by pollMessages()
    private ConcurrentLinkedQueue<int[]> mMessageQueue = new ConcurrentLinkedQueue<>();
    
    private MidiHelper(Context context) {
        mContext = context.getApplicationContext();
        mMidiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        mHandler = new Handler(Looper.getMainLooper());
        
        // Runs before the manager null check; refreshDevices itself handles a missing manager by
        // leaving both lists empty.
        refreshDevices();
        
        if (mMidiManager != null) {
            // Listen for device connect/disconnect
            MidiManager.DeviceCallback callback = new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo device) {
                    Log.i(TAG, "MIDI device added: " + getDeviceName(device));
                    // Each added or removed device rebuilds both lists from scratch rather than
                    // editing them.
                    refreshDevices();
                }
                
                @Override
                public void onDeviceRemoved(MidiDeviceInfo device) {
                    Log.i(TAG, "MIDI device removed: " + getDeviceName(device));
                    refreshDevices();
                }
            };
            
            // Use executor for API 33+, handler for older
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Only byte-stream devices are watched, matching the transport that getMidiDevices
                // lists on the same API levels.
                mMidiManager.registerDeviceCallback(MidiManager.TRANSPORT_MIDI_BYTE_STREAM, 
                    mContext.getMainExecutor(), callback);
            } else {
                // Before API 33 the callback runs through mHandler, which is on the main looper,
                // so refreshes stay on the main thread either way.
                registerDeviceCallbackLegacy(callback);
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    private void registerDeviceCallbackLegacy(MidiManager.DeviceCallback callback) {
        mMidiManager.registerDeviceCallback(callback, mHandler);
    }
    
    public static synchronized MidiHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MidiHelper(context);
        }
        return sInstance;
    }
    
    private void refreshDevices() {
        mInputDevices.clear();
        mOutputDevices.clear();
        
        if (mMidiManager == null) {
            Log.w(TAG, "MidiManager not available");
            return;
        }
        
        Iterable<MidiDeviceInfo> devices = getMidiDevices();
        for (MidiDeviceInfo device : devices) {
            // A device with both kinds of ports lands in both lists, possibly at different
            // indices.
            int inputPorts = device.getInputPortCount();
            int outputPorts = device.getOutputPortCount();
            
            // Input device has output ports (we read from those)
            if (outputPorts > 0) {
                mInputDevices.add(device);
            }
            // Output device has input ports (we send to those)
            if (inputPorts > 0) {
                mOutputDevices.add(device);
            }
        }
        
        Log.i(TAG, "Found " + mInputDevices.size() + " inputs, " + mOutputDevices.size() + " outputs");
    }
    
    private Iterable<MidiDeviceInfo> getMidiDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Set<MidiDeviceInfo> devices = mMidiManager.getDevicesForTransport(MidiManager.TRANSPORT_MIDI_BYTE_STREAM);
            // Returns an empty list rather than null so the loop in refreshDevices needs no check.
            return devices != null ? devices : new ArrayList<>();
        } else {
            return getMidiDevicesLegacy();
        }
    }
    
    @SuppressWarnings("deprecation")
    private Iterable<MidiDeviceInfo> getMidiDevicesLegacy() {
        MidiDeviceInfo[] devices = mMidiManager.getDevices();
        List<MidiDeviceInfo> result = new ArrayList<>();
        for (MidiDeviceInfo device : devices) {
            result.add(device);
        }
        return result;
    }
    
    private String getDeviceName(MidiDeviceInfo device) {
        if (device == null) return "Unknown";
        
        // Falls back to the manufacturer when the name is missing or empty, and to a fixed label
        // only when the manufacturer is missing too.
        String name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
        if (name == null || name.isEmpty()) {
            name = device.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
            if (name == null) name = "MIDI Device";
        }
        return name;
    }
    
    // ========== Input Methods ==========
    
    public int getInputCount() {
        return mInputDevices.size();
    }
    
    public int getOutputCount() {
        return mOutputDevices.size();
    }
    
    public String getInputName(int index) {
        // Returns null for an out-of-range index rather than throwing.
        if (index < 0 || index >= mInputDevices.size()) return null;
        return getDeviceName(mInputDevices.get(index));
    }
    
    public String getOutputName(int index) {
        if (index < 0 || index >= mOutputDevices.size()) return null;
        return getDeviceName(mOutputDevices.get(index));
    }
    
    public int openInput(int index) {
        // With no MidiManager the lists stay empty, so this check returns -1 before openDevice
        // could be reached.
        if (index < 0 || index >= mInputDevices.size()) {
            Log.e(TAG, "Invalid input index: " + index);
            return -1;
        }
        
        MidiDeviceInfo deviceInfo = mInputDevices.get(index);
        // The handle is returned at once while opening finishes asynchronously on the main thread.
        // Closing the handle before then closes the device once it has opened.
        int handle = mNextInputHandle++;
        // Locked so that a closeInput on another thread sees the pending handle.
        synchronized (this) {
            mOpeningInputs.add(handle);
        }
        
        mMidiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                // A failed open only logs; the handle has already been returned and simply never
                // becomes usable.
                if (device == null) {
                    Log.e(TAG, "Failed to open MIDI device");
                    return;
                }
                
                // Only the first output port of the device is read.
                MidiOutputPort outputPort = device.openOutputPort(0);
                if (outputPort == null) {
                    Log.e(TAG, "Failed to open output port");
                    try { device.close(); } catch (IOException e) {}
                    return;
                }
                
                // Connect receiver
                outputPort.connect(new MidiReceiver() {
                    @Override
                    public void onSend(byte[] msg, int offset, int count, long timestamp) {
                        processMidiData(handle, msg, offset, count);
                    }
                });
                
                boolean closed;
                synchronized (MidiHelper.this) {
                    mOpenInputDevices.put(handle, device);
                    mOpenInputPorts.put(handle, outputPort);
                    // remove returns false when closeInput has already taken the handle out. For
                    // example, openInput returns 3 and closeInput(3) runs at once, finding nothing
                    // in the maps; when the device opens it is stored, remove fails, and
                    // closeInput(3) below closes the port and device.
                    closed = !mOpeningInputs.remove(handle);
                }
                if (closed) {
                    closeInput(handle);
                    return;
                }
                
                Log.i(TAG, "Opened input device: " + getDeviceName(deviceInfo) + " as handle " + handle);
            }
        }, mHandler);
        
        return handle;
    }
    
    /**
     * Called on the MIDI receiver thread for each delivered buffer. It splits the buffer into
     * messages by status byte, without running status, so every message must carry its own status
     * byte within the same buffer.
     */
    private void processMidiData(int handle, byte[] msg, int offset, int count) {
        int i = offset;
        while (i < offset + count) {
            int status = msg[i] & 0xFF;
            
            // Skip data bytes without a status byte
            if (status < 0x80) {
                i++;
                continue;
            }
            
            // System real-time (single byte, ignored)
            if (status >= 0xF8) {
                i++;
                continue;
            }
            
            // SysEx
            if (status == 0xF0) {
                // Scans to F7 or to the end of this buffer. If no F7 arrives in this buffer, the
                // bytes from F0 to its end go out as one SysEx and the loop ends.
                int start = i;
                while (i < offset + count && (msg[i] & 0xFF) != 0xF7) i++;
                if (i < offset + count) i++; // Include F7
                
                byte[] sysex = new byte[i - start];
                System.arraycopy(msg, start, sysex, 0, i - start);
                try {
                    // SysEx goes only to the native callback, never to the polling queue.
                    nativeOnMidiSysEx(handle, sysex);
                } catch (UnsatisfiedLinkError e) {
                    // Native callback not available, ignore
                }
                continue;
            }
            
            // Determine message length
            int msgLen = getMidiMessageLength(status);
            
            // A message cut off by the end of the buffer is dropped, and i then moves past the end
            // so the loop stops. For example, a buffer holding 90 3C has msgLen 3 but only 2
            // bytes, so nothing is queued.
            if (i + msgLen <= offset + count) {
                // For example, 90 3C 64 gives status 0x90, data1 60 and data2 100, queued as
                // [handle, 144, 60, 100]. Masking with 0x7F keeps data values within 0..127.
                int data1 = msgLen >= 2 ? (msg[i + 1] & 0x7F) : 0;
                int data2 = msgLen >= 3 ? (msg[i + 2] & 0x7F) : 0;
                
                // Add to polling queue
                mMessageQueue.add(new int[]{handle, status, data1, data2});
                
                // Also try native callback
                try {
                    // The message is queued first, so polling sees it even when the native call
                    // fails.
                    nativeOnMidiMessage(handle, status, data1, data2);
                } catch (UnsatisfiedLinkError e) {
                    // Native callback not available, polling still works
                }
            }
            
            // For a complete message this lands on the next status byte; e.g. after the two bytes
            // C0 05, i advances by 2.
            i += msgLen;
        }
    }
    
    /**
     * Returns the total byte count including the status byte, chosen by the high nibble; for
     * system status bytes the low nibble decides.
     */
    private int getMidiMessageLength(int status) {
        int cmd = status & 0xF0;
        switch (cmd) {
            case 0x80: // Note Off
            case 0x90: // Note On
            case 0xA0: // Poly Pressure
            case 0xB0: // Control Change
            case 0xE0: // Pitch Bend
                return 3;
            case 0xC0: // Program Change
            case 0xD0: // Channel Pressure
                return 2;
            case 0xF0: // System
                // Not reached from processMidiData, which handles F0 before asking for a length.
                if (status == 0xF0) return -1; // SysEx - variable
                if (status == 0xF2) return 3; // Song Position
                if (status == 0xF1 || status == 0xF3) return 2; // Time-code quarter frame, Song Select
                // Other system messages
                return 1;
            // Reached only for status values below 0x80, which processMidiData skips before asking
            // for a length.
            default:
                return 1;
        }
    }
    
    public void closeInput(int handle) {
        MidiOutputPort port;
        MidiDevice device;
        
        // Only the removal from the maps is locked; the closes happen outside it. An unknown or
        // already closed handle finds nothing, and the call only clears any pending open.
        synchronized (this) {
            mOpeningInputs.remove(handle);
            port = mOpenInputPorts.remove(handle);
            device = mOpenInputDevices.remove(handle);
        }
        
        try {
            // The port is closed before its device.
            if (port != null) port.close();
            if (device != null) device.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing input: " + e.getMessage());
        }
    }
    
    // ========== Output Methods ==========
    
    public int openOutput(int index) {
        if (index < 0 || index >= mOutputDevices.size()) {
            Log.e(TAG, "Invalid output index: " + index);
            return -1;
        }
        
        MidiDeviceInfo deviceInfo = mOutputDevices.get(index);
        // Same asynchronous scheme as openInput: the handle is valid at once, and a close before
        // the open completes makes the open callback close the device.
        int handle = mNextOutputHandle++;
        synchronized (this) {
            mOpeningOutputs.add(handle);
        }
        
        mMidiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if (device == null) {
                    Log.e(TAG, "Failed to open MIDI device");
                    return;
                }
                
                // Messages are sent only to the device's first input port.
                MidiInputPort inputPort = device.openInputPort(0);
                if (inputPort == null) {
                    Log.e(TAG, "Failed to open input port");
                    try { device.close(); } catch (IOException e) {}
                    return;
                }
                
                boolean closed;
                synchronized (MidiHelper.this) {
                    mOpenOutputDevices.put(handle, device);
                    mOpenOutputPorts.put(handle, inputPort);
                    // Same close-during-open check as in openInput.
                    closed = !mOpeningOutputs.remove(handle);
                }
                if (closed) {
                    closeOutput(handle);
                    return;
                }
                
                Log.i(TAG, "Opened output device: " + getDeviceName(deviceInfo) + " as handle " + handle);
            }
        }, mHandler);
        
        return handle;
    }
    
    public void closeOutput(int handle) {
        MidiInputPort port;
        MidiDevice device;
        
        synchronized (this) {
            mOpeningOutputs.remove(handle);
            port = mOpenOutputPorts.remove(handle);
            device = mOpenOutputDevices.remove(handle);
        }
        
        try {
            if (port != null) port.close();
            if (device != null) device.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing output: " + e.getMessage());
        }
    }
    
    /**
     * Returns false for an unknown handle or one whose device is still opening.
     */
    public boolean sendMessage(int handle, byte status, byte data1, byte data2) {
        MidiInputPort port;
        synchronized (this) {
            port = mOpenOutputPorts.get(handle);
        }
        
        if (port == null) return false;
        
        byte[] msg;
        // status is a signed byte, but the mask removes the sign extension: 0x90 is -112 as a
        // byte, and -112 & 0xF0 is 0x90.
        int cmd = status & 0xF0;
        // Program Change and Channel Pressure carry one data byte, so data2 is dropped; every
        // other status, system ones included, is sent as three bytes.
        if (cmd == 0xC0 || cmd == 0xD0) {
            msg = new byte[]{status, data1};
        } else {
            msg = new byte[]{status, data1, data2};
        }
        
        try {
            port.send(msg, 0, msg.length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error sending MIDI: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Sends the bytes unchanged, with no framing or check on their content.
     */
    public boolean sendRaw(int handle, byte[] data) {
        MidiInputPort port;
        synchronized (this) {
            port = mOpenOutputPorts.get(handle);
        }
        
        if (port == null || data == null) return false;
        
        try {
            port.send(data, 0, data.length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error sending raw MIDI: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Polls for incoming MIDI messages.
     * Returns a flat array of [handle, status, data1, data2] for each message.
     */
    public int[] pollMessages() {
        // Takes everything queued at this moment; messages the receiver thread adds while draining
        // may be taken now or left for the next poll.
        List<int[]> messages = new ArrayList<>();
        int[] msg;
        while ((msg = mMessageQueue.poll()) != null) {
            messages.add(msg);
        }
        
        // Never returns null; when no messages are queued the result is a zero-length array.
        if (messages.isEmpty()) return new int[0];
        
        // Four ints per message in arrival order; e.g. two messages give an 8-element array, with
        // the second message at indices 4 to 7.
        int[] result = new int[messages.size() * 4];
        for (int i = 0; i < messages.size(); i++) {
            int[] m = messages.get(i);
            result[i * 4] = m[0];
            result[i * 4 + 1] = m[1];
            result[i * 4 + 2] = m[2];
            result[i * 4 + 3] = m[3];
        }
        return result;
    }
}
