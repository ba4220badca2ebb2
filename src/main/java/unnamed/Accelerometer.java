package unnamed;

/**
 * Handle for the device's acceleration sensor, held by Application while it is open. The host
 * offers no sensor, so opening it reads nothing.
 */
public final class Accelerometer {
    /**
     * Holds no state; constructing it touches no sensor.
     */
    public Accelerometer() {
    }
}
