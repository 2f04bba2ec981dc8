/*
 * Holds process-wide screen facts in static fields. loadMetrics fills width, height and density
 * from an activity's default display, setSize can overwrite the size later, and
 * getBaseWidth/getBaseHeight return a fixed 768 by 1024 reference size.
 */
package app.display;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayInfo {
    public static int screenWidth;
    public static int screenHeight;
    public static String tag;

    /**
     * Stays 0 until loadMetrics runs; after that it holds the display's densityDpi.
     */
    public static int density = 0;
    public static int getDensity(){return density;}


    public static void setSize(int w,int h){
        screenWidth  = w;
        screenHeight = h;
    }
    public  static  void loadMetrics(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.densityDpi;
    }

    public static void setTag(String tag) {
        DisplayInfo.tag =tag;
    }


    public static int getBaseWidth(){
        return 768;
    }
    public static int getBaseHeight(){
        return 1024;
    }


    public static String getTag(){
        return tag;
    }

}
