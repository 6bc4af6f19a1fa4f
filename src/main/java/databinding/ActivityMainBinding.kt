/*
 * Inflates activity_main with no parent and holds its root and the CustomWebView with id webView;
 * the lookup throws when the layout lacks that view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import net.dordador.android.me.CustomWebView
import net.dordador.android.me.R

/** The views of layout activity_main. */
class ActivityMainBinding private constructor(val root: View, val webView: CustomWebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(root, root.findViewById(R.id.webView)!!)
        }
    }
}
