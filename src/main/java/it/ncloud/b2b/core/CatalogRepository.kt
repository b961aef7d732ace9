package it.ncloud.b2b.core

import java.math.BigDecimal

/**
 * Query di sola lettura sul database locale del catalogo.
 */
class CatalogRepository(store: LocalStore) {
    internal val db: Database = store.db

    /**
     * A missing P1 is read as 0, and a missing Code as an empty string.
     */
    fun loadPriceCodes(): List<PriceCodeRow> =
        db.query("SELECT Seq, Code, CodeName, SDate, EDate, P1 FROM PriceCode;").map { r ->
            PriceCodeRow(
                seq = r["Seq"]?.intValue ?: 0,
                code = r["Code"]?.stringValue ?: "",
                codeName = r["CodeName"]?.stringValue,
                sDate = r["SDate"]?.stringValue,
                eDate = r["EDate"]?.stringValue,
                p1 = decimalOf(r["P1"]?.stringValue ?: "0"),
            )
        }

    /**
     * A missing Grade defaults to 1, the same default that customer() uses for the customer's
     * grade.
     */
    fun loadTierPrices(): List<TierPriceRow> =
        db.query("SELECT ItemSeq, Grade, Qty, Price, Type, EDate, EventSeq FROM TierPrice;").map { r ->
            TierPriceRow(
                itemSeq = r["ItemSeq"]?.intValue ?: 0,
                grade = r["Grade"]?.intValue ?: 1,
                qty = decimalOf(r["Qty"]?.stringValue ?: "0"),
                price = decimalOf(r["Price"]?.stringValue ?: "0"),
                type = r["Type"]?.intValue ?: 0,
                eDate = r["EDate"]?.stringValue ?: "",
                eventSeq = r["EventSeq"]?.intValue ?: 0,
            )
        }

    /**
     * Il cliente indicato da [seq], o il primo in cache: grado, regime IVA e aliquota.
     * Senza clienti restituisce il contesto predefinito.
     */
    fun customer(seq: Int?): CustomerContext {
        // Without a seq there is no ORDER BY, so which customer LIMIT 1 returns is up to the
        // store.
        val sql = if (seq != null) {
            "SELECT Grade, TaxYN, TaxRate FROM Customer WHERE Seq = $seq;"
        } else {
            "SELECT Grade, TaxYN, TaxRate FROM Customer LIMIT 1;"
        }
        // If no customer row is found, the result is a default-constructed CustomerContext rather
        // than null.
        val row = db.query(sql).firstOrNull() ?: return CustomerContext()
        return CustomerContext(
            grade = row["Grade"]?.intValue ?: 1,
            taxYN = row["TaxYN"]?.intValue ?: 0,
            taxRate = decimalOf(row["TaxRate"]?.stringValue ?: "0"),
        )
    }

    /** Il CustomerID del cliente; vuoto se il cliente manca o non ne ha uno. */
    fun customerID(seq: Int): String =
        db.query(
            "SELECT IFNULL(CustomerID,'') AS ID FROM Customer WHERE Seq = ?;",
            listOf(sqlInt(seq)),
        ).firstOrNull()?.get("ID")?.stringValue ?: ""

    /** Venditore, condizioni, indirizzi e contatti del cliente. */
    data class CustomerProfile(
        val salesmanSeq: Int = 0,
        val terms: Int? = null,
        val sendMethod: Int? = null,
        val shipAddrSeq: Int? = null,
        val billAddrSeq: Int? = null,
        val cellPhone: String = "",
        val phone: String = "",
        val fax: String = "",
        val email: String = "",
    )

    fun profile(seq: Int): CustomerProfile =
        db.query(
            """
            SELECT IFNULL(SalesmanSeq,0) AS SalesmanSeq, Terms, SendMethod,
                   ShipAddrSeq, BillAddrSeq,
                   IFNULL(CellPhone,'') AS CellPhone, IFNULL(Phone,'') AS Phone,
                   IFNULL(Fax,'') AS Fax, IFNULL(Email,'') AS Email
              FROM Customer WHERE Seq = ?;
            """,
            listOf(sqlInt(seq)),
        ).firstOrNull()?.let { r ->
            CustomerProfile(
                salesmanSeq = r["SalesmanSeq"]?.intValue ?: 0,
                terms = r["Terms"]?.intValue,
                sendMethod = r["SendMethod"]?.intValue,
                shipAddrSeq = r["ShipAddrSeq"]?.intValue,
                billAddrSeq = r["BillAddrSeq"]?.intValue,
                cellPhone = r["CellPhone"]?.stringValue ?: "",
                phone = r["Phone"]?.stringValue ?: "",
                fax = r["Fax"]?.stringValue ?: "",
                email = r["Email"]?.stringValue ?: "",
            )
        } ?: CustomerProfile()

