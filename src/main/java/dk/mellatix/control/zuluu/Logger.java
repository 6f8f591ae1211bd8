package dk.mellatix.control.zuluu;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class Logger {
	
	
	BufferedWriter buf;
	/**
	 * Appends one line "tag::text Date/Time:: <date>" to Mellatix.txt on external storage. The file
	 * is opened and closed on every call, and errors are only printed.
	 */
	public void appendLog(String tag, String text)
	{       
	   File logFile = new File(Environment.getExternalStorageDirectory(), "/Mellatix.txt");
	   // FileWriter in append mode also creates a missing file.
	   if (!logFile.exists())
	   {
	      try
	      {
	         logFile.createNewFile();
	      } 
	      catch (IOException e)
	      {
	         e.printStackTrace();
	      }
	   }
	   try
	   {
	     buf = new BufferedWriter(new FileWriter(logFile, true));
	     buf.append(tag + "::" + text + " Date/Time:: " + Calendar.getInstance().getTime());
	     buf.newLine();
	  
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	   finally {
		   try {
			   if (buf != null) {
				   buf.close();
			   }
		   }
		   catch (IOException e)
		   {
		      e.printStackTrace();
		   }   
	   }
	}

}
