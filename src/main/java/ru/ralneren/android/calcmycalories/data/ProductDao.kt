/*
 * Room queries over products_table, extending BaseDao. Most reads return LiveData that Room
 * refreshes when the table changes. getProductWith and loadDeletedProducts instead return their
 * rows directly on the calling thread.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

@Dao
interface ProductDao : BaseDao<Product> {

    @Query("DELETE FROM products_table")
    fun deleteAll()

    /**
     * The LiveData and plain versions run the same query. Pick this one to observe changes, and
     * getProductWith for a one-off blocking read.
     */
    @Query("SELECT * FROM products_table WHERE id = :productId LIMIT 1")
    fun loadProductWith(productId: Long): LiveData<Product>

    @Query("SELECT * FROM products_table WHERE id = :productId LIMIT 1")
    fun getProductWith(productId: Long): Product

    /**
     * Products whose product_is_deleted flag is set are hidden. upper() makes the sort ignore
     * case, so "apple" sorts next to "Apple".
     */
    @Query("SELECT * FROM products_table WHERE product_is_deleted = 0 ORDER BY upper(product_name) ASC")
    fun loadAllProducts(): LiveData<List<Product>>

    @Query("SELECT * FROM products_table WHERE product_is_deleted = 0 AND group_id = :groupId ORDER BY upper(product_name) ASC")
    fun loadProductsFromGroup(groupId: Long): LiveData<List<Product>>

    /**
     * Unlike the list queries above, this has no deleted filter, so flagged products in productIds
     * are still returned.
     */
    @Query("SELECT * FROM products_table WHERE id IN (:productIds)")
    fun loadProductsFromList(productIds: List<Long>): LiveData<List<Product>>

    /**
     * Picks flagged-deleted products that no eating_table row references: the LEFT JOIN leaves
     * product_id null only when nothing matches.
     */
    @Query("SELECT products_table.* FROM products_table LEFT JOIN eating_table ON products_table.id = eating_table.product_id WHERE product_is_deleted = 1 AND eating_table.product_id is null")
    fun loadDeletedProducts(): List<Product>
}
