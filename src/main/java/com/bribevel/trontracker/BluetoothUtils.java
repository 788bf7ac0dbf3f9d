/*
 * Finds the BluetoothGatt held in a private mBluetoothGatt field of any object passed in, using
 * reflection, and calls a refresh method looked up on it by name. Each failed step is logged under
 * TAG and turns into a false return. Reflection errors are treated the same way.
 */
package com.bribevel.trontracker;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BluetoothUtils
{
    private static final String TAG = "BluetoothUtils";

    /**
     * Synchronized on the class, so calls from different threads run one at a time. Returns true
     * only when refresh itself returns true.
     */
    public static synchronized boolean refreshBluetoothDevice(Object ble)
    {
        if (ble == null)
        {
            Log.w(TAG, "refreshBluetoothDevice: got null ble object");
            return false;
        }
        try
        {
            // getDeclaredField searches only the object's own runtime class, not its superclasses.
            // It throws NoSuchFieldException instead of returning null, and the catch below turns
            // that into false.
            Field mBluetoothGattField = ble.getClass().getDeclaredField
            ("mBluetoothGatt");
            if (mBluetoothGattField == null)
            {
                Log.w(TAG, "refreshBluetoothDevice: could not get " +
                    "mBluetoothGatt field");
                return false;
            }
            mBluetoothGattField.setAccessible(true);
            BluetoothGatt bluetoothGatt = (BluetoothGatt)
            mBluetoothGattField.get(ble);

            if (bluetoothGatt == null)
            {
                Log.w(TAG, "refreshBluetoothDevice: could not get " +
                    "mBluetoothGatt field value");
                return false;
            }
            Method refreshMethod = bluetoothGatt.getClass().getMethod
            ("refresh");

            if (refreshMethod == null)
            {
                Log.w(TAG, "refreshBluetoothDevice: could not get refresh " +
                    "method from BluetoothGatt");
                return false;
            }
            // Unboxing throws if refresh returns null, and the catch then reports false.
            boolean ret = (Boolean) refreshMethod.invoke(bluetoothGatt);
            if (!ret)
                Log.w(TAG, "refreshBluetoothDevice: call to refresh failed");
            return ret;
        }
        catch (Exception e)
        {
            Log.w(TAG, "refreshBluetoothDevice: exception: " + e.toString());
            return false;
        }
    }
}
