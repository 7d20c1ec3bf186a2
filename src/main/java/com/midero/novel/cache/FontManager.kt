/*
 * Maps a fixed set of font keys to display names, download locations and Android Typeface objects,
 * and stores the reader's chosen key in AppPrefs. loadFont turns a key into a Typeface and caches
 * each face it builds in a field of this object so later calls reuse it. XITONG and SIYUAN_HEITI
 * come from built-in system faces. Every other key is read from the file FileUtils.getFontFile
 * returns, so that file must exist before loadFont can deliver the face. isSelected compares a key
 * against the stored key that getCurrentFont reads and setCurrentFont writes.
 */
package com.midero.novel.cache

import android.graphics.Typeface
import android.text.TextUtils
import com.midero.novel.Constant
import com.midero.novel.bean.FontData
import com.midero.novel.utils.FileUtils
import java.io.File

object FontManager {

    /**
     * These key strings are passed to every method here and stored as the current font. Matching
     * uses string equality, so a stored value must equal one of them exactly.
     */
    val XITONG = "XITONG"
    val SIYUAN_HEITI = "SIYUAN_HEITI"
    val FANGZHENG_XINKAI = "FANGZHENG_XINKAI"
    val FANGZHENG_XINSONG = "FANGZHENG_XINSONG"
    val FANGZHENG_ZHUNYUAN = "FANGZHENG_ZHUNYUAN"
    val YAPI = "YAPI"
    val MIAOWU = "MIAOWU"
    val WENQUANYI = "WENQUANYI"
    val HUAKANGSHAONV = "HUAKANGSHAONV"
    /**
     * Per-key Typeface caches, filled by loadFont on the first successful load and reused
     * afterwards. A null means the face is not loaded yet or its file was absent.
     */
    var huakangShaonvTypeface: Typeface? =null
    var heitiTypeface: Typeface? =null
    var miaowuTypeface: Typeface? =null
    var wenquanyiTypeface: Typeface? =null
    var xinkaiTypeface: Typeface? =null
    var xinsongTypeface: Typeface? =null
    var yapiTypeface: Typeface? =null
    var zhunyuanTypeface: Typeface? =null


    /**
     * The two built-in keys need no file and always report true. Any other key, including an
     * unknown one, depends on getFontFile returning a file that exists.
     */
    fun isExist(font: String): Boolean {
        if (font != XITONG && font != SIYUAN_HEITI) {
            val file : File? = FileUtils.getFontFile(font)
            return if (file != null) file.exists() else false
        }
        return true
    }


    fun isSelected(font: String): Boolean {
        return getCurrentFont() == font
    }

    /**
     * The callback runs synchronously, and only when a Typeface was obtained. An unknown key, or a
     * file-based key whose file is missing, leaves typeface null, so the callback is skipped. For
     * example, YAPI with no file on disk keeps yapiTypeface null, nothing is called, and the next
     * call checks the disk again. Any exception while building a face switches the result to
     * Typeface.DEFAULT, which is then delivered.
     */
    fun loadFont(font: String, callback: (typeface: Typeface) -> Unit) {
        var typeface: Typeface? = null
        try {
            if (font == XITONG) {
                typeface = Typeface.DEFAULT
            } else if (font == SIYUAN_HEITI) {
                if (heitiTypeface == null) {
                    heitiTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                }
                typeface = heitiTypeface
            } else if (font == FANGZHENG_XINKAI) {
                // The file is touched only while the cache is empty. Once created, the cached face
                // is returned without checking the file again.
                if (xinkaiTypeface == null) {
                    val file = FileUtils.getFontFile(font)
                    if (file != null) {
                       if(file.exists()) {
                            xinkaiTypeface = Typeface.createFromFile(file)
                        }
                    }
                }
                typeface = xinkaiTypeface
            } else if (font == FANGZHENG_XINSONG) {
                if (xinsongTypeface == null) {
                    val file = FileUtils.getFontFile(font)
                    if (file != null) {
                      if(file.exists()) {
                            xinsongTypeface = Typeface.createFromFile(file)
                        }
                    }
                }
                typeface = xinsongTypeface
            } else if (font == FANGZHENG_ZHUNYUAN) {
                if (zhunyuanTypeface == null) {
                    val file = FileUtils.getFontFile(font)
                    if (file != null) {
                       if(file.exists()) {
                            zhunyuanTypeface = Typeface.createFromFile(file)
                        }
                    }
                }
                typeface = zhunyuanTypeface
            } else if (font == YAPI) {
                if (yapiTypeface == null) {
                    val file = FileUtils.getFontFile(font)
                    if (file !=  null) {
                      if(file.exists()) {
                            yapiTypeface = Typeface.createFromFile(file)
                        }
                    }
                }
                typeface = yapiTypeface
            } else if (font == MIAOWU) {
                if (miaowuTypeface == null) {
                    val file = FileUtils.getFontFile(font)
                    if (file != null) {
                        if(file.exists()) {
                            miaowuTypeface = Typeface.createFromFile(file)
                        }
                    }
                }
                typeface = miaowuTypeface
            } else if (font == WENQUANYI) {
                if (wenquanyiTypeface == null) {
                    val file = FileUtils.getFontFile(font)
                    if (file != null) {
                       if(file.exists()) {
                            wenquanyiTypeface = Typeface.createFromFile(file)
                        }
                    }
                }
                typeface = wenquanyiTypeface
            } else if (font == HUAKANGSHAONV) {
                if (huakangShaonvTypeface == null) {
                    val file = FileUtils.getFontFile(font)
                    if (file != null) {
                       if(file.exists()) {
                            huakangShaonvTypeface = Typeface.createFromFile(file)
                        }
                    }
                }
                typeface = huakangShaonvTypeface
            }
        } catch (ignored: Exception) {
            typeface = Typeface.DEFAULT
        }
        if (typeface != null) {
            callback(typeface)
        }

    }

