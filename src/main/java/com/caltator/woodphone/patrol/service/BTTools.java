package com.caltator.woodphone.patrol.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltator.woodphone.patrol.console.VGMainConsole;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

public class BTTools {

	private static int DISCOVERY_REQUEST = 1;

	public static String TAG = "BTToolsMain";


	Activity activity;
	private ArrayAdapter<BluetoothDevice> deviceAdapter;
	private ListView list;

	private BluetoothAdapter bluetooth_;
	private Handler handler = new Handler();
	private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	private BluetoothSocket clientSocket_;
	private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private Timer mTimer;
	private String serverMAC = "84:11:9E:3B:80:01";
	private String osheinicMAC = "00:80:E1:B3:D4:34";
	private String testMAC = "01:80:E1:B3:D4:34";

	public BTTools(Activity activity) {
		super();
		this.activity = activity;
		deviceAdapter = new ArrayAdapter<BluetoothDevice>(activity, android.R.layout.simple_list_item_1, foundDevices);
	}

	/**
	 * This logs the default adapter's details and clears isBGTaskRun.
	 */
	public void configure() {
		configureBluetooth();
		// isBGTaskRun is static, so clearing it here affects every BTTools instance.
		isBGTaskRun = false;
	}


	private void configureBluetooth() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		String info = getBTAdapterInfo(bluetooth,
				"Local Default Bluetooth Adapter ");
		VGMainConsole.getInstance().addWithoutOut(info);
	}


	ThreadGroup threadGroup = new ThreadGroup("VG workThread group");

	Thread clientLoopThread = null;

	BroadcastReceiver discoveryResult_ = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			String info = getBTDeviceInfo(remoteDevice,
					"Удаленный BT Device");
			VGMainConsole.getInstance().addWithoutOut(
					"Надено устройство: " + info);
			// Only devices already bonded with this adapter are acted on; all other discovered
			// devices are just logged.
			if (bluetooth.getBondedDevices().contains(remoteDevice)) {
				if (!bluetooth.cancelDiscovery()) {
					VGMainConsole.getInstance().addWithoutOut(
							"Ошибки при: internelBT.cancelDiscovery()");
					Log.e(TAG, "Error while internelBT.cancelDiscovery()");
				}
				// The server address starts a connection on its own thread, so this broadcast
				// callback does not block. Other bonded devices are added to the list.
				if (remoteDevice.getAddress().equalsIgnoreCase(serverMAC)) {
					tryConnect2Server(remoteDevice);
				} else {
					foundDevices.add(remoteDevice);
					deviceAdapter.notifyDataSetChanged();
				}
			}
		}
	};

