/*
 * Reads every story through the GameDao held by source only when call runs, so the blocking query
 * happens on whichever thread executes the Callable.
 */
package app.domain.usecase

import java.util.concurrent.Callable

class LoadAllStoriesCallable<V>(val source: InitialLoading) : Callable<V> {

    override fun call(): V {
        val gameDao = source.gameDao
        // Unchecked cast: a wrong V fails only where the caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return gameDao.loadAllStories() as V
    }

}