    /**
     * The name starts as the XITONG label, so any key not matched below gets the system font's
     * name.
     */
    fun getName(font: String): String {
        var name = "系统字体"
        if (font == XITONG) {
            name = "系统字体"
        } else if (font == SIYUAN_HEITI) {
            name = "思源黑体"
        } else if (font == FANGZHENG_XINKAI) {
            name = "方正新楷"
        } else if (font == FANGZHENG_XINSONG) {
            name = "方正新宋"
        } else if (font == FANGZHENG_ZHUNYUAN) {
            name = "方正准圆体"
        } else if (font == YAPI) {
            name = "雅痞体"
        } else if (font == MIAOWU) {
            name = "方正喵呜体"
        } else if (font == WENQUANYI) {
            name = "文泉驿微米黑"
        } else if (font == HUAKANGSHAONV) {
            name = "华康少女"
        }
        return name
    }

    /**
     * A null or empty stored value falls back to XITONG, so callers always get a key they can
     * compare and load.
     */
    fun getCurrentFont(): String {
        val font = AppPrefs.getReadFont()
        return if (TextUtils.isEmpty(font)) {
            XITONG
        } else font
    }


    fun setCurrentFont(font: String) {
        AppPrefs.setReadFont(font)
    }

    /**
     * Only the two built-in keys have no download URL, which matches isExist treating them as
     * always present. Each other entry pairs its key with a file name appended to
     * Constant.FONTURL.
     */
    fun getFontData(): List<FontData> = listOf(
            FontData(getName(XITONG), XITONG),
            FontData(getName(SIYUAN_HEITI), SIYUAN_HEITI),
            FontData(getName(MIAOWU), MIAOWU, "${Constant.FONTURL}fzmiaowuti.ttf"),
            FontData(getName(FANGZHENG_XINKAI), FANGZHENG_XINKAI, "${Constant.FONTURL}fzxinkaiti.ttf"),
            FontData(getName(FANGZHENG_XINSONG), FANGZHENG_XINSONG, "${Constant.FONTURL}fzxinshusong.ttf"),
            FontData(getName(YAPI), YAPI, "${Constant.FONTURL}yapiti.ttf"),
            FontData(getName(FANGZHENG_ZHUNYUAN), FANGZHENG_ZHUNYUAN, "${Constant.FONTURL}fzzhunyuanti.ttf"),
            FontData(getName(HUAKANGSHAONV), HUAKANGSHAONV, "${Constant.FONTURL}huakangshaonv.ttc"),
            FontData(getName(WENQUANYI), WENQUANYI, "${Constant.FONTURL}wqywmh.ttf")
        )
}
