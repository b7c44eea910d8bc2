/*
 * One cell of a track layout: an address used as id, a state, a packed row and column position, a
 * name and a type string that decides how the cell behaves.
 */
package ctrl.remotecs3;

public class TrackItem {
	
	private int address;
	private int state;
	private int position;
	private String name;
	private String type;
	private int count;

	TrackItem (int address, int state, int position, String name, String type) {
		this.address = address;
		this.state = state;
		this.position = position;
		this.name = name;
		this.type = type;
	}
	
	int getId () { return address; }

	int getState () { return state; }

	int getPosition () { return position; }

	// the layout files store the cell as 0xRRCC
	int getColumn () { return position & 0xFF; }

	/**
	 * E.g. position 0x0305 gives row 3 and column 5.
	 */
	int getRow () { return position >> 8; }

	String getText () { return name; }
	
	String getType () { return type; }
	
	boolean isFunction () { return (type.compareTo("pfeil")==0); } 
	
	boolean isMomentary () { return (type.startsWith("entkuppler")); } 
	
	boolean hasCount () { return (count > 0); }
		
	/**
	 * Only state 1 counts as green.
	 */
	boolean isGreen () { return state == 1; }

	void onUpdate (int state) { this.state = state; }
	
	boolean isMemory () { return (type.compareTo("fahrstrasse")==0); }

	/**
	 * Updates the Memory registered in MainActivity.fahrstrasseById under this address; an address
	 * of -1 or one with no entry changes nothing.
	 */
	void setMemoryState (int memState) {
		int memAdress = address;
		Memory mem = null;
		if (memAdress != -1 && MainActivity.fahrstrasseById.containsKey(String.valueOf(memAdress))) {
			mem = MainActivity.fahrstrasseById.get(String.valueOf(memAdress));
		}
		if (mem != null) {
			mem.setState(memState);			
		}
	}
	
	/**
	 * Any type not listed here, including unknown ones, counts as keyboard.
	 */
	boolean isKeyboard () {
		if (type.compareTo("s88kontakt")==0) return false;
		if (type.compareTo("s88bogen")==0) return false;
		if (type.compareTo("fahrstrasse")==0) return false;
		if (type.compareTo("pfeil")==0) return false;
		if (type.startsWith("schiebebuehne")) return false;
		if (type.startsWith("drehscheibe")) return false;
		if (type.startsWith("entkuppler")) return false;
		return true;
	}

}
