/*
 * The enum names double as agent identifiers, since MediationAgent reports network.name.
 */
package com.cleversolutions.ads

/**
 * The ad networks that the mediation has an adapter for.
 */
enum class AdNetwork {
    AdColony,
    AdMob,
    AppLovin,
    Chartboost,
    Facebook,
    IronSource,
    Kidoz,
    SuperAwesome,
    Unity,
    Vungle,
    Yandex
}
