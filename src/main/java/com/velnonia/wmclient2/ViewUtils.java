/*
 * Static helpers for pixel sizes and channel display names.
 */
package com.velnonia.wmclient2;

import android.util.DisplayMetrics;

import com.wmclient.clientsdk.Utils;
import com.wmclient.clientsdk.WMChannelInfo;

public class ViewUtils {
	
	public static int dipToPix(DisplayMetrics dm,int dip){
        // Adding 0.5 rounds, so 3 dip at density 1.5 gives 5.
        return (int) (dip * dm.density + 0.5);
    }
	
	public static String genereateChannelName(WMChannelInfo info){
    	if (info==null) {
			return "";
		}
    	
		// A null info returns an empty string.
		return Utils.isEmpty(info.getChannelName())? "通道"+info.getChannelId() : info.getChannelName();
	}

}
