package pl.dorrivo.mojrejs

import androidx.activity.ComponentActivity

/**
 * Temporary: the empty MainActivity that NotificationHelper compiles against while MainActivity.kt
 * waits in the pom's exclude list for ui/AppNavigation.kt. Delete this file when MainActivity.kt
 * leaves the exclude list.
 */
class MainActivity : ComponentActivity()
