package com.evtebex.electronwheel.util;

import android.util.Log;

import com.evtebex.electronwheel.bluetooth.EwBleDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Static helper methods for parsing bytes received from
 * onLeScan(BluetoothDevice).
 */
public class EWScanRecord {
	private static final String TAG = EWScanRecord.class.getSimpleName();
    
	private EWScanRecord() {
	}

    /**
     * Returns name of the device announced in EWheel Scan Record
     */
    public static String parseScanRecord(byte[] scanRecord) {
    	// Returns null unless the EWHEEL_UUID service field comes before the manufacturer data.
    	// isEwheel is checked when the 0xFF field is reached, so field order matters.
    	boolean isEwheel = false;
    	String deviceName = null;
    	int idx = 0;
        while (idx < scanRecord.length) {
            // Each length byte counts the type byte plus its data. For example, length 17 is one
            // type byte and a 16-byte UUID.
            final int length = scanRecord[idx++] & 0xFF;
            //Zero length is required. 
            //Any data after this can be ignored.
            if (length == 0) break; 
            //Field must fit inside the record.
            if (idx + length > scanRecord.length) break;
            // type is a signed byte, which is why manufacturer data is compared with (byte) 0xFF,
            // that is -1.
            final int type = scanRecord[idx];
            //Device type cannot be zero.
            //Any data after this can be ignored.
            if (type == 0) break;
            
            if (type == 0x01) {// Flags
            } else if (type == 0x09) {// Complete local name
			} else if (type == 0x07 && length >= 17) {// 128 bit service class id
            	// The UUID bytes are little-endian, so the first 8 bytes read are the least
            	// significant half.
            	ByteBuffer uuidBuff = ByteBuffer.wrap(scanRecord, idx+1, 16).order(ByteOrder.LITTLE_ENDIAN);
                long leastSigBits = uuidBuff.getLong();
                long mostSigBits = uuidBuff.getLong();
                final UUID uuid = new UUID(mostSigBits,leastSigBits);
                if (EwBleDevice.EWHEEL_UUID.equals(uuid)) {
                	isEwheel = true;
                }
            } else if (type == (byte) 0xFF) 
            { //Manufacturer data
            	if (isEwheel) {
            		// Copies the 8 bytes after the type byte. If the record ends sooner,
            		// copyOfRange pads the copy with zeros.
            		byte[] devNameRaw = Arrays.copyOfRange(scanRecord, idx+1, idx+1+8);
            		//devNameRaw.length is always 8
            		if ((devNameRaw[5] == 0) && (devNameRaw[6] == 0) && (devNameRaw[7] == 0)) {
            			// Packed BCD: 5 bytes give 10 digits, for example 0x12 0x34 gives "1234".
            			deviceName = bcdBaToString(Arrays.copyOfRange(devNameRaw, 0, 5));
            		} else {
            			// Decoded with the platform default charset and prefixed with "XX".
            			deviceName = "XX"+new String(devNameRaw, 0, 8);
            		}
            		Log.d(TAG, "BLE wheel scan, device found: "+deviceName);
            	} 
            }
            
            // idx points at the type byte, so adding length lands on the next length byte.
            idx += length;  //shift idx to next TLV
        }

        return deviceName;
    }
    
    public static String bcdBaToString(byte[] bytes) {
    	StringBuffer sb = new StringBuffer();
    	for(int i=0; i< bytes.length; i++){
    		sb.append(bcdByteToString(bytes[i]));
    	}
    	return sb.toString();
    }
    
    public static String bcdByteToString(byte aByte) { 
       	StringBuffer sb = new StringBuffer();
		// Each nibble is appended as a decimal number, so a nibble above 9 gives two characters;
		// for example 0x1A gives "110".
		byte msb = (byte)(aByte & 0xf0);
		byte lsb = (byte)(aByte & 0x0f);
		// The shift promotes the byte to int with sign extension, so the mask on the next line is
		// needed to keep 0 to 15.
		msb = (byte)(msb>>>4);
		msb = (byte) (msb & 0x0f);
		sb.append(msb);
		sb.append(lsb);
		return sb.toString() ;
    }
}