    /**
     * Il Seq del cliente con questa email, ignorando le maiuscole; null se l'email è vuota
     * o nessun cliente corrisponde.
     */
    fun findCustomer(email: String): Int? {
        val needle = email.trim()
        // A blank email returns null before querying, so customers with an empty Email are never
        // matched.
        if (needle.isEmpty()) return null
        return db.query(
            "SELECT Seq FROM Customer WHERE Email = ? COLLATE NOCASE LIMIT 1;",
            listOf(sqlText(needle)),
        ).firstOrNull()?.get("Seq")?.intValue
    }

    /**
     * Le destinazioni di spedizione del cliente da CustomerShip, con l'indirizzo collegato,
     * ordinate con la predefinita per prima.
     */
    fun shipToOptions(customerSeq: Int): List<ShipTo> {
        val rows = db.query(
            """
            SELECT s.AddrSeq AS AddrSeq,
                   IFNULL(NULLIF(s.ShipName,''), IFNULL(a.ToName,'')) AS Name,
                   IFNULL(a.Addr1,'') AS Addr1, IFNULL(a.City,'') AS City,
                   IFNULL(a.State,'') AS State, IFNULL(a.Zipcode,'') AS Zipcode
              FROM CustomerShip s
              LEFT OUTER JOIN Address a ON a.Seq = s.AddrSeq
             WHERE s.CustomerSeq = ? AND IFNULL(s.AddrSeq,0) > 0
             ORDER BY s.IsDefault DESC, s.Seq;
            """,
            listOf(sqlInt(customerSeq)),
        ).map { r -> shipTo(r) }
        // The fallback runs only when no CustomerShip row has a positive AddrSeq, and it yields at
        // most one destination.
        if (rows.isNotEmpty()) return rows
        // Nessun CustomerShip: ripiego sull'indirizzo di spedizione del cliente.
        return db.query(
            """
            SELECT c.ShipAddrSeq AS AddrSeq, IFNULL(a.ToName,'') AS Name,
                   IFNULL(a.Addr1,'') AS Addr1, IFNULL(a.City,'') AS City,
                   IFNULL(a.State,'') AS State, IFNULL(a.Zipcode,'') AS Zipcode
              FROM Customer c LEFT OUTER JOIN Address a ON a.Seq = c.ShipAddrSeq
             WHERE c.Seq = ? AND IFNULL(c.ShipAddrSeq,0) > 0;
            """,
            listOf(sqlInt(customerSeq)),
        ).firstOrNull()?.let { listOf(shipTo(it)) } ?: emptyList()
    }

    private companion object {
        /** Una destinazione con l'indirizzo (Addr1, City, State, Zipcode) unito in una riga. */
        fun shipTo(r: Map<String, SQLValue>): ShipTo {
            // Null and empty parts are dropped so the line has no ", ," gaps. Example: Addr1 "Via
            // Roma 1", City "Milano", State "", Zipcode "20100" give "Via Roma 1, Milano, 20100".
            val line = listOfNotNull(
                r["Addr1"]?.stringValue,
                r["City"]?.stringValue,
                r["State"]?.stringValue,
                r["Zipcode"]?.stringValue,
            ).filter { it.isNotEmpty() }.joinToString(", ")
            // A missing AddrSeq becomes 0, and the name is trimmed because it may come from either
            // ShipName or ToName.
            return ShipTo(addrSeq = r["AddrSeq"]?.intValue ?: 0, name = (r["Name"]?.stringValue ?: "").trim(), addressLine = line)
        }
    }

