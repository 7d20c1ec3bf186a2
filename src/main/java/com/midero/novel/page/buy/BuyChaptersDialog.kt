/*
 * Bottom-sheet dialog where the reader picks a run of chapters to buy or download, sees its price
 * against the account balance, and sends a batch purchase. On creation it routes every option
 * button through one click handler, then fetches the account; when the balance arrives it stores
 * coins and tickets and simulates a click on the 10-chapter option, so a default choice is priced
 * with the real balance. Each option click sets startChapterId and selectedCount and calls
 * updateText, which sets canBuy by comparing the price with coins plus tickets. The confirm button
 * reads those three fields and either opens recharge or sends the purchase, and on a successful
 * reply with a download address it records the book and starts the download service.
 */
package com.midero.novel.page.buy

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.AccountResp
import com.midero.novel.bean.BookCatalogs
import com.midero.novel.bean.Books
import com.midero.novel.bean.BuySomeChapterResp
import com.midero.novel.cache.BookDownloadStore
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.page.myaccount.recharge.RechargeActivity
import com.midero.novel.service.DownloadBookService
import com.midero.novel.utils.ToastUtils

/**
 * chapterId is 1-based: the option loops read catalogs starting at index chapterId - 1. useBuyName
 * only changes the title text and its alignment.
 */
