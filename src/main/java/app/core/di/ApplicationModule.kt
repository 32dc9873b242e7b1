/*
 * Wires the app's object graph for Dagger. It hands out the application context, one shared
 * UserRepository, the Room-backed GameDao, billing, analytics and the game's rendering objects.
 * Each screen's ViewModel is registered into a map keyed by its class, and ViewModelFactory gets
 * that map of providers, so a request for a class builds a fresh ViewModel with its use cases
 * injected. The database is built lazily, seeded by SeedDatabaseCallback when first created, and
 * upgraded through Migration1To2 then Migration2To3. Viewport, GameView and Game form a chain: the
 * view takes the viewport, and the game takes both plus a vibration helper.
 */
package app.core.di

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import app.analytics.AnalyticsCore
import app.analytics.trackers.AmplitudeTracker
import app.analytics.firebase.FirebaseSystem
import app.analytics.facebook.FacebookAnalyticsTracker
import app.data.migrations.Migration1To2
import app.data.migrations.Migration2To3
import app.data.migrations.SeedDatabaseCallback
import app.data.migrations.GameDao
import app.data.migrations.UserRepository
import app.billing.BillingRepository
import app.domain.usecase.GetFirstUncompletedStoryOrderNumber
import app.domain.usecase.GetStoriesFromDB
import app.domain.usecase.InitialLoading
import app.domain.usecase.GetLevelsByStoryFromDB
import app.domain.usecase.GetLevelById
import app.domain.usecase.GetNextLevel
import app.domain.usecase.ReschedulePush
import app.domain.usecase.UpdateLevel
import app.game.Game
import app.game.GameView
import app.gameplay.GamePlayViewModel
import device.vibration.VibrationHelper
import engine.render.Viewport
import app.ui.loading.LoadingViewModel
import app.ui.select.level.SelectLevelViewModel
import app.ui.story.select.SelectStoryViewModel
import app.viewmodel.ViewModelFactory
import app.viewmodel.ViewModelKey
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.data.repo.Database
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import javax.inject.Provider
import javax.inject.Singleton
import puzzle.hidden.objects.game.R

/**
 * The module is built with the application, so every provider below can pass it along as a
 * Context.
 */
