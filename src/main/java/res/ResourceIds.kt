package res

import net.dordador.android.me.R

/** Resource ids that the push service uses. */
object Strings {
    val notificationChannelId = R.string.default_notification_channel_id
}

object Drawables {
    val notificationIcon = R.drawable.logo_w
}

object Colors {
    val notificationColor = R.color.notification
}
