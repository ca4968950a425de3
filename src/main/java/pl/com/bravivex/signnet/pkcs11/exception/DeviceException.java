/*
 * Checked exception with no message or cause; callers can tell it apart only by its type.
 */
package pl.com.bravivex.signnet.pkcs11.exception;

public final class DeviceException extends Exception {
}
