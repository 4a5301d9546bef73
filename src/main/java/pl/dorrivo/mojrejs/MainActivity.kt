package pl.dorrivo.mojrejs

import androidx.activity.ComponentActivity

/**
 * The launcher activity, which the notifications open.
 */
class MainActivity : ComponentActivity()
