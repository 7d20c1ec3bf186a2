/*
 * Shows the signed-in user's profile and lets them change it. Values flow from UserManager into
 * the views through initDatas. Nickname and slogan edits come back through onActivityResult, while
 * sex and birthday are picked in dialogs. All four changes go through updateUserInfo, which saves
 * the server's reply and reloads the views. A new avatar passes through a permission check, the
 * camera or gallery, a crop, a local preview and an upload, and PhotoPicker sees each activity
 * result before the profile request-code checks below it. The two permission request codes keep
 * the camera and gallery answers apart.
 */
package com.midero.novel.page.personalinfo

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.view.View
import com.facebook.drawee.backends.pipeline.Fresco
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.XsApp
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.LoginResp
import com.midero.novel.manager.UserManager
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.BottomDialog
import com.midero.novel.commonViews.CustomDatePicker
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.settings.BindMobActivity
import com.midero.novel.utils.PhotoPicker
import com.midero.novel.utils.ToastUtils
import com.midero.novel.utils.ImageLoaderHelper
import kotlinx.android.synthetic.main.activity_personal_info.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements both click interfaces itself, so the avatar dialog and every profile row report back
 * to this activity.
 */
class PersonalInfoActivity : BaseActivity(), View.OnClickListener, BottomDialog.BottomDialogItemClickListener {
    /**
     * Handles the avatar dialog's three buttons; camera and gallery start a permission check
     * rather than the picker directly, and a null view matches no branch.
     */
    override fun onBottomMenuItemClick(bottomDialog: BottomDialog?, view: View?) {
        when (view?.id) {
            R.id.tv_open_phone -> {
                checkCameraPermission()
            }
            R.id.tv_open_gallery -> {
                checkGalleryPermission()
            }
            R.id.tv_cancel -> bottomDialog?.dismiss()
        }
    }

    /**
     * Working copy of the user, replaced from UserManager on each initDatas call; while it is
     * null, refreshUserInfoViews leaves the views as they are.
     */
    private var userInfo: LoginResp.UserInfo? = null
    /**
     * Path of the last cropped avatar, kept as a field because loadLocalAvatar reads it from here
     * rather than from a parameter.
     */
    private var pathUrl: String? = null
    /**
     * The two request codes must differ so onRequestPermissionsResult can tell whether to open the
     * gallery (1) or the camera (2).
     */
    val storageRequestCode = 1;
    val cameraRequestCode = 2

