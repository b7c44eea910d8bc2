/*
 * Lists stations the user can pick: a demo entry, the saved device, an add-new entry, and devices
 * found by listening for UDP broadcasts on port 15730. A sender is accepted once its
 * /config/geraet.vrs text downloads, and its serial number is read from the " .sernum=" line.
 * Worker threads and a timer report back only through the handler's message codes 8192 to 8198,
 * and the handler updates the list and views. Clicking a row stores the chosen IP and SN in shared
 * preferences and returns them to the caller, after a TCP connect test on port 15731 for real
 * devices. onResume starts the listener and onPause stops it by clearing the static flag and
 * closing the socket.
 */
package mjw.remotecs3.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import ctrl.remotecs3.MainActivity;
import ctrl.remotecs3.R;
import ctrl.remotecs3.CacheUtils;

public final class SelectCs2Activity extends Activity {
	/**
	 * Loop condition of the discovery thread; it is static, so it is shared by every instance of
	 * this activity.
	 */
	private static boolean listening = false;
	WifiManager.MulticastLock multicastLock = null;
	boolean wifiEnabled = false;
	/**
	 * IP strings already listed or probed; both the discovery thread and the add-new thread check
	 * it so that no address is fetched or listed twice.
	 */
	ArrayList seenAddresses = new ArrayList();
	/**
	 * Only used in the no-connection texts; it keeps its old value when the lookup in onResume
	 * fails.
	 */
	String broadcastAddress = "<unknown>";
	/**
	 * Taken from the clicked row's views and read later by the connection thread and by the 8193
	 * result.
	 */
	String cs2Ip = "";
	String cs2Sn = "";
	/**
	 * Preference values loaded in onCreate; they are compared with the clicked row so that
	 * preferences are only rewritten on a change.
	 */
	String savedIp = "";
	String savedSn = "";
	/**
	 * Rows that back the adapter, in display order; it is changed only in onCreate, addNewEntry
	 * and the handler.
	 */
	List devices;
	// GUI
	ListView deviceList = null;
	TextView titleView = null;
	TextView descView = null;
	ProgressBar progressBar = null;
	DeviceAdapter adapter = null;
	DatagramSocket broadcastSocket = null;
	/**
	 * Non-null only between startTimeout and cancelTimeout.
	 */
	private Timer timeoutTimer = null;

