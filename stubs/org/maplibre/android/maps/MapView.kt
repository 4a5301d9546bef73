// Stand-in for the MapLibre SDK class of the same name, whose native renderer cannot load on the JVM: a plain view that draws no map.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)

    init {
        setBackgroundColor(Color.rgb(170, 211, 223))
    }

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() = Unit

    /** Calls back on the main looper, as the map is ready once the view is up. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
