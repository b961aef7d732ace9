package it.ncloud.b2b

import it.ncloud.b2b.core.CatalogItem

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/** Home shelf helpers: promotion and new-arrival rows with the cart state prefilled. */

const val NEW_ARRIVAL_MONTHS = 3

/** Whether the item can be ordered. */
val CatalogItem.canOrder: Boolean get() = isOrderable

/** Promotion rows keyed by itemSeq, with the cart's qty, the cart line's price/amount and
 *  flags, and the violation's max qty prefilled. */
fun AppModel.promotionQtyRows(): Map<Int, ItemQtyRowUi> {
    // An item in several promotions yields one row, since later occurrences overwrite earlier ones
    // by itemSeq.
    val flat = promotions.flatMap { it.items }
    val rows = mutableMapOf<Int, ItemQtyRowUi>()
    for (entry in flat) {
        val line = cart.line(entry.item.itemSeq)
        rows[entry.item.itemSeq] = ItemQtyRowUi(
            itemSeq = entry.item.itemSeq,
            itemID = entry.item.itemID,
            itemName = entry.item.itemName,
            packCount = entry.item.packCount,
            unitPrice = entry.item.unitPrice,
            isOrderable = entry.item.isOrderable,
            stockQty = entry.item.stockQty,
            qty = cart.qty(entry.item.itemSeq),
            appliedUnitPrice = line?.unitPrice,
            lineAmount = line?.amount,
            appliedType = line?.appliedType ?: 0,
            flRemark = line?.flRemark ?: 0,
            maxQty = cart.violation(entry.item.itemSeq)?.maxQty,
        )
    }
    return rows
}

/** Sets the qty of a home promotion or new-arrival item by itemSeq. Does nothing if the
 *  item is on neither list. */
fun AppModel.setHomeItemQty(itemSeq: Int, qty: Int) {
    // Promotions are searched before new arrivals, so a promotion's copy of the item is the one
    // used.
    val fromPromo = promotions.flatMap { it.items }.firstOrNull { it.item.itemSeq == itemSeq }?.item
    val item = fromPromo ?: newArrivals.firstOrNull { it.itemSeq == itemSeq } ?: return
    setQty(qty, item)
}

/** New-arrival rows with the cart qty, the cart line's price/amount and flags prefilled
 *  like [promotionQtyRows], each paired with the item's added date. */
fun AppModel.newArrivalRows(): List<NewArrivalUi> = newArrivals.map { item ->
    val line = cart.line(item.itemSeq)
    val row = ItemQtyRowUi(
        itemSeq = item.itemSeq,
        itemID = item.itemID,
        itemName = item.itemName,
        packCount = item.packCount,
        unitPrice = item.unitPrice,
        isOrderable = item.isOrderable,
        stockQty = item.stockQty,
        qty = cart.qty(item.itemSeq),
        appliedUnitPrice = line?.unitPrice,
        lineAmount = line?.amount,
        appliedType = line?.appliedType ?: 0,
        flRemark = line?.flRemark ?: 0,
        maxQty = cart.violation(item.itemSeq)?.maxQty,
    )
    NewArrivalUi(row, item.addedDateText)
}

/** The yyyyMMdd date [NEW_ARRIVAL_MONTHS] months before [today] (yyyyMMdd). Returns
 *  `today` unchanged if it can't be parsed. */
fun newArrivalCutoff(today: String): String {
    // Locale.US keeps the digits ASCII, and UTC on both calendar and zone stops the date shifting
    // with the device zone.
    val fmt = SimpleDateFormat("yyyyMMdd", Locale.US).apply {
        calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        timeZone = TimeZone.getTimeZone("UTC")
    }
    // Null means [today] could not be parsed, so it is returned as given.
    val date = runCatching { fmt.parse(today) }.getOrNull() ?: return today
    val cal = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
        time = date
        // Month arithmetic clamps the day, e.g. 20240531 minus 3 months gives 20240229.
        add(Calendar.MONTH, -NEW_ARRIVAL_MONTHS)
    }
    return fmt.format(cal.time)
}

/** `sinceDate` (yyyyMMdd) as `yyyy-MM-dd`, or null if it isn't eight digits. */
val CatalogItem.addedDateText: String? get() {
    // Anything other than eight digits, including an empty string, gives null. For example,
    // 20240105 becomes 2024-01-05.
    val s = sinceDate.takeIf { it.length == 8 && it.all(Char::isDigit) } ?: return null
    return "${s.substring(0, 4)}-${s.substring(4, 6)}-${s.takeLast(2)}"
}
