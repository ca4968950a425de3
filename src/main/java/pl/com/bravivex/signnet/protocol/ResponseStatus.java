/*
 * The two outcomes a response can report: error or success.
 */
package pl.com.bravivex.signnet.protocol;

public enum ResponseStatus {
    ERROR, SUCCESS
}
