/*
 * The fixed set of services whose user id the SDK accepts.
 */
package pro.userx.server.model.request;

/** Analytics services whose user id the app can hand to the SDK (assignThirdPartyId). */
public enum ThirdPartyId {
    AMPLITUDE, FIREBASE, ADJUST, FACEBOOK
}
