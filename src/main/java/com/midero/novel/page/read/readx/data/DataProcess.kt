/*
 * Assembles the reader's data chain for one book and returns its head, so processing starts at the
 * guard step.
 */
package com.midero.novel.page.read.readx.data

import com.midero.novel.bean.BookCatalogs
import com.midero.novel.page.read.chain.GuardChain
import com.midero.novel.page.read.chain.IDataChain
import com.midero.novel.page.read.chain.LoadChain
import com.midero.novel.page.read.chain.PaginateChain
import com.midero.novel.page.read.chain.ValidateChain

/**
 * Builds the chain: guard -> validate -> load -> paginate
 */
class DataProcess {

    fun createChain(bookId: Int, catalogs: List<BookCatalogs.BookCatalog>?): GuardChain {
        // Every chain built here starts with reading progress 1 and chapter id 0; only the book id
        // and catalog list vary.
        val attachData = IDataChain.AttachData.Builder(bookId, catalogs)
            .setReadProgress(1)
            .setChapterId(0)
            .build()

        val guardChain = GuardChain(attachData)
        val validateChain = ValidateChain()
        val loadChain = LoadChain()
        val paginateChain = PaginateChain()

        // Links run head to tail; paginate gets no next step here.
        guardChain.setNext(validateChain)
        validateChain.setNext(loadChain)
        loadChain.setNext(paginateChain)

        return guardChain
    }

}
