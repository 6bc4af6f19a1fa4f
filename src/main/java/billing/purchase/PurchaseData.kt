/*
 * Maps each key to its list of purchase tokens; PurchaseStore saves it whole as JSON.
 */
package billing.purchase

data class PurchaseData(
    val purchases: HashMap<String, ArrayList<String>> = HashMap()
)
