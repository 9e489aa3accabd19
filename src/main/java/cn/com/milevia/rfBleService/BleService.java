/*
 * Runs an Android bound service that finds BLE door-lock devices by their advertisements, connects
 * to one, and drives a framed command exchange over GATT to open it, run TK or HT actions, or
 * write a device password. Scan results pass through parseAdvertisement and are cached by the
 * address carried in manufacturer data. startConnect looks up the link address in that cache and
 * asks bleHandler to connect; the handler's callbacks then drive service discovery, indication
 * setup and the numbered steps in sendCommand. Requests run one at a time from requestQueue, each
 * with a worker thread that requestProcessed or clearProcessed stops. Every session ends in
 * onConnectFinished or onPasswordFinished, which clear the queue, disconnect, cancel the timeout,
 * rescan on most ROMs and notify a listener.
 */
package cn.com.milevia.rfBleService;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import cn.com.milevia.rfBleService.util.ByteUtils;
import cn.com.milevia.rfBleService.util.RomUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;

/**
 * Clients reach the protocol object through LocalBinder.getService().getRfBleKey(); onCreate must
 * have run first, since it builds the key and, through the key's constructor, bleHandler.
 */
public class BleService extends Service {
	public static final int DEVICE_SOURCE_SCAN = 0;
	private static final String TAG = "blelib";
	private static final UUID SERVICE_UUID_FDE6 =
			UUID.fromString("0000fde6-0000-1000-8000-00805f9b34fb");
	private static final UUID SERVICE_UUID_FDEB =
			UUID.fromString("0000fdeb-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID_FDE7 =
			UUID.fromString("0000fde7-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID_FDE8 =
			UUID.fromString("0000fde8-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard UUID of the Client Characteristic Configuration descriptor, the descriptor a GATT
	 * client writes to switch notifications or indications on and off.
	 */
	public final static UUID DESC_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	// 此Binder有方法能获取此Service的对象
	private final IBinder binder = new LocalBinder();
	/**
	 * Holds BleRequest objects and doubles as the lock that guards currentRequest and session
	 * teardown.
	 */
	Queue requestQueue = new LinkedList();
	/**
	 * The single request in flight; processNextRequest takes nothing new while it is non-null.
	 */
	BleRequest currentRequest = null;
	/**
	 * stopWorkerThread clears this before joining, so the join returns once the worker thread sees
	 * it and ends.
	 */
	boolean running = false;
	int retryCount = 0;
	int maxRetries = 30;
	/**
	 * Set by the RfBleKey constructor to Android18Ble or Android21Ble, and left null on
	 * unsupported devices, which init reports by returning false.
	 */
	IBle bleHandler;
	RfBleKey key;
	private Thread workerThread;
	private BLESDK sdkVersion;
	/**
	 * Connect timeout timer, created anew by each startConnect and cancelled when the session
	 * finishes.
	 */
	private Timer timer;
	private Runnable workerRunnable = new WorkerRunnable(this);

	/**
	 * 解析广播数据：返回是否为门锁设备，并把厂商数据中的地址复制到 bleAddress
	 */
	static private boolean parseAdvertisement(byte[] scanRecord, byte[] bleAddress) {
		boolean isRfLock = false;
		if (scanRecord == null || scanRecord.length == 0) return false;
		// Walks AD structures, each a length byte followed by that many bytes whose first is the
		// type. Example: 03 03 E6 FD gives fieldLen 3 and type 0x03, matches FDE6, sets isRfLock,
		// and moves offset on by 4.
		int offset = 0;
		while (offset < scanRecord.length) {
			int fieldLen = scanRecord[offset] & 0xFF;
			// A zero length byte marks the end of the significant part of the record.
			if (fieldLen == 0) {
				break;
			}
			// Stops when the field would run past the buffer rather than reading out of range.
			if (offset + fieldLen >= scanRecord.length) {
				break;
			}
			byte type = scanRecord[offset + 1];
			switch (type) {
				case (byte) 0xFF:
					// Manufacturer-specific field: 9 bytes are copied from offset + 4, past the
					// length, the type and two more bytes. If the field is too short, bleAddress
					// stays as the caller allocated it, and the result still depends only on the
					// UUID list.
					if (fieldLen >= 12 && offset + 4 + RfBleKey.MAC_BYTES_LENGTH <= scanRecord.length) {
						System.arraycopy(scanRecord, offset + 4, bleAddress, 0, RfBleKey.MAC_BYTES_LENGTH);
					}
					break;

				case 0x03: // complete 16-bit UUID list
					if (fieldLen >= 3) {
						for (int i = 2; i < fieldLen; i += 2) {
							// 16-bit UUIDs are stored low byte first, so E6 or EB followed by FD
							// matches the FDE6 and FDEB service UUIDs above; the break leaves only
							// the inner loop.
							if (scanRecord[offset + i] == (byte) 0xE6 || scanRecord[offset + i] == (byte) 0xEB) {
								if (scanRecord[offset + i + 1] == (byte) 0xFD) {
									isRfLock = true;
									break;
								}
							}
						}
					}
					break;

				default:
					break;
			}
			// The +1 skips the length byte itself.
			offset += (fieldLen + 1);
		}
		return isRfLock;
	}

	/**
	 * 检测系统版本
	 */
	private BLESDK detectSdkVersion() {
		// Devices without the BLE feature, or below API 18, get NOT_SUPPORTED, and the key
		// constructor then leaves bleHandler null.
		boolean bleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if (bleFeature) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				return BLESDK.ANDROID21;
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return BLESDK.ANDROID18;
			}
		}
		return BLESDK.NOT_SUPPORTED;
	}

	private void stopWorkerThread() {
		// workerThread is cleared only after a successful join; a thread that has already ended
		// keeps its reference, and an interrupted join leaves it set too.
		if (workerThread == null) return;
		if (workerThread.isAlive()) {
			try {
				running = false;
				workerThread.join();
				workerThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	final void processNextRequest() {
		// Unlocked fast path; the same test is repeated inside the lock before anything is taken.
		if (currentRequest != null) {
			return;
		}

		synchronized (requestQueue) {
			// Nothing is issued while connectState is 0, the value both finish methods set, or
			// before onCreate has built key.
			if (currentRequest != null || requestQueue.isEmpty() || key == null || key.connectState == 0) {
				return;
			}

			currentRequest = (BleRequest) requestQueue.remove();

			boolean success = true;

			// The worker thread is started before the request is handed to bleHandler, so it
			// already runs while the call is made.
			running = true;
			workerThread = new Thread(workerRunnable);
			workerThread.start();

			try {
				switch (currentRequest.type) {
					case CONNECT_GATT:
						success = ((IBleRequestHandler) bleHandler).connect(currentRequest.address);
						break;
					case DISCOVER_SERVICE:
						success = bleHandler.discoverServices(currentRequest.address);
						break;
					case CHARACTERISTIC_NOTIFICATION:
					case CHARACTERISTIC_INDICATION:
					case CHARACTERISTIC_STOP_NOTIFICATION:
						// All three notification request types pass the key's
						// indicationCharacteristic, whatever the request's own characteristic.
						success = ((IBleRequestHandler) bleHandler).characteristicNotification(currentRequest.address, key
								.indicationCharacteristic);
						break;
					case WRITE_CHARACTERISTIC:
						success = ((IBleRequestHandler) bleHandler).writeCharacteristic(currentRequest.address, currentRequest.data);
						break;
				}
			} catch (Exception e) {
			}
			// An exception from the handler leaves success at true, so only a false return takes
			// this path: wait 100 ms, stop the worker, and run ProcessNextRequestTask on a new
			// "th-ble" thread.
			if (!success) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stopWorkerThread();
				new Thread(new ProcessNextRequestTask(this), "th-ble").start();
			}
		}
	}

	private void startWorkerThread() {
		running = true;
		workerThread = new Thread(workerRunnable);
		workerThread.start();
	}

	protected void addBleRequest(BleRequest request) {
		// The lock is reentrant, so processNextRequest can take it again on this same thread.
		synchronized (requestQueue) {
			requestQueue.add(request);
			processNextRequest();
		}
	}

	/**
	 * These callbacks forward to the key's methods of the same name; the empty ones below drop
	 * their events.
	 */
	protected void bleCharacteristicChanged(String address, String uuid, byte[] value) {
		key.bleCharacteristicChanged(address, uuid, value);
	}

	protected void bleCharacteristicIndication(String address, String uuid, int state) {
		key.bleCharacteristicIndication(address, uuid, state);
	}

	protected void bleCharacteristicNotification(String address, String uuid, boolean enabled, int state) {
	}

	protected void bleCharacteristicRead(String address, String uuid, int state, byte[] data) {
	}

	protected void bleCharacteristicStopNotication(String address, String uuid, int state) {
		key.bleCharacteristicStopNotication(address, uuid, state);
	}

	protected void bleCharacteristicWrite(String address, String uuid, int state) {
		key.bleCharacteristicWrite(address, uuid, state);
	}

	protected void bleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int sdkVersion) {
		key.bleDeviceFound(device, rssi, scanRecord, sdkVersion);
	}

	protected void bleGattConnected(BluetoothDevice device) {
		key.bleGattConnected(device);
	}

	protected void bleGattDisConnected(String address) {
		key.bleGattDisConnected(address);
	}

	protected void bleNoBtAdapter() {
	}

	protected void bleNotSupported() {
	}

	protected void bleServiceDiscovered(String address) {
		key.bleServiceDiscovered(address);
	}

	protected void clearProcessed(String address) {
		// The address is ignored; the worker is stopped and ClearProcessedTask runs on a separate
		// thread.
		stopWorkerThread();
		new Thread(new ClearProcessedTask(this), "th-ble").start();
	}

	protected BleRequest getCurrentRequest() {
		return currentRequest;
	}

	public RfBleKey getRfBleKey() {
		return this.key;
	}

	@Override
	public IBinder onBind(Intent arg) {
		return binder;
	}

	@Override
	public void onCreate() {
		// getRfBleKey returns null until this has run.
		key = new RfBleKey(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Only the worker thread is stopped; scanning and any connection are left as they are.
		stopWorkerThread();
		return super.onUnbind(intent);
	}

	protected void requestProcessed(String address, BleRequest.RequestType type, boolean state) {
		try {
			// Only a completion whose type matches the current request stops the worker and hands
			// off to RequestProcessedTask. The address and state are not checked, and a mismatch
			// is dropped silently.
			if (currentRequest != null) {
				if (currentRequest.type == type) {
					stopWorkerThread();
					new Thread(new RequestProcessedTask(this), "th-ble").start();
				}
			}
		} catch (Exception e) {
		}
	}

	public static enum BLESDK {NOT_SUPPORTED, ANDROID18, ANDROID21};

	public static interface OnBleDevListChangeListener {
		public void onNewBleDev(BleDevContext newBleDevContext);

		public void onUpdateBleDev(BleDevContext _updateDevice);
	}

	public class LocalBinder extends Binder {
		private BleService service;

		public LocalBinder() {
			this.service = BleService.this;
		}

		public BleService getService() {
			return service;
		}
	}

	/**
	 * Inner class, so it reads and writes the service's fields (bleHandler, timer, sdkVersion,
	 * currentRequest) directly, and it keeps all per-session protocol state.
	 */
	public class RfBleKey {
		private final static int MODE_NONE = 0;
		private final static int MODE_ONE = 1;
		private final static int TYPE_ADMIN = 8;
		private final static int TYPE_GUEST_NONE = 0;
		private final static int TYPE_GUEST_ONE = 1;
		private final static int MODE_TK = 2;
		private final static int MODE_HT = 3;
		/**
		 * Lengths for hexToBytes count characters: 32 hex chars give 16 key bytes, and 12 give 6
		 * bytes; MAC_BYTES_LENGTH is the byte count of the advertised address.
		 */
		private final static int KEY_LENGTH = 32;
		private final static int MAC_LENGTH = 12;
		private final static int MAC_BYTES_LENGTH = 9;
		private int connectStage;
		BleService owner;
		private OnBleDevListChangeListener devListChangeListener;
		private OnCompletedListener completedListener;
		private OnPasswordWriteListener passwordWriteListener;
		private GattService gattService;
		private GattCharacteristic indicationCharacteristic, writeCharacteristic;
		/**
		 * 接收数据
		 */
		private byte[] receiveBuffer = new byte[20 * 2];
		/**
		 * Encrypted block whose first bytes go into a step's frame and whose last bytes follow in
		 * the next write, so it must hold at least 16 bytes.
		 */
		private byte[] sessionKey;
		/**
		 * receiving is true between the first fragment of an incoming frame and its completion;
		 * idle is true when no session runs, and startConnect refuses work otherwise.
		 */
		private boolean receiving, idle;
		private int receivedLength;
		private boolean initialized = false;
		private byte[] password = null;
		private byte[] devPassword = null;
		/**
		 * Drawn once per RfBleKey, so randomBytes stays the same for every session of this
		 * instance.
		 */
		private final int randomSeed;
		/**
		 * 随机序列
		 */
		private final byte[] randomBytes = new byte[4];
		/**
		 * 门锁的硬件地址
		 */
		private byte[] mac = new byte[RfBleKey.MAC_BYTES_LENGTH];
		/**
		 * 随机序列A
		 */
		private byte[] randomA = new byte[4];
		private Thread scanThread;
		private int operationMode = MODE_NONE;
		/**
		 * Incremented for each recognised inbound frame and placed at byte 4 of outgoing frames;
		 * startConnect does not reset it, and as a byte it wraps after 127 to -128.
		 */
		private byte sequenceNumber = 0;
		/**
		 * Current sendCommand step; a finished write moves 1050, 1070, 1080 or 1090 on by one to
		 * send the second part.
		 */
		private int step;
		private int openDuration = 10;
		private byte[] keyId = null;
		private int keyType;
		private int keyTimeLimit;
		int attemptCount = 0;
		String deviceAddress;
		/**
		 * null means every device passes isAllowed.
		 */
		private ArrayList whiteList = null;
		private ArrayList discoveredDevices;
		private Map discoveredDeviceMap;
		int connectState = 3;

		public RfBleKey(BleService owner) {
			idle = true;
			attemptCount = 0;
			discoveredDevices = new ArrayList();
			discoveredDeviceMap = new HashMap();
			randomSeed = new Random().nextInt();
			// Big-endian split of the seed: 0x12345678 gives 12 34 56 78. The cast keeps only the
			// low byte, so >>> and >> give the same result here.
			randomBytes[0] = (byte) (randomSeed >>> 24);
			randomBytes[1] = (byte) (randomSeed >> 16);
			randomBytes[2] = (byte) (randomSeed >> 8);
			randomBytes[3] = (byte) randomSeed;
			this.owner = owner;
			sdkVersion = detectSdkVersion();
			// bleHandler then stays null, so init returns false and startConnect is never reached
			// with a handler.
			if (sdkVersion == BLESDK.NOT_SUPPORTED) {
				return;
			}
			if (sdkVersion == BLESDK.ANDROID18) {
				bleHandler = new Android18Ble(this.owner);
			} else if (sdkVersion == BLESDK.ANDROID21) {
				bleHandler = new Android21Ble(this.owner);
			}
		}

		/**
		 * 发起连接操作
		 * 0	调用成功，结果将通过回调函数返回
		 * 1	调用失败，参数不正确
		 * 2	调用失败，用户繁忙
		 * 3	调用失败，用户不在
		 */
		private int startConnect(byte[] element, int keyType, int duration, byte[] id, int mode, String key, int
				keyTimeLimit) {
			long connectTimeout;

			// Busy is checked before initialisation, so a running session always reports 2.
			if (idle == false) {
				return 2;
			}
			if (initialized == false) {
				return 1;
			}
			if (keyType != RfBleKey.TYPE_ADMIN && keyType != RfBleKey.TYPE_GUEST_ONE && keyType != RfBleKey
					.TYPE_GUEST_NONE) {
				return 1;
			}
			if (mode != RfBleKey.MODE_ONE && mode != RfBleKey.MODE_NONE && mode !=
					MODE_TK && mode != MODE_HT) {
				return 1;
			}
			// HT passes 0 or 1 here, and TK passes the caller's time, which must stay in 0..96.
			if (keyTimeLimit < 0 || keyTimeLimit > 96) {
				return 1;
			}
			String address = findAddressByMac(element);
			// Uses the discovery cache as is; the 10-second freshness window of
			// getDiscoveredDevices is not applied.
			if (address.equals("")) {
				return 3;
			}
			// MODE_ONE skips key parsing, which is why setDevPassword can pass a null key; it also
			// gets the 3 s timeout instead of 8 s.
			if (mode != RfBleKey.MODE_ONE) {
				byte[] passwordBytes = hexToBytes(key, RfBleKey.KEY_LENGTH);
				if (passwordBytes == null) {
					return 1;
				}
				this.password = passwordBytes;
				connectTimeout = 8000;
			} else {
				connectTimeout = 3000;
			}
			this.operationMode = mode;
			this.openDuration = duration;
			this.keyId = id;
			this.keyTimeLimit = keyTimeLimit;
			this.keyType = keyType;
			// Session state is reset before requestConnect, so callbacks already see a non-idle
			// session, and later calls return 2 until a finish method runs.
			idle = false;
			receiving = false;
			attemptCount = 0;
			connectState = 6;
			connectStage = 0;
			{
				gattService = null;
				indicationCharacteristic = null;
				writeCharacteristic = null;
			}
			deviceAddress = address;
			bleHandler.requestConnect(address, true);
			// mac now refers to the caller's array, so a 0xce frame later copies into that array,
			// and step 1050 reads nine bytes from it.
			this.mac = element;
			++attemptCount;
			timer = new Timer();
			// ConnectTimeoutTask fires after connectTimeout ms unless a finish method cancels the
			// timer first.
			timer.schedule(new ConnectTimeoutTask(this), connectTimeout);
			return 0;
		}

		private static boolean isAllowed(byte[] element, ArrayList whiteList) {
			if (whiteList == null) {
				return true;
			}
			for (byte[] value : (ArrayList<byte[]>) whiteList) {
				if (Arrays.equals(value, element)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Accepts 12 hex chars, or 11 left-padded with "0": "ABCDEF01234" becomes "0ABCDEF01234"
		 * and yields 0A BC DE F0 12 34. The result is used as keyId, of which step 1050 reads six
		 * bytes.
		 */
		private byte[] macToBytes(String sourceMac) {
			StringBuffer buffer = new StringBuffer();
			if (sourceMac.length() != MAC_LENGTH) {
				if (sourceMac.length() != (MAC_LENGTH - 1)) {
					return null;
				} else {
					buffer.append("0");
				}
			}
			buffer.append(sourceMac);
			sourceMac = buffer.toString();
			return hexToBytes(sourceMac, MAC_LENGTH);
		}

		private static byte[] hexToBytes(String hex, int count) {
			// count is a character count, and every caller passes an even one.
			if (hex.length() != count || !hex.matches("[0-9A-Fa-f]*")) {
				return null;
			}
			int size = hex.length() / 2;
			byte[] bytes = new byte[size];
			for (int i = 0; i < size; i++) {
				String subString = hex.substring(2 * i, 2 * i + 2);
				// Byte.valueOf rejects values above 127, so those are shifted by 256: "FF" is 255,
				// and 255 - 255 - 1 = -1, the byte 0xFF.
				if (Integer.valueOf(subString, 16) > 0x7F) {
					bytes[i] = (byte) ((Integer.valueOf(subString, 16) - 0xff - 1));
				} else {
					bytes[i] = Byte.valueOf(subString, 16);
				}
			}
			return bytes;
		}

		final void onConnectFinished(int status) {
			// The idle check turns a second call, for example a timeout after a result frame, into
			// a no-op.
			synchronized (requestQueue) {
				if (idle == true) {
					return;
				}
				// The queue is cleared under its lock first, so no new request is issued while the
				// link is torn down.
				requestQueue.clear();
				currentRequest = null;
				connectState = 0;
				if (bleHandler != null && bleHandler.adapterEnabled()) {
					bleHandler.disconnect(deviceAddress);
				}
				if (timer != null) {
					timer.cancel();
				}
				// idle is set before the listener runs, so a listener may start a new session at
				// once.
				idle = true;
				// Rescanning is skipped on ROMs that RomUtils reports as "sys_oppo" or "sys_vivo".
				if (initialized && !RomUtils.getSystem().equals("sys_oppo") && !RomUtils.getSystem().equals("sys_vivo")) {
					startScan();
				}
				if (operationMode == MODE_NONE || operationMode == MODE_HT || operationMode == MODE_TK) {
					if (completedListener != null)
						completedListener.OnCompleted(mac, status);
				} else if (operationMode == MODE_ONE) {
					if (passwordWriteListener != null)
						passwordWriteListener.OnPasswordWrite(mac, 1);
				}
			}
		}

		/**
		 * Matches devices by the content of their mac, not by identity; a null list contains
		 * nothing.
		 */
		private static boolean isInList(byte[] element, ArrayList list) {
			if (list == null) {
				return false;
			}
			for (BleDevContext context : (ArrayList<BleDevContext>) list) {
				if (Arrays.equals(context.mac, element)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * No idle guard, and the listener runs before idle is reset, so a startConnect from inside
		 * it returns 2.
		 */
		private void onPasswordFinished(int status) {
			synchronized (requestQueue) {
				requestQueue.clear();
				currentRequest = null;
				connectState = 0;
			}
			if (bleHandler != null && bleHandler.adapterEnabled()) {
				bleHandler.disconnect(deviceAddress);
			}
			if (timer != null) {
				timer.cancel();
			}
			if (passwordWriteListener != null)
				passwordWriteListener.OnPasswordWrite(mac, status);
			idle = true;
			if (initialized && !RomUtils.getSystem().equals("sys_oppo") && !RomUtils.getSystem().equals("sys_vivo")) {
				startScan();
			}
		}

		/**
		 * Frames begin FE 01, then the total frame length, the command byte and sequenceNumber;
		 * the receive path checks the same layout. Each case sets writeCharacteristic's value, so
		 * discovery must have found it, and an unknown type returns before any write.
		 */
		private void sendCommand(int type) {
			switch (type) {
				// First frame of an open, TK or HT session: carries the session's randomBytes.
				case 1040:
					byte[] buffer_03 = new byte[9];
					buffer_03[0] = (byte) 0xFE;
					buffer_03[1] = (byte) 0x01;
					buffer_03[2] = (byte) buffer_03.length;
					buffer_03[3] = (byte) 0x68;
					buffer_03[4] = sequenceNumber;
					buffer_03[5] = randomBytes[0];
					buffer_03[6] = randomBytes[1];
					buffer_03[7] = randomBytes[2];
					buffer_03[8] = randomBytes[3];
					writeCharacteristic.setValue(buffer_03);
					break;

				case 1050:
					// Builds a 16-byte block, keyed by deriveKey(password, mac) mixed with
					// randomBytes. The TYPE_GUEST_NONE layout uses fixed bytes, keyId and randomA;
					// the other layout uses randomA, bytes derived from mac, the key type and
					// randomBytes.
					byte[] verificationCode = new byte[]{(byte) keyType};
					byte[] buffer_08;
					if (keyType == TYPE_GUEST_NONE) {
						buffer_08 = new byte[16];
						buffer_08[0] = (byte) 110;
						buffer_08[1] = (byte) -124;
						buffer_08[2] = (byte) 114;
						buffer_08[3] = (byte) 106;
						buffer_08[4] = keyId[0];
						buffer_08[5] = keyId[1];
						buffer_08[6] = keyId[2];
						buffer_08[7] = keyId[3];
						buffer_08[8] = keyId[4];
						buffer_08[9] = keyId[5];
						buffer_08[10] = randomA[0];
						buffer_08[11] = randomA[1];
						buffer_08[12] = randomA[2];
						buffer_08[13] = randomA[3];
						buffer_08[14] = 0x00;
						buffer_08[15] = 0x00;
					} else {
						buffer_08 = new byte[16];
						buffer_08[0] = randomA[0];
						buffer_08[1] = randomA[1];
						buffer_08[2] = randomA[2];
						buffer_08[3] = randomA[3];
						buffer_08[4] = (byte) (mac[0] + mac[1]);
						buffer_08[5] = (byte) (mac[2] + mac[3]);
						buffer_08[6] = (byte) (mac[4] ^ mac[5]);
						buffer_08[7] = mac[6];
						buffer_08[8] = mac[7];
						buffer_08[9] = mac[8];
						buffer_08[10] = verificationCode[0];
						buffer_08[11] = randomBytes[0];
						buffer_08[12] = randomBytes[1];
						buffer_08[13] = randomBytes[2];
						buffer_08[14] = randomBytes[3];
						buffer_08[15] = 0x01;
					}
					Encryptor encryptor_2 = new Encryptor();
					sessionKey = encryptor_2.encrypt(buffer_08, GattCharacteristic.mixRandom(
							GattCharacteristic.deriveKey(password, mac), randomBytes));
					byte[] buffer_09 = new byte[4];
					// Little-endian split of openDuration, of which the frame takes bytes 1 then
					// 0, the low 16 bits high byte first: 10 gives 00 0A.
					for (int i = 0; i < buffer_09.length; i++) {
						buffer_09[i] = (byte) (openDuration >> (i * 8));
					}
					byte[] buffer_10 = new byte[20];
					buffer_10[0] = (byte) 0xFE;
					buffer_10[1] = (byte) 0x01;
					// 24 counts these 20 bytes plus the 4 sent by step 1051.
					buffer_10[2] = (byte) 24;
					buffer_10[3] = (byte) 0x69;
					buffer_10[4] = sequenceNumber;
					buffer_10[5] = verificationCode[0];
					buffer_10[6] = buffer_09[1];
					buffer_10[7] = buffer_09[0];
					buffer_10[8] = sessionKey[0];
					buffer_10[9] = sessionKey[1];
					buffer_10[10] = sessionKey[2];
					buffer_10[11] = sessionKey[3];
					buffer_10[12] = sessionKey[4];
					buffer_10[13] = sessionKey[5];
					buffer_10[14] = sessionKey[6];
					buffer_10[15] = sessionKey[7];
					buffer_10[16] = sessionKey[8];
					buffer_10[17] = sessionKey[9];
					buffer_10[18] = sessionKey[10];
					buffer_10[19] = sessionKey[11];
					writeCharacteristic.setValue(buffer_10);
					break;

				case 1051:
					// Completes the 1050 frame with bytes 12 to 15 of the same sessionKey.
					byte[] buffer_07 = new byte[4];
					buffer_07[0] = sessionKey[12];
					buffer_07[1] = sessionKey[13];
					buffer_07[2] = sessionKey[14];
					buffer_07[3] = sessionKey[15];
					writeCharacteristic.setValue(buffer_07);
					break;

				case 1060:
					byte[] buffer_0c = new byte[5];
					buffer_0c[0] = (byte) 0xfe;
					buffer_0c[1] = (byte) 0x01;
					buffer_0c[2] = (byte) buffer_0c.length;
					buffer_0c[3] = (byte) 0x6a;
					buffer_0c[4] = sequenceNumber;
					writeCharacteristic.setValue(buffer_0c);
					break;

				case 1070:
					byte[] password_1 = new byte[11];
					password_1[0] = (byte) 0xfe;
					password_1[1] = (byte) 0x01;
					// 27 counts these 11 bytes plus 16 more sent by step 1071.
					password_1[2] = (byte) 27;
					password_1[3] = (byte) 0x6b;
					password_1[4] = sequenceNumber;
					password_1[5] = (byte) 0x52; //R
					password_1[6] = (byte) 0x46; //F
					password_1[7] = (byte) 0x4d; //M
					password_1[8] = (byte) 0x2d; //-
					password_1[9] = (byte) 0x4b; //K
					password_1[10] = (byte) 0x59; //Y
					writeCharacteristic.setValue(password_1);
					break;

				case 1071:
					// transport key placeholder
					byte[] password_3 = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
					Encryptor encryptor_1 = new Encryptor();
					// devPassword holds the 16 bytes parsed by setDevPassword.
					byte[] message_0d = encryptor_1.encrypt(devPassword, password_3);
					writeCharacteristic.setValue(message_0d);
					break;

				case 1080:
					byte[] buffer_11 = GattCharacteristic.mixRandom(GattCharacteristic.deriveKey(password, mac),
							randomBytes);
					byte[] buffer_12 = GattCharacteristic.buildAuthBlock(keyId, randomA, (byte) keyTimeLimit);
					Encryptor encryptor_3 = new Encryptor();
					sessionKey = encryptor_3.encrypt(buffer_12, buffer_11);
					byte[] buffer_13 = new byte[20];
					buffer_13[0] = (byte) 0xFE;
					buffer_13[1] = (byte) 0x01;
					// 21 counts these 20 bytes plus the single byte of step 1081; step 1090 has
					// the same layout with command byte 0x6d.
					buffer_13[2] = (byte) 21;
					buffer_13[3] = (byte) 0x6c;
					buffer_13[4] = sequenceNumber;
					buffer_13[5] = sessionKey[0];
					buffer_13[6] = sessionKey[1];
					buffer_13[7] = sessionKey[2];
					buffer_13[8] = sessionKey[3];
					buffer_13[9] = sessionKey[4];
					buffer_13[10] = sessionKey[5];
					buffer_13[11] = sessionKey[6];
					buffer_13[12] = sessionKey[7];
					buffer_13[13] = sessionKey[8];
					buffer_13[14] = sessionKey[9];
					buffer_13[15] = sessionKey[10];
					buffer_13[16] = sessionKey[11];
					buffer_13[17] = sessionKey[12];
					buffer_13[18] = sessionKey[13];
					buffer_13[19] = sessionKey[14];
					writeCharacteristic.setValue(buffer_13);
					break;

				case 1081:
					byte[] buffer_15 = new byte[1];
					buffer_15[0] = sessionKey[15];
					writeCharacteristic.setValue(buffer_15);
					break;
				case 1090:
					byte[] buffer_16 = GattCharacteristic.mixRandom(GattCharacteristic.deriveKey(password, mac),
							randomBytes);
					byte[] buffer_17 = GattCharacteristic.buildAuthBlock(keyId, randomA, (byte) keyTimeLimit);
					Encryptor encryptor_33 = new Encryptor();
					sessionKey = encryptor_33.encrypt(buffer_17, buffer_16);
					byte[] buffer_18 = new byte[20];
					buffer_18[0] = (byte) 0xFE;
					buffer_18[1] = (byte) 0x01;
					buffer_18[2] = (byte) 21;
					buffer_18[3] = (byte) 0x6d;
					buffer_18[4] = sequenceNumber;
					buffer_18[5] = sessionKey[0];
					buffer_18[6] = sessionKey[1];
					buffer_18[7] = sessionKey[2];
					buffer_18[8] = sessionKey[3];
					buffer_18[9] = sessionKey[4];
					buffer_18[10] = sessionKey[5];
					buffer_18[11] = sessionKey[6];
					buffer_18[12] = sessionKey[7];
					buffer_18[13] = sessionKey[8];
					buffer_18[14] = sessionKey[9];
					buffer_18[15] = sessionKey[10];
					buffer_18[16] = sessionKey[11];
					buffer_18[17] = sessionKey[12];
					buffer_18[18] = sessionKey[13];
					buffer_18[19] = sessionKey[14];
					writeCharacteristic.setValue(buffer_18);
					break;

				case 1091:
					byte[] buffer_19 = new byte[1];
					buffer_19[0] = sessionKey[15];
					writeCharacteristic.setValue(buffer_19);
					break;
				default:
					return;
			}
			// The write's completion returns through bleCharacteristicWrite, which may send the
			// next part.
			bleHandler.requestWriteCharacteristic(deviceAddress, writeCharacteristic, "");
		}

		private String findAddressByMac(byte[] element) {
			synchronized (discoveredDeviceMap) {
				Iterator iterator = discoveredDeviceMap.entrySet().iterator();

				// Uses the same byte2HexString encoding that bleDeviceFound uses for its keys, so
				// the lookup is a string match; "" means not found.
				String mac = ByteUtils.byte2HexString(element);

				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();

					String entryMac = (String) entry.getKey();

					if (entryMac.equals(mac)) {
						return ((BleDevContext) entry.getValue()).address;
					}
				}
			}
			return "";
		}

		private void clearDiscoveredDevices() {
			synchronized (discoveredDeviceMap) {
				discoveredDeviceMap.clear();
			}
		}

		private void startScan() {
			// Each call replaces scanThread, and the earlier thread is neither stopped nor joined
			// here.
			scanThread = new Thread(new ScanTask(this));
			scanThread.start();
		}

		private void stopScan() {
			scanThread = new Thread(new StopScanTask(this));
			scanThread.start();
		}

		protected void bleCharacteristicChanged(String address, String uuid, byte[] value) {
			// A frame's first fragment must be 5 to 40 bytes and begin FE 01; byte 2 gives the
			// total length, and a shorter fragment is stored to await the rest.
			if (receiving == false) {
				if (value.length >= 5 && value.length <= receiveBuffer.length && value[0] == (byte) 0xFE
						&& value[1] == 0x01) {
					receiving = true;
					receivedLength = 0;
					Arrays.fill(receiveBuffer, (byte) 0);
					System.arraycopy(value, 0, receiveBuffer, 0, value.length);
					receivedLength = value.length;
					if (value.length < value[2]) {
						return;
					}
				} else {
					return;
				}
			} else {
				// receivedLength is not advanced here, so the second fragment must complete the
				// frame exactly. Example: 20 bytes of a 24-byte frame are stored, then a 4-byte
				// fragment gives 20 + 4 = 24 and the frame is dispatched.
				if (receivedLength + value.length > receiveBuffer.length) {
					receiving = false;
					return;
				}
				System.arraycopy(value, 0, receiveBuffer, receivedLength, value.length);
				if (receiveBuffer[2] != receivedLength + value.length) {
					receiving = false;
					return;
				}
			}
			switch (receiveBuffer[3]) {
				case (byte) 0xcc:
					// randomA comes from bytes 6 to 9. MODE_ONE is not in the chain, so step keeps
					// its earlier value there.
					System.arraycopy(receiveBuffer, 6, randomA, 0, randomA.length);
					++sequenceNumber;
					if (operationMode == MODE_NONE) {
						step = 1050;
					} else if (operationMode == MODE_TK) {
						step = 1080;
					} else if (operationMode == MODE_HT) {
						step = 1090;
					}
					sendCommand(step);
					break;

				case (byte) 0xce:
					// Copies nine bytes into mac, which is the caller's array passed to
					// startConnect.
					System.arraycopy(receiveBuffer, 6, mac, 0, RfBleKey.MAC_BYTES_LENGTH);
					++sequenceNumber;
					step = 1050;
					sendCommand(step);
					break;

				case (byte) 0xcd:
				case (byte) 0xd0:
				case (byte) 0xd1:
					++sequenceNumber;
					// Status 0 gives 0, and 1 or 0x10 gives 1. Bytes above 0x10 pass through, and
					// anything else gives 4, including values at or above 0x80, which are negative
					// as bytes: 0x85 gives 4.
					if (receiveBuffer[5] == 0) {
						onConnectFinished(0);
					} else if (receiveBuffer[5] == 1 || receiveBuffer[5] == 0x10) {
						onConnectFinished(1);
					} else if (receiveBuffer[5] > 0x10) {
						onConnectFinished(receiveBuffer[5]);
					} else {
						onConnectFinished(4);
					}
					break;
				case (byte) 0xcf:
					++sequenceNumber;
					if (receiveBuffer[5] == 0) {
						onPasswordFinished(0);
					} else {
						onPasswordFinished(1);
					}
					break;

				default:
					break;
			}
			// Reassembly restarts after every complete frame, whether or not it was recognised.
			receiving = false;
		}

		protected void bleCharacteristicIndication(String address, String uuid, int status) {
			// Once indication is on, the exchange starts with 1040, or 1070 for a password write;
			// status is not checked.
			requestProcessed(address, BleRequest.RequestType.CHARACTERISTIC_INDICATION, true);
			step = 1040;
			if (operationMode == MODE_ONE)
				step = 1070;
			sendCommand(step);
		}

		protected void bleCharacteristicStopNotication(String address, String uuid, int status) {
			requestProcessed(address, BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION, true);
			// Waits 100 ms after stopping notification, then requests indication on the same
			// characteristic again.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			bleHandler.requestIndication(deviceAddress, indicationCharacteristic);
		}

		protected void bleCharacteristicWrite(String address, String uuid, int state) {
			requestProcessed(address, BleRequest.RequestType.WRITE_CHARACTERISTIC, true);
			// Only the first half of a two-part frame is followed, after 50 ms, by its second part
			// (1050 to 1051); completing a second part sends nothing until the lock replies.
			if (step == 1050 || step == 1070 || step == 1080 || step == 1090) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
				sendCommand(++step);
			}
		}

		protected void bleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int type) {
			byte[] bleAddress = new byte[RfBleKey.MAC_BYTES_LENGTH];
			// Only advertisements stronger than -97 dBm that list the FDE6 or FDEB service are
			// cached.
			if (rssi > -97 && parseAdvertisement(scanRecord, bleAddress)) {
				synchronized (discoveredDeviceMap) {
					String key;
					BleDevContext context = new BleDevContext(device.getName(), device.getAddress(), rssi,
							bleAddress, System.currentTimeMillis());
					key = ByteUtils.byte2HexString(bleAddress);
					// A new address fires onNewBleDev. A known one is replaced by the fresh
					// context with a new time and fires onUpdateBleDev.
					if (discoveredDeviceMap.get(key) == null) {
						discoveredDeviceMap.put(key, context);
						if (devListChangeListener != null)
							devListChangeListener.onNewBleDev(context);
					} else {
						discoveredDeviceMap.put(key, context);
						if (devListChangeListener != null)
							devListChangeListener.onUpdateBleDev(context);
					}
				}
			}
		}

		protected void bleGattConnected(BluetoothDevice device) {
			requestProcessed(device.getAddress(), BleRequest.RequestType.CONNECT_GATT, true);
			connectState = 6;
			// A connection arriving with no session in progress is disconnected at once.
			if (idle == true) {
				if (bleHandler != null)
					bleHandler.disconnect(device.getAddress());
			}
		}

		protected void bleGattDisConnected(String address) {
			// An active session gets ReconnectTask after the pending request is cleared.
			clearProcessed(address);
			if (!idle) {
				new Thread(new ReconnectTask(this)).start();
			}
		}

		protected void bleServiceDiscovered(String address) {
			requestProcessed(address, BleRequest.RequestType.DISCOVER_SERVICE, true);
			ArrayList<GattService> services = bleHandler.getServices(address);
			// Takes the first service with either UUID; gattService was reset by startConnect, so
			// no earlier session's value is used.
			for (GattService service : services) {
				if (service.getUuid().equals(SERVICE_UUID_FDE6) || service.getUuid().equals(SERVICE_UUID_FDEB)) {
					gattService = service;
					break;
				}
			}
			if (gattService != null) {
				indicationCharacteristic = gattService.getCharacteristic(CHAR_UUID_FDE8);
				writeCharacteristic = gattService.getCharacteristic(CHAR_UUID_FDE7);
			}
			// If either characteristic is missing, nothing more is requested here.
			if (indicationCharacteristic != null && writeCharacteristic != null) {
				bleHandler.requestIndication(deviceAddress, indicationCharacteristic);
			}
		}

		public int ctrlHT(byte[] element, String targetMac, String key, HTAction action) {
			byte[] macBytes = macToBytes(targetMac);
			if (macBytes == null) {
				return 1;
			}

			// targetMac becomes keyId, and UP maps to keyTimeLimit 0 and any other action to 1.
			return startConnect(element, RfBleKey.TYPE_GUEST_ONE, 0,
					macBytes, MODE_HT, key, action == HTAction.UP ? 0 : 1);
		}

		public int ctrlTK(byte[] element, String targetMac, String key, int time) {
			byte[] macBytes = macToBytes(targetMac);
			if (macBytes == null) {
				return 1;
			}

			return startConnect(element, RfBleKey.TYPE_GUEST_ONE, 0,
					macBytes, MODE_TK, key, time);
		}

		public void free() {
			// Stops scanning and empties the cache; an active session is not ended, but later
			// startConnect calls return 1 until init.
			if (initialized) {
				scanThread = new Thread(new StopScanTask(this));
				scanThread.start();

				synchronized (discoveredDeviceMap) {
					discoveredDeviceMap.clear();
				}
				initialized = false;
			}
		}

		public ArrayList<BleDevContext> getDiscoveredDevices() {
			synchronized (discoveredDeviceMap) {
				long timeNow = System.currentTimeMillis();
				// The same list object is cleared and refilled on each call, so a list held from
				// an earlier call changes. Entries older than 10 000 ms are skipped but stay in
				// the map.
				discoveredDevices.clear();
				Iterator iterator = discoveredDeviceMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					BleDevContext context = (BleDevContext) entry.getValue();
					if ((timeNow - context.time) <= 10000) {
						if (isAllowed(context.mac, whiteList)) {
							discoveredDevices.add(context);
						}
					}
				}
			}
			return discoveredDevices;
		}

		public OnBleDevListChangeListener getOnBleDevListChangeListener() {
			return devListChangeListener;
		}

		public OnCompletedListener getOnCompletedListener() {
			return completedListener;
		}

		public OnPasswordWriteListener getOnPasswordWriteListener() {
			return passwordWriteListener;
		}

		public boolean init(ArrayList whiteList) {
			synchronized (this) {
				if (bleHandler == null) {
					return false;
				}
				if (whiteList == null) {
					this.whiteList = null;
				} else {
					// The whitelist is copied; repeated calls only replace it, since scanning
					// starts on the first successful call alone.
					this.whiteList = new ArrayList(whiteList);
				}
				if (initialized == false) {
					initialized = true;
					startScan();
				}
				return true;
			}
		}

		public int openDoor(byte[] element, int duration, String key) {
			// TYPE_GUEST_ONE with the caller's duration; the overload below uses TYPE_ADMIN and
			// duration 0.
			return startConnect(element, RfBleKey.TYPE_GUEST_ONE, duration, null, RfBleKey.MODE_NONE, key, 0);
		}

		public int openDoor(byte[] element, String key) {
			return startConnect(element, RfBleKey.TYPE_ADMIN, 0, null, RfBleKey.MODE_NONE, key, 0);
		}

		public int openDoor(byte[] element, String targetMac, String key) {
			byte[] macBytes = macToBytes(targetMac);
			if (macBytes == null) {
				return 1;
			}
			// TYPE_GUEST_NONE, whose 1050 block carries the parsed targetMac as keyId.
			return startConnect(element, RfBleKey.TYPE_GUEST_NONE, 0, macBytes, RfBleKey.MODE_NONE, key, 0);
		}

		public void resetBluetoothState() {
			// Disables the adapter only when getIsChangeAdapterToEnable returns true.
			if (bleHandler != null && bleHandler.getIsChangeAdapterToEnable()) {
				bleHandler.disable();
			}
		}

		public int setDevPassword(byte[] element, String key) {
			byte[] keyBytes = hexToBytes(key, RfBleKey.KEY_LENGTH);
			if (keyBytes == null) {
				return 1;
			}
			// Stored before startConnect runs, and kept even if startConnect then refuses.
			this.devPassword = keyBytes;
			return startConnect(element, RfBleKey.TYPE_GUEST_ONE, 0, null, RfBleKey.MODE_ONE, null, 0);
		}

		public void setOnBleDevListChangeListener(OnBleDevListChangeListener listener) {
			this.devListChangeListener = listener;
		}

		public void setOnCompletedListener(OnCompletedListener listener) {
			this.completedListener = listener;
		}

		public void setOnPasswordWriteListener(OnPasswordWriteListener listener) {
			this.passwordWriteListener = listener;
		}
	}
}