    data class ShipTo(val addrSeq: Int, val name: String, val addressLine: String) {
        /**
         * id mirrors addrSeq, so two entries pointing at the same address share an id.
         */
        val id: Int get() = addrSeq
    }

    /** Un cliente dell'elenco, ordinato per nome. */
    data class CustomerSummary(val seq: Int, val customerID: String, val customerName: String, val grade: Int) {
        val id: Int get() = seq
    }

    fun customers(): List<CustomerSummary> =
        db.query(
            """
            SELECT Seq, IFNULL(CustomerID,'') AS CustomerID,
                   IFNULL(CustomerName,'') AS CustomerName, Grade
              FROM Customer ORDER BY CustomerName;
            """,
        ).map { r ->
            CustomerSummary(
                seq = r["Seq"]?.intValue ?: 0,
                customerID = r["CustomerID"]?.stringValue ?: "",
                customerName = r["CustomerName"]?.stringValue ?: "",
                grade = r["Grade"]?.intValue ?: 1,
            )
        }

    /**
     * Un gruppo per stile degli articoli attivi: nome di categoria, primo Seq, numero di articoli
     * e prezzo minimo/massimo tra quelli di tipo 1 (zero se non ce ne sono).
     */
    fun styleGroups(today: String): List<StyleGroup> {
        // Accumulatore per stile: il conteggio e il min/max crescono riga per riga.
        class Group(
            val name: String,
            val first: Int,
            var count: Int,
            var min: BigDecimal,
            var max: BigDecimal,
        )

        // Price codes are read once for the whole call, not once per row, and every item is priced
        // against the same list and the same today.
        val codes = loadPriceCodes()
        val rows = db.query(
            """
            SELECT i.Seq AS Seq,
                   i.Style AS Style,
                   IFNULL(c.CategoryName, i.Style) AS DisplayName,
                   i.PriceCode AS PriceCode
              FROM Item i
              LEFT OUTER JOIN ItemCategory c ON c.CategoryID = i.Style
             WHERE i.IsActive = 1 AND IFNULL(i.Style,'') <> ''
             ORDER BY DisplayName, i.SizeOrder, i.Seq;
            """,
        )

        // Styles are recorded in first-seen order, which follows the query's ORDER BY DisplayName.
        // Groups come out sorted by display name, and first is the Seq of the lowest SizeOrder
        // row.
        val order = mutableListOf<String>()
        val acc = mutableMapOf<String, Group>()
        for (r in rows) {
            /**
             * A null Style skips the row, although the WHERE clause already excludes null and
             * empty styles.
             */
            val style = r["Style"]?.stringValue ?: continue
            /**
             * The price is computed for every row, including rows that join an existing group, so
             * min and max see each item.
             */
            val (price, priceType) = PricingEngine.retailPrice(r["PriceCode"]?.stringValue, codes, today)
            val cur = acc[style]
            if (cur == null) {
                order += style
                acc[style] = Group(
                    name = r["DisplayName"]?.stringValue ?: style,
                    first = r["Seq"]?.intValue ?: 0,
                    count = 1,
                    min = if (priceType == 1) price else BigDecimal.ZERO,
                    max = if (priceType == 1) price else BigDecimal.ZERO,
                )
                continue
            }
            cur.count += 1
            if (priceType == 1) {
                // Un minimo a zero vuol dire che nessun prezzo è stato ancora preso.
                cur.min = if (cur.min.signum() == 0) price else cur.min.min(price)
                cur.max = cur.max.max(price)
            }
        }
        // Every style in order has an entry in acc, so mapNotNull drops nothing.
        return order.mapNotNull { style ->
            acc[style]?.let { StyleGroup(style, it.name, it.first, it.count, it.min, it.max) }
        }
    }

    /** Gli articoli attivi di uno stile, in ordine di taglia. */
    fun items(style: String, today: String): List<CatalogItem> =
        itemsWhere("i.IsActive = 1 AND i.Style = ? COLLATE NOCASE", listOf(sqlText(style)), today)

