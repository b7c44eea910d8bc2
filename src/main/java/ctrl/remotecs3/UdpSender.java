/*
 * Encodes controller commands as 13-byte frames and sends each as a UDP datagram to
 * MainActivity.cs2Address on port 15731. Most builders write the command in byte 1, a sender id in
 * bytes 2 and 3, the data length in byte 4, a 4-byte loco uid in bytes 5 to 8 and parameters in
 * bytes 9 and 10, all in the shared buffer, and then call sendPacket. sendPacket copies the buffer
 * and sends the copy from a new thread. It resolves the host on first use and whenever the
 * configured address changes, and sends nothing while the address is "Demo". Builders swallow
 * exceptions, returning false where they return a value.
 */
package ctrl.remotecs3;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpSender {
	
	/**
	 * Written into bytes 2 and 3 of the loco frames built here.
	 */
	public byte[] clientId = {23, 30};
	/**
	 * The resolved address and the host string it came from are static, so every instance and both
	 * the discovery and packet threads share one cached lookup.
	 */
	static InetAddress serverAddress;
	static String host = "";
	/**
	 * Scratch frame overwritten by each builder. sendPacket copies it before the send thread
	 * starts, so a later builder cannot change a frame already queued.
	 */
	byte[] buffer = new byte[13];

	UdpSender() {}

	/**
	 * Sends the uid-only command 10 frame with data length 4. It is the same frame
	 * sendDriveCommand builds for command 10 with both parameters absent and no traction.
	 */
	private void sendLocoInfo(DccPacket loco) {
		try {	
			byte[] lid = loco.getUid();

			buffer[0] = 0;
			buffer[1] = 10;
			buffer[2] = clientId[0];
			buffer[3] = clientId[1];
			buffer[4] = 4; // data len
			buffer[5] = lid[0];
			buffer[6] = lid[1];
			buffer[7] = lid[2];
			buffer[8] = lid[3];
			

			// empty
			buffer[9] = 0;
			buffer[10] = 0;
			buffer[11] = 0;
			buffer[12] = 0;


			sendPacket();
			
	} catch (Exception e) {
		
	}
	}
	
	/**
	 * Sends command 12 with the function number in byte 9 and value 0 in byte 10. Numbers the loco
	 * rejects send nothing.
	 */
	private void sendFunctionState(DccPacket loco, int id) {
		try {
			if (!loco.isFunctionIndexValid(id)) {
				return;
			}

			byte[] lid = loco.getUid();

			buffer[0] = 0;
			buffer[1] = 12;
			buffer[2] = clientId[0];
			buffer[3] = clientId[1];
			buffer[4] = 5;
			buffer[5] = lid[0]; // uid
			buffer[6] = lid[1];
			buffer[7] = lid[2];
			buffer[8] = lid[3];
			
			buffer[9] = (byte)id; // id
			buffer[10] = 0; // off
			
			buffer[11] = 0;
			buffer[12] = 0;

			sendPacket();
			
	} catch (Exception e) {
		
	}
	}

	/**
	 * Sends four fixed frames, in this order, over one socket from a single new thread. Unlike
	 * sendPacket, it does not check for the "Demo" address.
	 */
	public static void sendDiscovery() {
		try {	
		final byte[] d1 = {0, 59, 115, 1, 8, 0, 0, 0, 0, 0, 0, 0, 0};
		final byte[] d2 = {0, 59, 115, 2, 8, 82, 101, 109, 111, 116, 101, 67, 83};
		final byte[] d3 = {0, 59, 115, 3, 8, 82, 101, 109, 111, 116, 101, 67, 83};
		final byte[] d4 = {0, 59, 115, 1, 6, 82, 67, 83, 50, 0, 3, 0, 0};

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Resolves the host when nothing is cached or when a non-empty configured
					// address differs from the last one resolved. A failed lookup leaves the
					// previous value, possibly null, in place.
					if (serverAddress == null || (MainActivity.cs2Address.length() > 0 && host.compareTo(MainActivity.cs2Address) != 0)) {
						host = MainActivity.cs2Address;
						try {
							serverAddress = InetAddress.getByName(MainActivity.cs2Address);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
					}
					DatagramSocket ds = new DatagramSocket();
					ds.send(new DatagramPacket(d1, d1.length, serverAddress, 15731));
					ds.send(new DatagramPacket(d2, d2.length, serverAddress, 15731));
					ds.send(new DatagramPacket(d3, d3.length, serverAddress, 15731));
					ds.send(new DatagramPacket(d4, d4.length, serverAddress, 15731));
					ds.close();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();

	} catch (Exception e) {}
	}
	
	private void sendPacket() {
		// Demo mode drops every frame here, so the builders still run but nothing reaches the
		// network.
		if (MainActivity.cs2Address.compareTo("Demo") != 0) {
			// Frames with command 12 and a function number above 31, for example 32, are logged
			// and dropped.
			if ((buffer[1] == 12) && (buffer[9] > 31)) { // function message
				Log.i("RemoteCS3", "XXXXXXXXX ERROR: Loco Function Number out of range!");
				return; // limit function range to cs2 maximum
			}

			final byte[] s = new byte[13];
			for (int i=0; i<13; i++) s[i] = buffer[i];

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						if (serverAddress == null || (MainActivity.cs2Address.length() > 0 && host.compareTo(MainActivity.cs2Address) != 0)) { // new server address
							host = MainActivity.cs2Address;
							try {
								serverAddress = InetAddress.getByName(MainActivity.cs2Address);
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}
						}
						// A fresh socket is opened for each datagram and closed right after the
						// single send.
						DatagramSocket ds = new DatagramSocket();
						ds.send(new DatagramPacket(s, s.length, serverAddress, 15731));
						ds.close();
					} catch (SocketException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * Builds a loco frame where -1 in par1 or par2 means the parameter is absent. The length
	 * starts at 4, becomes 5 when par1 is present and 6 when par2 is, and absent parameters are
	 * sent as 0. For example, par1 5 with par2 -1 gives length 5, byte 9 = 5 and byte 10 = 0. The
	 * result reflects only validation and exceptions while building, not delivery.
	 */
	public boolean sendDriveCommand(DccPacket loco, byte command, byte par1, byte par2) {
		try {
			if (!loco.isValid()) {
				return false;
			}
			
			// For command 12, the function index carried in par1 is checked before anything is
			// written.
			if ((command == 12) &&!loco.isFunctionIndexValid(CacheUtils.toUnsigned(par1))) {
				return false;
			}

			byte[] lid = loco.getUid();

			int lenght = 4;
			
			if (par1 != -1) {
				lenght = 5; 
			}
			if (par2 != -1) {
				lenght = 6; 
			}

			if (par1 == -1) {
				par1 = 0;
			}
			if (par2 == -1) {
				par2 = 0;
			}

			buffer[0] = 0;
			buffer[1] = command;
			buffer[2] = clientId[0];
			buffer[3] = clientId[1];
			buffer[4] = (byte)lenght;
			buffer[5] = lid[0];
			buffer[6] = lid[1];
			buffer[7] = lid[2];
			buffer[8] = lid[3];
			buffer[9] = par1;
			buffer[10] = par2;
			buffer[11] = 0;
			buffer[12] = 0;
			
			if (command == 10) {
				// For a traction loco the traction holds ';'-separated hex uids, and the same drive command
				// goes to each one. Empty parts are skipped. A part shorter than four bytes
				// throws, so the method returns false after earlier packets are already sent.
				if (loco.getTraction().length() > 0) { // send multiple drive commands for traction
					String[] parts = loco.getTraction().split("\\;", -1);
					for (String part : parts) {
						if (part.length() > 0) {
							byte[] data = CacheUtils.hexToBytes(part);
							buffer[5] = data[0];
							buffer[6] = data[1];
							buffer[7] = data[2];
							buffer[8] = data[3];
							// Each pass overwrites only bytes 5 to 8, and sendPacket copies the
							// frame at once, so every member gets the same command under its own
							// uid.
							sendPacket();
						}	
					}
				} else {
					sendPacket();
				}
			} else {
				sendPacket();
			}
		} catch (Exception e) {
			return false;
		} 
		return true;
	}
	
	/**
	 * Sends command 0x60 with the fixed bytes 0x4b and 0x28 in place of the client id, and with
	 * value[2] and value[3] in bytes 7 and 8. value needs at least four bytes; otherwise the index
	 * error is caught and false returned.
	 */
	public boolean triggerMemory(byte[] value) {
		int lenght = 6;
		try {
			buffer[0] = 0;
			buffer[1] = 0x60;
			buffer[2] = 0x4b;
			buffer[3] = 0x28;
			buffer[4] = (byte)lenght;
			buffer[5] = 0;
			buffer[6] = 0;
			buffer[7] = value[2];
			buffer[8] = value[3];

			// empty
			buffer[9] = 0;
			buffer[10] = 0;
			buffer[11] = 0;
			buffer[12] = 0;
			sendPacket();
		} catch (Exception e) {
			return false;
		} 
		return true;
	}


	/**
	 * Builds the same frame as triggerMemory but with command 0x16, code in byte 9 and par2 in
	 * byte 10.
	 */
	public boolean sendFunctionUpdate(byte[] value, byte code, byte par2) {
		int lenght = 6;
		try {
			buffer[0] = 0;
			buffer[1] = 0x16;
			buffer[2] = 0x4b;
			buffer[3] = 0x28; // fixed
			buffer[4] = (byte)lenght;
			buffer[5] = 0;
			buffer[6] = 0;
			buffer[7] = value[2];
			buffer[8] = value[3];

			buffer[9] = code;
			buffer[10] = par2;
			buffer[11] = 0;
			buffer[12] = 0;
			sendPacket();
		} catch (Exception e) {
			return false;
		} 
		return true;
	}

	public boolean sendDelayedFunction(byte[] value, byte code, byte par2, int delay) {
		int lenght = 6;
		try {
			buffer[0] = 0;
			buffer[1] = 0x16;
			buffer[2] = 0x4b;
			buffer[3] = 0x28;
			buffer[4] = (byte)lenght;
			buffer[5] = 0;
			buffer[6] = 0;
			buffer[7] = value[2];
			buffer[8] = value[3];

			buffer[9] = code;
			buffer[10] = par2;
			buffer[11] = 0;
			buffer[12] = 0;
			sendPacket();

			// Delays outside 1 to 1500 ms fall back to 200, so 0 and 2000 both become 200.
			if (delay < 1 || delay > 1500) {
				delay = 200;
			}
			// The Handler binds to the calling thread's looper, so this must run on a thread that
			// has one. When the delay expires, the frame sent above goes out again with byte 10
			// cleared, whatever was sent in between.
			final byte[] frame = buffer.clone();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					System.arraycopy(frame, 0, buffer, 0, 13);
					// clear function value
					buffer[10] = 0;
					sendPacket();
				}
			}, delay);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Here the command goes in byte 2, with byte 1 and the uid bytes zero. The length rule for
	 * par1 and par2 is the one sendDriveCommand uses. The method also clears
	 * MainActivity.backPressedOnce.
	 */
	public boolean sendSystemCommand(byte command, byte par1, byte par2) {
		MainActivity.backPressedOnce = false;
		int lenght = 4;
		if (par1 != -1) {
			lenght = 5; 
		}
		if (par2 != -1) {
			lenght = 6; 
		}

		try {
			if (par1 == -1) {
				par1 = 0;
			}
			if (par2 == -1) {
				par2 = 0;
			}


			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = command;
			buffer[3] = 0;
			buffer[4] = (byte)lenght;
			buffer[5] = 0;
			buffer[6] = 0;
			buffer[7] = 0;
			buffer[8] = 0;
			buffer[9] = par1;
			buffer[10] = par2;
			buffer[11] = 0;
			buffer[12] = 0;
			sendPacket();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	public void requestLokStat() {
		// MainActivity.cs2Busy gates the status requests: while it is set, this method and
		// requestMagStat return without sending. Only setting the flag happens here.
		if (MainActivity.cs2Busy) {
			return;
		}
		
		MainActivity.cs2Busy = true;
		try {
			// s is the shared buffer itself, not a copy. Byte 4 announces eight data bytes: the
			// seven characters plus a trailing zero.
			byte[] s = buffer;

			s[0] = 0;
			s[1] = 64;
			s[2] = 0;
			s[3] = 0;
			s[4] = 8;
			s[5] = 'l';
			s[6] = 'o';
			s[7] = 'k';
			s[8] = 's';
			s[9] = 't';
			s[10] = 'a';
			s[11] = 't';
			s[12] = 0;
			sendPacket();

		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends the same request as requestLokStat with the other seven characters, under the same
	 * busy flag.
	 */
	public void requestMagStat() {
		if (MainActivity.cs2Busy) {
			return;
		}
		MainActivity.cs2Busy = true;

		try {
			byte[] s = buffer;

			s[0] = 0;
			s[1] = 64;
			s[2] = 0;
			s[3] = 0;
			s[4] = 8;
			s[5] = 'm';
			s[6] = 'a';
			s[7] = 'g';
			s[8] = 's';
			s[9] = 't';
			s[10] = 'a';
			s[11] = 't';
			s[12] = 0;
			sendPacket();

		} catch (Exception e) {
		}
	}

	/**
	 * Traction locos are skipped. Otherwise the method sends the uid frame and, when asked, one
	 * command 12 frame for each function number 0 to 31 that the loco accepts. Each goes out as
	 * its own datagram on its own thread, so up to 33 datagrams are sent.
	 */
	public void sendLocoFullUpdate(DccPacket loco, boolean withFunctions) {
		if (loco.getTraction().length() > 0) {
			return;
		}

		sendLocoInfo(loco);
		if (withFunctions) {
			for (int i = 0; i < 32; i++) { // update all functions, may create too many messages
				sendFunctionState(loco, i); // off
			}
		}
	}
}
