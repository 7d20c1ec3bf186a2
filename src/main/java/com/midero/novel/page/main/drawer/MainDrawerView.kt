/*
 * Fills the main drawer. The header shows the account kept by UserManager and the balances fetched
 * from NovelApi, and each entry row opens its screen. init inflates the layout and looks up the
 * views before showAccount uses them. refreshAcc redraws the header and, when the user is logged
 * in, requests the balances, replacing any request still open. That request is held in
 * accountRequest so it can be cancelled when a new one starts or when the view leaves the window.
 */
package com.midero.novel.page.main.drawer

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.AccountResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.manager.UserManager
import com.midero.novel.page.bookcache.BookCacheActivity
import com.midero.novel.page.history.HistoryActivity
import com.midero.novel.page.login.LoginActivity
import com.midero.novel.page.myaccount.AccountActivity
import com.midero.novel.page.myfavorite.MyFavoriteActivity
import com.midero.novel.page.personalinfo.PersonalInfoActivity
import com.midero.novel.page.settings.SettingsActivity
import com.midero.novel.utils.ImageLoaderHelper
import rx.Subscription

/**
 * The left drawer of the main screen: the account at the top (avatar, nickname and ID with the
 * book coin and ticket balances when logged in, a prompt to log in otherwise) and the entries
 * below it. MainActivity calls refreshAcc when the account may have changed.
 */
class MainDrawerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        LinearLayout(context, attrs, defStyle) {

    /** The screens the entries open. */
    enum class Entry { ACCOUNT, HISTORY, BOOK_CACHE, FAVORITE, SETTINGS }

    /**
     * These views are assigned once in init, after inflation.
     */
    private val avatarView: SimpleDraweeView
    private val nameView: TextView
    private val descView: TextView
    private val balanceLayout: View
    private val coinsView: TextView
    private val ticketsView: TextView

    /**
     * The balance request still running, or null.
     */
    private var accountRequest: Subscription? = null

    init {
        orientation = VERTICAL
        // Inflated into this view with attach set to true, so the lookups below find the children
        // on this view.
        LayoutInflater.from(context).inflate(R.layout.view_main_drawer, this, true)
        avatarView = findViewById(R.id.mDrawerAvatarIv)
        nameView = findViewById(R.id.mDrawerNameTv)
        descView = findViewById(R.id.mDrawerDescTv)
        balanceLayout = findViewById(R.id.mDrawerBalanceLayout)
        coinsView = findViewById(R.id.mDrawerCoinsTv)
        ticketsView = findViewById(R.id.mDrawerTicketsTv)

        findViewById<View>(R.id.mDrawerHeader).setOnClickListener { onHeaderClick() }
        findViewById<View>(R.id.mDrawerAccountItem).setOnClickListener { openEntry(Entry.ACCOUNT) }
        findViewById<View>(R.id.mDrawerHistoryItem).setOnClickListener { openEntry(Entry.HISTORY) }
        findViewById<View>(R.id.mDrawerCacheItem).setOnClickListener { openEntry(Entry.BOOK_CACHE) }
        findViewById<View>(R.id.mDrawerFavoriteItem).setOnClickListener { openEntry(Entry.FAVORITE) }
        findViewById<View>(R.id.mDrawerSettingsItem).setOnClickListener { openEntry(Entry.SETTINGS) }

        // At creation only the stored account is shown. Balances arrive when refreshAcc is called.
        showAccount()
    }

    /**
     * Shows the account as UserManager has it now and, when logged in, reloads the balances.
     */
    fun refreshAcc() {
        showAccount()
        // Cancelling the previous request keeps a reply from an older request from landing after a
        // newer one.
        accountRequest?.unsubscribe()
        accountRequest = null
        if (!UserManager.isLogin()) return
        accountRequest = NovelApi.getInstance().account.subscribe(object : EmptyResultSubscriber<AccountResp>() {
            override fun onSuccess(resp: AccountResp?) {
                // The balances stay as they were when the reply has none, or the user logged out
                // meanwhile.
                val account = resp?.rows ?: return
                if (resp.code != 200 || !UserManager.isLogin()) return
                showBalance(account.bookcoins, account.booktickets)
            }
        })
    }

    private fun showAccount() {
        if (UserManager.isLogin()) {
            val info = UserManager.getUserInfo()
            // An empty nickname shows a placeholder string.
            nameView.text = if (TextUtils.isEmpty(info.nickname)) context.getString(R.string.drawer_no_nickname) else info.nickname
            // getUid comes first. The user_id in the stored info is used only when getUid returns
            // null.
            descView.text = context.getString(R.string.drawer_user_id, UserManager.getUid() ?: info.user_id)
            ImageLoaderHelper.load(avatarView, info.avatar)
            balanceLayout.visibility = View.VISIBLE
        } else {
            nameView.text = context.getString(R.string.drawer_login)
            descView.text = context.getString(R.string.drawer_login_desc)
            ImageLoaderHelper.load(avatarView, null)
            balanceLayout.visibility = View.GONE
            // Balances are reset to -- so the next login does not show the previous account's
            // numbers before its own reply arrives.
            showBalance(null, null)
        }
    }

    private fun showBalance(coins: String?, tickets: String?) {
        // A null or empty value shows as --.
        coinsView.text = context.getString(R.string.drawer_coins, if (TextUtils.isEmpty(coins)) "--" else coins)
        ticketsView.text = context.getString(R.string.drawer_tickets, if (TextUtils.isEmpty(tickets)) "--" else tickets)
    }

    private fun onHeaderClick() {
        // A logged-in user goes to the profile page; anyone else goes to the login page.
        if (UserManager.isLogin()) {
            PersonalInfoActivity.start(context as? Activity)
        } else {
            LoginActivity.start(context)
        }
    }

    /** Opens the screen of an entry through that screen's own launcher. */
    private fun openEntry(entry: Entry) {
        // Nothing opens when the view's context is not an Activity.
        val activity = context as? Activity ?: return
        when (entry) {
            Entry.ACCOUNT -> AccountActivity(activity)
            Entry.HISTORY -> HistoryActivity.invoke(activity)
            Entry.BOOK_CACHE -> BookCacheActivity.invoke(activity)
            Entry.FAVORITE -> MyFavoriteActivity(activity)
            Entry.SETTINGS -> SettingsActivity.start(activity)
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelled so that a late reply does not update a view that is no longer on screen.
        accountRequest?.unsubscribe()
        accountRequest = null
        super.onDetachedFromWindow()
    }
}
