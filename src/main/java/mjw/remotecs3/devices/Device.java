/*
 * Plain data holder for one listed station: name, serial number, IP, display text, and flags for
 * the saved device and the add-new row.
 */
package mjw.remotecs3.devices;

public class Device {
	public String name;
	public String serialNumber;
	public String ip;
	public String description;
	public boolean inUse = false;
	public boolean isAddNew = false;

	public Device(String name, String serialNumber, String ip, boolean inUse) {
		this.name = name;
		this.serialNumber = serialNumber;
		this.ip = ip;
		this.inUse = inUse;
		this.description = "";
	}
}
