/*
 * Finds the .txt files on shared storage and lets the user import the checked ones to the shelf.
 * initDatas either asks for READ_EXTERNAL_STORAGE or scans straight away, and
 * onRequestPermissionsResult starts the scan once the permission is granted. scanBooks walks the
 * storage on an IO thread through findTxtFiles and collect, then hands the list to the adapter on
 * the main thread. The search box filters the adapter, and updateEmptyView shows the empty view
 * whenever the adapter has no rows. importSelected passes the checked files to BookImporter and
 * reports how many could not be added.
 */
package com.midero.novel.page.localbook

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.midero.novel.BaseActivity
import com.midero.novel.Constant
import com.midero.novel.R
import com.midero.novel.bean.DocBean
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.NoDataView
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.BookImporter
import com.midero.novel.utils.FileUtils
import com.midero.novel.utils.ToastUtils
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.util.Locale

/**
 * 本地导入: lists the .txt files on the device's storage, filtered by the search box, and puts the
 * chosen ones on the bookshelf (BookImporter).
 */
class LocalBookActivity : BaseActivity() {

    private lateinit var adapter: LocalBookAdapter
    private lateinit var emptyView: NoDataView
    /**
     * The running scan, if any. It is cancelled before a new one starts and in onDestroy, so a
     * late result does not overwrite a newer one or reach a closed screen.
     */
    private var scan: Subscription? = null

    override fun getLayoutId(): Int = R.layout.activity_local_book

    override fun getPageName(): String = "本地导入"

