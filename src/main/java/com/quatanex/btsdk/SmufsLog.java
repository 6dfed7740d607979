/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package com.quatanex.btsdk;

import android.util.Log;

public class SmufsLog
{ 	 	 
     public static void d(String tag, String msg)  
     {
         Log.d(tag, msg);
     }	  
}