    override fun configViews() {

        mTitleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        // A long press copies the shown ID through the application's clipboard service; returning
        // false leaves the event unconsumed.
        UserIDLl.setOnLongClickListener(object :View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                val clipboard = XsApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.text=UserIDTv.text
                ToastUtils.show("已复制ID")
                return false
            }
        })
        // All six rows share onClick, which tells them apart by view reference.
        llChangeUserImg.setOnClickListener(this)
        UserNickNameLl.setOnClickListener(this)
        UserSexLl.setOnClickListener(this)
        UserBirLl.setOnClickListener(this)
        UserSloganLl.setOnClickListener(this)
        UserTelLl.setOnClickListener(this)
    }

    override fun initDatas() {
        // Called again after every profile update and phone-binding result, so it is the one path
        // that redraws the views from the stored user.
        userInfo = UserManager.getUserInfo()
        refreshUserInfoViews()
    }

    private fun refreshUserInfoViews() {
        userInfo?.run {
            UserImgIv?.setImageURI(this.avatar)
            UserIDTv.text = this.user_id.toString()
            UserNicknameTv.text = this.nickname
            // Any sex value other than 1, such as the 0 sent by the women's option, shows as 女.
            UserSexTv.text = if (this.sex == 1) "男" else "女"
            UserBirTv.text = this.birthday
            UserSloganTv.text = this.slogan
            UserTelTv.text = this.mobile
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_personal_info
    }

    override fun getPageName(): String {
        return "个人信息页面"
    }

    /**
     * Pairs with start: the screen being returned to stays in place while this one slides out to
     * the right.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    /**
     * Compares v with the row views themselves, not with their ids.
     */
    override fun onClick(v: View?) {
        when (v) {
            llChangeUserImg -> {
                // Each button id must belong to a view in dialog_bottom_layout; clicks come back
                // to onBottomMenuItemClick.
                val bottomDialog = BottomDialog(this, R.layout.dialog_bottom_layout, intArrayOf(R.id.tv_open_phone, R.id.tv_open_gallery, R.id.tv_cancel))
                bottomDialog.setOnItemClickListener(this)
                bottomDialog.show()
            }
            UserNickNameLl -> {

                // 11 comes back in onActivityResult as both the request and the result code, and
                // its content is sent as the new nickname; 22 does the same for the slogan.
                UpDateUserInfoActivity(this, 11);
            }
            UserSexLl -> {
                // Has its own listener, separate from the avatar dialog; the man option sends "1"
                // and the woman option "0", matching the display rule in refreshUserInfoViews.
                val dialog = BottomDialog(this, R.layout.dialog_sex_layout, intArrayOf(R.id.tvMan, R.id.tvWomen, R.id.tv_cancel))
                dialog.setOnItemClickListener(object : BottomDialog.BottomDialogItemClickListener {
                    override fun onBottomMenuItemClick(bottomDialog: BottomDialog, view: View) {
                        when (view.id) {
                            R.id.tvMan -> updateUserInfo("sex", 1.toString())
                            R.id.tvWomen -> updateUserInfo("sex", 0.toString())
                            R.id.tv_cancel -> bottomDialog.dismiss()
                        }
                    }
                })
                dialog.show()
            }
            UserBirLl -> {
                showBirthdayPicker()
            }
            UserSloganLl -> {
                UpDateUserInfoActivity(this, 22)
            }
            UserTelLl -> {
                //绑定手机号
                if (UserTelTv.text == "") {
                    // Uses 33 when no number is shown and 44 to change an existing one;
                    // onActivityResult reloads the views for either result code.
                    BindMobActivity.start(this, 33)
                } else {
                    BindMobActivity.start(this, 44)
                }
            }
        }
    }

    /**
     * Sends one field change, where key is the server field name, for example "sex" with "1" or
     * "birthday" with "1990-05-12".
     */
    private fun updateUserInfo(key: String, value: String?) {
        val map = HashMap<String, String>()
        map[key] = value + ""
        NovelApi.getInstance().updateUserInfo(map).subscribe(object : EmptyResultSubscriber<LoginResp>() {
            override fun onSuccess(res: LoginResp?) {
                // A null reply neither saves nor redraws anything.
                if (res != null) {
                    // Only code 200 saves the returned user; either way the views are reloaded
                    // from the saved user, so a refused change does not stay shown.
                    if (res.code == 200) {
                        ToastUtils.show("信息修改成功")
                        UserManager.saveUserInfo(res.rows)
                        // initDatas reads the user back from UserManager, so the views show what
                        // was just saved.
                        initDatas()
                    } else {
                        ToastUtils.show("信息修改失败")
                        initDatas()
                    }
                }
            }

            // Shows the same message as a refused change.
            override fun onFailure(s: String?) {
                ToastUtils.show("信息修改失败")
            }

            override fun onFinish(success: Boolean, data: LoginResp?, e: Throwable?) {
                hideLoading()
            }
        })
    }

    /**
     * Opens the camera at once when the permission is held; otherwise the camera opens only from
     * onRequestPermissionsResult.
     */
    protected fun checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Camera permission is not granted: request it.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA),
                cameraRequestCode)
            // This second request reuses cameraRequestCode; onRequestPermissionsResult passes its
            // result by, so only the camera's own answer opens the camera.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Read permission is not granted: request it as well.
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    cameraRequestCode)
            }
        } else {
            // Camera permission has already been granted: open the camera.
            PhotoPicker.getInstance().openCamera(this)
        }
    }

    /**
     * 检查手机sd卡读取权限
     */
    protected fun checkGalleryPermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Read permission is not granted: request it.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                storageRequestCode)
        } else {
            // Read permission has already been granted: open the gallery.
            PhotoPicker.getInstance().openGallery(this)
        }
    }

    /**
     * 权限申请回调
     */
    override fun onRequestPermissionsResult(requestCode: Int,
        permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The storage answer that comes under the camera's code is not the camera's.
        if (requestCode == cameraRequestCode && permissions.firstOrNull() != Manifest.permission.READ_EXTERNAL_STORAGE) {
            // The size check guards the index; an empty result counts as a refusal and shows the
            // failure toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted: open the camera
                PhotoPicker.getInstance().openCamera(this)
            } else {
                ToastUtils.show("打开相机权限授予失败")
            }
        } else if (requestCode == storageRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted: open the gallery
                PhotoPicker.getInstance().openGallery(this)
            } else {
                ToastUtils.show("手机sd卡权限授予失败")
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result reaches PhotoPicker first, and it calls back for its own pickers and
        // cropper; the when block below then checks the same result for the profile codes.
        PhotoPicker.getInstance().onActivityResult(this, requestCode, resultCode, data, object : PhotoPicker.PhotoPickerCallback {
            override fun onCameraImage(imgUrl: String?) {
                // Camera and gallery images both go through the cropper, so only the cropped file
                // reaches onCropResult and the upload.
                PhotoPicker.getInstance().startCrop(this@PersonalInfoActivity, imgUrl);
            }

            override fun onGalleryImage(imgUrl: String?) {
                PhotoPicker.getInstance().startCrop(this@PersonalInfoActivity, imgUrl);
            }

            override fun onCropResult(pathUrl: String?) {
                this@PersonalInfoActivity.pathUrl = pathUrl
                var file = File(pathUrl)
                // When the cropped file is missing, nothing is previewed or uploaded.
                if (file.exists()) {
                    // The preview is shown before the upload has answered.
                    loadLocalAvatar()
                    NovelApi.getInstance().updateUserImg(file).subscribe(object : EmptyResultSubscriber<LoginResp>() {
                        override fun onSuccess(res: LoginResp?) {
                            if (res != null) {
                                if (res.code == 200) {
                                    // Removes the returned avatar URL from Fresco's caches so the
                                    // next load of that URL fetches the new picture instead of a
                                    // cached one.
                                    Fresco.getImagePipeline().evictFromCache(Uri.parse(res.rows?.avatar));
                                    ToastUtils.show("头像上传成功")
                                    UserManager.saveUserInfo(res.rows)
                                }
                            }
                        }

                        override fun onFailure(s: String?) {
                            ToastUtils.show("头像上传失败")
                        }

                        override fun onFinish(success: Boolean, data: LoginResp?, e: Throwable?) {
                            hideLoading()
                        }
                    })
                }
            }
        })

        when {
            // For 11 and 22 both codes must match; for 33 and 44 only the result code is checked,
            // whatever the request code was.
            requestCode == 11 && resultCode == 11 -> {
                updateUserInfo("nickname", data?.getStringExtra("content"))
            }
            requestCode == 22 && resultCode == 22 -> {
                updateUserInfo("slogan", data?.getStringExtra("content"))
            }
            resultCode == 33 || resultCode == 44 -> {
                // Redraws from whatever user UserManager holds after the binding screen returns.
                initDatas()
            }
        }
    }

    private fun loadLocalAvatar() {
        //图片预览
        if (!TextUtils.isEmpty(pathUrl) && isFileExist(pathUrl)) {
            ImageLoaderHelper.loadLocalImage(UserImgIv, pathUrl)
        }
    }

    fun isFileExist(path: String?): Boolean {
        return File(path).exists()
    }

    companion object {
        /**
         * A null activity starts nothing; the new page slides in from the right while the caller
         * stays in place.
         */
        fun start(activity: Activity?) {
            activity?.run {
                val intent = Intent(this, PersonalInfoActivity::class.java)
                this.startActivity(intent)
                this.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    /**
     * 日期、时间选择器
     */
    private fun showBirthdayPicker() {
        // Upper bound of the picker, the current minute, in the same "yyyy-MM-dd HH:mm" form as
        // the 1900 lower bound.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
        //时间选择器 ，自定义配置
        val datePicker = CustomDatePicker(this, object : CustomDatePicker.DateSelectListener {
            //回调接口，获得选中的时间
            override fun onDateSelected(time: String) {
                // The picker returns "yyyy-MM-dd HH:mm"; splitting on the space and taking index 0
                // keeps only the date, e.g. "1990-05-12 00:00" becomes "1990-05-12". The label is
                // set before the request; a refused update puts the saved date back.
                UserBirTv.text = time.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                updateUserInfo("birthday", time.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
            }
        }, "1900-01-01 00:00", now)

        datePicker.setShowTime(false)//不显示时和分
        datePicker.setLoopEnabled(true)//允许循环滚动
        // An empty label opens the picker on 1990-01-01; otherwise it opens on the birthday
        // currently shown.
        if (UserBirTv.text.toString() == "") {
            datePicker.show("1990-01-01 00:00")

        } else {
            datePicker.show(UserBirTv.text.toString())

        }
    }
}
