package base

import androidx.activity.ComponentActivity

/** The app's activities share this androidx base, which gives them onBackPressedDispatcher. */
open class BaseActivity : ComponentActivity()
