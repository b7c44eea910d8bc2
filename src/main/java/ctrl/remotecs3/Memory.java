/*
 * Holds a memory's id, name and a state starting at 0; MemoryAdapter and MemoryFragment draw
 * states 0, 1 and 2 as white, green and yellow icons.
 */
package ctrl.remotecs3;

public class Memory {
	
	private String name;
	private int id;
	private int state;
	
	public Memory (int id, String name) {
		this.id = id;
		this.name = name;
		this.state = 0;
	}
	
	int getId () {
		return id;
	}
	
	String getName () {
		return name;
	}	
	
	int getState () {
		return state;
	}
	
	void setName (String name) {
		this.name = name;
	}	
	
	void clearState (int comparedId) {
	}
	
	void setState (int state) {
		this.state = state;
	}
	
}
