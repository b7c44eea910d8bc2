/*
 * Static helpers for the app: HTTP GET downloads of images and text, housekeeping under the app's
 * private files directory, Wi‑Fi address lookups, and conversions between bytes, hex strings and
 * integers. Both download methods go through openHttpStream, which hands back a stream only for a
 * 200 answer. Those methods swallow I/O errors and return null or an empty string instead. The
 * class holds no state, so its methods can be called in any order.
 */
package ctrl.remotecs3;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class CacheUtils
{
   
  /*******************************************************************************************************/
  public static Bitmap downloadBitmap(String url) 
  {
	     // Stays null when the server answers with anything but 200, when the body is not a
	     // decodable image, or when an IOException occurs.
	     Bitmap bitmap = null;
	     
	     //encode url
	     String newUrl = url.replaceAll(" ", "%20");
	     // Besides spaces, only the six German umlauts get their UTF‑8 percent escapes, so "Küche
	     // 1.png" becomes "K%C3%BCche%201.png"; every other character, including "%" or "#",
	     // passes through unchanged.
	     newUrl = newUrl.replaceAll("ü", "%C3%BC");
	     newUrl = newUrl.replaceAll("Ü", "%C3%9C");
	     newUrl = newUrl.replaceAll("ä", "%C3%A4");
	     newUrl = newUrl.replaceAll("Ä", "%C3%84");
	     newUrl = newUrl.replaceAll("ö", "%C3%B6");
	     newUrl = newUrl.replaceAll("Ö", "%C3%96");
	     url = newUrl;
	     
	     try 
	     {
	      // open a stream to download image from url
	      InputStream inputStream = openHttpStream(url);
	      
	      // if there is something in the stream, convert it to Bitmap
	      if (inputStream != null) 
	      {
	       // decodeStream reads the stream to its end and yields null for data it cannot decode.
	       bitmap = BitmapFactory.decodeStream(inputStream);
	       inputStream.close();
	      }
	     } catch (IOException e1) 
	     {
	    }
	     return bitmap;
  }

  /*********************************************************************************************************/
  public static String downloadText(String url) 
  {
	     String retString = "";
	     int charsRead;

	     try 
	     {
	      // open a stream to download text from url
	      InputStream inputStream = openHttpStream(url);
	      
	      // nothing to read if the server did not answer with OK
	      if (inputStream == null) return "";
	      
	      InputStreamReader ir = new InputStreamReader(inputStream);
	      // The body is read in chunks of up to 2000 chars, each appended to the result, and
	      // decoded with the platform's default charset.
	      char[] inputBuffer = new char[2000];
	      
	      //read and process stream 
	      while ((charsRead = ir.read(inputBuffer))>0) retString += String.copyValueOf(inputBuffer, 0, charsRead);
	      inputStream.close();
	      return retString;      
	     } catch (IOException e1) 
	     {
	    }
	     // Reached only after an IOException, so a failure and an empty page both come back as "".
	     return "";
  }
  
  /*******************************************************************************************************/
	private static InputStream openHttpStream(String urlString) throws IOException
	{
		// gibt Stream aus einer URL zurück
		InputStream in = null;
		// Stays -1 only if connecting throws, and then the method leaves by the catch block.
		int response = -1;
		URL url = new URL(urlString);

		URLConnection conn = url.openConnection();

		// A non-HTTP URL such as file: is rejected here, and the callers turn this exception into
		// null or "".
		if (!(conn instanceof HttpURLConnection)) throw new IOException("Not an HTTP connection");

		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			
			httpConn.setAllowUserInteraction(false);
			// HttpURLConnection follows redirects only within the same protocol, so a redirect
			// from http to https ends with a non-200 code.
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();
			// Any other status, including other 2xx codes, returns null rather than throwing.
			if (response == HttpURLConnection.HTTP_OK)
				in = httpConn.getInputStream();
		} catch (Exception ex)
		{
			// The cause is not kept; every failure in setup, connect or getResponseCode surfaces
			// with this one message.
			throw new IOException("Error connecting");
		}
		return in;
	}
	
  /*******************************************************************************************************/  
  public static void recreateIconDirs(Context context)
  {
	  try 
	  {
		  File filesDir = context.getFilesDir();
		  // Each directory is deleted with its contents and made again empty, so all cached icons
		  // are dropped. mkdirs also recreates missing parents, for example after clearFilesDir
		  // removed the files directory.
		  File icondir = new File(filesDir.getAbsolutePath()+"/images/cs2/fcticons");
		  if (icondir.isDirectory()) {  deleteRecursive(icondir); }
		  icondir.mkdirs();

		  File fcticondir = new File(filesDir.getAbsolutePath()+"/icons");
		  if (fcticondir.isDirectory()) {  deleteRecursive(fcticondir); }
		  fcticondir.mkdirs();
	  }
	  catch(Exception e) {}
  }
  
	/********************************************************************************************************/
	public static boolean deleteRecursive(File d)
	{
		// Children go first because a directory must be empty before delete succeeds. The first
		// failure stops the walk and returns false, leaving later entries in place. A plain file
		// skips straight to delete.
		if (d != null && d.isDirectory())
		{
			String[] children = d.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteRecursive(new File(d, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}
		return d.delete();
	}  
  

	public static boolean databaseExists(ContextWrapper context, String databaseName) 
    {
        // getDatabasePath only builds the path and does not create the database.
        File dbFile = context.getDatabasePath(databaseName);
        return dbFile.exists();
    }

	public static InetAddress getBroadcastAddress(Context c) throws UnknownHostException 
	{
	    WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k=0; k<4; ++k)
		  quads[k] = (byte) ((broadcast >> k*8) & 0xFF);
	    return InetAddress.getByAddress(quads);
	}
	
	public static String bytesToHex(byte[] in) 
	{
		final StringBuilder builder = new StringBuilder();
		for(int i=0; i<in.length; i++)
			builder.append(Integer.toString((in[i] & 0xff) + 0x100, 16).substring(1));
		return builder.toString();				
	}
	
	/********************************************************************************************************/
	public static final String getIpAddress(Context context) 
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi= wm.getConnectionInfo();
		String myIp = "";
		// Returns "" when no SSID is reported.
		if (wi.getSSID() != null)
		{
			int intaddr = wi.getIpAddress();
			myIp = String.format("%d.%d.%d.%d", (intaddr & 0xff),(intaddr >> 8 & 0xff),(intaddr >> 16 & 0xff),(intaddr >> 24 & 0xff));					
		}
		return myIp;
	}	


	
	public static byte[] hexToBytes(String in)
	{
	    int len = in.length();
	    String s= in;
	    // An odd length gets a leading zero, so "abc" becomes "0abc" and yields {0x0a, 0xbc}.
	    if (len%2 != 0)
	    { 
	    	s = "0"+in;
	    	len = s.length();
	    }
        byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2)
	    {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)+ Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/********************************************************************************************************/
	public static String readAssetFile(Context context,String assetFile) 
	{
		//reads a file from the assets folder
	    StringBuffer fileContent = new StringBuffer("");
	    BufferedReader reader = null;
	    
	    //read from file
	    try 
	    {
	        reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFile)));
	        
	        String text = "";
	        while ((text = reader.readLine()) != null) 
	        {
	        	fileContent.append(text);
	        	// A separator follows every line, including the last, and content read before an
	        	// IOException is still returned.
	        	fileContent.append(System.getProperty("line.separator"));
	        }
	    } catch (IOException e) {}
	    finally 
	    {
	        try {if (reader!=null) reader.close();} 
	        catch (IOException e) {}
	    }

	    return fileContent.toString();
	}

	/********************************************************************************************************/
	public static void clearFilesDir(Context context)
	{
		try
		{ 
			File fdir = context.getFilesDir();
			// deleteRecursive also removes the files directory itself, not just its contents.
			if (fdir != null && fdir.isDirectory())
				deleteRecursive(fdir);
		} catch(Exception e) {}
	}
	
	/********************************************************************************************************/  
    public static final long bytesToLong(byte[] bytes)
    {
       long l;
       l=0;
       // Reads only the first four bytes, big-endian and unsigned, so {0x80,0,0,1} gives
       // 2147483649 and the result lies between 0 and 2^32-1. The array needs at least four bytes.
       l |= (long)bytes[0] & 0xFF;
       l<<=8;
       l |= (long)bytes[1] & 0xFF;
       l<<=8;
       l |= (long)bytes[2] & 0xFF;
       l<<=8;
       l |= (long)bytes[3] & 0xFF;
       return l;
    }
    
    // big-endian and unsigned over all bytes
    public static final int bytesToInt(byte[] bytes)
    {
        int value = 0;
        // With more than four bytes, earlier ones are shifted out and only the last four count. An
        // empty array gives 0.
        for (byte b : bytes) value = (value << 8) | (b & 0xFF);
        return value;
    }

    /********************************************************************************************************/
    public static final int bytesToShort(byte[] bytes) 
    {
        	int value;
            value = 0;
            // Combines the first two bytes big-endian into 0 to 65535, so {0x01,0x02} gives 258.
            value |= bytes[0] & 0xFF;
            value <<= 8;
            value |= bytes[1] & 0xFF;
            return value;
    }    
    
    public static boolean isWifiConnected(Context context)
    {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    boolean isConnected = networkInfo.isConnected();
	    return isConnected;
    }
    
    /********************************************************************************************************/
    public static int toUnsigned(byte b)
    {
    	// Gives the byte's unsigned value, so -1 becomes 255.
    	return 0xFF & b;
    }
    
	public static byte[] intToBytes(int value)
	{
	    byte[] res = new byte[4];
	    res[3] = (byte) (0x000000FF & value);
	    res[2] = (byte) ((0x0000FF00 & value) >> 8);
	    res[1] = (byte) ((0x00FF0000 & value) >> 16);
	    res[0] = (byte) ((0xFF000000 & value) >> 24);
	    return res;
	}    
}
