/*
 * getValue is the ordinal, so OK is 0 and ERROR is 1.
 */
package pro.userx.server.model.response;

public enum Status {
    OK, ERROR;

    public int getValue() {
        return ordinal();
    }
}
