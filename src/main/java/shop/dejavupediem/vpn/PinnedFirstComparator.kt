/*
 * Sorts subscriptions by pinned in descending order, by swapping the arguments to compareValues.
 */
package shop.dejavupediem.vpn

class PinnedFirstComparator : Comparator<Subscription> {
    override fun compare(a: Subscription, b: Subscription) = compareValues(b.pinned, a.pinned)
}
