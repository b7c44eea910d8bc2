package ctrl.remotecs3;

public class Cs2Util {

	/**
	 * Called from the listener thread when the station asks for remote controls ("RCS2" frame):
	 * the app announces itself.
	 */
	static void onRcs2Detected() {
		UdpSender.sendDiscovery();
	}
}
