/*
 * Each preference entry is named by a key and holds a PurchaseData whose map uses that same key.
 * Every add or remove reads the whole entry, changes one list and writes the entry back with
 * apply, so the disk write happens asynchronously.
 */
package billing.purchase

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

// Keeps purchase tokens per key as JSON in shared preferences
class PurchaseStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("purchaseToken", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun removePurchase(key: String, value: String) {
        val data = getPurchaseData(key)
        // A key with no stored entry yields an empty PurchaseData, so nothing is written.
        if (data.purchases.containsKey(key)) {
            // Only the first matching token is removed.
            data.purchases[key]?.remove(value)
            val dataString = gson.toJson(data)
            preferences.edit().putString(key, dataString).apply()
        }
    }

    fun getPurchaseData(key: String) : PurchaseData {
        val jsonString = preferences.getString(key, null)
        return if (jsonString != null) {
            gson.fromJson(jsonString, PurchaseData::class.java)!!
        } else {
            PurchaseData()
        }
    }

    fun addPurchase(key: String, value: String) {
        val data = getPurchaseData(key)
        if (data.purchases.containsKey(key)) {
            // Duplicates are kept: adding "a" twice stores ["a","a"].
            data.purchases[key]?.add(value)
        } else {
            data.purchases[key] = arrayListOf(value)
        }
        val dataString = gson.toJson(data)
        preferences.edit().putString(key, dataString).apply()
    }
}
