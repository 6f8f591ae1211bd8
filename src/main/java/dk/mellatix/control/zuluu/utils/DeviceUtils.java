package dk.mellatix.control.zuluu.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.serialport.ProximityApplication;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Callers must pass an Activity, because the context is cast to one to read the display metrics.
 */
public class DeviceUtils {

    /**
     * Detects the tablet type from the smallest screen width in dp and the device model
     * and stores it in ProximityApplication.tabType.
     */
    public static int detectTabletType(Context context){
        //Get windows manager display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //finding width and height in pixels for the specific device
        int wtPixels = metrics.widthPixels;
        int htPixels = metrics.heightPixels;

        //converting pixels to dp based on density scale
        float density = metrics.density;
        // Example: 1920x1200 px at density 1.5 gives 1280x800 dp.
        float dpWidth = wtPixels / density;
        float dpHeight = htPixels / density;

        // The smaller side stays the same in portrait and landscape. In the example it is 800,
        // which is above 720, so the device counts as ten-inch.
        float smallestWh = Math.min(dpWidth, dpHeight);

        //smallest width of the tablet in dp in landscape and portrait
        if (smallestWh > 720 || Build.MODEL.equalsIgnoreCase("313-0003-MELLATIX")) {
            // Width is checked before model, so even a four-inch model wider than 720 dp counts as
            // ten-inch. Exactly 720 falls through.
            Log.e("tabType", "10 inch tab");
            ProximityApplication.tabType = ProximityApplication.TabType.tenInchTab;
        }else if(Build.MODEL.equalsIgnoreCase("313-0005-MELLATIX") || Build.MODEL.equalsIgnoreCase("313-0006-MELLATIX")){
            Log.e("tabType", "4 inch tab");
            ProximityApplication.tabType = ProximityApplication.TabType.fourInchTab;
        }
        else {
            Log.e("tabType", "7 inch tab");
            ProximityApplication.tabType = ProximityApplication.TabType.sevenInchTab;
        }

        return ProximityApplication.tabType;
    }
}
