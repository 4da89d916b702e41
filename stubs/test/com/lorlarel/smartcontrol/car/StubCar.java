package com.lorlarel.smartcontrol.car;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Bluetooth LE toy car, a device that is not rebuilt: under Robolectric it makes
 * itself found by the next scan under the given name, accepts or refuses the app's connection with
 * the serial service (0000ffe0/0000ffe1), and keeps every frame written to it, in order (through
 * the Gatt shadow, named in robolectric.properties).
 */
public class StubCar {

    public static final List<String> frames = Collections.synchronizedList(new ArrayList<String>());

    public final BluetoothDevice device;

    public StubCar(String name) {
        frames.clear();
        device = adapterManager().getAdapter().getRemoteDevice("0C:61:CF:00:00:" + name.substring(name.length() - 2));
        shadowOf(device).setName(name);
        shadowOf(adapterManager().getAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -50, 0L));
    }

    private static BluetoothManager adapterManager() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
    }

    /** The link the app opened to this car. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Takes the app's connection and offers the serial service. */
    public void accept() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt()).addDiscoverableService(service);
        shadowOf(gatt()).notifyConnection(device.getAddress());
    }

    /** Refuses the app's connection (GATT error 133). */
    public void refuse() {
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Keeps each frame written to the car. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            frames.add(new String(characteristic.getValue(), StandardCharsets.US_ASCII));
            return super.writeCharacteristic(characteristic);
        }
    }
}