    /**
     * Cerca articoli attivi il cui codice, nome o stile contiene il testo, o con un codice a barre
     * uguale al testo.
     */
    fun search(text: String, today: String, limit: Int = 1000): List<CatalogItem> {
        val needle = text.trim()
        if (needle.isEmpty()) return emptyList()
        // The contains-match uses the LIKE pattern, while the barcode must equal the trimmed text
        // exactly.
        val like = "%$needle%"
        return itemsWhere(
            """
            i.IsActive = 1 AND (
                i.ItemID LIKE ? OR i.ItemName LIKE ? OR i.Style LIKE ?
                OR EXISTS (SELECT 1 FROM ItemBarcode b
                            WHERE b.ItemSeq = i.Seq AND b.Barcode = ?)
            )
            """,
            listOf(sqlText(like), sqlText(like), sqlText(like), sqlText(needle)),
            today,
            limit,
        )
    }

    /** [search] fino a [cap] risultati, più se ce n'erano altri oltre il limite. */
    fun searchPage(text: String, today: String, cap: Int = SearchPage.CAP): SearchPage {
        // Asking for one row beyond cap shows whether more exist without a separate COUNT. With
        // cap 1000, 1001 rows give 1000 results and more = true.
        val rows = search(text, today, cap + 1)
        return SearchPage(rows.take(cap), rows.size > cap)
    }

    /** Un articolo per seq, attivo o no; null se il seq non è in cache. */
    fun item(seq: Int, today: String): CatalogItem? =
        itemsWhere("i.Seq = ?", listOf(sqlInt(seq)), today).firstOrNull()

    /** Un articolo attivo per codice (ItemID), ignorando le maiuscole. */
    fun activeItem(id: String, today: String): CatalogItem? {
        val needle = id.trim()
        // Blank codes return null without a query.
        if (needle.isEmpty()) return null
        return itemsWhere("i.IsActive = 1 AND i.ItemID = ? COLLATE NOCASE", listOf(sqlText(needle)), today).firstOrNull()
    }

    /** Qualunque articolo per codice, attivo o no. */
    fun anyItem(id: String, today: String): CatalogItem? {
        val needle = id.trim()
        if (needle.isEmpty()) return null
        return itemsWhere("i.ItemID = ? COLLATE NOCASE", listOf(sqlText(needle)), today).firstOrNull()
    }

    /** Un articolo attivo per seq. */
    fun activeItem(seq: Int, today: String): CatalogItem? =
        itemsWhere("i.IsActive = 1 AND i.Seq = ?", listOf(sqlInt(seq)), today).firstOrNull()

    /** Gli articoli attivi con data d'ingresso tra [since] e [today], dai più recenti. */
    fun newArrivals(since: String, today: String, limit: Int = 60): List<CatalogItem> =
        itemsWhere(
            """
            i.IsActive = 1
              AND IFNULL(i.SDateStr,'') <> ''
              AND i.SDateStr >= ?
              AND i.SDateStr <= ?
            """.trimIndent(),
            listOf(SQLValue.Text(since), SQLValue.Text(today)),
            today,
            limit,
            orderBy = "i.SDateStr DESC, i.Seq DESC",
        )

    /**
     * Gli articoli che soddisfano [whereClause], con il prezzo calcolato dai PriceCode e la giacenza,
     * ordinati da [orderBy].
     */
    private fun itemsWhere(
        whereClause: String,
        args: List<SQLValue>,
        today: String,
        limit: Int = 1000,
        orderBy: String = "i.SizeOrder, i.Seq",
    ): List<CatalogItem> {
        val codes = loadPriceCodes()
        // whereClause, orderBy and limit are pasted into the SQL text, and only args are bound.
        // The ? placeholders in whereClause must match args in number and order.
        return db.query(
            """
            SELECT i.Seq, IFNULL(i.ItemID,'') AS ItemID, IFNULL(i.ItemName,'') AS ItemName,
                   IFNULL(i.Style,'') AS Style, i.Color, i.Size, i.PriceCode,
                   IFNULL(i.PackCount,0) AS PackCount,
                   IFNULL(i.SDateStr,'') AS SinceDate,
                   IFNULL(q.Qty,'0') AS StockQty
              FROM Item i
              LEFT OUTER JOIN ItemQty q ON q.ItemSeq = i.Seq
             WHERE $whereClause
             ORDER BY $orderBy
             LIMIT $limit;
            """,
            args,
        ).map { r ->
            val (price, priceType) = PricingEngine.retailPrice(r["PriceCode"]?.stringValue, codes, today)
            // hasPrice carries the price type returned by retailPrice.
            CatalogItem(
                itemSeq = r["Seq"]?.intValue ?: 0,
                itemID = r["ItemID"]?.stringValue ?: "",
                itemName = r["ItemName"]?.stringValue ?: "",
                style = r["Style"]?.stringValue ?: "",
                color = r["Color"]?.stringValue,
                size = r["Size"]?.stringValue,
                priceCode = r["PriceCode"]?.stringValue,
                packCount = r["PackCount"]?.intValue ?: 0,
                unitPrice = price,
                hasPrice = priceType,
                stockQty = decimalOf(r["StockQty"]?.stringValue ?: "0"),
                sinceDate = r["SinceDate"]?.stringValue ?: "",
            )
        }
    }

