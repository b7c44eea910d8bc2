package ctrl.remotecs3;

/********************************************************************************************************/
public class MagnetArticle 
{
//stellt einen in der Metadatenliste verzeichneten Magnetartikel dar

    // Eigenschaften
    private int address;
    private String label;
    private String name;
    private String type;
    private String subType;
    private String decoder; 
    
    private int outputs;
    private int state;
    private boolean releaseOff;
    private String delay = "";
    

    /*******************************************************************************************************/
    public MagnetArticle(int address, String name)
    { 
    	//constructor
      this.name    = name;
      this.address = address;
    
      label       = "";
      type        = "";
      subType     = "";
      decoder     = "";
      
      outputs     = 0;
      // -1 marks the state as not set. setType gives the pulse types a default of 0 only while the
      // state is still -1.
      state       = -1;
      releaseOff  = false;
    }
    
    /*******************************************************************************************************/
    int getAddress()
    {
    	// The comparison is case-sensitive. For address 1, decoder "dcc" gives 1 + 0x3800 - 1 =
    	// 0x3800, and any other decoder gives 1 + 0x2FFF = 0x3000, so both ranges start at address
    	// 1.
    	if (decoder.compareTo("dcc")==0)
    		return (address + 0x3800 - 1);
    	else return (address + 0x2FFF);
    }

    /*******************************************************************************************************/
    /** Getter - Methoden **/
    /*******************************************************************************************************/
    int getNumber()
    { 
        return address; 
    }

    /*******************************************************************************************************/
    String getLabel()
    { 
    	// An empty label falls back to the address as text, e.g. "12".
    	if (label.length()==0)
    		return String.valueOf(address);
    	
    	return label; 
    }

    /*******************************************************************************************************/
    String getSubType()
    { 
    	return subType; 
    }

    /*******************************************************************************************************/
    int getState()
    { 
    	return state; 
    }

    /*******************************************************************************************************/
    String getType()
    { 
    	return type; 
    }
    
    /*******************************************************************************************************/
    String getName()
    { 
        return name; 
    }
     
    /*******************************************************************************************************/
    int getOutputs()
    { 
    	return outputs; 
    }
    
    /*******************************************************************************************************/
    boolean isReleaseOff() 
    { 
    	return releaseOff; 
    }

    /*******************************************************************************************************/
    void setDecoder(String value)
    { 
    	decoder = value; 
    }

    /*******************************************************************************************************/
    /** Setter - Methoden **/
    /*******************************************************************************************************/
    void setLabel(String value)                  { label   = value; }
    void setSubType(String value)                { subType = value; }
    void setState(int value)                     { state = value; }
    void setSection(String section) {}
    
    /*******************************************************************************************************/

	void setType(String value)
    {
    	type = value;

    	// These two types overwrite any existing state with address + 1, while the pulse types
    	// keep a state that is already set. Type names are matched exactly and case-sensitively,
    	// and an unknown type only stores the name. Earlier releaseOff or outputs settings are never
    	// cleared when the type changes.
    	if (type.compareTo("dkw_2antrieb")==0) 
    		setState(address + 1);
    	else if (type.compareTo("dreiwegweiche")==0) 
    	       setState(address + 1);
    	else if (type.compareTo("entkupplungsgleis")==0) 
    	{
    	   releaseOff = true;
           if (state == -1) state = 0; 
    	}
    	else if (type.compareTo("std_rot")==0) 
    	{
           releaseOff = true;
           if (state == -1) state = 0; 
    	}
    	else if (type.compareTo("std_gruen")==0) 
    	{
           releaseOff = true;
           if (state == -1) state = 0; 
    	}
    	else if (type.compareTo("k84_ausgang")==0) 
    	       outputs = 1;
    	else if (type.compareTo("k84_doppelausgang")==0) 
    		   outputs = 1;
    }

	void setOutputs(int value) {	outputs = value;}
	void setDelay(String value) { delay = value; }

	// the key in MainActivity.magnetArticleById
	String getKey() { return String.valueOf(address); }

	// switching time in ms as text
	String getDelay() { return delay; }

	// 4 bytes as hex, byte 3 is the output a pulse type drives: 0 red, 1 green
	String getEncodedAddress() { return CacheUtils.bytesToHex(CacheUtils.intToBytes(type.compareTo("std_rot") == 0 ? 0 : 1)); }
	void setVersion(String version) {}

}