	private void addNewEntry() {
		// each resume calls this, but the list keeps one such entry
		for (Object device : this.devices) if (((Device) device).isAddNew) return;
		// The three-space IP is the marker that onItemClick matches to open the add-new dialog.
		Device addNewDevice = new Device(getResources().getString(R.string.text_add_new_cs2), "", "   ", false);
		addNewDevice.isAddNew = true;
		addNewDevice.description = getResources().getString(R.string.text_add_new_cs2_desc);
		this.devices.add(addNewDevice);
		this.adapter.setItems(this.devices);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Synchronized because both the UI thread and the discovery thread call it; nulling the field
	 * makes later calls do nothing.
	 */
	private synchronized void cancelTimeout() {
		if (this.timeoutTimer != null) {
			this.timeoutTimer.cancel();
			this.timeoutTimer = null;
		}
	}

	/**
	 * Created along with the activity, so messages from worker threads and the timer are processed
	 * on that thread's looper. The codes are: 8192 add a found device, 8193 return the selection,
	 * 8194 and 8195 no-connection texts, 8196 add-new dialog, 8197 invalid IP, 8198 port in use.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message, including the timeout itself, stops the pending timeout.
			cancelTimeout();
			if (msg.what != 8192) {
				if (msg.what == 8193) {
					// Hands the chosen IP and SN back to the starting activity and closes this
					// one.
					Intent intent = new Intent();
					intent.putExtra("DoJob", "SelectCS2");
					intent.putExtra("textCS2IP", cs2Ip); // IP
					intent.putExtra("textCS2SN", cs2Sn); // SN
					setResult(RESULT_OK, intent);
					finish();
				} else if (msg.what == 8194) {
					// 8194 comes from a failed add-new download or a failed connect test; 8195
					// from the 20-second timer, with a different opening text.
					showMessage(getString(R.string.text_cs2_noconnection),
					getString(R.string.text_timeout_with_wifi_0_single) +
							getString(R.string.text_timeout_with_wifi_1) + " " + broadcastAddress + " " +
							getString(R.string.text_timeout_with_wifi_2));
				} else if (msg.what == 8195) {
					showMessage(getString(R.string.text_cs2_noconnection),
							getString(R.string.text_timeout_with_wifi_0) +
									getString(R.string.text_timeout_with_wifi_1) + " " +
									broadcastAddress + " " + getString(R.string.text_timeout_with_wifi_2));
				} else if (msg.what == 8196) {
					// Add New CS2 Device...
					if (!isFinishing()) {
						// Built only while the activity is not finishing, so the dialog does not
						// attach to a closing window.
						AlertDialog.Builder alert = new AlertDialog.Builder(SelectCs2Activity.this);
						alert.setTitle(getString(R.string.text_add_new_cs2));
						alert.setMessage(getString(R.string.text_add_new_cs2_note));

						// Set an EditText view to get user input
						final EditText editText = new EditText(SelectCs2Activity.this);
						editText.setText("");
						String phoneIP = CacheUtils.getIpAddress(SelectCs2Activity.this);
						// prefill with the network prefix of the phone's address
						String newHint = phoneIP.substring(0,
							phoneIP.lastIndexOf(".", phoneIP.length()) + 1);
						editText.append(newHint);
						alert.setView(editText);

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// stop timeout
								cancelTimeout();
								// The text is read on the UI thread before the network work moves
								// to its own thread.
								final String ip = editText.getText().toString();
								new Thread(new Runnable() {
									public void run() {
										Pattern ptn = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
												"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
												"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
												"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
										if (ptn.matcher(ip).matches()) {
											// An address that is already listed or probed posts
											// nothing, so the dialog just closes.
											if (!seenAddresses.contains(ip)) {
												// An empty download counts as no station at that
												// address and posts 8194.
												String mrsc = CacheUtils.downloadText("http://" +
													ip + "/config/geraet.vrs");
												if (mrsc.length() > 0) {
													// Recorded only after a successful download, so an
													// address that failed can be entered again.
													seenAddresses.add(ip);
													String sn = "Unknown";
													try {
														BufferedReader reader = new BufferedReader(new StringReader(mrsc));
														String line;
														while ((line = reader.readLine()) != null) {
															// substring(9) drops the nine characters of "
															// .sernum=", so " .sernum=123" yields "123"; with no
															// such line the SN stays "Unknown".
															if (line.contains(" .sernum=")) {
																sn = line.substring(9);
																break;
															}
														}
													} catch (Exception ignored) {}

													Message msg = new Message();
													Bundle b = new Bundle();
													b.putString("ip", ip);
													b.putString("sn", sn);
													msg.setData(b);
													msg.what = 8192;
													handler.sendMessage(msg);
												} else {
													Message msg = new Message();
													msg.setData(new Bundle());
													msg.what = 8194;
													handler.sendMessage(msg);
												}
											}
										} else {
											Message msg = new Message();
											msg.setData(new Bundle());
											msg.what = 8197;
											handler.sendMessage(msg);
										}
									}
								}).start();
							}
						});

						alert.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Canceled.
									}
								});

						alert.show();
					}

				} else if (msg.what == 8197) {
					// Add New CS2 IP not valid
					showMessage("", getString(R.string.text_add_new_cs2_ip_not_valid));
				} else if (msg.what == 8198) {
					// Port in use...
					showMessage("", getString(R.string.text_cs2_portinuse));
				}
			} else if (msg.getData() != null) {
				Bundle b = msg.getData();
				// A row is added only when the bundle carries both keys.
				if ((b.getString("ip") != null) && (b.getString("sn") != null)) {
					devices.add(new Device("M\u00e4rklin CS3",
							b.getString("sn"), b.getString("ip"), false));
					adapter.setItems(devices);
					adapter.notifyDataSetChanged();
				}
			}
			super.handleMessage(msg);
		}
	};

	private void startDiscovery() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// onPause closes the socket, so a resume listens on a new one
					if (broadcastSocket == null || broadcastSocket.isClosed())
						broadcastSocket = new DatagramSocket(null);
					final DatagramSocket socket = broadcastSocket;
					// The socket was created unbound with a null address, so the reuse and
					// broadcast options are set before bind.
					broadcastSocket.setReuseAddress(true);
					broadcastSocket.setBroadcast(true);
					broadcastSocket.bind(new InetSocketAddress(15730)); // listen for broadcasts
					// Only each datagram's sender address is used; the received bytes are never
					// read.
					byte[] bArray = new byte[13];
					final DatagramPacket packet = new DatagramPacket(bArray, bArray.length);
					// listen until onPause clears the flag
					listening = true;
					// The flag is only checked after receive returns; onPause also closes the
					// socket, so the waiting receive ends at once.
					while (listening) {
						try {
							socket.receive(packet);
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}

						InetAddress address = packet.getAddress();

						// Each sender is probed once; it is recorded before the download, so a
						// sender whose download fails is not tried again while this activity
						// lives.
						if (!seenAddresses.contains(address.getHostAddress())) {
							seenAddresses.add(address.getHostAddress());
							String mrsc = CacheUtils.downloadText("http://" + address.getHostAddress() + "/config/geraet.vrs");
							// Any new sender stops the timeout, even one whose download then turns
							// out empty.
							cancelTimeout();
							if (mrsc.length() <= 0)
								continue;

							String sn = "Unknown";
							try {
								BufferedReader reader = new BufferedReader(new StringReader(mrsc));
								String line;

								while ((line = reader.readLine()) != null) {
									if (line.contains(" .sernum=")) {
										sn = line.substring(9);
										break;
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}

							Message msg = new Message();
							Bundle b = new Bundle();
							b.putString("ip", address.getHostAddress());
							b.putString("sn", sn);
							msg.setData(b);
							msg.what = 8192;
							handler.sendMessage(msg);
						}
					}
					// Reached after the loop ends; the socket is closed here unless onPause
					// already did so.
					if (socket != null) {
						if (socket.isConnected()) {
							socket.disconnect();
						}
						if (!socket.isClosed()) {
							socket.close();
						}
					}
				} catch (SocketException ignored) {
					// Only the socket's creation, options and bind can throw this here, since
					// receive errors are caught inside the loop; it is reported as port in use
					// with 8198.
					cancelTimeout();

					if (broadcastSocket != null) {
						if (broadcastSocket.isConnected()) {
							broadcastSocket.disconnect();
						}
						if (!broadcastSocket.isClosed()) {
							broadcastSocket.close();
						}
					}

					Message msg = new Message();
					msg.setData(new Bundle());
					msg.what = 8198;
					handler.sendMessage(msg);
				} catch (Exception ignored) {
				}
			}
		}).start();
	}

	/**
	 * Leaves the searching state: hides the progress bar and title and puts the text into the
	 * description view.
	 */
	private void showMessage(String title, String message) {
		progressBar.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		descView.setText(message);
	}

	/**
	 * After 20000 ms, i.e. 20 seconds, posts 8195 unless cancelTimeout runs first; clicks, handler
	 * messages, new senders and onPause all cancel it.
	 */
	private void startTimeout() {
		this.timeoutTimer = new Timer();
		final TimerTask timeoutTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 8195;
				handler.sendMessage(msg);
			}
		};
		this.timeoutTimer.schedule(timeoutTask, 20000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cs3selection);

