package fr.velvovan.ivet_push

import android.content.Context
import android.content.SharedPreferences

val Context.sharedPreferences: SharedPreferences
    get() = this.getSharedPreferences("default", Context.MODE_PRIVATE)

/**
 * puts a key value pair in shared prefs if it doesn't exists, otherwise updates value on given [name]
 */
fun <T> SharedPreferences.put(name: String, value: T) {
    val editor = edit()
    // Type is picked at runtime; null or other types such as Double throw.
    when (value) {
        is Long -> editor.putLong(name, value)
        is String -> editor.putString(name, value)
        is Int -> editor.putInt(name, value)
        is Boolean -> editor.putBoolean(name, value)
        is Float -> editor.putFloat(name, value)
        else -> throw IllegalArgumentException("this type can't be saved into Prefs")
    }
    // apply commits in memory now and writes to disk in the background.
    editor.apply()
}

/**
 * finds value on given [name].
 * [T] is the type of value, [defaultValue] is the default value
 */
operator fun <T> SharedPreferences.get(name: String, defaultValue: T): T {
    // The default's runtime type picks the getter, so a null default throws.
    return when (defaultValue) {
        is Long -> getLong(name, defaultValue)
        is String -> getString(name, defaultValue).toString()
        is Int -> getInt(name, defaultValue)
        is Boolean -> getBoolean(name, defaultValue)
        is Float -> getFloat(name, defaultValue)
        else -> throw IllegalArgumentException("this type can't be saved into Prefs")
    } as T
}
