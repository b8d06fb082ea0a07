package app.usbserial;

/** Thrown by requirePort when no port is open; CallbackTask answers it with NOT_OPEN. */
public class NotOpenException extends Exception {
}
