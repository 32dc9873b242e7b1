/*
 * Read from the config reply's sendingMethod field; Gson matches the constant names.
 */
package pro.userx.server.model.response;

/** Over which networks the recordings may be uploaded. */
public enum SendingMethod {
    ANY, WIFI
}