    override fun configViews() {
        val titleView = findViewById<TitleView>(R.id.mTitleView)
        titleView.setOnClickLeftListener { finish() }

        emptyView = findViewById(R.id.mLocalBookEmptyView)
        adapter = LocalBookAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.mLocalBookRv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<EditText>(R.id.mLocalBookSearchEt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The query is trimmed, so surrounding spaces are not part of it. The empty view
                // is updated after the filter because the row count may have changed.
                adapter.doSearch(s?.toString()?.trim())
                updateEmptyView()
            }
        })
        findViewById<View>(R.id.mLocalBookImportBtn).setOnClickListener { importSelected() }
    }

    override fun initDatas() {
        // Example: on API 33 needsPermission is false, so the scan starts at once with whatever is
        // readable. On API 28 without the grant, the system dialog comes first.
        if (needsPermission()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_STORAGE)
        } else {
            scanBooks()
        }
    }

    /**
     * Below Android 6 the permission comes with the install; from Android 13 it no longer covers
     * text files and is never granted, so the files readable without it are listed.
     */
    private fun needsPermission(): Boolean =
            Build.VERSION.SDK_INT in Build.VERSION_CODES.M until Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the base class.
        if (requestCode != REQUEST_STORAGE) return
        // An empty result array counts as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanBooks()
        } else {
            ToastUtils.show("需要存储权限才能查找本地书籍")
            // This text lasts only until updateEmptyView runs, for example on the next search,
            // which puts back the empty-list text.
            emptyView.setText(getString(R.string.local_book_no_permission))
            emptyView.visibility = View.VISIBLE
        }
    }

    private fun scanBooks() {
        showLoading()
        scan?.unsubscribe()
        // The walk reads the disk, so it runs on an IO thread. The result is delivered on the main
        // thread, where the adapter may be changed.
        scan = Observable.fromCallable { findTxtFiles(storageRoots()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyResultSubscriber<List<DocBean>>() {
                    override fun onSuccess(list: List<DocBean>?) {
                        adapter.setData(list)
                    }

                    // Loading ends and the empty view is refreshed in the finish callback, which
                    // receives the outcome as success.
                    override fun onFinish(success: Boolean, list: List<DocBean>?, e: Throwable?) {
                        hideLoading()
                        updateEmptyView()
                    }
                })
    }

    private fun updateEmptyView() {
        // The text is set again here because the permission branch may have replaced it.
        emptyView.setText(getString(R.string.local_book_empty))
        emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    private fun importSelected() {
        val selected = adapter.getSelectedDatas()
        // Nothing is imported and the screen stays open when no row is checked.
        if (selected.isEmpty()) {
            ToastUtils.show("请选择要导入的书籍")
            return
        }
        val dialog = TransferingDialog(this)
        dialog.show()
        BookImporter.addBooks(selected).subscribe(object : EmptyResultSubscriber<Int>() {
            // failed counts the books that could not be added. Example with 5 selected: 0 closes
            // the screen; 2 reports 3 added and 2 failed; 5, null or more than 5 reports a plain
            // failure.
            override fun onSuccess(failed: Int?) {
                if (failed == 0) {
                    ToastUtils.show("已成功添加到书架")
                    finish()
                } else if (failed != null && failed < selected.size) {
                    ToastUtils.show("${selected.size - failed}本已添加到书架，${failed}本添加失败")
                } else {
                    ToastUtils.show("添加失败")
                }
            }

            override fun onFailure(reason: String?) {
                ToastUtils.show("添加失败")
            }

            override fun onFinish(success: Boolean, failed: Int?, e: Throwable?) {
                // The dialog is closed in the finish callback rather than in each branch, so it
                // goes away on every outcome that reaches this callback.
                dialog.dismiss()
            }
        })
    }

    override fun onDestroy() {
        scan?.unsubscribe()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // The exit animation is set after finish so that it replaces the default transition.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object LocalBookLauncher {
        private const val REQUEST_STORAGE = 1

        /** Files smaller than this are not taken for books. */
        private const val MIN_SIZE = 1024L

        /** How deep below a storage root the search goes. */
        private const val MAX_DEPTH = 8

        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, LocalBookActivity::class.java))
            // Pairs with the animation set in finish.
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }

        private fun storageRoots(): List<File> {
            // Without mounted storage there is no root, so the scan finds nothing and the empty
            // view appears.
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return emptyList()
            return listOfNotNull(Environment.getExternalStorageDirectory())
        }

        /**
         * The .txt files of at least MIN_SIZE under the roots, by name. Hidden folders,
         * Android/data and Android/obb (other apps' files) and this app's own book folder (whose
         * chapters are .txt files too) are skipped.
         */
        @JvmStatic
        fun findTxtFiles(roots: List<File>): List<DocBean> {
            val found = ArrayList<DocBean>()
            // Skipped folders are held as canonical paths so that collect can compare each
            // directory it enters, whichever path led to it.
            val skipped = HashSet<String>()
            // The app's base folder is skipped whichever roots are scanned.
            skipped.add(canonical(File(Constant.PATH_BASE)))
            for (root in roots) {
                skipped.add(canonical(File(root, "Android/data")))
                skipped.add(canonical(File(root, "Android/obb")))
            }
            // Each root is walked from depth 0, into the same result list.
            for (root in roots) collect(root, 0, skipped, found)
            // Sorted by lower-cased name, then by path, so files with the same name in different
            // folders keep a fixed order. A null name sorts first.
            found.sortWith(compareBy({ it.name?.lowercase(Locale.ROOT) }, { it.path }))
            return found
        }

        private fun collect(dir: File, depth: Int, skipped: Set<String>, found: MutableList<DocBean>) {
            // Depth counts folders below the root. Files in a folder 8 levels down are still
            // listed, but a folder 9 levels down is not opened.
            if (depth > MAX_DEPTH || canonical(dir) in skipped) return
            // listFiles gives null for a folder that cannot be read, and that folder is then
            // skipped.
            val children = dir.listFiles() ?: return
            for (child in children) {
                // This check comes before the type check, so hidden files and hidden folders are
                // both left out.
                if (child.name.startsWith(".")) continue
                if (child.isDirectory) {
                    collect(child, depth + 1, skipped, found)
                } else if (child.name.endsWith(".txt", true) && child.length() >= MIN_SIZE) {
                    val size = child.length()
                    found.add(DocBean(child.absolutePath, child.name, child.absolutePath, size, FileUtils.formatFileSize(size)))
                }
            }
        }

        /**
         * Falls back to the absolute path when resolving fails, so one unresolvable path does not
         * stop the walk.
         */
        private fun canonical(file: File): String = try {
            file.canonicalPath
        } catch (e: Exception) {
            file.absolutePath
        }
    }
}
