/*
 * Builds the shared RecyclerView adapter for book detail pages. Its rows are title bars,
 * recommended books, comments, a no-comment prompt and footers, each keyed by an integer view
 * type. Subclasses must implement holder creation, binding and item count. The nested holders here
 * bind the object passed to bindData and send clicks to login, comment dialogs, a book's detail
 * page or the full comment list. Each comment row owns a nested reply adapter that collapses
 * replies to three and keeps an expanded state while the same comment is rebound; liking a comment
 * calls the API and, on success, redraws the whole outer list.
 */
package com.midero.novel.page.detail

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.manager.UserManager
import com.midero.novel.bean.Base
import com.midero.novel.bean.Books
import com.midero.novel.bean.Comment
import com.midero.novel.bean.SubComment
import com.midero.novel.commonViews.CateTitleView
import com.midero.novel.page.detail.dialog.CommentOptionsDialog
import com.midero.novel.page.detail.dialog.ReplyDialog
import com.midero.novel.page.detail.moreComment.MoreCommentActivity
import com.midero.novel.page.login.LoginActivity
import com.midero.novel.utils.XList
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.api.NovelApi
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.ToastUtils
import kotlinx.android.extensions.LayoutContainer

/**
 * Base adapter for comment lists and book recommendations on the detail pages.
 */
abstract class BaseCommentAdapter(private val mContext: Context, var bookId: Int, val mRv: RecyclerView) : RecyclerView.Adapter<BaseCommentAdapter.BaseVH>() {

    /**
     * Row view-type keys, each value distinct; NewCommentTitleVH queries mData by
     * TYPE_FOOTER_HEADER.
     */
    companion object {

        val SPAN = 4

        //相似推荐标题
        val TYPE_TITLE_SIMILAR = 13

        //相似推荐数据
        val TYPE_DATA_SIMILAR = 5

        //热门评论标题
        val TYPE_HOT_TITLE_COMMENT = 10

        //热门评论数据
        val TYPE_DATA_HOT_COMMENT = 2

        //最新评论标题
        val TYPE_NEW_TITLE_COMMENT = 11

        //最新评论数据
        val TYPE_DATA_NEW_COMMENT = 3

        //所有评论
        val TYPE_FOOTER_COMMENT = 7

        //所有推薦标题
        val TYPE_TITLE_ALL_LOOK = 12

        //所有推荐数据
        val TYPE_DATA_ALL_LOOK = 1

        val TYPE_FOOTER_ALL_LOOK = 6

        //整体头部
        val TYPE_HEADER = 9

        //无评论数据
        val TYPE_DATA_NO_COMMENT = 4

        /**
         * When mData holds any row of this type, the newest-comments title hides its write
         * controls.
         */
        val TYPE_FOOTER_HEADER = 8
    }

    /**
     * Inflater built once from mContext; each nested reply adapter also uses it to inflate reply
     * rows and footers.
     */
    protected val mLayoutInflater = LayoutInflater.from(mContext)

    /**
     * Rows grouped by view type; in this class only NewCommentTitleVH reads it.
     */
    protected val mData = XList()

    /**
     * Subclasses return false to hide the write-comment icon, text and tap area on both comment
     * title rows.
     */
    protected open fun showWriteBtnOnTitle() = true

    /**
     * The default bindData ignores its data, and subclasses override it. containerView must be
     * non-null, because it is asserted before reaching ViewHolder.
     */
    open inner class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer {
        open fun bindData(data: Any?) {}
    }

    internal inner class HeaderData
    internal inner class HeaderVH(itemView: View?) : BaseVH(itemView)

