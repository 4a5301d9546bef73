package pl.dorrivo.mojrejs

import java.io.File

/** Starts the weather stand-in (stubs/weather-server) reached under the real URLs; the caller destroys it. */
fun startWeatherServer(): Process {
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    File("target/weather-server").mkdirs()
    val server = ProcessBuilder("python3", "stubs/weather-server/server.py", "--dir", "target/weather-server", "--keytool", keytool, "--exit-on-eof")
        .redirectError(File("target/weather-server/server.log")).start()
    check(server.inputReader().readLine() == "ready") { "weather stand-in did not start, see target/weather-server/server.log" }
    return server
}
