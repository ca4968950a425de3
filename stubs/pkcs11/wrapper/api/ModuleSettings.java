/*
 * Replacement of the PKCS#11 wrapper library pkcs11.wrapper.api: settings for initializing a
 * module. The JDK's wrapper takes the module's path directly, so this replacement needs none of
 * them and put keeps nothing.
 */
package pkcs11.wrapper.api;

public final class ModuleSettings {

    public static void put(final String key, final String value) {
    }
}
