/*
 * Checked exception with no message or cause, recognised only by its type.
 */
package pl.com.bravivex.signnet.pkcs11.exception;

public final class PinException extends Exception {
}
