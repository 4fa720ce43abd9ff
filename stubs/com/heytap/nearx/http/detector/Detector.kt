// Stand-in for the network detector library (com.heytap.nearx.http.detector): the manager a
// center registers and the listener an app may give in its HeyConfig. No probing is done here.
package com.heytap.nearx.http.detector

import android.content.Context

interface DetectListener

class NetworkDetectorManager(val context: Context, val productId: String)
