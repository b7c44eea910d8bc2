/*
 * Holds one locomotive's data: a four-byte uid, name, protocol, address, speed, direction and 32
 * function slots kept in parallel arrays indexed by function number. parseAddress reads the
 * protocol, and the function count is cached from the codes on first use, so setProtocol and the
 * setFunctionCode calls belong before parseAddress and getFunctionCount.
 */
package ctrl.remotecs3;

public class DccPacket {
	
	private int speed;
	private int direction;
	private byte[] functionDurations;
	private byte[] functionIcons;
	private byte[] functionCodes;
	private int[] functionHigh;
	private byte[] uid;
	private String name;
	private int[] functionFlags;
	private String protocol;
	private int maxSpeed;
	private boolean valid;
	private int address;
	private String icon;
	private String traction;
	private int cachedFunctionCount;
	
	public DccPacket (byte[] uid, String name, String forward) {
		int pos = 4;
		this.uid = new byte[4];
		for (int i=0; i<4; i++) {
			this.uid[i] = 0;
		}
		// Right-align the given bytes in the 4-byte buffer
		if (uid!=null) {
			// E.g. {0x12,0x34} becomes {0,0,0x12,0x34}; more than four bytes drive pos below zero
			// and throw ArrayIndexOutOfBoundsException.
			for (int i=uid.length-1; i>=0; i--) {
				this.uid[--pos] = uid[i];
			}		
		}
		this.name = name;
		this.functionFlags = new int[32];
		this.functionIcons = new byte[32];
		this.functionCodes = new byte[32];
		this.functionHigh = new int[32];
		this.functionDurations = new byte[32];
		this.direction = 0;
		this.valid = false;
		this.protocol = "";
		this.icon = "";
		this.address = 0;
		this.maxSpeed = 120;
		this.traction = "";
		for (int i=0; i<32; i++) {
			this.functionFlags[i] = 0;
			this.functionIcons[i] = 0;
			this.functionCodes[i] = 0;
			this.functionHigh[i] = 0;
			this.functionDurations[i] = 0;
		}
		cachedFunctionCount = -1;
	}		
	
	void setMaxSpeed (int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	void setProtocol (String protocol) {
		this.protocol = protocol;
	}

	void setValid(boolean valid) {
		this.valid = valid;
	}
	
	int getSpeed () {
		return speed;
	}
	
	void setSpeed (int speed) {
		this.speed = speed;
	}
	
	int getDirection () {
		return direction;
	}
	
	void setDirection (int direction) {
		this.direction = direction;
	}
	
	boolean isFunctionIndexValid (int index) {
		return (index < getFunctionCount());
	}
	
	void setFunctionFlag (int nr, int f) {
		this.functionFlags[nr] = f;
	}
	
	void setFunctionDuration (int nr, byte duration) {
		this.functionDurations[nr] = duration;
	}
	
	int isFunctionHigh (int nr) {
		return this.functionHigh[nr];
	}
	
	void setFunctionCode (int nr, byte param) {
		this.functionCodes[nr] = param;
		// A negative code marks a high function; its top bit is stripped
		byte highParam = (byte) (param >> 8);
		if (highParam == (byte)0xFF) {
			param &= ~(1 << 7);
			this.functionHigh[nr] = 1;
		}
		this.functionIcons[nr] = param;
	}
	
	int getAddress () {
		return address;
	}
	
	int getFunctionCount () {
		// Computed once, so later setFunctionCode calls leave it unchanged. The walk from slot 31
		// stops at the first nonzero code: codes only at 0 and 4 give 5, and all zeros give 0.
		if (cachedFunctionCount > -1) {
			return cachedFunctionCount;
		}
		cachedFunctionCount = 32;
		for (int i=32-1; i>=0; i--) {
			if (getFunctionCode(i) == 0) {			
				cachedFunctionCount--;
			}
			else break;
		}
		return cachedFunctionCount;
	}
	
	byte getFunctionDuration (int nr) {
		return this.functionDurations[nr];
	}
	
	String getFunctionIconName (int nr, boolean isBigIcon) {
		// Icon 5 with isBigIcon gives FktIcon_a_ge_05.png; icons below 1 give an empty name.
		if (functionIcons[nr] < 1) {
			return "";
		}
		String value = String.valueOf(functionIcons[nr]);
		if (value.length() < 2) {
			value = "0" + value;
		}
		return "FktIcon_"+(isBigIcon ? "a_ge" : "i_we") + "_" + value + ".png";	
	}
	
	byte getFunctionCode (int nr) {
		return this.functionCodes[nr];
	}
	
	String getIcon () {
		return this.icon;
	}
	
	String getName () {
		return this.name;
	}
	
	int getMaxSpeed () {
		return this.maxSpeed;
	}
	
	String getProtocol () {
		return this.protocol;
	}
	
	byte[] getUid () {
		return uid;
	}
	
	boolean isFunctionOn (int nr) {
		return (this.functionFlags[nr] > 0);
	}
	
	String getTraction () {
		return this.traction;
	}
	
	boolean isValid () {
		return this.valid;
	}
	
	void ignoreCount (int count) { }
	
	void ignoreInput (String data) { }
	
	void parseAddress (String data) {	
		// Reset first so null or short input, a failed conversion or an out-of-range value all
		// leave 0; the first two characters are skipped.
		address = 0;
		try {
			byte[] bVal = CacheUtils.hexToBytes(data.substring(2));
			if (bVal != null && bVal.length > 0) {
				// dcc allows 1 to 9999, reading a single byte unsigned; other protocols take the
				// last byte signed and allow 1 to 80, so 0x50 stays 80 and 0x51 becomes 0.
				if (protocol.contains("dcc")) {
					if (bVal.length > 1) {
						address = CacheUtils.bytesToInt(bVal);
					} else {
						address = CacheUtils.toUnsigned(bVal[bVal.length-1]);
					}
					if (address < 1 || address > 9999) {
						address = 0;
					}				
				} else {
					address = bVal[bVal.length-1];
					if (address < 1 || address > 80) {
						address = 0;
					}	
				}
			}
		} catch (Exception exc) {}
	}

	void setIcon (String icon) {
		this.icon = icon;
	}
	
	void setTraction (String traction) {
		this.traction  = traction;
	}
	
	void setName (String name) {
		this.name  = name;
	}
}
