package shop.dejavupediem.vpn

import android.content.Context
import de.blinkt.openvpn.R

/** Translates a link error into a localised human message for the add flow. */
fun Context.linkError(e: Throwable): String = when ((e as? SubscriptionRejected)?.status) {
    // A non-rejection error gives a null status, so it reaches the else branch, as do rejected
    // statuses other than these four.
    SubStatus.DELETED -> getString(R.string.deja_add_deleted)
    SubStatus.DISABLED -> getString(R.string.deja_notice_disabled)
    SubStatus.LIMITED -> getString(R.string.deja_notice_limited)
    SubStatus.EXPIRED -> getString(R.string.deja_notice_expired)
    else -> if (e is SubscriptionStore.SubscriptionUnreachable) getString(R.string.deja_unreachable)
            else e.message ?: e.javaClass.simpleName
}
