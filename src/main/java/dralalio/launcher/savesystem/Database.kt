/*
 * Keeps the launcher's SQLite store in one version-1 schema of four tables, reached through five
 * inner DAO classes created once at the end of the class. Each DAO calls the helper's
 * readableDatabase or writableDatabase directly, so the file opens on the first DAO call. The
 * usage table logs one row per launch by item key and time. The items and shortcuts tables hold
 * usage level and launch count, and shortcuts also hold rank, pinned state and intent data per
 * item type. Widgets hold provider, size, flags and layout mode, and the batch saves run in one
 * transaction.
 */
package dralalio.launcher.savesystem

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import app.launcher.ItemKey
import app.launcher.MostUsedApps

/** The app's SQLite store: item usage, drawer items, shortcuts, ranks and widgets. */
class Database(context: Context) : SQLiteOpenHelper(context, "launcher.db", null, 1) {
    /**
     * Runs only when the database file doesn't exist yet; it creates every table and the usage
     * index.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE usage (item_type INTEGER NOT NULL, item_id INTEGER NOT NULL, time INTEGER NOT NULL)")
        // Serves queryUsage's time range filter and its ascending order.
        db.execSQL("CREATE INDEX usage_time ON usage(time)")
        // The id is set by the caller, not generated; saveItems replaces rows by it.
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY, level INTEGER NOT NULL DEFAULT 0, launch_count INTEGER NOT NULL DEFAULT 0, rank INTEGER NOT NULL DEFAULT -1)")
        db.execSQL("CREATE TABLE shortcuts (id INTEGER PRIMARY KEY AUTOINCREMENT, shortcut_id TEXT, package_name TEXT NOT NULL, user_serial INTEGER NOT NULL, item_type INTEGER NOT NULL, rank INTEGER NOT NULL, pinned INTEGER NOT NULL DEFAULT 0, title TEXT, data TEXT, level INTEGER NOT NULL DEFAULT 0, launch_count INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE widgets (id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER NOT NULL UNIQUE, package_name TEXT NOT NULL, provider TEXT NOT NULL, user_serial INTEGER NOT NULL, title TEXT, subtitle TEXT, width_percent INTEGER NOT NULL DEFAULT 100, height_dp INTEGER NOT NULL, flags INTEGER NOT NULL DEFAULT 0, layout_mode INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * Left empty: with the version fixed at 1 in the constructor, a raised version would keep the
     * existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    class Usage(val key: ItemKey, val time: Long)

    /**
     * The id is 0 for a row not stored yet (see insertOrReplace); pinned is mutable so a row can
     * be flipped before it is written.
     */
    class ShortcutRow(
        var id: Int, val shortcutId: String?, val packageName: String, val userSerial: Long, val itemType: Int,
        val rank: Int, var pinned: Boolean, val title: String?, val data: String?
    )

    /**
     * Both time bounds in queryUsage are inclusive; the ItemKey is built from (item_id,
     * item_type), the reverse of the selected column order.
     */
    inner class UsageDao {
        /** Oldest first: MostUsedApps counts launches in ascending time. */
        fun queryUsage(from: Long, to: Long): List<Usage> =
            readableDatabase.rawQuery("SELECT item_type, item_id, time FROM usage WHERE time >= ? AND time <= ? ORDER BY time ASC",
                arrayOf(from.toString(), to.toString())).use { c ->
                List(c.count) { c.moveToNext(); Usage(ItemKey(c.getInt(1), c.getInt(0)), c.getLong(2)) }
            }

        /**
         * Every call adds a row, so two launches at the same time give two rows.
         */
        fun insert(key: ItemKey, time: Long) {
            writableDatabase.insert("usage", null, ContentValues().apply {
                put("item_type", key.type); put("item_id", key.id); put("time", time)
            })
        }
    }

    /**
     * updateAll with rank 3 and step 1 turns ranks 4 and 5 into 3 and 4 and leaves rank 3 and
     * below alone.
     */
    inner class ItemDao {
        /**
         * Null slots are skipped; rank isn't put, so a replaced row falls back to the default -1.
         */
        fun saveItems(items: Array<MostUsedApps.AppUsage?>) = writableDatabase.transaction {
            for (usage in items) if (usage != null) replace("items", null, ContentValues().apply {
                put("id", usage.shortcut.getItemKey().id); put("level", usage.level); put("launch_count", usage.launchCount)
            })
        }

        /** Moves every rank above [rank] down by [step]. */
        fun updateAll(rank: Int, step: Int) =
            writableDatabase.execSQL("UPDATE items SET rank = rank - ? WHERE rank > ?", arrayOf<Any>(step, rank))
    }

