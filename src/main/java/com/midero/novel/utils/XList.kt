package com.midero.novel.utils

/**
 * Rows of a multi-type list, kept in sections keyed by an int type. Sections show in the order
 * their keys were first added, and a row's type is the key of its section. The rows are copied
 * in, so later changes to a caller's list show only when it is put again.
 */
class XList {

    /**
     * A LinkedHashMap keeps first-insertion order; replacing a section's rows never moves it.
     */
    private val sections = LinkedHashMap<Int, MutableList<Any?>>()

    /**
     * Appends one row; a list passed here is one row too (a banner, a horizontal strip).
     */
    fun add(type: Int, item: Any?) {
        // The item is one row even when it is itself a list.
        section(type).add(item)
    }

    /**
     * Appends each element as a row. A null list only gives the section its place.
     */
    fun addAll(type: Int, items: List<*>?) {
        val rows = section(type)
        if (items != null) rows.addAll(items)
    }

    /**
     * Replaces the section with one row, keeping its place.
     */
    fun put(type: Int, item: Any?) {
        val rows = section(type)
        rows.clear()
        rows.add(item)
    }

    /**
     * Replaces the section with the elements, keeping its place; a null list leaves it empty.
     */
    fun putAll(type: Int, items: List<*>?) {
        val rows = section(type)
        rows.clear()
        if (items != null) rows.addAll(items)
    }

    /**
     * A removed section that is added again goes to the end.
     */
    fun remove(type: Int) {
        sections.remove(type)
    }

    fun clear() {
        sections.clear()
    }

    /**
     * The rows of one section, empty when there is no such section.
     */
    fun getList(type: Int): List<Any?> = sections[type] ?: emptyList()

    fun size(): Int = sections.values.sumOf { it.size }

    fun getItem(position: Int): Any? = at(position) { _, rows, index -> rows[index] }

    fun getItemType(position: Int): Int = at(position) { type, _, _ -> type }

    /**
     * The row's index within its own section, e.g. 0 for the first book under a title.
     */
    fun getSectionIndex(position: Int): Int = at(position) { _, _, index -> index }

    private fun section(type: Int): MutableList<Any?> = sections.getOrPut(type) { ArrayList() }

    /**
     * Walks the sections in order, subtracting each size: with sections of 2 and 3 rows, position
     * 3 is index 1 of the second. Empty sections are passed over; a negative or too-large position
     * throws.
     */
    private inline fun <T> at(position: Int, pick: (type: Int, rows: List<Any?>, index: Int) -> T): T {
        var index = position
        if (index >= 0) {
            for ((type, rows) in sections) {
                if (index < rows.size) return pick(type, rows, index)
                index -= rows.size
            }
        }
        throw IndexOutOfBoundsException("position $position, size ${size()}")
    }
}