@Module
class ApplicationModule(
    private val application: BaseApplication
) {

    /**
     * Created eagerly with the module; the same instance goes to the seeding callback and to every
     * injection of UserRepository.
     */
    private val userRepository = UserRepository(application)

    /**
     * Lazy, so Room is not configured until the first GameDao request; the default lazy delegate
     * is synchronized, so concurrent first requests still build one database.
     */
    private val database by lazy {
        // Room runs the callback's onCreate only when it creates a new file, while an existing
        // file at version 1 or 2 is stepped through the matching migrations.
        Room.databaseBuilder(application, Database::class.java, "db_name")
            .addCallback(SeedDatabaseCallback(application, userRepository))
            .addMigrations(
                Migration1To2(application),
                Migration2To3(application)
            )
            .build()
    }

    @Provides
    fun provideContext(): Context = application

    /**
     * Unscoped, yet every call returns the same field, so injections share one repository.
     */
    @Provides
    fun provideUserRepository(): UserRepository = userRepository

    @Provides
    @Singleton
    fun provideGameDao(): GameDao = database.getDao()

    /**
     * Scoped, so Viewport and GamePlayViewModel receive the same billing repository.
     */
    @Provides
    @Singleton
    fun provideBillingRepository(analyticsCore: AnalyticsCore) = BillingRepository(application, analyticsCore)

    @Provides
    fun provideViewModelFactory(creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>) =
        ViewModelFactory(creators)

    /**
     * Exposes the same factory under the framework interface, for code that injects
     * ViewModelProvider.Factory.
     */
    @Provides
    fun provideFactory(factory: ViewModelFactory): ViewModelProvider.Factory = factory

    /**
     * Map entries are unscoped, so each Provider.get() builds a new ViewModel; a ViewModelProvider
     * then keeps one per owner.
     */
    @Provides
    @IntoMap
    @ViewModelKey(LoadingViewModel::class)
    fun provideLoadingViewModel(initialLoading: InitialLoading): ViewModel = LoadingViewModel(initialLoading)

    @Provides
    @IntoMap
    @ViewModelKey(SelectStoryViewModel::class)
    fun provideSelectStoryViewModel(
        getStoriesFromDB: GetStoriesFromDB,
        getFirstUncompletedStoryOrderNumber: GetFirstUncompletedStoryOrderNumber
    ): ViewModel = SelectStoryViewModel(getStoriesFromDB, getFirstUncompletedStoryOrderNumber)

    @Provides
    @IntoMap
    @ViewModelKey(SelectLevelViewModel::class)
    fun provideSelectLevelViewModel(getLevelsByStoryFromDB: GetLevelsByStoryFromDB, analyticsCore: AnalyticsCore): ViewModel =
        SelectLevelViewModel(getLevelsByStoryFromDB, analyticsCore)

    /**
     * The application is passed in directly next to the injected dependencies; game and billing
     * are singletons, so every instance of this ViewModel shares them.
     */
    @Provides
    @IntoMap
    @ViewModelKey(GamePlayViewModel::class)
    fun provideGamePlayViewModel(
        getLevelById: GetLevelById,
        getNextLevel: GetNextLevel,
        updateLevel: UpdateLevel,
        analyticsCore: AnalyticsCore,
        game: Game,
        reschedulePush: ReschedulePush,
        billingRepository: BillingRepository
    ): ViewModel = GamePlayViewModel(
        getLevelById, getNextLevel, updateLevel, application, analyticsCore, game, reschedulePush, billingRepository
    )

    /**
     * One Viewport is shared by GameView and Game, so both work on the same instance.
     */
    @Provides
    @Singleton
    fun provideViewport(billingRepository: BillingRepository) = Viewport(application, billingRepository)

    /**
     * Unscoped: each injection gets a new VibrationHelper.
     */
    @Provides
    fun provideVibrationHelper() = VibrationHelper(application)

    @Provides
    @Singleton
    fun provideGameView(viewport: Viewport) = GameView(application, viewport)

    /**
     * Built from the scoped GameView and Viewport, so the single Game and the single view share
     * one viewport.
     */
    @Provides
    @Singleton
    fun provideGame(gameView: GameView, viewport: Viewport, vibrationHelper: VibrationHelper) =
        Game(gameView, application, viewport, vibrationHelper)

    /**
     * Builds a new AnalyticsCore on every call; the component keeps the one it built.
     */
    @Provides
    @Singleton
    fun provideAnalyticsCore(): AnalyticsCore {
        // Package info is fetched twice with flags 0, once for the name and once for the code.
        return AnalyticsCore(
            context = application.applicationContext,
            appVersion = application.applicationContext.packageManager.getPackageInfo(
                application.applicationContext.packageName, 0
            ).versionName,
            appVersionCode = application.applicationContext.packageManager.getPackageInfo(
                application.applicationContext.packageName, 0
            ).run {
                // longVersionCode exists from API 28 (P); older devices widen the int versionCode,
                // so 42 becomes 42L.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode
                else versionCode.toLong()
            },
            appInDebug = false,
            trackStartSession = true,
            errorHandler = {

            },
            feature = application.applicationContext.getString(R.string.analytics_feature),
            revenueApplicationToken = application.applicationContext.getString(R.string.analytics_tlm_key),
            systems = listOf(
                AmplitudeTracker(
                    context = application.applicationContext,
                    apiKey = application.getString(R.string.amplitude_api_key),
                    config = {
                        enableForegroundTracking(application)
                    }),

                FirebaseSystem(
                    application.applicationContext
                ),

                FacebookAnalyticsTracker(
                    application.applicationContext
                ),
            ),
        )
    }
}
