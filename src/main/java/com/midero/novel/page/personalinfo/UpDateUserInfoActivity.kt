/*
 * Lets the user edit either the nickname or the signature as a single line of text and returns it
 * to the calling activity through the activity result. The companion invoke starts this screen for
 * a result with a type, and configViews reads that type back to pick the title, the limit and the
 * initial counter. A text watcher keeps a remaining-character counter current and cuts input that
 * runs past the limit. Saving returns the untrimmed text under "content" with the type as result
 * code, and both exits hide the keyboard before finishing.
 */
package com.midero.novel.page.personalinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.ToastUtils

/**
 * 修改用户相关信息
 */
class UpDateUserInfoActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_up_date_user_info
    /**
     * Type read from the launching intent; 11 means nickname, any other value means signature, and
     * it is reused as the result code.
     */
    private var contentType = 0

    /**
     * Limit of 20 for nickname, raised to 50 in configViews for signature; it drives both the
     * counter and the truncation.
     */
    private var maxLength = 20

    /**
     * Set in beforeTextChanged, so it is non-null by the time afterTextChanged reads it.
     */
    private var savedText: CharSequence? = null
    private var selectionStart: Int = 0
    private var selectionEnd: Int = 0
    override fun configViews() {
        // A missing extra yields 0, which falls into the signature branch.
        contentType = intent.getIntExtra("type", 0)
        // type 为 11 时修改昵称，否则修改签名
        if (contentType == 11) {
            findViewById<TextView>(R.id.contentLengthNum).text = "20/20"
            findViewById<TitleView>(R.id.mTitleView).contentView.text = "修改昵称"
        } else {
            findViewById<TitleView>(R.id.mTitleView).contentView.text = "修改签名"
            maxLength = 50
            findViewById<TextView>(R.id.contentLengthNum).text = "50/50"
        }
        findViewById<TitleView>(R.id.mTitleView).setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                hideSoftKeyboard()
                finish()
            }

        })
        findViewById<TitleView>(R.id.mTitleView).setRightContent("保存")
        findViewById<TitleView>(R.id.mTitleView).setOnClickRightListener(object : TitleView.OnClickRightListener {
            override fun onClickRight() {
                // Only the blank check trims, so leading and trailing spaces are kept in the
                // returned content.
                if (findViewById<EditText>(R.id.updateContentEt).text.toString().trim() == "") {
                    ToastUtils.show("输入内容为空")
                } else {
                    hideSoftKeyboard()
                    val intent = Intent()
                    intent.putExtra("content", findViewById<EditText>(R.id.updateContentEt).text.toString())
                    // Using the type as result code lets the caller tell which field was edited.
                    setResult(contentType, intent)
                    finish()
                }
            }
        })

        findViewById<EditText>(R.id.updateContentEt).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                selectionStart = findViewById<EditText>(R.id.updateContentEt).selectionStart
                selectionEnd = findViewById<EditText>(R.id.updateContentEt).selectionEnd
                // For example, with maxLength 20, typing a 21st character leaves the cursor at 21,
                // so the delete removes the range 20..21 and the cursor is put back at 21.
                if (savedText!!.length > maxLength) {
                    ToastUtils.show("你输入的字数已经超过了限制！")
                    s.delete(selectionStart - 1, selectionEnd)
                    val tempSelection = selectionStart
                    findViewById<EditText>(R.id.updateContentEt).setText(s)
                    findViewById<EditText>(R.id.updateContentEt).setSelection(tempSelection)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                savedText = s
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The counter shows remaining/max; for example, 15 characters in nickname mode
                // gives "5/20".
                val spannableString = SpannableString("${maxLength - s.length}/$maxLength")
                // The color covers everything but the last three characters "/20" or "/50", so it
                // only colors the remaining count; "5/20" colors index 0..1.
                spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#fd5858")), 0, spannableString.length - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.contentLengthNum).text = spannableString
            }

        })
    }

    override fun initDatas() {
    }

    /**
     * Clears focus first, then hides the keyboard only when the window's decor view already
     * exists.
     */
    private fun hideSoftKeyboard() {
        findViewById<EditText>(R.id.updateContentEt).clearFocus()
        val view = window.peekDecorView()
        if (view != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The exit animation pairs with the enter animation set in invoke.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object {
        /**
         * A null context does nothing; type is sent both as the extra and as the request code.
         */
        operator fun invoke(context: Activity?, type: Int) {
            context?.run {
                val intent = Intent(this, UpDateUserInfoActivity::class.java)
                intent.putExtra("type", type)
                startActivityForResult(intent, type)
                overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    override fun getPageName(): String {
        return "修改个人信息"
    }
}
