// Stand-in for the SuperAwesome SDK (an ad service, not rebuilt here): the members SuperAwesomeProvider calls.
package tv.superawesome.sdk.publisher;

public enum SAEvent { adLoaded, adEmpty, adFailedToLoad, adAlreadyLoaded, adShown, adFailedToShow, adClicked, adEnded, adClosed }
