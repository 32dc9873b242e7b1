/*
 * Reads and writes level and story data through the Room database passed to the constructor. Each
 * level query joins LEVELS with level_results on the level id, copies the row's columns into a
 * Level, and turns two text columns into HiddenObjects through one shared converter. Story queries
 * map STORIES rows to Story objects. The blocking methods run on the caller's thread and give
 * their pooled statement back before returning, while the LiveData, Single and Flowable methods
 * keep their statement for later runs and release it in finalize. saveLevelResult writes
 * level_results, which is one of the tables the Flowable from observeLevelsByStory watches.
 */
package app.data.migrations;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.HiddenObjects;
import app.model.Level;
import app.model.LevelResults;
import app.model.Story;

import com.mivotor.hiddenobjects.data.HiddenObjectsConverter;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class LevelDaoImpl implements GameDao {
    /**
     * Every read and the write go through this one database, so its invalidation tracker sees the
     * level_results writes made by saveLevelResult and can re-run the observing queries.
     */
    public final RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every saveLevelResult call; its INSERT text
     * comes from createQuery and its values from bind.
     */
    public final EntityInsertionAdapter<LevelResults> __insertionAdapterOfLevelResults;

    /**
     * One converter shared by every level query. It is called twice per row, once for
     * hiddenObjects and once for headerHiddenObjects.
     */
    public final HiddenObjectsConverter converter = new HiddenObjectsConverter();

    /**
     * Only stores the database and builds the insertion adapter; no row is read or written until a
     * method is called.
     */
    public LevelDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLevelResults = new EntityInsertionAdapter<LevelResults>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a new row that breaks a primary-key or unique constraint of
                // level_results replaces the old row instead of raising an error.
                return "INSERT OR REPLACE INTO `level_results` (`levelId`,`stars`,`userTime`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LevelResults value) {
                // Placeholders are 1-based and follow the column list in createQuery: 1 is
                // levelId, 2 is stars, 3 is userTime. levelId is bound directly as a number with
                // no null check.
                stmt.bindLong(1, value.getLevelId());
                // stars and userTime may be null. Binding SQL NULL keeps "no value" distinct from
                // 0, and the read methods turn that NULL back into a null Integer or Long.
                if (value.getStars() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getStars());
                }
                if (value.getUserTime() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getUserTime());
                }
            }
        };
    }


    @Override
    public void saveLevelResult(LevelResults levelResults) {
        // Throws if the calling thread is inside a suspending (coroutine) transaction, which this
        // blocking call must not join.
        __db.assertNotSuspendingTransaction();
        // The insert runs in its own transaction. If insert throws, setTransactionSuccessful is
        // skipped and endTransaction in the finally rolls the write back; otherwise endTransaction
        // commits it.
        __db.beginTransaction();
        try {
            __insertionAdapterOfLevelResults.insert(levelResults);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Level getNextLevel(long levelId) {
        // The two subqueries find the given level's storyId and its orderNumber plus one, and the
        // outer query picks the level in that story at that position. Example: level 7 in story 2
        // with orderNumber 3 yields the story-2 level with orderNumber 4. If level 7 is last in
        // its story, or no level has id 7, no row matches. LEFT JOIN keeps a level that has no
        // saved result, with stars and userTime NULL.
        final String _sql = "SELECT l.*,lr.stars,lr.userTime FROM LEVELS l LEFT JOIN level_results lr ON lr.levelId = l.id WHERE storyId=(SELECT storyId FROM LEVELS WHERE id= ?) AND orderNumber= (SELECT orderNumber+1 FROM LEVELS WHERE id= ?) LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // The same levelId fills both placeholders, one for each subquery, which is why acquire
        // was sized for 2 arguments.
        _statement.bindLong(_argIndex, levelId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, levelId);
        __db.assertNotSuspendingTransaction();
        // Runs the query synchronously on the calling thread, after the same
        // suspending-transaction check that saveLevelResult makes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before any row is read. Each lookup
            // throws if the result set lacks that name, so renaming a column without updating
            // these strings fails here instead of reading the wrong field.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
            final int _cursorIndexOfMaxtime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxTimeMs");
            final int _cursorIndexOfStars = CursorUtil.getColumnIndexOrThrow(_cursor, "stars");
            final int _cursorIndexOfUserTime = CursorUtil.getColumnIndexOrThrow(_cursor, "userTime");
            final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
            final int _cursorIndexOfHiddenImage = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenImage");
            final int _cursorIndexOfAnswerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "answerImage");
            final int _cursorIndexOfHiddenObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenObjects");
            final int _cursorIndexOfHeaderHiddenObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "headerHiddenObjects");
            final int _cursorIndexOfStars_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "stars");
            final int _cursorIndexOfUserTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "userTime");
            final Level _result;
            // Only the first row is read, and LIMIT 1 means there is at most one. An empty result
            // returns null, which callers see at the end of a story.
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final long _tmpStoryId;
                _tmpStoryId = _cursor.getLong(_cursorIndexOfStoryId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                final long _tmpMaxtime;
                _tmpMaxtime = _cursor.getLong(_cursorIndexOfMaxtime);
                final Integer _tmpStars;
                // Checked before reading because a level with no saved result has NULL here.
                // Reading it with getInt alone would not keep it null.
                if (_cursor.isNull(_cursorIndexOfStars)) {
                    _tmpStars = null;
                } else {
                    _tmpStars = _cursor.getInt(_cursorIndexOfStars);
                }
                final Long _tmpUserTime;
                if (_cursor.isNull(_cursorIndexOfUserTime)) {
                    _tmpUserTime = null;
                } else {
                    _tmpUserTime = _cursor.getLong(_cursorIndexOfUserTime);
                }
                final String _tmpCover;
                _tmpCover = _cursor.getString(_cursorIndexOfCover);
                final String _tmpHiddenImage;
                _tmpHiddenImage = _cursor.getString(_cursorIndexOfHiddenImage);
                final String _tmpAnswerImage;
                _tmpAnswerImage = _cursor.getString(_cursorIndexOfAnswerImage);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfHiddenObjects);
                final HiddenObjects _tmpHiddenObjects;
                // The column holds text, and the shared converter parses it into HiddenObjects.
                // What happens with null or malformed text depends on parseHiddenObjects.
                _tmpHiddenObjects = converter.parseHiddenObjects(_tmp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfHeaderHiddenObjects);
                final HiddenObjects _tmpHeaderHiddenObjects;
                _tmpHeaderHiddenObjects = converter.parseHiddenObjects(_tmp_1);
                final Integer _tmpStars_1;
                if (_cursor.isNull(_cursorIndexOfStars_1)) {
                    _tmpStars_1 = null;
                } else {
                    _tmpStars_1 = _cursor.getInt(_cursorIndexOfStars_1);
                }
                final Long _tmpUserTime_1;
                if (_cursor.isNull(_cursorIndexOfUserTime_1)) {
                    _tmpUserTime_1 = null;
                } else {
                    _tmpUserTime_1 = _cursor.getLong(_cursorIndexOfUserTime_1);
                }
                // Argument order must match the Level constructor: id, storyId, name, orderNumber,
                // maxTimeMs, stars, userTime, cover, hiddenImage, answerImage, hiddenObjects,
                // headerHiddenObjects.
                _result = new Level(_tmpId,_tmpStoryId,_tmpName,_tmpPosition,_tmpMaxtime,_tmpStars,_tmpUserTime,_tmpCover,_tmpHiddenImage,_tmpAnswerImage,_tmpHiddenObjects,_tmpHeaderHiddenObjects);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Runs on every exit, including a throw from a column lookup or the converter. The
            // cursor is closed first, then the statement goes back to Room's pool and must not be
            // used again.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Level loadLevel(long levelId) {
        // Picks one level by its own id, joined with its saved result if there is one. An unknown
        // id returns no row.
        final String _sql = "SELECT l.*,lr.stars,lr.userTime FROM LEVELS l LEFT JOIN level_results lr ON lr.levelId = l.id WHERE l.id= ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // One placeholder, matching the argument count of 1 given to acquire.
        _statement.bindLong(_argIndex, levelId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
            final int _cursorIndexOfMaxtime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxTimeMs");
            final int _cursorIndexOfStars = CursorUtil.getColumnIndexOrThrow(_cursor, "stars");
            final int _cursorIndexOfUserTime = CursorUtil.getColumnIndexOrThrow(_cursor, "userTime");
            final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
            final int _cursorIndexOfHiddenImage = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenImage");
            final int _cursorIndexOfAnswerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "answerImage");
            final int _cursorIndexOfHiddenObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenObjects");
            final int _cursorIndexOfHeaderHiddenObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "headerHiddenObjects");
            final int _cursorIndexOfStars_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "stars");
            final int _cursorIndexOfUserTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "userTime");
            final Level _result;
            // Returns null when no level has this id.
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final long _tmpStoryId;
                _tmpStoryId = _cursor.getLong(_cursorIndexOfStoryId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                final long _tmpMaxtime;
                _tmpMaxtime = _cursor.getLong(_cursorIndexOfMaxtime);
                final Integer _tmpStars;
                if (_cursor.isNull(_cursorIndexOfStars)) {
                    _tmpStars = null;
                } else {
                    _tmpStars = _cursor.getInt(_cursorIndexOfStars);
                }
                final Long _tmpUserTime;
                if (_cursor.isNull(_cursorIndexOfUserTime)) {
                    _tmpUserTime = null;
                } else {
                    _tmpUserTime = _cursor.getLong(_cursorIndexOfUserTime);
                }
                final String _tmpCover;
                _tmpCover = _cursor.getString(_cursorIndexOfCover);
                final String _tmpHiddenImage;
                _tmpHiddenImage = _cursor.getString(_cursorIndexOfHiddenImage);
                final String _tmpAnswerImage;
                _tmpAnswerImage = _cursor.getString(_cursorIndexOfAnswerImage);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfHiddenObjects);
                final HiddenObjects _tmpHiddenObjects;
                _tmpHiddenObjects = converter.parseHiddenObjects(_tmp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfHeaderHiddenObjects);
                final HiddenObjects _tmpHeaderHiddenObjects;
                _tmpHeaderHiddenObjects = converter.parseHiddenObjects(_tmp_1);
                final Integer _tmpStars_1;
                if (_cursor.isNull(_cursorIndexOfStars_1)) {
                    _tmpStars_1 = null;
                } else {
                    _tmpStars_1 = _cursor.getInt(_cursorIndexOfStars_1);
                }
                final Long _tmpUserTime_1;
                if (_cursor.isNull(_cursorIndexOfUserTime_1)) {
                    _tmpUserTime_1 = null;
                } else {
                    _tmpUserTime_1 = _cursor.getLong(_cursorIndexOfUserTime_1);
                }
                _result = new Level(_tmpId,_tmpStoryId,_tmpName,_tmpPosition,_tmpMaxtime,_tmpStars,_tmpUserTime,_tmpCover,_tmpHiddenImage,_tmpAnswerImage,_tmpHiddenObjects,_tmpHeaderHiddenObjects);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Level> loadLevelsByStory(long storyId) {
        // There is no ORDER BY, so rows come in whatever order SQLite returns them and are not
        // necessarily sorted by orderNumber. Callers that need play order must sort the list
        // themselves.
        final String _sql = "SELECT l.*,lr.stars,lr.userTime FROM LEVELS l LEFT JOIN level_results lr ON l.id = lr.levelId WHERE l.storyId= ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, storyId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
            final int _cursorIndexOfMaxtime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxTimeMs");
            final int _cursorIndexOfStars = CursorUtil.getColumnIndexOrThrow(_cursor, "stars");
            final int _cursorIndexOfUserTime = CursorUtil.getColumnIndexOrThrow(_cursor, "userTime");
            final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
            final int _cursorIndexOfHiddenImage = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenImage");
            final int _cursorIndexOfAnswerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "answerImage");
            final int _cursorIndexOfHiddenObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenObjects");
            final int _cursorIndexOfHeaderHiddenObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "headerHiddenObjects");
            final int _cursorIndexOfStars_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "stars");
            final int _cursorIndexOfUserTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "userTime");
            // The list is sized from the row count up front. A story with no levels yields an
            // empty list, never null.
            final List<Level> _result = new ArrayList<Level>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row exactly once
            // and builds one Level per row.
            while (_cursor.moveToNext()) {
                final Level _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final long _tmpStoryId;
                _tmpStoryId = _cursor.getLong(_cursorIndexOfStoryId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                final long _tmpMaxtime;
                _tmpMaxtime = _cursor.getLong(_cursorIndexOfMaxtime);
                final Integer _tmpStars;
                if (_cursor.isNull(_cursorIndexOfStars)) {
                    _tmpStars = null;
                } else {
                    _tmpStars = _cursor.getInt(_cursorIndexOfStars);
                }
                final Long _tmpUserTime;
                if (_cursor.isNull(_cursorIndexOfUserTime)) {
                    _tmpUserTime = null;
                } else {
                    _tmpUserTime = _cursor.getLong(_cursorIndexOfUserTime);
                }
                final String _tmpCover;
                _tmpCover = _cursor.getString(_cursorIndexOfCover);
                final String _tmpHiddenImage;
                _tmpHiddenImage = _cursor.getString(_cursorIndexOfHiddenImage);
                final String _tmpAnswerImage;
                _tmpAnswerImage = _cursor.getString(_cursorIndexOfAnswerImage);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfHiddenObjects);
                final HiddenObjects _tmpHiddenObjects;
                _tmpHiddenObjects = converter.parseHiddenObjects(_tmp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfHeaderHiddenObjects);
                final HiddenObjects _tmpHeaderHiddenObjects;
                _tmpHeaderHiddenObjects = converter.parseHiddenObjects(_tmp_1);
                final Integer _tmpStars_1;
                if (_cursor.isNull(_cursorIndexOfStars_1)) {
                    _tmpStars_1 = null;
                } else {
                    _tmpStars_1 = _cursor.getInt(_cursorIndexOfStars_1);
                }
                final Long _tmpUserTime_1;
                if (_cursor.isNull(_cursorIndexOfUserTime_1)) {
                    _tmpUserTime_1 = null;
                } else {
                    _tmpUserTime_1 = _cursor.getLong(_cursorIndexOfUserTime_1);
                }
                _item = new Level(_tmpId,_tmpStoryId,_tmpName,_tmpPosition,_tmpMaxtime,_tmpStars,_tmpUserTime,_tmpCover,_tmpHiddenImage,_tmpAnswerImage,_tmpHiddenObjects,_tmpHeaderHiddenObjects);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Story> loadAllStories() {
        // Reads every story with no filter and no ORDER BY. There is nothing to bind, hence the
        // argument count of 0.
        final String _sql = "SELECT * FROM STORIES";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
            final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
            // A table with no stories yields an empty list, never null.
            final List<Story> _result = new ArrayList<Story>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Story _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                final String _tmpCover;
                _tmpCover = _cursor.getString(_cursorIndexOfCover);
                // Argument order follows the Story constructor: id, name, orderNumber, cover.
                _item = new Story(_tmpId,_tmpName,_tmpPosition,_tmpCover);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<Story>> liveAllStories() {
        final String _sql = "SELECT * FROM STORIES";
        // Acquired once and reused by every run of the callable below, so it stays out of the pool
        // until finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Returns at once without querying. The LiveData runs the callable when it becomes active,
        // and again whenever STORIES is invalidated while it is observed. The false argument means
        // each run is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"STORIES"}, false, new Callable<List<Story>>() {
            @Override
            public List<Story> call() throws Exception {
                // Runs later on Room's background query executor, not on the caller's thread, so
                // there is no suspending-transaction assert here.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
                    final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
                    final List<Story> _result = new ArrayList<Story>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Story _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final int _tmpPosition;
                        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                        final String _tmpCover;
                        _tmpCover = _cursor.getString(_cursorIndexOfCover);
                        _item = new Story(_tmpId,_tmpName,_tmpPosition,_tmpCover);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed on each run. The statement must stay alive for the
                    // next re-query.
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Gives the shared statement back to the pool only when the callable is
                // garbage-collected, because every re-query needs it until then.
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<Story>> observeAllStories() {
        final String _sql = "SELECT * FROM STORIES";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // createSingle runs the callable once per subscription, not when this method is called,
        // and emits one list. Unlike liveAllStories, it does not re-query on later changes. The
        // query runs on the subscribing thread, so subscribers should pick a background scheduler.
        return RxRoom.createSingle(new Callable<List<Story>>() {
            @Override
            public List<Story> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
                    final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
                    final List<Story> _result = new ArrayList<Story>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Story _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final int _tmpPosition;
                        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                        final String _tmpCover;
                        _tmpCover = _cursor.getString(_cursorIndexOfCover);
                        _item = new Story(_tmpId,_tmpName,_tmpPosition,_tmpCover);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed after each subscription's query. The statement stays
                    // alive because the Single may be subscribed again.
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Releases the statement when the callable is garbage-collected, since each new
                // subscription reuses it.
                _statement.release();
            }
        });
    }

    @Override
    public Flowable<List<Level>> observeLevelsByStory(long storyId) {
        // Same join and filter as loadLevelsByStory, and likewise with no ORDER BY, so emitted
        // lists are not guaranteed to be in orderNumber order.
        final String _sql = "SELECT l.*,lr.stars,lr.userTime FROM LEVELS l LEFT JOIN level_results lr ON lr.levelId = l.id WHERE l.storyId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // storyId is bound once here, and every later emission re-runs the query with this same
        // value.
        _statement.bindLong(_argIndex, storyId);
        // Emits on subscription and again whenever LEVELS or level_results changes, so a
        // saveLevelResult call pushes fresh stars and times to subscribers. Both tables are listed
        // because the join reads both; leaving one out would leave stale lists when only that
        // table changes. false means each run is not wrapped in a transaction.
        return RxRoom.createFlowable(__db, false, new String[]{"LEVELS","level_results"}, new Callable<List<Level>>() {
            @Override
            public List<Level> call() throws Exception {
                // Runs once per emission on Room's background scheduling, not on the thread that
                // called observeLevelsByStory.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
                    final int _cursorIndexOfMaxtime = CursorUtil.getColumnIndexOrThrow(_cursor, "maxTimeMs");
                    final int _cursorIndexOfStars = CursorUtil.getColumnIndexOrThrow(_cursor, "stars");
                    final int _cursorIndexOfUserTime = CursorUtil.getColumnIndexOrThrow(_cursor, "userTime");
                    final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
                    final int _cursorIndexOfHiddenImage = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenImage");
                    final int _cursorIndexOfAnswerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "answerImage");
                    final int _cursorIndexOfHiddenObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenObjects");
                    final int _cursorIndexOfHeaderHiddenObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "headerHiddenObjects");
                    final int _cursorIndexOfStars_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "stars");
                    final int _cursorIndexOfUserTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "userTime");
                    // Each emission builds a new list, so a subscriber gets a fresh object on
                    // every change. An empty story emits an empty list, never null.
                    final List<Level> _result = new ArrayList<Level>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Level _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final long _tmpStoryId;
                        _tmpStoryId = _cursor.getLong(_cursorIndexOfStoryId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final int _tmpPosition;
                        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                        final long _tmpMaxtime;
                        _tmpMaxtime = _cursor.getLong(_cursorIndexOfMaxtime);
                        final Integer _tmpStars;
                        if (_cursor.isNull(_cursorIndexOfStars)) {
                            _tmpStars = null;
                        } else {
                            _tmpStars = _cursor.getInt(_cursorIndexOfStars);
                        }
                        final Long _tmpUserTime;
                        if (_cursor.isNull(_cursorIndexOfUserTime)) {
                            _tmpUserTime = null;
                        } else {
                            _tmpUserTime = _cursor.getLong(_cursorIndexOfUserTime);
                        }
                        final String _tmpCover;
                        _tmpCover = _cursor.getString(_cursorIndexOfCover);
                        final String _tmpHiddenImage;
                        _tmpHiddenImage = _cursor.getString(_cursorIndexOfHiddenImage);
                        final String _tmpAnswerImage;
                        _tmpAnswerImage = _cursor.getString(_cursorIndexOfAnswerImage);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfHiddenObjects);
                        final HiddenObjects _tmpHiddenObjects;
                        _tmpHiddenObjects = converter.parseHiddenObjects(_tmp);
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfHeaderHiddenObjects);
                        final HiddenObjects _tmpHeaderHiddenObjects;
                        _tmpHeaderHiddenObjects = converter.parseHiddenObjects(_tmp_1);
                        final Integer _tmpStars_1;
                        if (_cursor.isNull(_cursorIndexOfStars_1)) {
                            _tmpStars_1 = null;
                        } else {
                            _tmpStars_1 = _cursor.getInt(_cursorIndexOfStars_1);
                        }
                        final Long _tmpUserTime_1;
                        if (_cursor.isNull(_cursorIndexOfUserTime_1)) {
                            _tmpUserTime_1 = null;
                        } else {
                            _tmpUserTime_1 = _cursor.getLong(_cursorIndexOfUserTime_1);
                        }
                        _item = new Level(_tmpId,_tmpStoryId,_tmpName,_tmpPosition,_tmpMaxtime,_tmpStars,_tmpUserTime,_tmpCover,_tmpHiddenImage,_tmpAnswerImage,_tmpHiddenObjects,_tmpHeaderHiddenObjects);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed per run. The statement must survive for the next
                    // change-triggered run.
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Returns the bound statement to the pool when the callable is garbage-collected.
                // Until then, every re-run of the Flowable reuses it with the storyId bound above.
                _statement.release();
            }
        });
    }
}
