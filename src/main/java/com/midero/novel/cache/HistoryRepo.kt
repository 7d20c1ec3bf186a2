/*
 * Gives history one entry point. Local reads, saves and deletes pass straight to HistoryDao, while
 * syncWithServer bundles uploads, deletions, a page number and alldel into one HistoryRequest for
 * NovelApi.
 */
package com.midero.novel.cache

import com.midero.novel.api.NovelApi
import com.midero.novel.bean.History
import com.midero.novel.bean.HistoryRequest
import com.midero.novel.bean.HistoryResp
import com.midero.novel.db.HistoryDao
import rx.Observable

object HistoryRepo {
    fun saveOrUpdate(history: History?) {
        // A null history is ignored. Otherwise the single record goes in as a one-item list, with
        // its own state_local as the state.
        history?.let {
            HistoryDao.saveOrUpdateSome(listOf(it), it.state_local)
        }
    }

    private fun hardDeleteAll() {
        HistoryDao.hardDeleteAll()
    }

    private fun saveOrUpdateSome(items: List<History>?, state: Int) {
        HistoryDao.saveOrUpdateSome(items, state)
    }

    fun getAll() = HistoryDao.all

    fun getNew() = HistoryDao.new

    fun getDeleted() = HistoryDao.deleted

    fun softDelete(bookId: Int?) {
        HistoryDao.softDelete(bookId)
    }

    fun deleteSome(list: List<Int>?) {
        HistoryDao.deleteSome(list)
    }

    fun softDeleteAll() {
        HistoryDao.softDeleteAll()
    }

    /**
     * Every parameter has a default, so a call with no arguments asks for page 1 with nothing
     * posted or deleted. The map passes each response through unchanged.
     */
    fun syncWithServer(post: List<History>? = null, delete: List<History>? = null, page: Int? = 1, alldel: Int? = null): Observable<HistoryResp> {
        return NovelApi.getInstance()
                .syncHistory(HistoryRequest(post, delete, page, alldel))
                .map { resp -> resp }
    }
}
