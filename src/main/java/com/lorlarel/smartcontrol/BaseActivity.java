/*
 * Finds a car by Bluetooth LE scan, connects to it, looks up the serial characteristic and writes
 * text frames to it, reporting each search outcome as a broadcast limited to this app. Control
 * runs from searchBle through scanCallback to connectGatt, then through gattCallback to
 * sendBleMsg. Because gatt, serial and devInfo are static, every screen shares one link. A
 * non-null devId marks a bound car and is what lets write() send. Subclasses set msgReceiver and
 * intentFilter before onResume to hear the result.
 */
package com.lorlarel.smartcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lorlarel.smartcontrol.model.DevInfo;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Base of every screen: the car shared by all of them (devInfo) and its Bluetooth LE link, the
 * motor speed, and the screen's receiver, registered while the screen is resumed. The car is found
 * by a scan (a name ending in 99 or 98, its type) and driven through the serial characteristic
 * with US-ASCII frames; each result of a search is broadcast as "blecon" (1 bound, 0 failed).
 */
public class BaseActivity extends Activity {

    /**
     * Action of the search-result broadcast; sendBleMsg also sets the package, so only this app
     * receives it.
     */
    public static final String BLE_MSG = "com.lorlarel.smartcontrol.blemsg";
    /**
     * The service looked up after discovery; SERIAL_UUID is the characteristic inside it that
     * every frame is written to.
     */
    static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so a new screen sees the car bound on an earlier one; it stays until a failure or
     * unbind clears devId.
     */
    static DevInfo devInfo = new DevInfo();
    /**
     * Non-null from connectGatt onward, including while connecting, which is why a second matching
     * scan result is ignored.
     */
    static BluetoothGatt gatt;
    /**
     * Set only in onServicesDiscovered, and cleared together with gatt in dropLink.
     */
    static BluetoothGattCharacteristic serial;

    /**
     * Set in onCreate and used as the connectGatt context from the scan callback.
     */
    Context _context;
    /** 1 slow, 2 medium, 3 fast. */
    int speed;
    /**
     * Both must be set before onResume for anything to be registered; a null in either means this
     * screen hears no broadcasts.
     */
    BroadcastReceiver msgReceiver;
    IntentFilter intentFilter;
    /**
     * Lets onPause unregister only what onResume actually registered.
     */
    private boolean registered;
    private BluetoothLeScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (msgReceiver != null && intentFilter != null) {
            registerReceiver(msgReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            registered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (registered) {
            unregisterReceiver(msgReceiver);
            registered = false;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getName();
            // Skips results while a link exists or is being made, nameless devices, and names
            // ending in anything other than 99 or 98, so the first matching car wins.
            if (gatt != null || name == null || !(name.endsWith("99") || name.endsWith("98"))) {
                return;
            }
            // Stopped before connecting so no further results arrive.
            scanner.stopScan(scanCallback);
            // Takes the last two characters, e.g. "SmartCar98" gives "98", which decides stop
            // frames and saved-program keys.
            devInfo.setDevType(name.substring(name.length() - 2));
            gatt = result.getDevice().connectGatt(_context, false, gattCallback);
        }

        @Override
        public void onScanFailed(int errorCode) {
            linkFailed();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // After dropLink nulls or replaces gatt, late callbacks from the old link land here
            // and are ignored.
            if (g != gatt) {
                return; // a link this app has already dropped
            }
            // A bad status, any state other than connected (including a later disconnect of a
            // bound car) or a refused discovery all end in linkFailed.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED
                    || !g.discoverServices()) {
                linkFailed();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A missing service leaves serial null, which takes the same failure path as a missing
            // characteristic.
            serial = service == null ? null : service.getCharacteristic(SERIAL_UUID);
            if (serial == null) {
                linkFailed();
                return;
            }
            // Set only after serial is found, so write() never runs against a link without the
            // characteristic.
            devInfo.setDevId(g.getDevice().getAddress());
            sendBleMsg(1);
        }
    };

    private void sendBleMsg(int blecon) {
        sendBroadcast(new Intent(BLE_MSG).setPackage(getPackageName()).putExtra("blecon", blecon));
    }

    /**
     * Clears devId first so no frame is written to the link being torn down.
     */
    private void linkFailed() {
        devInfo.setDevId(null);
        dropLink();
        sendBleMsg(0);
    }

    private static void dropLink() {
        // gatt is copied and the fields are nulled before disconnecting, so callbacks for this
        // link fail the g != gatt check.
        BluetoothGatt g = gatt;
        gatt = null;
        serial = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    public void searchBle() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // A device without Bluetooth has no adapter; a null scanner is reported at once as a
        // failed search.
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            sendBleMsg(0);
            return;
        }
        scanner.startScan(scanCallback);
    }

    /**
     * Stops the scan; the link stays only when a car is bound.
     */
    public void stopSearchBle() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // Without a bound car, this also cancels a connection still in progress, without
        // broadcasting a result.
        if (devInfo.getDevId() == null) {
            dropLink();
        }
    }

    private void write(String frame) {
        // No bound car means the frame is silently dropped.
        if (devInfo.getDevId() == null) {
            return;
        }
        serial.setValue(frame.getBytes(StandardCharsets.US_ASCII));
        gatt.writeCharacteristic(serial);
    }

    public void sendBindMsg() {
        write("BIND");
    }

    public void sendValue98(String value) {
        write(value);
    }

    public void stopmove() {
        // Any type other than 99 or 98 sends no stop frame.
        if (devInfo.getDevType().equals("99")) {
            write("M0,0");
        } else if (devInfo.getDevType().equals("98")) {
            write(devInfo.stopmove());
        }
    }

    /**
     * Type-99 frame "M<left>,<right>": each side's sign times its power, the speed's base power
     * plus the side's calibration.
     */
    private void move99(int left, int right) {
        // Speed 1, 2 and 3 give base powers 40, 70 and 100.
        int base = speed * 30 + 10;
        // With speed 2, changeL 5 and changeR -3, forward gives "M75,67" and backward "M-75,-67";
        // a side with sign 0 sends 0 whatever its calibration.
        write("M" + left * (base + devInfo.getChangeL()) + "," + right * (base + devInfo.getChangeR()));
    }

    public void control_forward() {
        move99(1, 1);
    }

    public void control_backward() {
        move99(-1, -1);
    }

    public void control_left() {
        move99(0, 1);
    }

    public void control_right() {
        move99(1, 0);
    }

    public void control_turn_left() {
        move99(-1, 1);
    }

    public void control_turn_right() {
        move99(1, -1);
    }

    public void control_back_left() {
        move99(0, -1);
    }

    public void control_back_right() {
        move99(-1, 0);
    }
}
