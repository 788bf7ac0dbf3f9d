/*
 * Robolectric tests that BluetoothUtils.refreshBluetoothDevice reaches the gatt held in the
 * wrapper's mBluetoothGatt field and calls refreshDevice on that gatt's service. The positive test
 * builds a real BluetoothGatt and swaps its private mService for a recording proxy. It also sets
 * mClientIf, then checks both the boolean result and the arguments the proxy saw. The negative
 * test covers four inputs: a gatt left as built, null, an object without that field, and a wrapper
 * whose gatt is null.
 */
package com.bribevel.trontracker;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest
{
    /**
     * The refresh test expects this address back as the second refreshDevice argument.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** What Qt's Bluetooth side hands in. */
    private static class QtBle
    {
        private final BluetoothGatt mBluetoothGatt;

        QtBle(BluetoothGatt gatt)
        {
            mBluetoothGatt = gatt;
        }
    }

    /**
     * Goes through the application's BluetoothManager and adapter with an empty callback, so tests
     * act on a framework-built gatt.
     */
    private static BluetoothGatt connectGatt()
    {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSystemService(BluetoothManager.class).getAdapter()
            .getRemoteDevice(ADDRESS).connectGatt(context, false, new BluetoothGattCallback() {});
    }

    /**
     * Writes a private BluetoothGatt field by reflection; an unknown name throws
     * NoSuchFieldException.
     */
    private static void set(BluetoothGatt gatt, String name, Object value) throws Exception
    {
        Field field = BluetoothGatt.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(gatt, value);
    }

    @Test
    public void refreshAsksTheServiceToRefreshTheDevice() throws Exception
    {
        BluetoothGatt gatt = connectGatt();
        Object[] asked = new Object[2];
        // The interface is hidden from the SDK, so it is loaded by name and implemented with a
        // dynamic proxy.
        Class<?> service = Class.forName("android.bluetooth.IBluetoothGatt");
        set(gatt, "mService", Proxy.newProxyInstance(service.getClassLoader(),
            new Class<?>[] {service}, (proxy, method, args) -> {
                // Only refreshDevice is recorded, copying its first two arguments into asked;
                // every call returns null.
                if (method.getName().equals("refreshDevice"))
                    System.arraycopy(args, 0, asked, 0, 2);
                return null;
            }));
        set(gatt, "mClientIf", 7);

        assertTrue(BluetoothUtils.refreshBluetoothDevice(new QtBle(gatt)));
        // 7 comes from mClientIf, so the service must receive the client id first and the device
        // address second.
        assertArrayEquals(new Object[] {7, ADDRESS}, asked);
    }

    @Test
    public void refreshFailsWithoutAServiceOrAGatt()
    {
        assertFalse(BluetoothUtils.refreshBluetoothDevice(new QtBle(connectGatt())));
        assertFalse(BluetoothUtils.refreshBluetoothDevice(null));
        assertFalse(BluetoothUtils.refreshBluetoothDevice(new Object()));
        assertFalse(BluetoothUtils.refreshBluetoothDevice(new QtBle(null)));
    }
}
