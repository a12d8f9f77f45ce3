package com.fenriren.grsync.model

/**
 * Connection state of the camera check; dec is the text tv_status shows (CONNECT_COMPLETED's is
 * followed by the camera's model).
 */
enum class ConnectStatus(val dec: String) {
    INITIALIZATION("Connecting to the camera…"),
    WIFI_CONNECTED("Wi-Fi connected"),
    WIFI_DISCONNECT("Wi-Fi is off: connect to the camera's Wi-Fi"),
    /**
     * Ends with a space so the model reads straight on, as in "Connected: Test camera".
     */
    CONNECT_COMPLETED("Connected: "),
    CONNECT_ERROR("Cannot connect to the camera")
}
