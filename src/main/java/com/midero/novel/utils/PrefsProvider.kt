/*
 * Gives the app three named SharedPreferences files, each wrapped in a Prefs that offers typed
 * reads with defaults and chainable writes. Every Prefs opens its file through the application
 * singleton and creates one editor up front, which all its write methods reuse and commit
 * synchronously. Arbitrary objects are stored by Java-serializing them and saving the bytes as a
 * Base64 string, which getObject reverses.
 */
package com.midero.novel.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.midero.novel.XsApp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.StreamCorruptedException
import kotlin.jvm.JvmField

object PrefsProvider {

    @JvmField val prefs = Prefs("pzzs_prefs")
    @JvmField val secondaryPrefs = Prefs("pzzs_prefs2")
    @JvmField val mainCache = Prefs("pzzs_main_cache")

    class Prefs {
        val prefs: SharedPreferences
        val context: XsApp = XsApp.getInstance()
        // Created once and reused by every write; since each write commits right away, nothing
        // stays pending between calls.
        val editor: SharedPreferences.Editor

        fun getBoolean(key: String, defaultVal: Boolean): Boolean {
            return prefs.getBoolean(key, defaultVal)
        }

        fun getBoolean(key: String): Boolean {
            return prefs.getBoolean(key, false)
        }

        fun getString(key: String, defaultVal: String): String {
            return prefs.getString(key, defaultVal)
        }

        fun getString(key: String): String {
            return prefs.getString(key, "")
        }

        fun getInt(key: String, defaultVal: Int): Int {
            return prefs.getInt(key, defaultVal)
        }

        fun getInt(key: String): Int {
            return prefs.getInt(key, 0)
        }

        fun getFloat(key: String, defaultVal: Float): Float {
            return prefs.getFloat(key, defaultVal)
        }

        fun getFloat(key: String): Float {
            return prefs.getFloat(key,0f)
        }

        fun getLong(key: String, defaultVal: Long): Long {
            return prefs.getLong(key, defaultVal)
        }

        fun getLong(key: String): Long {
            return prefs.getLong(key, 0)
        }

        // The returned map also holds the Base64 strings written by putObject.
        fun getAll(): Map<String, *> {
            return prefs.all
        }

        fun exists(key: String): Boolean {
            return prefs.contains(key)
        }

        // Property initializers run before this body, so context is already set when the file is
        // opened.
        constructor(name: String) {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            editor = prefs.edit()
        }

        // commit() writes to disk on the calling thread before returning; returning this lets
        // writes chain, each with its own commit.
        fun putString(key: String, value: String): Prefs {
            editor.putString(key, value)
            editor.commit()
            return this
        }

        fun putInt(key: String, value: Int): Prefs {
            editor.putInt(key, value)
            editor.commit()
            return this
        }

        fun putFloat(key: String, value: Float): Prefs {
            editor.putFloat(key, value)
            editor.commit()
            return this
        }

        fun putLong(key: String, value: Long): Prefs {
            editor.putLong(key, value)
            editor.commit()
            return this
        }

        fun putBoolean(key: String, value: Boolean): Prefs {
            editor.putBoolean(key, value)
            editor.commit()
            return this
        }


        // obj must be Serializable; otherwise writeObject throws NotSerializableException, an
        // IOException that is only printed, so nothing is stored and the caller is not told.
        fun putObject(key: String, obj: Any) {
            var objOutputStream: ObjectOutputStream? = null
            val arrayOutputStream = ByteArrayOutputStream()
            try {
                objOutputStream = ObjectOutputStream(arrayOutputStream)
                objOutputStream.writeObject(obj)
                val strBase64 = String(Base64.encode(arrayOutputStream.toByteArray(), Base64.DEFAULT))
                editor.putString(key, strBase64)
                editor.commit()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    arrayOutputStream.close()
                    objOutputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Returns null when the key is absent or deserialization fails; the key must hold a string
        // written by putObject. clazz only fixes T and the cast is unchecked, so a type mismatch
        // shows up where the caller uses the result.
        fun <T> getObject(key: String, clazz: Class<T>): T? {
            if (prefs.contains(key)) {
                val objBytes = Base64.decode(prefs.getString(key, null), Base64.DEFAULT)
                val arrayInputStream = ByteArrayInputStream(objBytes)
                var objInputStream: ObjectInputStream? = null
                var obj: Any? = null
                try {
                    objInputStream = ObjectInputStream(arrayInputStream)
                    obj = objInputStream.readObject()
                } catch (e: StreamCorruptedException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                } finally {
                    try {
                        arrayInputStream.close()
                        objInputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                return obj as T
            }
            return null
        }

        fun remove(key: String): Prefs {
            editor.remove(key)
            editor.commit()
            return this
        }

        // Clears every key in this file only; the other Prefs files are untouched.
        fun removeAll(): Prefs {
            editor.clear()
            editor.commit()
            return this
        }
    }
}
