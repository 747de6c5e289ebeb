/*
 * Stand-in for the Electron Wheel, a Bluetooth LE device. It advertises on Robolectric's LE
 * scanner and plays the wheel's side of the GATT protocol that EwBleDevice speaks: its services
 * and characteristics, the app channel's commands and replies, battery notifications. Its state is
 * real: what is written to it stays written, and what it reports comes from that state; its serial
 * number is its advertised name, and its address is made from that name. It answers only the
 * connection that is open. It keeps the licence check of the real wheel: it refuses every unlock
 * code.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evtebex.electronwheel.bluetooth.EwBleDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class WheelStandIn {
    static final UUID APP_CHAN_SERVICE = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
    static final UUID MANUFACTURER_DATA_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final double CIRCUMFERENCE_M = Math.PI * 0.6604;

    private static final int RW = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int PERMS = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;

    public final String name;
    /** E1: then the name's five digit pairs: 1234567890 is at E1:12:34:56:78:90. */
    public final String address;
    /** 2 or 3 is normal; the wheel stays in demo mode, since it refuses every unlock code. */
    private static final int OPERATION_MODE = 1;
    public double speedKmh;
    public double inclineDegrees;
    public boolean pedalSensorDetecting;
    /** Notified to a subscribed app when it differs from the level last notified. */
    public int batteryPercent = 80;
    private int batteryNotified;
    public int otaBytesReceived;
    private double revolutions;
    private long lastTurnMillis = SystemClock.uptimeMillis();
    private char calibrationMode = '0';

    private final BluetoothGattService[] services = new BluetoothGattService[5];
    final BluetoothGattCharacteristic motorPower = characteristic("fc3646c6-a090-4a7c-8f8f-eda7085590d8");
    final BluetoothGattCharacteristic pedalLocation = characteristic("80bff655-f7f9-47e5-b30d-fa42337764ad");
    private final BluetoothGattCharacteristic appData = characteristic("e7add780-b042-4876-aae1-112855353cc1");
    private final BluetoothGattCharacteristic batteryLevel = characteristic("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * A real wheel answers each GATT operation one BLE connection interval later, so its whole
     * init takes a while: long enough for the screen that the splash opens to be listening.
     */
    private static final long CONNECTION_INTERVAL_MILLIS = 30;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public WheelStandIn(String name) {
        this.name = name;
        address = "E1" + name.replaceAll("(..)", ":$1");
        motorPower.setValue(0, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
        pedalLocation.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        BluetoothGattCharacteristic model = characteristic("00002a24-0000-1000-8000-00805f9b34fb");
        model.setValue("EW-1");
        BluetoothGattCharacteristic firmware = characteristic("00002a26-0000-1000-8000-00805f9b34fb");
        firmware.setValue("B834A844");
        appData.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR, PERMS));
        batteryLevel.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR, PERMS));
        services[0] = service(EwBleDevice.EWHEEL_UUID, motorPower, pedalLocation,
                characteristic("67788085-1b5b-45b9-8cc6-626c307940a0"));
        services[1] = service(APP_CHAN_SERVICE, appData);
        services[2] = service(MANUFACTURER_DATA_SERVICE, model, firmware);
        services[3] = service(OTA_SERVICE, characteristic("f7bf3564-fb6d-4e53-88a4-5e37e0326063"),
                characteristic("00737572-6573-686a-6f73-68692e636f6d"), characteristic("984227f3-34fc-4045-a5d0-2c581f81a153"));
        services[4] = service(BATTERY_SERVICE, batteryLevel);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                RW | BluetoothGattCharacteristic.PROPERTY_NOTIFY, PERMS);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    /** Starts advertising: the wheel's scan record reaches every LE scan from now on. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50, System.nanoTime()));
    }

    /** The 128-bit service UUID field, then the name as packed BCD in the manufacturer data. */
    byte[] scanRecord() {
        ByteBuffer record = ByteBuffer.allocate(2 + 16 + 2 + 8).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(EwBleDevice.EWHEEL_UUID.getLeastSignificantBits());
        record.putLong(EwBleDevice.EWHEEL_UUID.getMostSignificantBits());
        record.put((byte) 9).put((byte) 0xFF);
        for (int i = 0; i < 10; i += 2) {
            record.put((byte) (((name.charAt(i) - '0') << 4) | (name.charAt(i + 1) - '0')));
        }
        return record.put(new byte[3]).array();
    }

    /** Answers on the radio, one connection interval from now. */
    private void answer(Runnable callback) {
        radio.postDelayed(callback, CONNECTION_INTERVAL_MILLIS);
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        shadowOf(gatt).setGattCallback(new Radio());
        // Only the new connection hears it: a closed one hears nothing more.
        answer(() -> app.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /** Out of range or switched off: the open connection hears that the link is lost (status 8). */
    public void dropConnection() {
        BluetoothGatt lost = gatt;
        answer(() -> app.onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED));
    }

    public boolean isConnected() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    public int assistLevelCode() {
        return motorPower.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
    }

    public int pedalLocationCode() {
        return pedalLocation.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    private void notifyBattery(BluetoothGatt g) {
        // The app subscribes by writing the enable value into the battery level's descriptor.
        boolean subscribed = Arrays.equals(batteryLevel.getDescriptor(CCC_DESCRIPTOR).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (subscribed && batteryNotified != batteryPercent) {
            batteryNotified = batteryPercent;
            batteryLevel.setValue(batteryPercent, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            app.onCharacteristicChanged(g, batteryLevel);
        }
    }

    /** Turns the wheel at its speed up to now. */
    private void turn() {
        long now = SystemClock.uptimeMillis();
        revolutions += speedKmh / 3.6 * (now - lastTurnMillis) / 1000.0 / CIRCUMFERENCE_M;
        lastTurnMillis = now;
    }

    /** The reply to one 20-byte app channel command. */
    byte[] reply(String command) {
        ByteBuffer reply = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        char kind = command.charAt(2);
        reply.put(("AR" + kind).getBytes(StandardCharsets.US_ASCII));
        switch (kind) {
            case 'S':
                reply.put((byte) '0').put(name.getBytes(StandardCharsets.US_ASCII));
                break;
            case 'L':
                // APL4 reads the mode; every unlock code (APL0 and the other mode settings) is refused.
                reply.put((byte) command.charAt(3)).put((byte) (command.charAt(3) == '4' ? 'P' : 'F'))
                        .put((byte) ('0' + OPERATION_MODE));
                break;
            case 'Y':
                reply.putInt(4, 660400);
                break;
            case 'P':
                turn();
                if (command.charAt(3) == '1') {
                    reply.put((byte) '1').putInt(4, 0).putInt(8, 0).putInt(12, 0)
                            .putInt(16, pedalSensorDetecting ? 1 << 14 : 0);
                } else {
                    int timePerRevolution = speedKmh <= 0 ? -1
                            : (int) (CIRCUMFERENCE_M / (speedKmh / 3.6) * 100_000_000);
                    reply.put((byte) '0').putInt(4, timePerRevolution).putInt(8, (int) Math.round(inclineDegrees * 10))
                            .putInt(12, (int) revolutions).putInt(16, (int) (speedKmh * 10));
                }
                break;
            case 'C':
                char step = command.charAt(3);
                if (step == '1' || step == '2') {
                    calibrationMode = step;
                } else if (step == '5') {
                    calibrationMode = '0';
                }
                reply.put((byte) step).put((byte) 'P').put((byte) calibrationMode);
                break;
            default:
                reply.put((byte) 'F');
        }
        return reply.array();
    }

    /** The wheel's radio: it sees each request and answers through the app's callback, later. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            answer(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            answer(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue();
            if (c == appData) {
                byte[] answer = reply(new String(written, StandardCharsets.US_ASCII));
                answer(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    c.setValue(answer);
                    app.onCharacteristicChanged(g, c);
                    notifyBattery(g);
                });
                return;
            }
            if (c.getService().getUuid().equals(OTA_SERVICE)) {
                otaBytesReceived += written.length;
            }
            answer(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            answer(() -> app.onDescriptorWrite(g, d, status));
            if (d.getCharacteristic() == batteryLevel) {
                batteryNotified = -1;
                answer(() -> notifyBattery(g));
            }
        }
    }
}