		// GUI
		this.progressBar = (ProgressBar) findViewById(R.id.waitCursor);
		this.deviceList = (ListView) findViewById(R.id.listView);
		this.titleView = (TextView) findViewById(R.id.textViewTitle);
		this.descView = (TextView) findViewById(R.id.textViewDesc);
		this.descView.setText(getResources().getString(R.string.text_search_new_cs2_desc));

		if (MainActivity.G_hideStatusBar) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
		}

		SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// init with list of CS2s
		this.devices = new ArrayList();
		// The demo row always comes first; its IP "Demo" is what onItemClick checks for.
		this.devices.add(new Device("M\u00e4rklin CS3 (DEMO)", "Demo", "Demo", false));

		{
			String cs2_ip = settings.getString("cs2_ip", "");
			String cs2_sn = settings.getString("cs2_sn", "");
			this.savedIp = cs2_ip;
			this.savedSn = cs2_sn;
			// The saved device is listed only when both values are non-empty and the IP is not
			// "Demo"; its IP goes into seenAddresses so that its broadcasts add no duplicate row.
			// Without such a device the timeout is started.
			if ((cs2_ip.length() > 0) && (cs2_sn.length() > 0)) {
				if (cs2_ip.compareTo("Demo") != 0) {
					this.seenAddresses.add(cs2_ip);
					this.devices.add(new Device("M\u00e4rklin CS3 (" +
						getResources().getString(R.string.select_cs2_in_use) + ")",
						cs2_sn, cs2_ip, true));
				} else {
					startTimeout();
				}
			} else {
				startTimeout();
			}
		}

		// The layout and array arguments are not kept; the rows come from setItems.
		this.adapter = new DeviceAdapter(this, R.layout.selectcs3_item, null);
		this.adapter.setItems(this.devices);
		this.deviceList.setAdapter(this.adapter);
		this.deviceList.setTextFilterEnabled(true);

		// Click on devices
		this.deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				cancelTimeout();

				// The values come from the clicked row's views; the add-new row shows its
				// three-space IP there.
				TextView textCS2Ip = (TextView) view.findViewById(R.id.textCS2IP);
				TextView textCS2Sn = (TextView) view.findViewById(R.id.textCS2SN);
				if ((textCS2Ip != null) && (textCS2Sn != null)) {
					cs2Ip = textCS2Ip.getText().toString();
					cs2Sn = textCS2Sn.getText().toString();
				}

				// An empty IP makes the click do nothing further.
				if (cs2Ip.length() > 0) {
					if (cs2Ip.compareTo("Demo") == 0) {
						// Demo
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("cs2_ip", cs2Ip);
						editor.putString("cs2_sn", cs2Sn);
						editor.putString("lastUsedLocName", "");
						editor.putString("lastUsedLocUid", "");
						editor.putString("lastUsedLocName2", "");
						editor.putString("lastUsedLocUid2", "");
						editor.putString("lastUsedLocNameList", "");
						editor.commit();

						Message msg = new Message();
						msg.what = 8193;
						handler.sendMessage(msg);
					} else if (cs2Ip.compareTo("   ") == 0) {
						// the "add new" entry carries three spaces as its IP
						Message msg = new Message();
						msg.what = 8196;
						handler.sendMessage(msg);
					} else {
						new Thread(new Runnable() {
							public void run() {
								boolean isConnOk = false;
								try {
									// Connects over TCP to port 15731 with a 2000 ms limit; any
									// exception leaves isConnOk false.
									Socket testSocket = new Socket();
									InetAddress testInetAddress = InetAddress.getByName(cs2Ip);
									testSocket.connect(new InetSocketAddress(testInetAddress, 15731), 2000);
									isConnOk = testSocket.isConnected();
									testSocket.close();
								} catch (Exception ignored) {
								}

								if (isConnOk) {
									// Preferences and the lastUsed keys change only when IP or SN
									// differ from the saved ones; picking the saved device again
									// finishes without setting a result.
									if ((savedSn.compareTo(cs2Sn) != 0) || (savedIp.compareTo(cs2Ip) != 0)) {
										SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("cs2_ip", cs2Ip);
										editor.putString("cs2_sn", cs2Sn);
										editor.putString("lastUsedLocName", "");
										editor.putString("lastUsedLocUid", "");
										editor.putString("lastUsedLocName2", "");
										editor.putString("lastUsedLocUid2", "");
										editor.putString("lastUsedLocNameList", "");
										editor.commit();

										Message msg = new Message();
										msg.what = 8193;
										handler.sendMessage(msg);
									} else {
										finish();
									}
								} else {
									Message msg = new Message();
									msg.what = 8194;
									handler.sendMessage(msg);
								}
							}
						}).start();
					}
				}
			}
		});

		// The window wraps its content in width and fills the height.
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onPause() {
		cancelTimeout();

		// stop listening
		SelectCs2Activity.listening = false;
		// Closing the socket makes a waiting receive throw, which ends the loop even though the
		// flag is only read between datagrams.
		if (this.broadcastSocket != null) {
			this.broadcastSocket.close();
		}

		// release the multicast lock
		if ((this.multicastLock != null) && this.multicastLock.isHeld()) {
			this.multicastLock.release();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Discovery, the multicast lock and the add-new row all depend on this check.
		this.wifiEnabled = CacheUtils.isWifiConnected(this);
		try {
			// substring(1) drops the first character of the address text; on IOException the
			// earlier value stays.
			this.broadcastAddress = CacheUtils.getBroadcastAddress(getApplicationContext()).toString().substring(1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		final Context context = getApplicationContext();
		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (this.wifiEnabled) {
			// A new lock is made on each resume; turning off reference counting lets the single
			// release in onPause free it.
			this.multicastLock = wm.createMulticastLock("multicastLockRemoteCS3");
			this.multicastLock.acquire();
			this.multicastLock.setReferenceCounted(false);

			addNewEntry();

			// start broadcast listening
			SelectCs2Activity.listening = true;
			startDiscovery();
		} else {
			// Without WiFi there is no discovery; a timer started in onCreate can still post 8195
			// later and replace this text.
			showMessage(getString(R.string.text_cs2_noconnection),
				getString(R.string.text_timeout));
		}

		super.onResume();
	}
}
