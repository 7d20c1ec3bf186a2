package com.midero.novel.page.localbook

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.bean.DocBean
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.BookImporter
import com.midero.novel.utils.FileUtils
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_local_book.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File

/**
 * Local import: the txt files found on the device's storage, searchable by name; the chosen ones
 * are added to the shelf.
 */
class LocalBookActivity : BaseActivity() {

    companion object LocalBookLauncher {
        // folders deeper than this below the storage root are not searched
        private const val MAX_DEPTH = 5

        fun start(context: Activity) {
            context.startActivity(Intent(context, LocalBookActivity::class.java))
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }

    private var adapter: LocalBookAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_local_book

    override fun getPageName(): String = "本地导入"

    override fun configViews() {
        viewTitleTop.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        adapter = LocalBookAdapter(this)
        rv_localbook.layoutManager = LinearLayoutManager(this)
        rv_localbook.adapter = adapter
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                adapter?.doSearch(s?.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        tv_import.setOnClickListener { importSelected() }
    }

    override fun initDatas() {
        showLoading()
        Observable.fromCallable { scanTxtFiles() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyResultSubscriber<List<DocBean>>() {
                    override fun onSuccess(list: List<DocBean>?) {
                        adapter?.setData(list)
                        tv_empty.visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
                    }

                    override fun onFinish(success: Boolean, list: List<DocBean>?, e: Throwable?) {
                        hideLoading()
                    }
                })
    }

    private fun scanTxtFiles(): List<DocBean> {
        val found = ArrayList<DocBean>()
        collectTxt(Environment.getExternalStorageDirectory(), 0, found)
        return found
    }

    private fun collectTxt(dir: File?, depth: Int, found: MutableList<DocBean>) {
        val files = dir?.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                if (depth < MAX_DEPTH && !file.name.startsWith(".")) collectTxt(file, depth + 1, found)
            } else if (file.name.endsWith(".txt", true) && file.length() > 0) {
                found.add(DocBean("", file.name, file.path, file.length(), FileUtils.formatFileSize(file.length())))
            }
        }
    }

    private fun importSelected() {
        val selected = adapter?.getSelectedDatas() ?: return
        if (selected.isEmpty()) {
            ToastUtils.show("请选择要导入的书籍")
            return
        }
        val dialog = TransferingDialog(this)
        dialog.show()
        // addBooks reports 0 once every book is on the shelf
        BookImporter.addBooks(ArrayList(selected)).subscribe(object : EmptyResultSubscriber<Int?>() {
            override fun onSuccess(result: Int?) {
                if (result != null && result == 0) {
                    ToastUtils.show("已成功添加到书架")
                    EventPoster.postRefreshCollectionList()
                    finish()
                } else {
                    ToastUtils.show("添加失败")
                }
            }

            override fun onFailure(reason: String?) {
                ToastUtils.show("添加失败")
            }

            override fun onFinish(success: Boolean, result: Int?, e: Throwable?) {
                dialog.dismiss()
            }
        })
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }
}