    internal inner class NoCommentData
    /**
     * Tapping the empty-comment row sends a logged-out user to login with a toast, or else opens
     * the comment options dialog for bookId. Every click handler here casts mContext to Activity,
     * so the adapter needs an Activity context.
     */
    internal inner class NoCommentVH(itemView: View) : BaseVH(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (!UserManager.isLogin()) {
                ToastUtils.show("请先登录")
                LoginActivity.start(mContext as Activity)
                return
            }
            CommentOptionsDialog(bookId, mContext).show()
        }
    }

    internal inner class FooterVH(itemView: View?) : BaseVH(itemView)

    internal inner class TitleData(var mTitle: String)
    /**
     * Sets the title and a fixed leading icon. Null data keeps the previous binding, and data that
     * is not TitleData throws on the cast.
     */
    internal inner class TitleVH(itemView: View?) : BaseVH(itemView) {
        var mItemData: TitleData? = null
        override fun bindData(data: Any?) {
            if (data == null)
                return
            mItemData = data as TitleData
            itemView.findViewById<CateTitleView>(R.id.ct_cate).setTitle(mItemData?.mTitle)
            itemView.findViewById<CateTitleView>(R.id.ct_cate).setLeaderResource(R.drawable.ic_man)
        }
    }

    /**
     * Recommended-book row showing cover, name and author. A tap opens that book's detail page,
     * falling back to id 0 when nothing was bound or book_id is null.
     */
    internal inner class DataVH(itemView: View) : BaseVH(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        var mItemData: Books.Book? = null
        override fun bindData(data: Any?) {
            if (data == null) return
            mItemData = data as Books.Book
            ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.iv_short_icon), mItemData?.cover)
            itemView.findViewById<TextView>(R.id.tv_short_book_name).text = mItemData?.book_name
            itemView.findViewById<TextView>(R.id.tv_short_author).text = mItemData?.author
        }

        override fun onClick(v: View) {
            BookDetailActivity.start(mContext as Activity, mItemData?.book_id ?: 0)
        }
    }

    /**
     * Footer that opens the full comment list for the current bookId.
     */
    internal inner class MoreCommentVH(itemView: View) : BaseVH(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            MoreCommentActivity.invoke(mContext as Activity, bookId)
        }
    }

    /**
     * On each bind, the write controls follow showWriteBtnOnTitle. The write tap area sends
     * logged-out users to login without a toast.
     */
    internal inner class HotCommentTitleVH(itemView: View?) : BaseVH(itemView) {
        override fun bindData(data: Any?) {
            if (data !is TitleData) {
                return
            }
            itemView.findViewById<TextView>(R.id.mCommentTitleNameTv).text = data.mTitle
            if (showWriteBtnOnTitle()) {
                itemView.findViewById<ImageView>(R.id.mWriteCommentIv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.mWriteCommentTv).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.mWriteCommentStubView).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.mWriteCommentIv).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.mWriteCommentTv).visibility = View.GONE
                itemView.findViewById<View>(R.id.mWriteCommentStubView).visibility = View.GONE
            }
        }

        /**
         * The listener is set once per holder and reads bookId at tap time, so a later change to
         * bookId is picked up.
         */
        init {
            this.itemView.findViewById<View>(R.id.mWriteCommentStubView).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!UserManager.isLogin()) {
                        LoginActivity.start(mContext as Activity)
                        return
                    }
                    CommentOptionsDialog(bookId, mContext).show()
                }
            })
        }

    }

    internal inner class NewCommentTitleVH(itemView: View?) : BaseVH(itemView) {
        override fun bindData(data: Any?) {
            if (data !is TitleData) {
                return
            }
            itemView.findViewById<TextView>(R.id.mCommentTitleNameTv).text = data.mTitle
            // Write controls hide when any TYPE_FOOTER_HEADER row exists in mData or the subclass
            // disables them. Example: one such row plus showWriteBtnOnTitle true still hides them.
            if (mData.getList(TYPE_FOOTER_HEADER).isNotEmpty() || !showWriteBtnOnTitle()) {
                itemView.findViewById<ImageView>(R.id.mWriteCommentIv).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.mWriteCommentTv).visibility = View.GONE
                itemView.findViewById<View>(R.id.mWriteCommentStubView).visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.mWriteCommentIv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.mWriteCommentTv).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.mWriteCommentStubView).visibility = View.VISIBLE
            }
        }

        init {
            this.itemView.findViewById<View>(R.id.mWriteCommentStubView).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!UserManager.isLogin()) {
                        LoginActivity.start(mContext as Activity)
                        return
                    }
                    CommentOptionsDialog(bookId, mContext).show()
                }
            })
        }

    }

    /**
     * Comment row with avatar, name, text, time, like count, star score and a nested list of
     * replies.
     */
    internal inner class CommentVH(view: View?) : BaseVH(view), View.OnClickListener {

        private var itemData: Comment? = null

        /**
         * Each holder gets its own reply adapter. Both the like icon and the whole row go to
         * onClick, which tells them apart by the clicked view.
         */
        init {
            itemView.findViewById<RecyclerView>(R.id.mSubCommentsRv).layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
            itemView.findViewById<RecyclerView>(R.id.mSubCommentsRv).adapter = CommentReplyAdapter()
            itemView.findViewById<ImageView>(R.id.mCommentUpIv).setOnClickListener(this)
            view?.setOnClickListener(this)
        }

        override fun bindData(data: Any?) {
            if (data !is Comment) {
                return
            }
            // True when the holder is rebound with the comment it already shows, as after the like
            // redraw. The reply list then keeps its expanded or collapsed state instead of
            // collapsing again.
            val sameComment = itemData?.id == data.id
            itemData = data
            ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.mCommentAvatarIv), data.avatar)
            itemView.findViewById<TextView>(R.id.mCommentUserNameTv).text = data.nickname
            itemView.findViewById<TextView>(R.id.mCommentContentTv).text = data.content
            itemView.findViewById<TextView>(R.id.mCommentTimeTv).text = data.create_at
            itemView.findViewById<TextView>(R.id.mCommentUpCountTv).text = (data.agree_num
                    ?: 0).toString()
            // Only is_agree equal to 0 gets the default thumb and grey count; any other value,
            // null included, gets the liked icon and primary colour.
            if (data.is_agree == 0) {
                itemView.findViewById<ImageView>(R.id.mCommentUpIv).setImageResource(R.drawable.thumbs_default)
                itemView.findViewById<TextView>(R.id.mCommentUpCountTv).setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.common_h3, mContext.theme))
            } else {
                itemView.findViewById<ImageView>(R.id.mCommentUpIv).setImageResource(R.drawable.thumbs_up)
                itemView.findViewById<TextView>(R.id.mCommentUpCountTv).setTextColor(ResourcesCompat.getColor(mContext.resources, R.color.colorPrimary, mContext.theme))
            }
            setScore(data.star ?: 0)
            // The reply list is hidden for a null or empty sub list, but setData still runs, so
            // the adapter drops the previous comment's replies.
            itemView.findViewById<RecyclerView>(R.id.mSubCommentsRv).visibility = if ((data.sub
                            ?: listOf()).isNotEmpty()) View.VISIBLE else View.GONE
            (itemView.findViewById<RecyclerView>(R.id.mSubCommentsRv).adapter as CommentReplyAdapter).setData(data.sub, sameComment)
        }

        /**
         * Shows the first score stars plus the spacer. Score 3 shows stars 1 to 3; 0 hides the
         * spacer and all five stars; anything above 5 shows all five.
         */
        private fun setScore(score: Int) {
            itemView.findViewById<View>(R.id.mComment10dp).visibility = if (score > 0) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.mCommentStar1Iv).visibility = if (score > 0) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.mCommentStar2Iv).visibility = if (score > 1) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.mCommentStar3Iv).visibility = if (score > 2) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.mCommentStar4Iv).visibility = if (score > 3) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.mCommentStar5Iv).visibility = if (score > 4) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View?) {
            // The like icon and the row share this method, so the clicked view decides the action.
            val isUp = v == itemView.findViewById<ImageView>(R.id.mCommentUpIv)
            if (isUp) {
                // An already liked comment sends no second request.
                if (itemData?.is_agree == 1) {
                    return
                }
                val comment = itemData
                // A missing comment or id is sent as 0.
                val id = comment?.id ?: 0
                NovelApi.getInstance().agreeComment(bookId, id).subscribe(object : EmptyResultSubscriber<Base>() {
                    override fun onSuccess(t: Base?) {
                        if (t?.code == 200) {
                            // The count and flag of the comment liked are changed locally only
                            // after the server returns code 200, then the whole list is redrawn so
                            // the icon and colour follow is_agree.
                            comment?.agree_num = ((comment?.agree_num ?: 0) + 1)
                            comment?.is_agree = 1
                            notifyDataSetChanged()
                        }
                    }
                })
                return
            }

            // A row tap, after the login check, opens a reply to the whole comment with no target
            // user. Nothing opens if the comment id is null.
            if (v == itemView) {
                if (!UserManager.isLogin()) {
                    ToastUtils.show("请先登录")
                    LoginActivity.start(mContext as Activity)
                    return
                }
                ReplyDialog(bookId, itemData?.id ?: return, null, itemData?.nickname, mContext).show()
            }
        }

        /**
         * Footer markers: PackagedFooter means replies are collapsed, and SpreadFooter means all
         * are shown.
         */
        inner class PackagedFooter
        inner class SpreadFooter

        /**
         * Nested adapter for one comment's replies. mReplyOriginData keeps the full reply list,
         * while mReplyData holds the rows on screen, keyed by SUB_DATA for replies and SUB_FOOTER
         * for the toggle footer.
         */
        inner class CommentReplyAdapter : RecyclerView.Adapter<CommentReplyAdapter.BaseReplyVH>() {
            private val SUB_DATA = 1
            private val SUB_FOOTER = 2

            private var mReplyData = XList()
            private var mReplyOriginData: MutableList<SubComment> = mutableListOf()

            /**
             * Collapsed layout: with more than three replies, only the first three show, followed
             * by an expand footer; otherwise all replies show with no footer. Example: five
             * replies give three reply rows and one footer.
             */
            private fun packageReply() {
                //内置数据处理
                if (mReplyOriginData.size > 3) {

                    mReplyData.putAll(SUB_DATA, mReplyOriginData.subList(0, 3))
                    mReplyData.put(SUB_FOOTER, PackagedFooter())
                } else {
                    mReplyData.putAll(SUB_DATA, mReplyOriginData)
                    mReplyData.remove(SUB_FOOTER)
                }

            }

            /**
             * Expanded layout: every reply shows, and a collapse footer is added only when there
             * are more than three. Example: five replies give five rows and one footer, and two
             * replies give two rows and none.
             */
            private fun spreadReply() {
                mReplyData.putAll(SUB_DATA, mReplyOriginData)
                if (mReplyOriginData.size > 3) {
                    mReplyData.put(SUB_FOOTER, SpreadFooter())
                } else {
                    mReplyData.remove(SUB_FOOTER)
                }
            }

            /**
             * Replaces the replies and picks the layout. A different comment, or one that was
             * collapsed, is collapsed; the same comment already expanded stays expanded. The
             * method ends with a redraw of the reply list.
             */
            fun setData(list: List<SubComment>?, keepState: Boolean) {
                mReplyOriginData.clear()
                list?.run {
                    mReplyOriginData.addAll(list)
                }

                if (!keepState || isPackageReply()) {
                    packageReply()
                } else {
                    spreadReply()
                }

                notifyDataSetChanged()
            }

            /**
             * Counts as collapsed unless the footer slot's first entry is a SpreadFooter; an empty
             * or missing footer list counts as collapsed.
             */
            private fun isPackageReply(): Boolean {
                val footer = mReplyData.getList(SUB_FOOTER)
                return if (footer?.size == 0) {
                    true
                } else {
                    footer?.get(0) !is SpreadFooter
                }
            }

            override fun getItemViewType(position: Int): Int {
                return mReplyData.getItemType(position)
            }

            /**
             * Any view type other than SUB_DATA gets the footer holder.
             */
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseReplyVH {
                return if (viewType == SUB_DATA) {
                    ReplyCommentVH(mLayoutInflater.inflate(R.layout.item_reply_comment, parent, false))
                } else {
                    ReplyCommentFooterVH(mLayoutInflater.inflate(R.layout.item_reply_comment_footer, parent, false))
                }
            }

            override fun getItemCount(): Int {
                return mReplyData.size()
            }

            override fun onBindViewHolder(holder: BaseReplyVH, position: Int) {
                holder.bindData(mReplyData.getItem(position))
            }

            open inner class BaseReplyVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer {
                open fun bindData(data: Any?) {}
            }

            inner class ReplyCommentVH(itemView: View?) : BaseReplyVH(itemView), View.OnClickListener {

                private var subComment: SubComment? = null

                init {
                    itemView?.setOnClickListener(this)
                }

                override fun bindData(data: Any?) {
                    if (data !is SubComment) {
                        return
                    }
                    subComment = data

                    // The text is the nickname, then the reply marker and be_nickname when that is
                    // not empty, then a full-width colon and the content.
                    val str = "${data.nickname}${if (TextUtils.isEmpty(data.be_nickname)) "" else "回复${data.be_nickname}"}：${data.content}"
                    val span = SpannableString(str)
                    // Any exception while colouring is swallowed, so the text is still set, only
                    // without the name colour.
                    try {

                        val nickNameSpan = ForegroundColorSpan(ResourcesCompat.getColor(mContext.resources, R.color.common_h3, mContext.theme))
                        val beNickNameSpan = ForegroundColorSpan(ResourcesCompat.getColor(mContext.resources, R.color.common_h3, mContext.theme))
                        // A null nickname counts as length 0 and gets no span.
                        val nameLen = data.nickname?.length ?: 0
                        if (nameLen > 0) {
                            span.setSpan(nickNameSpan, 0, nameLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        val beNickLen = data.be_nickname?.length ?: 0
                        if (beNickLen > 0) {
                            // The target name starts after the nickname and the two-character
                            // reply marker. Example: nickname "Ann" and be_nickname "Bo" colour
                            // ranges 0 to 3 and 5 to 7.
                            span.setSpan(beNickNameSpan, nameLen + 2, nameLen + 2 + beNickLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    } catch (e: Exception) {

                    }

                    (itemView as TextView?)?.text = span
                }

                /**
                 * A reply to a reply uses the parent comment id from the enclosing CommentVH plus
                 * this reply's author id and nickname.
                 */
                override fun onClick(v: View?) {
                    if (!UserManager.isLogin()) {
                        ToastUtils.show("请先登录")
                        LoginActivity.start(mContext as Activity)
                        return
                    }
                    val sub = subComment ?: return
                    ReplyDialog(bookId, itemData?.id, sub.user_id, sub.nickname, mContext).show()

                }
            }

            /**
             * Footer row that toggles the reply list; its label depends on which footer object was
             * bound.
             */
            inner class ReplyCommentFooterVH(itemView: View?) : BaseReplyVH(itemView), View.OnClickListener {
                var subItemView = itemView

                private var footerData: Any? = null

                init {
                    subItemView?.setOnClickListener(this)
                }

                /**
                 * A PackagedFooter shows the expand label; any other object shows the collapse
                 * label.
                 */
                override fun bindData(data: Any?) {
                    footerData = data
                    (subItemView as TextView?)?.text = if (footerData is PackagedFooter) "展开剩余回复" else "折叠回复"
                }


                /**
                 * Switches layouts in place and redraws only this reply adapter; the full list in
                 * mReplyOriginData is untouched.
                 */
                override fun onClick(v: View?) {
                    if (footerData is PackagedFooter) {
                        spreadReply()
                    } else {
                        packageReply()
                    }
                    notifyDataSetChanged()
                }
            }


        }

    }
}