class BuyChaptersDialog(var mContext: Activity,
                        var book: Books.Book?,
                        var catalogs: List<BookCatalogs.BookCatalog>,
                        var chapterId: Int,
                        var useBuyName: Boolean)
    : Dialog(mContext), View.OnClickListener {

    /**
     * First chapter of the request, 1-based; stays 0 until some option has been clicked.
     */
    var startChapterId = 0
    /**
     * Chapter count sent to the server; the fixed options store their nominal size even when the
     * catalog ends sooner.
     */
    var selectedCount = 0
    /**
     * Filled from the account response; coins and tickets are added together as the balance in
     * updateText.
     */
    var bookCoins = 0
    var bookTickets = 0
    /**
     * 是否可以用书币或积分购买，不能则去充值
     */
    var canBuy = true

    /**
     * Called just before dismissing when the balance is too low, both from the local canBuy check
     * and from the server's 212 reply.
     */
    var onNeedPayListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature has to be requested before any content is set, so this runs ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_buy_chapters)
        // Full width, content height and bottom gravity make the dialog sit as a sheet along the
        // bottom of the screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)

        findViewById<TextView>(R.id.mBuy10Chapters).setOnClickListener(this)
        findViewById<TextView>(R.id.mBuy40Chapters).setOnClickListener(this)
        findViewById<TextView>(R.id.mBuy100Chapters).setOnClickListener(this)
        findViewById<TextView>(R.id.mBuy300Chapters).setOnClickListener(this)
        findViewById<TextView>(R.id.mBuyAllFreeChapters).setOnClickListener(this)
        findViewById<TextView>(R.id.mBuyAllChapters).setOnClickListener(this)
        findViewById<TextView>(R.id.mBuyChaptersBtn).setOnClickListener(this)

        if (useBuyName) {
            findViewById<TextView>(R.id.mBuyChaptersTitle).setGravity(Gravity.CENTER)
            findViewById<TextView>(R.id.mBuyChaptersTitle).text = "批量购买"
        } else {
            findViewById<TextView>(R.id.mBuyChaptersTitle).setGravity(Gravity.LEFT)
            findViewById<TextView>(R.id.mBuyChaptersTitle).text = "下载"
        }

        // The account request is asynchronous; until it returns, the balance is 0 and no option is
        // selected.
        NovelApi.getInstance().account
                .subscribe(object : EmptyResultSubscriber<AccountResp>() {
                    override fun onSuccess(resp: AccountResp?) {
                        super.onSuccess(resp)

                        findViewById<TextView>(R.id.mMyCoins).text = "${resp?.rows?.bookcoins ?: 0}"
                        findViewById<TextView>(R.id.mMyTickets).text = "${resp?.rows?.booktickets ?: 0}"

                        try {
                            // If a conversion throws, the empty catch keeps whatever was already
                            // assigned and the default selection below is skipped.
                            bookCoins = resp?.rows?.bookcoins?.toInt() ?: 0
                            bookTickets = resp?.rows?.booktickets?.toInt() ?: 0

                            // Runs onClick for the 10-chapter option so the default choice is
                            // priced against the balance just loaded.
                            findViewById<TextView>(R.id.mBuy10Chapters).performClick()
                        } catch (e: Exception) {
                        }
                    }
                })
    }

    override fun onClick(view: View?) {
        if (view == findViewById<TextView>(R.id.mBuy10Chapters)) {
            selectChapters(findViewById<TextView>(R.id.mBuy10Chapters))
            startChapterId = chapterId
            var sum = 0
            var needBuyCount = 0
            // Example: chapterId 5 scans indices 4 to 13, i.e. chapters 5 to 14; the break stops
            // early at the end of the catalog. Only chapters with isvip 1 add their paymoney to
            // the price and count as paid.
            for (i in chapterId - 1 until chapterId - 1 + 10) {
                if (i >= catalogs.size) {
                    break
                }
                val catalog = catalogs[i]
                if (catalog?.isvip != null && catalog.isvip == 1) {
                    sum += catalog.paymoney
                    needBuyCount++
                }
            }
            // The nominal size is sent even if fewer chapters remained in the catalog.
            selectedCount = 10
            updateText(needBuyCount, sum)
        } else if (view == findViewById<TextView>(R.id.mBuy40Chapters)) {
            selectChapters(findViewById<TextView>(R.id.mBuy40Chapters))
            startChapterId = chapterId
            var sum = 0
            var needBuyCount = 0
            for (i in chapterId - 1 until chapterId - 1 + 40) {
                if (i >= catalogs.size) {
                    break
                }
                val catalog = catalogs[i]
                if (catalog?.isvip != null && catalog.isvip == 1) {
                    sum += catalog.paymoney
                    needBuyCount++
                }
            }
            selectedCount = 40
            updateText(needBuyCount, sum)
        } else if (view == findViewById<TextView>(R.id.mBuy100Chapters)) {
            selectChapters(findViewById<TextView>(R.id.mBuy100Chapters))
            startChapterId = chapterId
            var sum = 0
            var needBuyCount = 0
            for (i in chapterId - 1 until chapterId - 1 + 100) {
                if (i >= catalogs.size) {
                    break
                }
                val catalog = catalogs[i]
                if (catalog?.isvip != null && catalog.isvip == 1) {
                    sum += catalog.paymoney
                    needBuyCount++
                }
            }
            selectedCount = 100
            updateText(needBuyCount, sum)
        } else if (view == findViewById<TextView>(R.id.mBuy300Chapters)) {
            selectChapters(findViewById<TextView>(R.id.mBuy300Chapters))
            startChapterId = chapterId
            var sum = 0
            var needBuyCount = 0
            for (i in chapterId - 1 until chapterId - 1 + 300) {
                if (i >= catalogs.size) {
                    break
                }
                val catalog = catalogs[i]
                if (catalog?.isvip != null && catalog.isvip == 1) {
                    sum += catalog!!.paymoney
                    needBuyCount++
                }
            }
            selectedCount = 300
            updateText(needBuyCount, sum)
        } else if (view == findViewById<TextView>(R.id.mBuyAllFreeChapters)) {
            // Starts from chapter 1 and counts the leading run of chapters with isvip 0, stopping
            // at the first other or null value; isvip values 0,0,1,0 give a count of 2.
            startChapterId = 1
            selectChapters(findViewById<TextView>(R.id.mBuyAllFreeChapters))
            selectedCount = 0
            for (catalog in catalogs) {
                if (catalog?.isvip == null || catalog.isvip != 0) {
                    break
                }
                selectedCount++
            }
            // Free chapters cost nothing, so updateText always sets canBuy true here.
            updateText(0, 0)
        } else if (view == findViewById<TextView>(R.id.mBuyAllChapters)) {
            startChapterId = chapterId
            selectChapters(findViewById<TextView>(R.id.mBuyAllChapters))

            var sum = 0
            var needBuyCount = 0
            // Prices every paid chapter from the current chapter to the end of the catalog.
            for (i in chapterId - 1 until catalogs.size) {
                val catalog = catalogs[i]
                if (catalog?.isvip != null && catalog.isvip == 1) {
                    sum += catalog.paymoney
                    needBuyCount++
                }
            }
            // Set to the total catalog size rather than the number of chapters from the start
            // chapter on.
            selectedCount = catalogs.size
            updateText(needBuyCount, sum)
        } else if (view == findViewById<TextView>(R.id.mBuyChaptersBtn)) {
            // When the local price check failed, the user is sent to recharge for this book and no
            // purchase request is made.
            if (!canBuy) {
                ToastUtils.show("余额不足，请充值")
                RechargeActivity.ActivityLauncher.startWithBook(mContext, book?.book_id)
                onNeedPayListener?.invoke()
                dismiss()
                return
            }

            // Sends the start chapter and count chosen by the last option click.
            NovelApi.getInstance().buySomeChapter(book?.book_id, startChapterId, selectedCount)
                    .subscribe(object: EmptyResultSubscriber<BuySomeChapterResp>() {
                        override fun onSuccess(resp: BuySomeChapterResp?) {
                            // Success needs code 200 and a non-empty download address; a 200
                            // without an address falls through to the failure message.
                            if ((resp != null) && (resp.code == 200)
                                    && (!TextUtils.isEmpty(resp.rows?.download))) {
                                // The book is added to the download store only once, keyed by its
                                // id.
                                book?.book_id?.let {
                                    if (!BookDownloadStore.contains(it)) {
                                        BookDownloadStore.add(book)
                                    }
                                }

                                book?.let {
                                    DownloadBookService.start(context, it, resp.rows?.download)
                                }
                            } else if ((resp != null) && (resp?.code == 212)) {
                                ToastUtils.show("余额不足，请充值")
                                RechargeActivity.ActivityLauncher.startWithBook(mContext, book?.book_id)
                                onNeedPayListener?.invoke()
                                dismiss()
                            } else if ((resp != null) && (resp?.code == 213)) {
                                ToastUtils.show("限免书籍,无需购买")
                            } else {
                                ToastUtils.show("购买失败")
                            }
                        }

                        override fun onFailure(err: String?) {
                            ToastUtils.show("购买失败")
                        }

                        // Dismisses the dialog once the request finishes, after passing the
                        // outcome to the base class.
                        override fun onFinish(success: Boolean, resp: BuySomeChapterResp?, e: Throwable?) {
                            super.onFinish(success, resp, e)
                            dismiss()
                        }
                    })
        }
    }

    /**
     * Shows the paid-chapter count and price, then sets canBuy and the button text. Example: price
     * 30 with 20 coins and 5 tickets gives 30 > 25, so canBuy is false and the button asks for a
     * recharge.
     */
    private fun updateText(chapterCount: Int, coins: Int) {
        findViewById<TextView>(R.id.mNeedBuyCount).text = "付费章节：${chapterCount}章"
        findViewById<TextView>(R.id.mNeedCions).text = "应付总额：${coins}书币"

        if (coins > (bookCoins + bookTickets)) {
            canBuy = false
            findViewById<TextView>(R.id.mBuyChaptersBtn).text = "余额不足，请充值"
        } else {
            canBuy = true
            findViewById<TextView>(R.id.mBuyChaptersBtn).text = "确认购买"
        }
    }

    /**
     * Clears all six options first so only the given view stays highlighted; a null view leaves
     * none selected.
     */
    private fun selectChapters(view: View?) {
        findViewById<TextView>(R.id.mBuy10Chapters).isSelected = false
        findViewById<TextView>(R.id.mBuy40Chapters).isSelected = false
        findViewById<TextView>(R.id.mBuy100Chapters).isSelected = false
        findViewById<TextView>(R.id.mBuy300Chapters).isSelected = false
        findViewById<TextView>(R.id.mBuyAllFreeChapters).isSelected = false
        findViewById<TextView>(R.id.mBuyAllChapters).isSelected = false
        view?.isSelected = true
    }
}
