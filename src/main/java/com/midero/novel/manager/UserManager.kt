package com.midero.novel.manager

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.midero.novel.XsApp
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.EventPoster
import com.midero.novel.bean.LoginResp
import com.midero.novel.db.DB
import java.util.UUID

/**
 * 用户会话状态管理 - 封装登录/登出/用户信息读写逻辑。
 *   - [userLogin] : 登录成功后的状态落盘 + 事件广播
 *   - [logout]    : 登出 + 清理 + 事件广播
 *   - [getUserInfo] / [saveUserInfo] / [isLogin] / [getUid] : 集中访问
 *   - [getUserAlias] : 设备别名（生成+规范化）
 *
 * 所有状态位都依赖 [AppPrefs] 持久化。
 */
object UserManager {

    // region 用户信息

    /** 读取当前用户信息。 */
    fun getUserInfo(): LoginResp.UserInfo = AppPrefs.getUserInfo()

    /** 持久化用户信息（覆盖全量字段）。 */
    fun saveUserInfo(userInfo: LoginResp.UserInfo?) = AppPrefs.saveUserInfo(userInfo)

    // endregion

    // region 登录态

    fun isLogin(): Boolean = !TextUtils.isEmpty(AppPrefs.getUserToken())

    /**
     * After logout the stored id is 0L rather than null, so use isLogin to check login state.
     */
    fun getUid(): Long? = AppPrefs.getUserId()

    /**
     * 登出：
     *   1. 清除 token / user name / user id
     *   2. 切换数据库（DB.loadUserDB）
     *   3. 广播登出及刷新事件
     */
    fun logout() {
        AppPrefs.setUserName("")
        AppPrefs.setUserToken("")
        // 0L marks "no user" here, while doLoginAction may store a null uid.
        AppPrefs.setUserId(0L)
        // Listeners get the logout event before the user database is switched.
        EventPoster.postLoginout()
        DB.loadUserDB()
        EventPoster.postRefreshCollectionList()
        EventPoster.postRefreshShelfChange()
    }

    /**
     * 登录成功后的状态更新。
     *
     * @param mUserInfo 服务端返回的完整 UserInfo，内部会把其拆分落盘
     *   （name/token/user_id）。
     */
    fun userLogin(mUserInfo: LoginResp.UserInfo?) {
        saveUserInfo(mUserInfo)
        // A null mUserInfo passes null name, uid and token straight through to prefs.
        doLoginAction(mUserInfo?.nickname, mUserInfo?.user_id, mUserInfo?.token)
    }

    /** 判断当前三元组是否合法。 */
    fun isUserInfoValid(name: String?, uid: Long?, userToken: String?): Boolean =
        !TextUtils.isEmpty(name) && uid != null && !TextUtils.isEmpty(userToken)

    /**
     * 登录成功后的统一动作：
     *   1. 记录 last login user name
     *   2. 持久化 user name/token/id
     *   3. 切换 DB 到当前用户 + 合并数据
     *   4. 广播 Loginout / RefreshCollectionList / RefreshShelfChange
     */
    fun doLoginAction(name: String?, uid: Long?, userToken: String?) {
        AppPrefs.setLastLoginUserName(name)
        AppPrefs.setUserName(name)
        AppPrefs.setUserToken(userToken)
        AppPrefs.setUserId(uid)
        // Prefs are written first, so the database steps run after the new uid and token are
        // stored.
        DB.loadUserDB()
        DB.mergeUserDB()
        EventPoster.postLoginout()
        EventPoster.postRefreshCollectionList()
        EventPoster.postRefreshShelfChange()
    }

    // endregion

    // region 别名 / 设备标识

    /**
     * 获取（必要时生成）用户别名（实际上是设备 ID）。
     *   - 别名为空时按照 IMEI -> SIM Serial -> ANDROID_ID -> MAC -> UUID 的
     *     优先级生成设备标识，并写入 [AppPrefs]。
     *   - 别名中含 "-" 时去掉后重新保存。
     */
    fun getUserAlias(): String {
        // A newly generated id is returned as saved, without dashes or colons; an alias saved with
        // a dash takes the else branch and is saved again without it.
        var current = AppPrefs.getUserAlias()
        if (TextUtils.isEmpty(current)) {
            val id = getDeviceId()
            AppPrefs.setUserAlias(id)
        } else if (current.contains("-")) {
            current = current.replace("-", "")
            AppPrefs.setUserAlias(current)
        }
        return AppPrefs.getUserAlias()
    }

    /**
     * 别名为空时生成并保存用户别名。
     */
    fun init() {
        // An existing alias is never replaced, so it stays stable across launches.
        if (!TextUtils.isEmpty(AppPrefs.getUserAlias())) return
        AppPrefs.setUserAlias(getDeviceId())
    }

    // endregion

    // region 私有：设备 ID 生成

    @SuppressLint("MissingPermission")
    private fun getDeviceId(): String {
        // Every id starts with "a_" followed by its source tag, e.g. "a_imei" plus the IMEI.
        val sb = StringBuilder("a_")
        try {
            val tm = XsApp.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            try {
                // IMEI is read through tm.imei on API 26 and up, and through deviceId below that.
                var deviceId: String?
                deviceId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    tm.imei
                } else {
                    tm.deviceId
                }
                if (!TextUtils.isEmpty(deviceId)) {
                    sb.append("imei").append(deviceId)
                    return sb.toString()
                }
            } catch (ignored: Exception) {
                // 无法读取 IMEI，继续下一优先级
            }
            // The SIM serial is tried only when the IMEI read is empty or throws.
            try {
                val sn = tm.simSerialNumber
                if (!TextUtils.isEmpty(sn)) {
                    sb.append("sn").append(sn)
                    return sb.toString()
                }
            } catch (ignored: Exception) {
            }
            val aid = Settings.Secure.getString(
                XsApp.getInstance().contentResolver, Settings.Secure.ANDROID_ID
            )
            if (!TextUtils.isEmpty(aid)) {
                sb.append("aId").append(aid)
                return sb.toString()
            }
            // A MAC is used only when IMEI, SIM serial and ANDROID_ID all come back empty.
            val wm = XsApp.getInstance().applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info: WifiInfo = wm.connectionInfo
            val mac = info.macAddress
            if (!TextUtils.isEmpty(mac)) {
                sb.append("mac").append(mac)
                return sb.toString().replace(":", "")
            }
            val id = getUUID()
            if (!TextUtils.isEmpty(id)) {
                sb.append("id").append(id)
                return sb.toString().replace("-", "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure in the outer block falls back to a random UUID.
            sb.append("id").append(getUUID())
        }
        // Reached only after the catch or an empty UUID. It strips dashes and colons.
        return sb.toString().replace("-", "").replace(":", "")
    }

    /**
     * This is random on every call, so the alias stays stable only because it is persisted.
     */
    private fun getUUID(): String = UUID.randomUUID().toString()

    // endregion
}
