package com.cleversolutions.ads.mediation

import android.content.ActivityNotFoundException
import java.lang.reflect.InvocationTargetException

/**
 * Provider связи с медиативной зависимостью
 */
interface MediationProvider {

    /**
     * Вызывается для определения необходимости более раней загрузки SDK.
     *
     * @return true для необходимости раней загрузки.
     */
    fun isEarlyInit(): Boolean

    /**
     * Инициализирует менеджер медиации или добавит зависимость.
     *
     * @param mediationManager Менеджер медиации или механизм инициализации SDK.
     */
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initMain(mediationManager: MediationWrapper)

    /**
     * Возвращает версию поставщика медиации, но должен
     * подтвердить существование зависимости.
     *
     * @return Возвращает версию дополнительной зависимости.
     */
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * The declared exceptions come from reflective lookups. A thrown ClassNotFoundException or
     * NoSuchMethodException means the dependency could not be confirmed and no version is
     * returned, so callers must catch them.
     */
    fun getVersionAndVerify(): String

    /**
     * Установите переданные настройки для поставщика медиации
     *
     * @param settings Настройки конфигурации
     * @param mediationManager Ссылка на менеджер медиации
     */
    fun prepareSettings(settings: MediationInfo, mediationManager: MediationWrapper)

    /**
     * Создает обёртку для баннерного рекламного объявления для установки и
     * загрузки рекламы баннера через инициализированный SDK.
     *
     * @return Инициализированный агент для баннерной рекламы
     */
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initBanner(settings: MediationInfo): MediationBannerAgent

    /**
     * Create interstitial ads agent wrapper for set and
     * load Interstitial Ads though initialized SDK.
     *
     * @return initialized agent
     */
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initInterstitial(settings: MediationInfo): MediationAgent

    /**
     * Create rewarded ads agent wrapper for set and
     * load Rewarded Ads though initialized SDK.
     *
     * @return initialized agent
     */
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initRewarded(settings: MediationInfo): MediationAgent
}
