/*
 * Formats numeric strings as short Chinese counts, using 亿 for 10^8 and 万 for 10^4.
 */
package com.midero.novel.utils

import java.text.DecimalFormat

object NumberUtils {
    /**
     * 例如将 110000000 转换成 1.1亿
     */
    internal var df = DecimalFormat("#.0")

    fun numberToString(num: String?): String {
        var result: String
        if (num != null) {
            // num must parse as a number. For example, 150000 gives 15万 with the fraction dropped,
            // 12345 gives 1.2万 through df, and 999 stays 999.
            result = if (num.toFloat() / 100000000 >= 1) {
                df.format(num.toFloat() / 100000000) + "亿"
            } else if (num.toFloat() / 10000 >= 10) {
                "" + num.toLong() / 10000 + "万"
            } else if (num.toFloat() / 10000 >= 1) {
                df.format(num.toFloat() / 10000) + "万"
            } else {
                "" + num
            }
        } else {
            result = ""
        }

        return result
    }
}
