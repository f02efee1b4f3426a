package dralalio.launcher.weather

data class WeatherLocation(val latitude: Float, val longitude: Float)

object WeatherCondition {
    /** A sample condition: its temperature text and icon. */
    data class Item(val text: String, val iconRes: Int)
}