    /** I banner attivi in corso a [today], in ordine di visualizzazione. */
    fun banners(today: String): List<Banner> =
        db.query(
            """
            SELECT Seq,
                   IFNULL(Title,'')          AS Title,
                   IFNULL(ImageUrl,'')       AS ImageUrl,
                   IFNULL(MobileImageUrl,'') AS MobileImageUrl,
                   IFNULL(LinkType,'')       AS LinkType,
                   IFNULL(LinkValue,'')      AS LinkValue,
                   IFNULL(SDate,'')          AS SDate,
                   IFNULL(EDate,'')          AS EDate,
                   IFNULL(OrderSeq,0)        AS OrderSeq
              FROM Banner
             WHERE IFNULL(IsActive,1) = 1
             ORDER BY OrderSeq, Seq;
            """,
        ).map { r ->
            Banner(
                seq = r["Seq"]?.intValue ?: 0,
                title = r["Title"]?.stringValue ?: "",
                imagePath = r["ImageUrl"]?.stringValue ?: "",
                mobileImagePath = r["MobileImageUrl"]?.stringValue ?: "",
                linkType = r["LinkType"]?.stringValue ?: "",
                linkValue = r["LinkValue"]?.stringValue ?: "",
                startsOn = r["SDate"]?.stringValue ?: "",
                endsOn = r["EDate"]?.stringValue ?: "",
                orderSeq = r["OrderSeq"]?.intValue ?: 0,
            )
        }.filter { it.isRunning(today) }

    data class NamedOption(val seq: Int, val name: String) {
        val id: Int get() = seq
    }

    /** Le condizioni di pagamento che hanno un nome. */
    fun terms(): List<NamedOption> =
        db.query(
            """
            SELECT Seq, IFNULL(TermsName,'') AS Name FROM Terms
             WHERE IFNULL(TermsName,'') <> '' ORDER BY OrderSeq, Seq;
            """,
        ).map { r -> NamedOption(r["Seq"]?.intValue ?: 0, r["Name"]?.stringValue ?: "") }

    /** I metodi di spedizione che hanno un nome. */
    fun shipMethods(): List<NamedOption> =
        db.query(
            """
            SELECT Seq, IFNULL(TransName,'') AS Name FROM Trans
             WHERE IFNULL(TransName,'') <> '' ORDER BY OrderSeq, Seq;
            """,
        ).map { r -> NamedOption(r["Seq"]?.intValue ?: 0, r["Name"]?.stringValue ?: "") }

    /** Il LastSuccessAt più recente tra gli stati di sincronizzazione; null se non ce n'è. */
    fun lastSyncDescription(): String? =
        db.query(
            """
            SELECT MAX(LastSuccessAt) AS At FROM SyncState WHERE LastSuccessAt IS NOT NULL;
            """,
        ).firstOrNull()?.get("At")?.stringValue

    /** I Seq di tutti gli articoli attivi, per stile e ordine di taglia. */
    fun allItemSeqs(): List<Int> =
        db.query(
            """
            SELECT Seq FROM Item WHERE IsActive = 1 ORDER BY Style, SizeOrder, Seq;
            """,
        ).mapNotNull { r -> r["Seq"]?.intValue }

    /** Se non c'è ancora alcun articolo in cache. */
    fun isEmpty(): Boolean =
        (db.query("SELECT COUNT(*) AS n FROM Item;").firstOrNull()?.get("n")?.intValue ?: 0) == 0
}
