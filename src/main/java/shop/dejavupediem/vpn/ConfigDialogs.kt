package shop.dejavupediem.vpn

import android.app.Activity
import de.blinkt.openvpn.R

/**
 * Confirm removal of a subscription/file and (on OK) delete it from the
 * store before running [onRemoved].
 */
fun Activity.confirmRemoveConfig(sub: Subscription, onRemoved: () -> Unit) {
    val msg = if (sub.isLink)
        // The server count is passed twice: once to pick the plural form, once as the format
        // argument.
        resources.getQuantityString(R.plurals.deja_remove_message, sub.servers.size, sub.servers.size)
    else getString(R.string.deja_remove_file_message)
    iosAlert(getString(R.string.deja_remove_title, sub.title(this)), msg, listOf(
        IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
        IosAction(getString(R.string.deja_remove), IosAction.Style.DESTRUCTIVE) {
            // Runs only from the destructive action. Cancel has no handler, so nothing is deleted.
            SubscriptionStore.delete(this, sub.id); onRemoved()
        },
    ))
}
