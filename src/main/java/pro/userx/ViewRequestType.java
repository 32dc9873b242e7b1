/*
 * The kinds of capture a ViewRequest can ask for; REDRAW is the only one.
 */
package pro.userx;

public enum ViewRequestType {
    REDRAW
}