// ////////////////////////////////////////////////////////////////////////////
// //////////////////// IN ONE THREAD CLIENT - WITH LOOP  - ST!!!!
	private void ___________CLIENT_________() {
	};

	private class SyncBroadcastReceiver extends BroadcastReceiver {

		BluetoothDevice remoteDevice;
		Thread syncThread;
		BluetoothAdapter internelBT;

		public SyncBroadcastReceiver(Thread thread, BluetoothAdapter bluetooth) {
			this.syncThread = thread;
			this.internelBT = bluetooth;
		}

		public BluetoothDevice getBluetoothDevice() {
			return remoteDevice;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Now we got info about remote discovered device; only a known server is kept
			BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			String info = getBTDeviceInfo(remoteDevice,
					"CLLOOP Удаленный BT Device");
			VGMainConsole.getInstance().addWithoutOut(
					"CLLOOP Надено устройство: " + info);
			if (internelBT.getBondedDevices().contains(remoteDevice)) {
				// We have found bonded device !!!
				if (remoteDevice.getAddress().equalsIgnoreCase(serverMAC) || remoteDevice.getAddress().equalsIgnoreCase(osheinicMAC) || remoteDevice.getAddress().equalsIgnoreCase(testMAC)) {
					// One of the known server devices: keep it and wake up the
					// waiting search loop.
					this.remoteDevice = remoteDevice;
					this.syncThread.interrupt();
				} else {
					// Bonded, but not a known server, so let's update GUI
					// and add this device into list
					foundDevices.add(remoteDevice);
					deviceAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	static long count = 0;


	static boolean isServerSendingMsgLoop = false;
	static boolean isBGTaskRun = false;


	static volatile boolean isRunClientBTLoop = true;

	public static void stopClientBTLoop(){
		isRunClientBTLoop = false;
	}

	public  void runClientBTLoop() {
		Runnable clientLoop = new Runnable() {
			BluetoothAdapter clientBluetooth;

			@Override
			public void run() {
				clientBluetooth = BluetoothAdapter.getDefaultAdapter();
				String info = getBTAdapterInfo(clientBluetooth, "Local Default Bluetooth Adapter ");
				VGMainConsole.getInstance().addWithoutOut(info);

				isRunClientBTLoop = true;
				// The flag is volatile so that stopClientBTLoop, called from another thread, is
				// seen here. It is only checked between search-and-read rounds, so a running read
				// is not stopped by it.
				while(isRunClientBTLoop){
				int ii = 0;
				try {
					SyncBroadcastReceiver receiver;

					// A new receiver is registered for every two-second wait and unregistered
					// after it, so each receiver only sees ACTION_FOUND broadcasts from its own
					// wait period.
					while (true) {
						// A fresh receiver is registered for every wait period
						receiver = new SyncBroadcastReceiver(
								Thread.currentThread(), clientBluetooth);
						activity.registerReceiver(receiver, new IntentFilter(
								BluetoothDevice.ACTION_FOUND));

						if (!clientBluetooth.isDiscovering()) {
							// The list is only cleared when a new discovery starts, so devices
							// found during a running discovery are kept across wait periods.
							foundDevices.clear();
							clientBluetooth.startDiscovery();
							VGMainConsole.getInstance().addWithoutOut(
									"CLLOOP  Ищем сервер....");
						}
						// The receiver interrupts this thread when a known server address is
						// found. The sleep then throws, and the break leaves the loop before the
						// in-loop unregister runs.
						try {
							Thread.sleep(2000);
							VGMainConsole.getInstance().addWithoutOut(
									"CLLOOP  в процессе поиска...." + ii++);
							Log.d(TAG, "CLLOOP  в процессе поиска...." + ii++);
						} catch (InterruptedException e) {
							// The receiver interrupts this thread when a server is found
							VGMainConsole.getInstance().addWithoutOut("Устройство надено-ОК");
							break;
						}
						activity.unregisterReceiver(receiver);
					}

					// This unregister covers the receiver left registered by the break above. On
					// the normal path, each receiver was already unregistered inside the loop.
					activity.unregisterReceiver(receiver);

					// Discovery is stopped before connecting. The loop only starts a new discovery
					// when none is running, so a discovery left running would carry on into the
					// next search.
					if (!clientBluetooth.cancelDiscovery()) {
						String msg = "ERROR при остановке поиска: clientBluetooth.cancelDiscovery()";
						VGMainConsole.getInstance().addWithoutOut(msg);
						Log.d(TAG, msg);
					}

					// This is the known server the receiver found; devices it saw after that are
					// not kept.
					BluetoothDevice remoteDevice = receiver
							.getBluetoothDevice();

					if (remoteDevice == null) {
						// No server device known, search again
					} else {
						// We got our server
						VGMainConsole.getInstance().addWithoutOut(
								"Пытаемся соединиться с сервером ...");
						BluetoothSocket clientSocket;
						try {
							clientSocket = remoteDevice
									.createRfcommSocketToServiceRecord(uuid);
							clientSocket.connect();
							VGMainConsole.getInstance().addWithoutOut(
									"Соединение установлено - OK.");
						} catch (IOException e) {
							Log.d(TAG, e.getMessage());
							VGMainConsole.getInstance().addWithoutOut(
									"Ошибка при коннекте, начинаем поиск снова...");
							// This skips to the next round of the outer loop, which begins a fresh
							// search while isRunClientBTLoop is still true.
							continue;
						}
						VGMainConsole
								.getInstance()
								.addWithoutOut("Запускаем приемник сообщений ...");
						// This blocks until reading fails. Control then returns to the outer loop,
						// which starts searching for the server again.
						run2(clientSocket);
					}
				} catch (Throwable e) {
					Log.d(TAG, e.getMessage());
				}

}
			}

			public void run2(BluetoothSocket btSocket) {
				VGMainConsole.getInstance().addWithoutOut(
						"Ожидаем данных для чтения ...");
				// Control condition, we will read until socket is closed in
				// while loop, so break from it when error will be detected
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];

				int bytesRead = -1;
				String message = "";
				try {
					// Input stream of the connected socket
					InputStream inStream = btSocket.getInputStream();
					while (true) {
						// Read from the InputStream
						message = "";
						try {
							bytesRead = inStream.read(buffer);
							if (bytesRead != -1) {
								// A read whose last byte is not zero means the message goes on
								// into the next read, however short the read. The final chunk has
								// its last byte dropped as the terminator. For example, a message
								// of 1500 bytes plus a terminator arrives as a read of 1024 bytes,
								// kept whole, then a read of 477 bytes, of which 476 are kept. If
								// the stream ends first, what has come is kept.
								while ((bytesRead > 0)
										&& (buffer[bytesRead - 1] != 0)) {
									// The bytes are decoded with the platform default charset, so
									// the sender must use the same encoding.
									message = message
											+ new String(buffer, 0, bytesRead);
									bytesRead = inStream.read(buffer);
								}
								message = message + new String(buffer, 0, Math.max(bytesRead - 1, 0));

								String logmsg = "CLIENT Прочитано из сокета: "
										+ message;
								VGMainConsole.getInstance().addWithoutOut(logmsg);
								Log.d(TAG, logmsg);


								btSocket.getInputStream();
							} else break; // END if: the stream has ended
						} catch (Throwable e) {
							VGMainConsole.getInstance().addWithoutOut(
									"CLIENT SocketReader ERROR: "
											+ e.getMessage());
							Log.e(TAG,
									"CLIENT SocketReader ERROR: "
											+ e.getMessage());
							e.printStackTrace();
							break;
						}
					}// END while
					try {
						btSocket.close();
						// Setting the socket to null keeps the finally block from closing it a
						// second time. If close threw, the socket is still set, so finally tries
						// again.
						btSocket = null;
					} catch (Throwable e) {
						// The finally block retries closing the socket
					}
				} catch (IOException e) {
					Log.d(TAG, e.getMessage());
				} finally {
					if (btSocket != null) {
						try {
							btSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				VGMainConsole.getInstance().addWithoutOut("Client STOP");
			}

		};


		// The client loop runs on its own thread in threadGroup; clientLoopThread holds the most
		// recent one started.
		clientLoopThread = new Thread(threadGroup, clientLoop, "runClientBTLoop");
		clientLoopThread.start();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// //////////////////// IN ONE THREAD CLIENT - WITH LOOP - END!!!!

	private void tryConnect2Server(BluetoothDevice device2connect) {
		BTSocketConnector connector2Server = new BTSocketConnector(
				device2connect, null);
		Thread socketConnectorThread = new Thread(connector2Server);
		socketConnectorThread.start();
	}

	private void ___________OTHER_________() {
	};

	private String getBTAdapterInfo(BluetoothAdapter ba, String preambula) {
		String name = ba.getName();
		String address = ba.getAddress();
		String result = (preambula == null ? "" : preambula) + " Name=" + name
				+ "; Address=" + address;
		return result;
	}

	private String getBTDeviceInfo(BluetoothDevice bd, String preambula) {
		String name = bd.getName();
		String address = bd.getAddress();
		String result = (preambula == null ? "" : preambula) + " Name=" + name
				+ "; Address=" + address;
		return result;
	}

	/**
	 * Reads incoming messages from a connected socket and writes them to the
	 * console until an error occurs.
	 */
	public class BluetoothSocketReader implements Runnable {
		private BluetoothSocket btSocket;

		public BluetoothSocketReader(BluetoothSocket socket, Handler logger,
				TextView log) {
			btSocket = socket;
		}

		@Override
		public void run() {
			VGMainConsole.getInstance().addWithoutOut(
					"Ожидаем данных для чтения ...");
			// Control condition, we will read until socket is closed in while
			// loop, so break from it when error will be detected
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			// Input stream of the connected socket
			InputStream inStream;
			try {
				inStream = btSocket.getInputStream();
			} catch (IOException e2) {
				Log.d("BLUETOOTH_COMMS", e2.getMessage());
				VGMainConsole.getInstance().addWithoutOut("Client STOP");
				return;
			}
			int bytesRead = -1;
			String message = "";
			while (true) {
				// Read from the InputStream
				message = "";
				try {
					bytesRead = inStream.read(buffer);
					if (bytesRead != -1) {
						// The rule is the same as in run2. A non-zero-ended read continues the
						// message, and the last byte of the final read is dropped as the
						// terminator; if the stream ends first, what has come is kept.
						while ((bytesRead > 0)
								&& (buffer[bytesRead - 1] != 0)) {
							message = message
									+ new String(buffer, 0, bytesRead);
							bytesRead = inStream.read(buffer);
						}
						message = message + new String(buffer, 0, Math.max(bytesRead - 1, 0));

						String logmsg = "CLIENT Прочитано из сокета: "
								+ message;
						VGMainConsole.getInstance().addWithoutOut(logmsg);
						Log.d(TAG, logmsg);
						btSocket.getInputStream();
					} else break; // END if: the stream has ended
				} catch (Throwable e) {
					VGMainConsole.getInstance().addWithoutOut(
							"CLIENT SocketReader ERROR: " + e.getMessage());
					Log.e(TAG,
							"CLIENT SocketReader ERROR: " + e.getMessage());
					e.printStackTrace();
					break;
				}
			}// END while
			// Closing is tried once; any error is ignored because the reader is stopping anyway.
			try {
				btSocket.close();
			} catch (Throwable e) {
				// The reader stops anyway
			}
			VGMainConsole.getInstance().addWithoutOut("Client STOP");
		}
	}

	/**
	 * This thread runs when attemting to make an outgoing connection with a
	 * device. It runs straight through; the connection either succeeds or
	 * fails.
	 */
	public class BTSocketConnector implements Runnable {

		private BluetoothDevice remoteDevice;
		private BluetoothSocket socket;

		public BTSocketConnector(BluetoothDevice device2connect,
				BluetoothSocket clientSocket2) {
			remoteDevice = device2connect;
		}

		@Override
		public void run() {
			VGMainConsole.getInstance().addWithoutOut(
					"Пытаемся соединиться с сервером ...");
			try {
				// The connection attempt blocks this worker thread, not the caller. On failure it
				// is only logged and no retry is made.
				socket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
				socket.connect();
				VGMainConsole.getInstance().addWithoutOut(
						"Соединение установлено - OK.");
				VGMainConsole.getInstance().addWithoutOut(
						"Запускаем приемник сообщений ...");

				// Reading goes on in another thread, so this connector thread ends right after the
				// connection is made.
				BluetoothSocketReader bsl = new BluetoothSocketReader(this.socket,
						handler, null);

				Thread socketListener = new Thread(bsl);
				socketListener.start();
			} catch (IOException e) {
				Log.d("BLUETOOTH_CLIENT", e.getMessage());
			}
		}

	}

}
