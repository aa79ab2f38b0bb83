/*
 * Wraps Android Bluetooth Low Energy as a set of static calls. initParameters gets the adapter,
 * scan fills two maps from filtered advertisements, and connect opens a GATT link by display name.
 * The GATT callback then finds the write and notify characteristics and sets connectSuccess.
 * sendMessage splits outgoing strings into packets that writeValue writes, while incoming
 * notifications are appended to a fixed receive buffer that receiveMessage drains. All state is
 * static and shared by the caller, the UI thread that handles scan results and the Bluetooth
 * callback thread; the receive buffer and the send path are guarded by the class lock.
 */
package com.norvira.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.norvira.cpp.AppActivity;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleBlueTooth {

	private static final String TAG = "BleBlueTooth";

	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Number of extra write attempts after the first one fails, so writeValue tries at most 11
	 * times.
	 */
	private static final int MAX_REPEATE_TIME 		= 10; 

	private static final String UUID_KEY_DATA 		= "0000ffe9-0000-1000-8000-00805f9b34fb";
	private static final String UUID_KEY_READ 		= "0000ffe4-0000-1000-8000-00805f9b34fb";

	/**
	 * Two adjacent bytes that must appear in a scan record for the device to be listed.
	 */
	static final byte [] PRODUCT_IC = new byte[]{'L', 'B'}; 

	private static BluetoothAdapter bluetoothAdapter = null;
    private static BluetoothDevice bluetoothDevice = null;
    private static BluetoothGatt bluetoothGatt = null;
    /**
     * Display name to address, and address to device; the scan callback fills them, connect reads
     * them, and both are cleared on each scan and on a final disconnect.
     */
    static Map<String, String> name2Address  = new HashMap<String, String>();
    static Map<String, BluetoothDevice> address2BluetoothDevice = new HashMap<String, BluetoothDevice>();

    private static int MAX_RECEIVE_BUFFER_LENGTH = 2048;
    /**
     * Holds notification bytes between receiveMessage calls; bytes that arrive once it is full are
     * dropped.
     */
    private static ByteBuffer receiveBuffer = ByteBuffer.allocate(MAX_RECEIVE_BUFFER_LENGTH);
    
    /**
     * bluetoothConnectOn is set once the link is up, but connectSuccess only after both
     * characteristics are found, so callers should poll isConnectSuccess before sending.
     */
    private static boolean bluetoothConnectOn = false;
    private static boolean connectSuccess = false;

    private static boolean canRead = false;
    private static boolean canWrite = false;

    /**
     * Suffix counter for duplicate advertised names; scan resets it to 1.
     */
    static int NAME_INDEX = 1;
    private static long lastConnectTime = -1;

    public static BluetoothGattCharacteristic gattCharacteristicWrite = null;
    public static BluetoothGattCharacteristic gattCharacteristicRead  = null;
    
    /**
     * Every Activity cast below requires this context to be an Activity.
     */
    static final Context context = AppActivity.getContext();

    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ((Activity)(context)).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	String name = device.getName();
                	String address = device.getAddress();

                	// Only keep devices whose advertisement record contains the product id
                	if (scanRecord.length < 13) return;
                	// The loop stops at length - 1 so scanRecord[i+1] stays in range, and the
                	// first match ends the search.
                	for (int i = 0; i < scanRecord.length - 1; ++i) {
                		if (scanRecord[i] == PRODUCT_IC[0] && scanRecord[i+1] == PRODUCT_IC[1]) {
                			// An address already seen keeps its first name, so repeated
                			// advertisements from one device add nothing.
                			if (!address2BluetoothDevice.containsKey(address)) {
                				address2BluetoothDevice.put(address, device);
                				// Example: three devices advertising "Bot" are stored as "Bot",
                				// "Bot1" and "Bot2", which leaves NAME_INDEX at 3.
                				if (name2Address.containsKey(name)) {
                					name += NAME_INDEX;
                					NAME_INDEX ++;
                				}
                				name2Address.put(name, address);
                			}
                			return;
                		}
                	}
                }
            });
        }
    };
    
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
        {
    		// Discovery starts as soon as the link connects; the characteristics are resolved
    		// later in onServicesDiscovered.
    		if(newState == BluetoothProfile.STATE_CONNECTED) {
    			Log.i(TAG, "蓝牙连接成功");
    			bluetoothGatt = gatt;
    			bluetoothConnectOn = true;
    			bluetoothGatt.discoverServices();

    			lastConnectTime = (new Date()).getTime();
    		}
    		else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
    			long now = (new Date()).getTime();
    			// A disconnect before the link became usable, and within a millisecond of the last
    			// connect, reconnects to the same device. Otherwise all state is reset and the
    			// maps are emptied, so a new scan is needed before connect can find a name again.
    			if (!connectSuccess && now - lastConnectTime < 1) {
    				Log.w(TAG, "蓝牙断开连接，重连");

    				if (bluetoothDevice != null) {
    					bluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);
    				}
    			}
    			else {
    				bluetoothConnectOn = false;
    				connectSuccess = false;
    				canRead = false;
    				canWrite = false;

    				name2Address.clear();
    				address2BluetoothDevice.clear();

    				gatt.close();
    				bluetoothGatt = null;
    			}
    		}
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) 
        {
        	bluetoothGatt = gatt;
       		// Notifications are enabled on both matching characteristics; a failed discovery is
       		// simply requested again.
       		if(status == BluetoothGatt.GATT_SUCCESS) {

       			List<BluetoothGattService> gattServices = bluetoothGatt.getServices();

    			for (BluetoothGattService gattService : gattServices) 
    			{
    				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
    				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) 
    				{
    					if (gattCharacteristic.getUuid().toString().equals(UUID_KEY_DATA))
                		{
    						gattCharacteristicWrite = gattCharacteristic;
    						canWrite = true;

    						bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                		}

                		if (gattCharacteristic.getUuid().toString().equals(UUID_KEY_READ))
                		{
                			gattCharacteristicRead = gattCharacteristic;
                			canRead = true;
                			bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                		}
    				}
    			}

     			// Both UUIDs must be found; if only one is found, connectSuccess stays false, yet
     			// sendMessage still writes whenever the write characteristic was set.
     			if (canRead && canWrite) {
     				Log.i(TAG, "蓝牙可读写");
     				connectSuccess = true;
     			}
        	}
     		else
     		{
     			bluetoothGatt.discoverServices();
     		}
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
        {
        	bluetoothGatt = gatt;
            
        	if (status == BluetoothGatt.GATT_SUCCESS){
				Log.i(TAG, "写入数据成功");
        	}
        	else {
				Log.w(TAG, "写入数据失败");
        	}  
        }  
    
        @Override  
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
        {
        	bluetoothGatt = gatt;

        	byte [] buffer = characteristic.getValue();

        	synchronized(BleBlueTooth.class){
		        if (buffer != null && buffer.length > 0) {
		        	// Copies only what fits, and the rest of the value is discarded until
		        	// receiveMessage clears the buffer; for example, with 2040 bytes stored, a
		        	// 20-byte value keeps 8.
		        	int length = Math.min(buffer.length, receiveBuffer.remaining());
		        	if (length > 0) {
						receiveBuffer.put(buffer, 0, length);
		        	}
		        }
        	}
        }  
    };

    /**
     * Must run before scan, stopScan or isBluetoothOn can use the adapter; without BLE support it
     * shows a toast and finishes the activity.
     */
    public static void initParameters()
    {
    	if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "该设备不支持低功耗蓝牙", Toast.LENGTH_SHORT).show();
            ((Activity)(context)).finish();
        } 
    	else {
	    	final BluetoothManager bluetoothManager =(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        bluetoothAdapter = bluetoothManager.getAdapter();

	        openBlutoothSetting();
	    }
    }

    public static void openBlutoothSetting()  {
    	// Only asks the user to enable Bluetooth; the answer comes back to the activity under
    	// request code REQUEST_ENABLE_BT.
    	if (!isBluetoothOn()) {
    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    		((Activity)(context)).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    		Log.i(TAG, "请开启蓝牙。。。。。。");
    		return;
    	}
    }

    public static boolean isBluetoothOn() {
    	return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean isConnectSuccess () {
    	return connectSuccess;
    }

    /**
     * Clears received data and drops any current link and device lists before scanning. Returns
     * false without scanning when the adapter is missing or disabled; results keep arriving until
     * stopScan.
     */
    public static boolean scan() {
    	synchronized(BleBlueTooth.class){
    		((Buffer) receiveBuffer).clear();
    	}
    	if (bluetoothConnectOn && bluetoothGatt != null) {
    		bluetoothGatt.disconnect();
    	}
    	name2Address.clear();
    	address2BluetoothDevice.clear();
    	NAME_INDEX = 1;

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        else {
            bluetoothAdapter.startLeScan(mLeScanCallback);
        } 
        return true;
    }

    public static void stopScan(){
    	bluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Returns the display names, numeric suffixes included, that connect accepts.
     */
    public static Object[] getBluetooths() {
    	return name2Address.keySet().toArray();
    }

    /**
     * True means a connection attempt was started, not that it worked; connectSuccess reports that
     * later.
     */
    public static boolean connect(String name) {
    	if (!name2Address.containsKey(name)) {
    		return false;
    	}
    	String address = name2Address.get(name);
    	if (address.length() <= 0) return false;
    	if (!address2BluetoothDevice.containsKey(address)) return false;
    	bluetoothDevice = address2BluetoothDevice.get(address);
    	if (bluetoothDevice == null) return false;

    	bluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);
    	return true;
    }

    public static void disConnect() {
    	if (bluetoothGatt != null) {
    		bluetoothGatt.disconnect();
    		bluetoothGatt.close();
    		bluetoothGatt = null;
    	}
    }

    /**
     * Appends a zero byte, then writes packets of max_package_length bytes; writing stops at the
     * first packet that fails, and later packets are not sent.
     */
    public static void sendMessage(String message, long max_package_length) {
    	synchronized(BleBlueTooth.class){
    		if (gattCharacteristicWrite == null || bluetoothGatt == null) {
	        	Log.w(TAG, "sendMessage gattCharacteristicWrite or bluetoothGatt null");
	        	return;
	        }

	        byte [] messageBytes = message.getBytes();
	        byte [] buffer = Arrays.copyOf(messageBytes, messageBytes.length + 1);
	        buffer[messageBytes.length] = 0;

	        // Example: "abcdefghi" plus the zero is 10 bytes, so with a limit of 4 it goes out as
	        // bytes 0-4, 4-8 and 8-10. A buffer exactly as long as the limit goes through this
	        // loop as a single packet.
	        if (buffer.length >= max_package_length) {
	        	int sendStartPos  = 0;
	        	int sendEndPos    = (int)max_package_length;
	        	while (true) {
		        	byte [] sendBuffer = Arrays.copyOfRange(buffer, sendStartPos, sendEndPos);

	     			boolean result = writeValue(sendBuffer);

	     			if (!result) return;

	        		sendStartPos = sendEndPos;
	        		sendEndPos += max_package_length;

		        	if (sendEndPos > buffer.length) {
		        		sendEndPos = buffer.length;
		        	}

		        	if (sendStartPos >= buffer.length) break;
	        	}
	        }
	        else {
	        	writeValue(buffer);
	        }
        }
    }

    /**
     * Expects gattCharacteristicWrite and bluetoothGatt to be set. Only sendMessage checks them
     * first.
     */
    public static boolean writeValue(byte [] buffer) {
    	gattCharacteristicWrite.setValue(buffer);
 		boolean result = bluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
 		int repeateTime = 0;
 		// A false result means the write was not started, so the same value is offered again after
 		// a 1 ms pause.
 		while (!result && repeateTime < MAX_REPEATE_TIME) {
 			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
 			result = bluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
 			++repeateTime;
 		}

 		if (!result) {
 			Log.w(TAG, "writeValue " + buffer + " length:" + buffer.length + " result:failed"); 
 		}

 		return result;
    }

    public static byte[] receiveMessage() {
    	synchronized(BleBlueTooth.class){
	    	((Buffer) receiveBuffer).flip();
			int length = receiveBuffer.remaining();
			byte[] buffer = null;
			if (length == 0) {
				((Buffer) receiveBuffer).clear();
			}
			else {
				buffer = new byte[length];
				receiveBuffer.get(buffer, 0, length);
				((Buffer) receiveBuffer).clear();
			}
			return buffer;
		}
    }
}
