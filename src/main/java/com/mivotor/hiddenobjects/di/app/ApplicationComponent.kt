/*
 * The Dagger graph for the app: getters and providers hand out app-wide objects, and the inject
 * methods fill fields of a worker and of fragments the framework creates itself.
 */
package com.mivotor.hiddenobjects.di.app

import app.analytics.AnalyticsCore
import app.billing.BillingRepository
import app.core.di.ApplicationModule
import app.core.di.Marker
import app.data.migrations.GameDao
import app.data.migrations.UserRepository
import app.viewmodel.ViewModelFactory
import com.mivotor.hiddenobjects.domain.usecase.NotifyWorker
import com.mivotor.hiddenobjects.ui.gameplay.GamePlayFragment
import com.mivotor.hiddenobjects.ui.gameplay.lose.LoseDialogFragment
import com.mivotor.hiddenobjects.ui.gameplay.win.WinDialogFragment
import dagger.Component
import javax.inject.Provider
import javax.inject.Singleton

/**
 * The app's one component.
 */
@Singleton
@Component(modules = [ApplicationModule::class])
interface ApplicationComponent : Marker {
    fun getAnalyticsCore(): AnalyticsCore
    fun getUserRepository(): UserRepository
    /**
     * Provider defers creation until get is called, as LevelSelectFragment does when it needs the
     * factory.
     */
    val viewModelFactory: Provider<ViewModelFactory>
    val gameDao: Provider<GameDao>
    val billingRepository: Provider<BillingRepository>
    fun inject(worker: NotifyWorker)
    fun inject(fragment: GamePlayFragment)
    fun inject(fragment: WinDialogFragment)
    fun inject(fragment: LoseDialogFragment)
}