    inner class ShortcutDao {
        /**
         * Update only: a usage with no stored shortcut row changes nothing, and all updates commit
         * together.
         */
        fun saveShortcuts(shortcuts: List<MostUsedApps.AppUsage>) = writableDatabase.transaction {
            for (usage in shortcuts) update("shortcuts", ContentValues().apply {
                put("level", usage.level); put("launch_count", usage.launchCount)
            }, "id = ?", arrayOf(usage.shortcut.getItemKey().id.toString()))
        }

        /**
         * Null when no row has that id.
         */
        fun getById(id: Int): ShortcutRow? = query("id = ?", arrayOf(id.toString())).firstOrNull()

        /**
         * Every row of the row's item type, pinned or not, in rank order.
         */
        fun getRankedItems(row: ShortcutRow): List<ShortcutRow> = query("item_type = ?", arrayOf(row.itemType.toString()))

        /**
         * Ranks aren't renumbered here; RankDao.updateRank must run before this, because its
         * subquery reads the rank of the row being removed and matches nothing once it's gone.
         */
        fun deleteById(id: Int) = writableDatabase.delete("shortcuts", "id = ?", arrayOf(id.toString()))

        /**
         * An id of 0 or less leaves id out so AUTOINCREMENT assigns one; a positive id replaces
         * that row. Level and launch_count aren't put, so a replaced row resets them to 0.
         */
        fun insertOrReplace(row: ShortcutRow) {
            writableDatabase.replace("shortcuts", null, ContentValues().apply {
                if (row.id > 0) put("id", row.id)
                put("shortcut_id", row.shortcutId); put("package_name", row.packageName); put("user_serial", row.userSerial)
                put("item_type", row.itemType); put("rank", row.rank); put("pinned", row.pinned); put("title", row.title); put("data", row.data)
            })
        }

        /**
         * Matches the 1 that insertOrReplace stores for a true pinned flag.
         */
        fun getPinned(itemType: Int): List<ShortcutRow> = query("item_type = ? AND pinned = 1", arrayOf(itemType.toString()))

        /** The rank after the last one of [itemType]; 0 when there is none. */
        fun nextRank(itemType: Int): Int = android.database.DatabaseUtils.longForQuery(readableDatabase,
            "SELECT IFNULL(MAX(rank) + 1, 0) FROM shortcuts WHERE item_type = ?", arrayOf(itemType.toString())).toInt()

        /**
         * Rows at one rank come ordered by id, so lastOrNull gives the highest id among them; null
         * when none.
         */
        fun findIdByKey(itemType: Int, rank: Int): Int? =
            query("item_type = ? AND rank = ?", arrayOf(itemType.toString(), rank.toString())).lastOrNull()?.id

        /**
         * Shared reader; the column order here fixes the indexes read back below.
         */
        private fun query(where: String, args: Array<String>): List<ShortcutRow> =
            readableDatabase.query("shortcuts", arrayOf("id", "shortcut_id", "package_name", "user_serial", "item_type", "rank", "pinned", "title", "data"),
                where, args, null, null, "rank ASC, id ASC").use { c ->
                List(c.count) {
                    // The cursor starts before the first row, so each element advances it once,
                    // keeping rows in rank, id order.
                    c.moveToNext()
                    ShortcutRow(c.getInt(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4), c.getInt(5), c.getInt(6) != 0, c.getString(7), c.getString(8))
                }
            }
    }

    /**
     * With ranks 0 to 3, removing the shortcut at rank 1 turns 2 and 3 into 1 and 2, closing the
     * gap.
     */
    inner class RankDao {
        /** Closes the gap the shortcut [shortcutId] leaves among the ranks of [itemType]. */
        fun updateRank(shortcutId: Int, itemType: Int) = writableDatabase.execSQL(
            "UPDATE shortcuts SET rank = rank - 1 WHERE item_type = ? AND rank > (SELECT rank FROM shortcuts WHERE id = ?)",
            arrayOf<Any>(itemType, shortcutId))
    }

    inner class WidgetDao {
        /**
         * These updates return the affected row count, 0 when no row has the id.
         */
        fun updateFlags(id: Int, flags: Int) = update(id, ContentValues().apply { put("flags", flags) })

        fun updateSize(id: Int, widthPercent: Int, heightDp: Int) =
            update(id, ContentValues().apply { put("width_percent", widthPercent); put("height_dp", heightDp) })

        fun updateLayoutMode(id: Int, layoutMode: Int) = update(id, ContentValues().apply { put("layout_mode", layoutMode) })

        /**
         * Keyed on the table's own id, not on widget_id.
         */
        private fun update(id: Int, values: ContentValues) = writableDatabase.update("widgets", values, "id = ?", arrayOf(id.toString()))

        /**
         * Throws instead of returning -1 on a conflict, such as a second row with the same
         * widget_id; returns the new row id.
         */
        fun insert(info: app.launcher.WidgetInfo, userSerial: Long): Int = writableDatabase.insertOrThrow("widgets", null, ContentValues().apply {
            put("widget_id", info.widgetId); put("package_name", info.packageName); put("provider", info.providerClassName)
            put("user_serial", userSerial); put("title", info.title); put("subtitle", info.subtitle)
            put("width_percent", info.widthPercent); put("height_dp", info.heightDp); put("flags", info.flags); put("layout_mode", info.layoutMode)
        }).toInt()

        /** The stored rows whose user profile still exists. */
        fun queryAll(users: dralalio.launcher.core.AppComponent.Users): List<app.launcher.WidgetInfo> =
            readableDatabase.rawQuery("SELECT id, widget_id, package_name, user_serial, provider, title, subtitle, width_percent, height_dp, flags, layout_mode FROM widgets ORDER BY id", null).use { c ->
                generateSequence { if (c.moveToNext()) c else null }.mapNotNull {
                    // A row whose user serial no longer resolves to a user is skipped, not
                    // deleted.
                    val user = users.userFor(c.getLong(3)) ?: return@mapNotNull null
                    // Null title and subtitle become empty strings.
                    app.launcher.WidgetInfo(c.getInt(0), c.getInt(1), c.getString(2), user, c.getString(4), c.getString(5).orEmpty(),
                        c.getString(6).orEmpty(), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10))
                }.toList()
            }

        fun delete(id: Int) = writableDatabase.delete("widgets", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Inner classes, so every DAO shares this one helper and its connection.
     */
    val usageDao = UsageDao()
    val itemDao = ItemDao()
    val shortcutDao = ShortcutDao()
    val rankDao = RankDao()
    val widgetDao = WidgetDao()
}
