/*
 * Keeps one serial port per application, opened on the first getSerialPort call and reused until
 * closeSerialPort clears it. The static tabType picks the device: tenInchTab (1) opens /dev/ttyS1
 * and sevenInchTab opens /dev/ttyS2, both at 9600 baud.
 */
package android.serialport;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class ProximityApplication extends Application {


       private SerialPort mSerialPort = null;

       public static boolean is10inchTablet = false;

       public static int tabType;
       public static int counter;

       public static class TabType {

              /**
               * Left at its default of 0, which is also tabType's default, so an unset tabType
               * opens /dev/ttyS2.
               */
              public static int sevenInchTab;
              public static int tenInchTab = 1;
              public static int fourInchTab = 2;

       }

       public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException  {
		if (mSerialPort == null) {
			/* 10" tab */
              if (ProximityApplication.tabType == ProximityApplication.TabType.tenInchTab) {
            	  Log.e("PORT", "/dev/ttyS1 @ 9600");
				  mSerialPort = new SerialPort(new File("/dev/ttyS1"), 9600);
			}

              /* 7" tab */
              if (ProximityApplication.tabType == ProximityApplication.TabType.sevenInchTab) {
            	  Log.e("PORT", "/dev/ttyS2 @ 9600");
				  mSerialPort = new SerialPort(new File("/dev/ttyS2"), 9600);

              }
              
              /* 4" tab */
              if (ProximityApplication.tabType == ProximityApplication.TabType.fourInchTab) {
            	  // No port is opened for this type, so the method returns null and tries again on
            	  // every call.
            	  Log.e("tabType", "4 inch tab");
              }
			
		}
		return mSerialPort;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			// Clearing the field lets the next getSerialPort call open a fresh port.
			mSerialPort = null;
		}
	}

}
