/*
 * Bound service that opens a TCP connection to the host named in the cs2_ip preference. It reads
 * fixed 13-byte frames on a background thread and turns them into Messenger messages for every
 * registered client. Clients register, unregister, and start or stop listening through
 * IncomingHandler; connectAndListen starts the reader thread. That thread dispatches each frame by
 * its command byte, either to sendLocoState for known locos or to the turnout, memory, clock and
 * stop handlers. Command-66 frames are gathered into a buffer until the announced size is reached,
 * after which handleCompressedState inflates the text, applies it to MainActivity's tables and
 * notifies clients.
 */
package ctrl.remotecs3;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

public class CanListenerService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy; static so isRunning can be asked without a
	 * reference to the service.
	 */
	private static boolean running = false;
	/**
	 * Shared between the main thread, which clears it in stopListening, and the listener thread,
	 * which loops while it is true; volatile makes the cleared value visible to that loop.
	 */
	private static volatile boolean connected = false;
    /**
     * Holds the client Messengers. Every send loop walks it backwards so that removing a dead
     * client does not skip the next one. The listener thread sends while the main thread
     * registers, so both hold the service's lock.
     */
    ArrayList clients = new ArrayList();
    /**
     * onBind hands out this Messenger's binder, and IncomingHandler uses the looper of the thread
     * that constructs the service, so incoming messages are handled there.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    private SharedPreferences prefs = null;
    /**
     * Last stop/go flag seen in a command-1 frame; it is copied into every outgoing Bundle.
     */
    private boolean systemStopped = false;
    /**
     * Created anew on each connect attempt, read by readPacket and closed by the listener thread.
     */
    private Socket socket = null;
    /**
     * Reassembly state for command-66 data frames, touched only on the listener thread: bufferPos
     * counts stored bytes, bufferSize is the announced total, and buffer grows from at most 8
     * bytes toward bufferSize.
     */
    int bufferPos = 0;
    int bufferSize = 0;
    byte[] buffer = null;

    /**
     * Values from the last command-0 frame with sub-byte 32; every connection-state message
     * carries them.
     */
    int mzHour = 0;
    int mzMinute = 0;
    int mzFactor = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
    
    /**
     * Codes 1 and 2 add or remove msg.replyTo, 5 starts a new listener thread and 6 clears
     * connected. A Messenger added twice is sent each message twice, and one code 2 removes only
     * one of the copies.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    synchronized (CanListenerService.this) {
                        clients.add(msg.replyTo);
                    }
                    break;
                case 2:
                    synchronized (CanListenerService.this) {
                        clients.remove(msg.replyTo);
                    }
                    break;
                case 5:
                	connectAndListen();
                	break;
                case 6:
                	stopListening();
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onCreate() {
        // Loaded here because connectAndListen reads cs2_ip from them on its own thread.
        running = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        running = false;
        // Only clears the flag; the listener loop ends after its next frame, and that thread
        // closes the socket.
        stopListening();
        super.onDestroy();
    }
    
	/**
	 * Forwards a memory state with code 6553 only for article numbers that are keys in
	 * fahrstrasseById; other numbers are dropped.
	 */
	private void sendMemoryState(long articleNumber, byte overallState) {
		if (!MainActivity.fahrstrasseById.containsKey(String.valueOf(articleNumber))) { return; }

		sendValue(String.valueOf(articleNumber), CacheUtils.toUnsigned(overallState), 6553);
	}
	
	/**
	 * Resolves an address to a registered magnet article, maps the switching state to that
	 * article's own state number by type, stores it with setState and tells clients. sendUpdate
	 * adds a code-8193 message; the live path asks for it, while the bulk config path sends one
	 * 8193 at the end instead.
	 */
	private void updateTurnout(long articleId, byte state, boolean sendUpdate) {
		String keyLong = Long.toString(articleId);
		// Going through the decimal string lets the address index the Integer-keyed
		// magnetArticleKeyByNumber; a value beyond int range makes parseInt throw.
		int article = Integer.parseInt(keyLong);
		boolean left = false;
		MagnetArticle accessory = null;
		
		// an unknown address belongs to the second output of the previous article
		if (!MainActivity.magnetArticleKeyByNumber.containsKey(article)) {
			// For example, with an article registered at 10 and none at 11, address 11 resolves to
			// article 10 with left set; if 10 is missing too, accessory stays null and nothing is
			// sent.
			left = true;
			article--;
		}
		
		if (MainActivity.magnetArticleKeyByNumber.containsKey(article)) {
			accessory = MainActivity.magnetArticleById.get(String.valueOf(MainActivity.magnetArticleKeyByNumber.get(article)));
		}
		
		// these articles may also be the extra address of a preceding HP012 signal
		if (accessory != null && (accessory.getType().startsWith("entkupplungsgleis") || accessory.getType().endsWith("std_rot") || accessory.getType().endsWith("std_gruen"))) {
			// Only a state of 1 moves the message to an HP012 signal at article - 1; any other
			// state stays with the article already found.
			if (MainActivity.magnetArticleKeyByNumber.containsKey(article - 1)) {
				MagnetArticle signal = MainActivity.magnetArticleById.get(String.valueOf(MainActivity.magnetArticleKeyByNumber.get(article - 1)));
				if (signal != null) {
					if (signal.getType().endsWith("HP012") && CacheUtils.toUnsigned(state) == 1) {
						accessory = signal;
						left = true;
						article--;
					}
				}
			}
		}
		
		if (accessory != null) {
			boolean sendRaw = false;
			// Prefixes are tested in this order and the first match wins, so a type name is
			// handled by the earliest branch whose prefix it starts with. The plain HP012 signals
			// leave their _SH01 variants to the branches of their own.
			if (accessory.getType().startsWith("dreiwegweiche")) {
				// Worked case: state 0 on the article's own address gives 1, state 0 on the next
				// address gives 2, and any other state gives 0.
				if (CacheUtils.toUnsigned(state) == 0) {
					if (left) {
						accessory.setState(2);
					} else {
						accessory.setState(1);
					}
				} else {
					accessory.setState(0);
				}
			} else if (accessory.getType().startsWith("k84_doppelausgang")) {
				// State 1 gives 2 on the own address and 0 on the next address; any other state
				// gives 1.
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(0);
					} else {
						accessory.setState(2);
					}
				} else {
					accessory.setState(1);
				}
			} else if (accessory.getType().startsWith("urc_lichtsignal_HP012_SH01")) {
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(2);
					} else {
						accessory.setState(1);
					}
				} else {
					if (left) {
						accessory.setState(3);
					} else {
						accessory.setState(0);
					}
				}
			} else if (accessory.getType().startsWith("urc_lichtsignal_HP012")) {
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(2);
					} else {
						accessory.setState(1);
					}
				} else {
					accessory.setState(0);
				}
			} else if (accessory.getType().startsWith("urc_lichtvorsignal_HP012")) {
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(2);
					} else {
						accessory.setState(1);
					}
				} else {
					accessory.setState(0);
				}
			} else if ((accessory.getType().startsWith("lichtsignal_HP012") || accessory.getType().startsWith("formsignal_HP012")) && !accessory.getType().contains("_SH01")) {
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(1);
					} else {
						accessory.setState(2);
					}
				} else {
					accessory.setState(0);
				}
			} else if (accessory.getType().startsWith("profi_formsignal_HP012") && !accessory.getType().contains("_SH01")) {
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(1);
					} else {
						accessory.setState(2);
					}
				} else {
					accessory.setState(0);
				}
			} else if (accessory.getType().startsWith("lichtsignal_HP012_SH01") || accessory.getType().startsWith("formsignal_HP012_SH01")) {
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(2);
					} else {
						accessory.setState(1);
					}
				} else {
					if (left) {
						accessory.setState(3);
					} else {
						accessory.setState(0);
					}
				}
			} else if (accessory.getType().startsWith("profi_formsignal_HP012_SH01")) {
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(2);
					} else {
						accessory.setState(1);
					}
				} else {
					if (left) {
						accessory.setState(3);
					} else {
						accessory.setState(0);
					}
				}
			} else if (accessory.getType().startsWith("dkw_2antriebe")) {
				// Each address and state pair has its own result: on the own address, 1 gives 3
				// and anything else gives 1; on the next address, 1 gives 0 and anything else
				// gives 2.
				if (CacheUtils.toUnsigned(state) == 1) {
					if (left) {
						accessory.setState(0);
					} else {
						accessory.setState(3);
					}
				} else {
					if (left) {
						accessory.setState(2);
					} else {
						accessory.setState(1);
					}
				}
			} else if (accessory.getType().startsWith("schiebebuehne") || accessory.getType().startsWith("drehscheibe_alt")) {
				// These types get no setState; the address and state are passed to clients as they
				// came.
				sendRaw = true;
			} else {
				// Only the article's own address stores a state, and it passes the value
				// unchanged; a message for the next address is still reported below.
				if (!left) {
					accessory.setState(CacheUtils.toUnsigned(state));
				}
			}
			
			if (sendRaw) {
				// keyLong is the address as received, even when article was moved back to a
				// preceding one.
				sendValue(keyLong, CacheUtils.toUnsigned(state), 6552);
			} else {
				// Uses the resolved article's key, so a second-output address reports under the
				// article it belongs to.
				sendValue(String.valueOf(MainActivity.magnetArticleKeyByNumber.get(article)), CacheUtils.toUnsigned(state), 6551);
			}
			
			if (sendUpdate) {
				sendValue("", 0, 8193);
			}
		}
	}
	
	/**
	 * Holds the service lock for the whole walk, so a registration on the handler's thread waits
	 * until every client has been sent this message.
	 */
	private synchronized void sendLocoState(String uid, int speed, int direction, int funcIndex, int funcValue, int what) {
		for (int j = clients.size() - 1; j >= 0; j--) {
			try {
				Bundle b = new Bundle();
				b.putString("key", uid);
				b.putInt("speed", speed);
				b.putInt("direction", direction);
				b.putInt("funcindex", funcIndex);
				b.putInt("funcvalue", funcValue);
				b.putBoolean("systemStopped", systemStopped);
				// The message code is passed in what. Fields that a command does not carry are sent
				// as -1.
				Message msg = Message.obtain(null, what);
				msg.setData(b);
				Messenger messenger = (Messenger) clients.get(j);
				messenger.send(msg);
			} catch (RemoteException e) {
				clients.remove(j);
			}
		}
	}

	/**
	 * Callers pass an empty key and 0 when only the message code matters.
	 */
	private synchronized void sendValue(String uid, int value, int what) {
		for (int j = clients.size() - 1; j >= 0; j--) {
			try {
				Bundle b = new Bundle();
				b.putString("key", uid);
				b.putInt("value", value);
				b.putBoolean("systemStopped", systemStopped);
				Message msg = Message.obtain(null, what);
				msg.setData(b);
				Messenger messenger = (Messenger) clients.get(j);
				messenger.send(msg);
			} catch (RemoteException e) {
				clients.remove(j);
			}
		}
	}
    
	/**
	 * status becomes the message code, so one method serves success after connecting (6550),
	 * failure (6548) and the stop and clock updates (6544).
	 */
	private synchronized void sendConnectionState(String ip, String sid, int status) {
		for (int j = clients.size() - 1; j >= 0; j--) {
			try {
				Bundle b = new Bundle();
				b.putString("srvIP", ip);
				b.putString("uid", sid);
				b.putBoolean("systemStopped", systemStopped);
				b.putInt("mzHour", mzHour);
				b.putInt("mzMinute", mzMinute);
				b.putInt("mzFactor", mzFactor);
				
				Message msg = Message.obtain(null, status);
				msg.setData(b);
				Messenger messenger = (Messenger) clients.get(j);
				messenger.send(msg);
			} catch (RemoteException e) {
				clients.remove(j);
			}
		}
	}
    
	/**
	 * The connect attempt and the blocking reads run on a new thread, so they never block the
	 * handler's thread.
	 */
	private void connectAndListen() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// An empty value or the default Demo skips the socket; only the non-demo case
					// reports failure to clients.
					String srvIP = prefs.getString("cs2_ip", "Demo");
					boolean demoMode = false;
					if (srvIP.compareTo("Demo") == 0) { demoMode = true; }
					
					if (srvIP.length() > 0 && !demoMode) {
						connected = true;
						
						try {
							socket = new Socket();
							InetAddress address = InetAddress.getByName(srvIP);
						    // Waits at most 2000 ms. A timeout or any other error clears
						    // connected, the loop is skipped and the socket is closed after it.
						    socket.connect(new InetSocketAddress(address, 15731), 2000);
						} catch (SocketTimeoutException e) {
							connected = false;
						} catch (Exception e) {
							connected = false;
						}						
					} else {
						connected = false;
					}
					
					if (connected) {
						// With no client to notify, the link is dropped: connected is cleared and
						// the already open socket is closed after the skipped loop.
						if (clients.size() > 0) {
							sendConnectionState(srvIP, "", 6550);
						} else {
							connected = false;
						}
					}
					
					if (!connected) {
						if (!demoMode) {
							if (clients.size() > 0) {
								sendConnectionState(srvIP, "", 6548);
							}							
						}
					}

					// readPacket blocks, so a cleared flag is seen only after the next frame
					// arrives or the read fails.
					while (connected) {
						byte[] packet = readPacket();
						// packets with these commands are not treated as loco messages
						boolean defaultMask = true;
				        
				        // Commands 22, 96 and 65 have no case in either branch below, so those
				        // frames are dropped.
				        if (packet[1] == 22) { defaultMask = false; }
				        else if (packet[1] == 96) { defaultMask = false; }
						else if (packet[1] == 97) { defaultMask = false; }
						else if (packet[1] == 34) { defaultMask = false; }
						else if (packet[1] == 35) { defaultMask = false; }
						else if (packet[1] == 65) { defaultMask = false; }
						else if (packet[1] == 66) {
							// compressed data stream: a DLC 6 frame announces the size, DLC 8 frames carry the data
			                if (packet[4] == 6) {
			                	// A new announcement restarts the buffer, even if an earlier
			                	// transfer was unfinished.
			                	byte[] dlcSize = { packet[5], packet[6], packet[7], packet[8] };
			                    bufferPos = 0;
			                    long announcedSize = CacheUtils.bytesToLong(dlcSize);
			                    // Sizes below 4 are rejected so that length - 4 in
			                    // handleCompressedState cannot go negative, and larger than
			                    // Integer.MAX_VALUE would not fit an int. A rejected size nulls
			                    // buffer, so data frames are ignored until the next valid
			                    // announcement.
			                    if (announcedSize >= 4 && announcedSize <= Integer.MAX_VALUE) {
			                    	bufferSize = (int) announcedSize;
			                    	buffer = new byte[Math.min(bufferSize, 8)];
			                    } else {
			                    	bufferSize = 0;
			                    	buffer = null;
			                    }
			                } else if (packet[4] == 8 && buffer != null) {
			                    // Example with size 20: frame one fills 8 bytes; frame two finds
			                    // bufferPos 8 equal to the length, grows it to min(20, 16) = 16
			                    // and fills it; frame three grows it to min(20, 32) = 20, stores 4
			                    // bytes and skips the rest.
			                    for (int j = 0; j < 8; j++) {
			                        if (bufferPos < bufferSize) {
			                        	if (bufferPos == buffer.length) {
			                        		// The 2L keeps the doubling in long arithmetic, so a
			                        		// large buffer cannot overflow before the cap to
			                        		// bufferSize.
			                        		buffer = Arrays.copyOf(buffer, (int) Math.min(bufferSize, buffer.length * 2L));
			                        	}
			                            buffer[bufferPos++] = packet[j + 5];
			                        }
			                    }
			                    
			                    // At this point buffer.length equals bufferSize, which
			                    // handleCompressedState relies on when it slices the data.
			                    if (bufferPos >= bufferSize) {
			                        handleCompressedState();
			                    }
			                }
			                defaultMask = false;
			            }
						
						// Bytes 5 to 8 serve as the loco UID here and as the accessory address in
						// the branch below.
						byte[] udid = {packet[5], packet[6], packet[7], packet[8]};
						if (defaultMask && MainActivity.locoByUid.containsKey(CacheUtils.bytesToHex(udid))) {
		            		if (packet[1] == 9){
		                        byte[] bts = {packet[9], packet[10]};
		                        int speed = CacheUtils.bytesToShort(bts);
		                        // Values above 1000 are not forwarded.
		                        if (speed < 1001) {
		                        	sendLocoState(CacheUtils.bytesToHex(udid), speed, -1, -1, -1, 8198);
		        				}
		                    } 
		                    if (packet[1] == 11){
		                    	int direction = CacheUtils.toUnsigned(packet[9]);
		                    	sendLocoState(CacheUtils.bytesToHex(udid), -1, direction, -1, -1, 8198);
		                    }
		                    if (packet[1] == 13){
		                    	int funcIndex = CacheUtils.toUnsigned(packet[9]);
		                    	int funcValue = CacheUtils.toUnsigned(packet[10]);
		                    	sendLocoState(CacheUtils.bytesToHex(udid), -1, -1, funcIndex, funcValue, 8198);
		                    }
		                    if (packet[1] == 1) {
		                    	// Sub-command 3 sends speed 0 for this loco; 0 and 1 set or clear
		                    	// systemStopped and resend the connection state.
		                    	if (packet[9] == 3) {
		                    		sendLocoState(CacheUtils.bytesToHex(udid), 0, -1, -1, -1, 8198);
		                    	} else if (packet[9] == 0) {
		                    		systemStopped = true;
		                    		sendConnectionState(srvIP, "", 6544);
		                    	} else if (packet[9] == 1) {
		                    		systemStopped = false;
		                    		sendConnectionState(srvIP, "", 6544);
		                    	}
		        			}
		                } else {
		                	// Commands 35 and 34 are handled alike when proVersion is set, with
		                	// the article number built from bytes 7 and 8 only, padded with two
		                	// zero bytes.
		                	if (packet[1] == 35 && MainActivity.proVersion) {
		                		byte[] bts = {0, 0, packet[7], packet[8]};
			                    long articleNumber = CacheUtils.bytesToLong(bts);
			        			byte ovgState = packet[9];			
			        			sendValue(String.valueOf(articleNumber), CacheUtils.toUnsigned(ovgState), 8192);
		                	}
		                	if (packet[1] == 34 && MainActivity.proVersion) {
		                		byte[] bts = {0, 0, packet[7], packet[8]};
			                    long articleNumber = CacheUtils.bytesToLong(bts);
			        			byte ovgState = packet[9];
			        			sendValue(String.valueOf(articleNumber), CacheUtils.toUnsigned(ovgState), 8192);
		                	}
		                	if (packet[1] == 97) {
		                		long articleNumber = CacheUtils.bytesToLong(udid);
			        			byte ovgState = packet[9];
			        			sendMemoryState(articleNumber, ovgState);
		                	}
		                	    
		                	if (packet[1] == 58) {
		                		if (packet[5] == 'R' && packet[6] == 'C' && packet[7] == 'S' && packet[8] == '2') {
		                			Cs2Util.onRcs2Detected();
		                		}
			        		}
		                    
		                	if (packet[1] == 23) {
		                    	long articleNumber = CacheUtils.bytesToLong(udid);
		                    	// map the protocol address range to the article number
		                    	if (articleNumber >= 14336) {
		                    		articleNumber = (articleNumber - 14336 + 1);
		                    	} else {
		                    		articleNumber = (articleNumber - 12288 + 1);
		                    	}
		                    	
		                    	updateTurnout(articleNumber, packet[9], true);
		        			}
		                    
		                    if (packet[1] == 0) {
		        				byte maerklin = packet[9];
		        				// Only sub-byte 32 carries the three values in bytes 10 to 12;
		        				// other sub-bytes of command 0 are ignored.
		        				if (maerklin == 32) {
		        					mzHour = CacheUtils.toUnsigned(packet[10]);
		        					mzMinute = CacheUtils.toUnsigned(packet[11]);
		        					mzFactor = CacheUtils.toUnsigned(packet[12]);
		        					sendConnectionState(srvIP, "", 6544);
		        				}
		        			}
		                    
		                    // The same stop/go handling as in the loco branch, for frames whose
		                    // bytes 5 to 8 are not a known loco UID.
		                    if (packet[1] == 1) {
		                    	if (packet[9] == 0) {
		                    		systemStopped = true;
		                    		sendConnectionState(srvIP, "", 6544);
		                    	} else if (packet[9] == 1) {
		                    		systemStopped = false;
		                    		sendConnectionState(srvIP, "", 6544);
		                    	}
		                    }
		                }
					}
					
					// The socket is closed here after stopListening ends the loop, or below when the
					// link fails.
					if (!connected) {
						if (socket != null) {
							socket.close();
						}
					}
				} catch (Exception e) {
					// Any exception from connecting, reading or parsing ends here: the link is
					// marked down, the socket is closed and clients get 6548 with an empty
					// address.
					connected = false;
					Log.e("RemoteCS3", "S: Error", e);
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException ignored) {
						}
					}
					if (clients.size() > 0) {
						sendConnectionState("", "", 6548);
					}
				}
			}
		});
  		thread.start();
  	}
	
	/**
	 * Inflates the finished buffer and reads it line by line. The first line picks one section
	 * (magnet articles, locos or track plan), and the rest is parsed as records whose fields are
	 * collected until the next header line applies them; one or two notification codes close the
	 * section.
	 */
	private void handleCompressedState() {
		// the first four bytes of the buffer are skipped, the rest is zlib data
        byte[] compressedData = new byte[buffer.length - 4];
        for (int i = 0; i < compressedData.length; i++) {
        	compressedData[i] = buffer[i + 4];
        }
        
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
        InflaterInputStream iis = new InflaterInputStream(bais);
        BufferedReader sr = new BufferedReader(new InputStreamReader(iis));
        
        try {
        	boolean found = false;
        	boolean processMagnetartikel = false;
        	boolean processGleisbild = false;
        	// processLokomotive starts true but matters only when found is set, so a first line
        	// naming no known section makes the method send nothing.
        	boolean processLokomotive = true;
        	String readLine = sr.readLine();
        	
        	if (readLine != null) {
	        	if (readLine.contains("magnetartikel") || readLine.contains("magstatus")) {
	        		found = true;
	        		processMagnetartikel = true;
	        		processLokomotive = false;
	        	} else if (readLine.contains("lokomotive") || readLine.contains("lokstatus")) {
	        		found = true;
	        		processLokomotive = true;
	        	} else if (readLine.contains("gleisbild")) {
	        		found = true;
	        		processGleisbild = true;
	        		processLokomotive = false;
	        	}
        	}
        	
        	if (found) {
	        	String uid;
	        	String keyStr = "";
				long magnetArticleId = -1;
				int state = 0;
	        	int velocity = -1;
	        	
	        	// A line equal to the section's header applies the fields read since the previous
	        	// header. The first header finds them empty and skips; for magnet articles and
	        	// locos the last record is applied after the loop.
	        	while ((readLine = sr.readLine()) != null) {
	        	  if (processLokomotive) {
	    				if (readLine.compareTo("lokomotive") == 0) {
	    					uid = keyStr;
	    					if (uid.length() > 0) {	    						
	    						if (MainActivity.locoByName.containsKey(uid)) {
	    							DccPacket l = MainActivity.locoByName.get(uid);
	    							if (l != null) {
	    								l.setSpeed(velocity);
	    							}	
	    						}	    						
	    						keyStr = "";
	    						velocity = -1;
	    					}
	    				} else {
	    					if (readLine.startsWith(" .name")) {
	    						// Offset 7 skips the 6-character key and the one character after
	    						// it.
	    						keyStr = readLine.substring(7);
	    					} else if (readLine.startsWith(" .richtung")) {
	    						// the direction is parsed but not used
	    						Integer.parseInt(readLine.substring(11));
	    					} else if (readLine.startsWith(" .velocity")) {
	    						// Offset 11 is the 10-character key plus one. A non-numeric value
	    						// throws NumberFormatException, which is not caught here and
	    						// reaches the listener thread's catch.
	    						velocity = Integer.parseInt(readLine.substring(11));
	    					}
	    				}
	        		} else if (processMagnetartikel) {
	    				if (readLine.compareTo("artikel") == 0) {
	    					// An id of 0 or below marks no pending article, so a header with
	    					// nothing read before it is skipped.
	    					if (magnetArticleId > 0) {
	    						// sendUpdate is false because one 8193 is sent after the whole
	    						// section.
	    						updateTurnout(magnetArticleId, (byte) state, false);
	    						magnetArticleId = -1;
	    						state = 0;
	    					}
	    				} else {
	    					if (readLine.startsWith(" .id")) {
	    						magnetArticleId = Integer.parseInt(readLine.substring(5));
	    					} else if (readLine.startsWith(" .stellung")) {
	    						state = Integer.parseInt(readLine.substring(11));
	    					}
	    				}	    				
	    			} else if (processGleisbild) {
	    				if (readLine.compareTo("element") == 0) {
	    					uid = keyStr;
	    					if (uid.length() > 0) {
	    						if (MainActivity.proVersion) {
		    						if (MainActivity.toggleElementIds.contains(uid)) {
		    							TrackItem e = MainActivity.elementById.get(uid);
		    							if (e != null) {
		    								// A positive zustand calls onUpdate(0); zero or below
		    								// calls onUpdate(1).
		    								if (state > 0) {
		    									e.onUpdate(0);
		    								} else {
		    									e.onUpdate(1);
		    								}
		    							}
		    						} else if (MainActivity.memoryElementIds.contains(uid)) {
		    							TrackItem e = MainActivity.elementById.get(uid);
		    							if (e != null) {
		    								e.setMemoryState(state);
		    							}
		    						}
	    						}
	        					keyStr = "";
	    						state = 0;
	    					}
	    				} else {
	    					if (readLine.startsWith(" .id")) {
	    						// The element id stays a string, the key for toggleElementIds,
	    						// memoryElementIds and elementById.
	    						keyStr = readLine.substring(5);
	    					} else if (readLine.startsWith(" .zustand")) {
	    						state = Integer.parseInt(readLine.substring(10));
	    					}
	    				}
	    			}
	        		
	        	}

	        	if (processMagnetartikel) {
        			if (magnetArticleId > 0) {
        				updateTurnout(magnetArticleId, (byte) state, false);
        			}
        		}
        		if (processLokomotive) {
	    			uid = keyStr;
	    			if (uid.length() > 0) {
	    				if (MainActivity.locoByName.containsKey(uid)) {
	    					DccPacket l = MainActivity.locoByName.get(uid);
	    					if (l != null) {
	    						l.setSpeed(velocity);
	    					}
	    				}
	    			}
        		}
        		
        		// Exactly one branch runs, since the first line left exactly one section flag set.
        		if (processMagnetartikel) {
	        		sendValue("", 0, 8193);
	        		sendValue("", 0, 8195);
        		} else if (processGleisbild) {
	        		sendValue("", 0, 8193);
	        		sendValue("", 0, 8196);
        		} else if (processLokomotive) {
        			sendValue("", 0, 8194);
        		}
        	}
        } catch (IOException e) {
        	// An inflate or read error stops parsing, and updates already applied stay in place.
        	e.printStackTrace();
        }
        
    }

    /**
     * Reads one whole frame. A closed connection or a read error is thrown on, so the listener
     * loop ends and the clients hear that the connection is lost.
     */
    public byte[] readPacket() throws IOException {
        // Each frame is exactly 13 bytes: byte 1 is the command, byte 4 the DLC and bytes 5 to 12
        // the data.
        byte[] packet = new byte[13];
        try {
            InputStream fromServer = socket.getInputStream();
            // A fresh DataInputStream per call loses nothing, since it holds no buffered bytes
            // between reads.
            DataInputStream serverIS = new DataInputStream(fromServer);
            serverIS.readFully(packet, 0, 13);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return packet;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks Android to recreate the service after it is killed and redeliver the last intent.
        return Service.START_REDELIVER_INTENT;
    }

    public void stopListening() {
        connected = false;
    }
}
