/*
 * Describes each of the 19 synced tables: the current and legacy server operation names, the local
 * SQLite table, its columns and row key, and how server field names map onto local columns. It
 * also carries flags that sort domains into always-full, customer-scoped, price-affecting and
 * paged groups. Every property is a `when` over the entry that is evaluated on each access.
 * `fieldAliases` builds a fresh map on every read. `of` turns a stored table name back into an
 * entry.
 */
package it.ncloud.b2b.core

/**
 * B2B 동기화 도메인 — 19개 테이블.
 *
 * rawValue = 로컬 테이블 이름.
 */
enum class SyncDomain(val rawValue: String) {
    /**
     * rawValue is both the local table name returned by `table` and the key `of` matches against,
     * so renaming it changes both at once.
     */
    ITEM("Item"),             // 상품
    ITEM_QTY("ItemQty"),       // 창고별 재고
    ITEM_BARCODE("ItemBarcode"), // 바코드
    PRICE_CODE("PriceCode"),   // 가격 코드
    CUSTOMER("Customer"),      // 거래처
    CUSTOMER_SHIP("CustomerShip"), // 배송지
    ADDRESS("Address"),        // 거래처 주소록
    CODE("Code"),              // 공통 코드
    TIER_PRICE("TierPrice"),   // 수량가격
    MEMBER("Member"),          // 멤버
    TERMS("Terms"),            // 결제조건 마스터
    TRANS("Trans"),            // 전송수단 마스터
    COMPANY("Company"),        // 회사 정보
    ITEM_CATEGORY("ItemCategory"), // 상품분류
    CATALOG("Catalog"),        // 카탈로그
    BANNER("Banner"),          // 배너
    FREE_EVENT("FreeEvent"),   // 증정행사 본체
    FREE_EVENT_ITEM("FreeEventItem"),         // 증정행사 대상 상품
    FREE_EVENT_FREE_ITEM("FreeEventFreeItem"); // 증정 사은품

    /** 서버 동기화 오퍼레이션명. */
    val endpoint: String
        get() = when (this) {
            // This `when` has no else branch, so adding an enum entry will not compile until it
            // gets an endpoint here; the same holds for `legacyOperation` and `columns`.
            ITEM -> "getB2BItemSyncList"
            ITEM_QTY -> "getB2BItemQtySync"
            ITEM_BARCODE -> "getB2BItemBarcodeSync"
            PRICE_CODE -> "getB2BPriceCodeSync"
            CUSTOMER -> "getB2BCustomerSync"
            CUSTOMER_SHIP -> "getB2BCustomerShipSync"
            ADDRESS -> "getB2BAddrSync"
            CODE -> "getB2BCodeSync"
            TIER_PRICE -> "getB2BTierPriceSync"
            MEMBER -> "getB2BMemberSync"
            TERMS -> "getB2BTermsSync"
            TRANS -> "getB2BTransSync"
            COMPANY -> "getB2BCompanySync"
            ITEM_CATEGORY -> "getB2BItemCategorySync"
            CATALOG -> "getB2BCatalogSync"
            BANNER -> "getB2BBannerSync"
            FREE_EVENT -> "getB2BFreeEventSync"
            FREE_EVENT_ITEM -> "getB2BFreeEventItemSync"
            FREE_EVENT_FREE_ITEM -> "getB2BFreeEventFreeItemSync"
        }

    /** 항상 전량으로 동기화하는 도메인. */
    val isAlwaysFull: Boolean
        get() = when (this) {
            // Eight domains return true here; any other entry, including a newly added one, falls
            // to false unless it is listed.
            ITEM, ITEM_BARCODE, CUSTOMER, CUSTOMER_SHIP, ADDRESS, CODE, ITEM_CATEGORY, BANNER -> true
            else -> false
        }

    /** 거래처 단위로 범위가 정해지는 도메인. */
    val isCustomerScoped: Boolean
        get() = when (this) {
            // Only these three are customer-scoped, but `scopeFilterColumn` supplies a column for
            // just CUSTOMER and CUSTOMER_SHIP.
            CUSTOMER, CUSTOMER_SHIP, ADDRESS -> true
            else -> false
        }

    /** 가격 계산에 영향을 주는 도메인. */
    val affectsPricing: Boolean
        get() = when (this) {
            // ITEM and CUSTOMER appear here as well as in `isAlwaysFull`, so a domain can belong
            // to several flag groups at once.
            ITEM, PRICE_CODE, CUSTOMER, TIER_PRICE, FREE_EVENT, FREE_EVENT_ITEM, FREE_EVENT_FREE_ITEM -> true
            else -> false
        }

    /** 페이지 단위로 나눠 받는 도메인. */
    val needsPaging: Boolean
        get() = when (this) {
            // PRICE_CODE is the only domain whose legacy name is a paged operation
            // (priceCodeSyncPaged) and the only one with a `legacyArrayKey`.
            ITEM, PRICE_CODE -> true
            else -> false
        }

    // ── 구버전 폴백용 프로퍼티 ──
    /** 구버전 동기화 오퍼레이션명. */
    val legacyOperation: String
        get() = when (this) {
            // Legacy names must match the server exactly, including inconsistent casing such as
            // TierPriceSync and ItemCategorySync. BANNER reuses its current endpoint name here.
            ITEM -> "itemSync"
            ITEM_QTY -> "itemQtySync"
            ITEM_BARCODE -> "itemBarcodeSync"
            PRICE_CODE -> "priceCodeSyncPaged"
            CUSTOMER -> "customerSync"
            CUSTOMER_SHIP -> "customerShipSync"
            ADDRESS -> "addrSync"
            CODE -> "codeSync"
            TIER_PRICE -> "TierPriceSync"
            MEMBER -> "memberSync"
            TERMS -> "termsSync"
            TRANS -> "transSync"
            COMPANY -> "companySync"
            ITEM_CATEGORY -> "ItemCategorySync"
            CATALOG -> "getCatalogSyncList"
            BANNER -> "getB2BBannerSync"
            FREE_EVENT -> "FreeEventSync"
            FREE_EVENT_ITEM -> "FreeEventItemSync"
            FREE_EVENT_FREE_ITEM -> "FreeEventFreeItemSync"
        }

    /** 구버전 응답에서 행 배열을 꺼내는 키. null = 지정 없음. */
    val legacyArrayKey: String?
        get() = when (this) {
            // Every other domain returns null, meaning no array key is specified for its legacy
            // response.
            PRICE_CODE -> "Items"
            else -> null
        }

    /** 거래처 범위로 거를 때 쓰는 컬럼. 해당 없으면 null. */
    val scopeFilterColumn: String?
        get() = when (this) {
            // CUSTOMER is filtered on its own Seq, while CUSTOMER_SHIP is filtered on its
            // CustomerSeq column, which points at the owning customer.
            CUSTOMER -> "Seq"
            CUSTOMER_SHIP -> "CustomerSeq"
            else -> null
        }

    /** 로컬 SQLite 테이블명 (= rawValue). */
    val table: String get() = rawValue

    /** 이 테이블의 행 식별 컬럼. */
    val primaryKey: String
        get() = when (this) {
            // ITEM_QTY has no Seq column, so its rows are keyed by ItemSeq, the first entry of its
            // column list.
            ITEM_QTY -> "ItemSeq"
            else -> "Seq"
        }

    /** 로컬 테이블에 저장하는 컬럼 목록. */
    val columns: List<String>
        get() = when (this) {
            // Each list contains that domain's `primaryKey` and ends with ModifiedDate, the column
            // that the shared MDate alias fills. ITEM keeps SDateStr as a stored column.
            ITEM -> listOf(
                "Seq", "ItemID", "ItemName", "Style", "Color", "Size", "SizeOrder",
                "Category", "PriceCode", "UM", "UMName", "PackCount",
                "ModelNo", "SDateStr", "ImageUrl", "IsActive", "ModifiedDate",
            )
            ITEM_QTY -> listOf("ItemSeq", "WarehouseSeq", "Qty", "ModifiedDate")
            ITEM_BARCODE -> listOf("Seq", "ItemSeq", "Barcode", "Qty", "ModifiedDate")
            PRICE_CODE -> listOf("Seq", "Code", "CodeName", "SDate", "EDate", "P1", "P2", "P3", "P4", "ModifiedDate")
            CUSTOMER -> listOf(
                "Seq", "CustomerID", "CustomerName", "Grade", "TaxYN", "TaxRate",
                "Terms", "SendMethod", "ShipAddrSeq", "BillAddrSeq",
                "CellPhone", "Phone", "Fax", "Email", "PriceCode", "CreditLimit", "Discount",
                "ShippingCharge", "SalesmanSeq", "ModifiedDate",
            )
            CUSTOMER_SHIP -> listOf("Seq", "CustomerSeq", "AddrSeq", "ShipName", "IsDefault", "ModifiedDate")
            ADDRESS -> listOf("Seq", "CustomerSeq", "Addr1", "Addr2", "City", "State", "Zipcode", "Country", "ToName", "Phone", "ModifiedDate")
            CODE -> listOf("Seq", "GCode", "Code", "CodeName", "OrderSeq", "ModifiedDate")
            TIER_PRICE -> listOf("Seq", "ItemSeq", "Grade", "Qty", "Price", "Type", "SDate", "EDate", "EventSeq", "ModifiedDate")
            MEMBER -> listOf("Seq", "MemberID", "MemberName", "Phone", "Email", "ModifiedDate")
            TERMS -> listOf("Seq", "TermsName", "Days", "OrderSeq", "ModifiedDate")
            TRANS -> listOf("Seq", "TransName", "OrderSeq", "ModifiedDate")
            COMPANY -> listOf("Seq", "CompanyName", "LogoUrl", "Currency", "ModifiedDate")
            ITEM_CATEGORY -> listOf("Seq", "CategoryID", "CategoryCode", "CategoryName", "CategoryAssemblyID", "Lvl", "OrderSeq", "Inactive", "ModifiedDate")
            CATALOG -> listOf("Seq", "CatalogName", "FileUrl", "PageCount", "FileName", "FileSize", "FileHash", "Category", "Description", "Version", "Tags", "SDate", "EDate", "OrderSeq", "ModifiedDate")
            BANNER -> listOf("Seq", "Title", "ImageUrl", "MobileImageUrl", "LinkType", "LinkValue", "SDate", "EDate", "OrderSeq", "IsActive", "ModifiedDate")
            FREE_EVENT -> listOf("Seq", "EventName", "SDate", "EDate", "MinQty", "MaxQty", "FreeQty", "ModifiedDate")
            FREE_EVENT_ITEM -> listOf("Seq", "FreeEventSeq", "ItemSeq", "ModifiedDate")
            FREE_EVENT_FREE_ITEM -> listOf("Seq", "FreeEventSeq", "ItemSeq", "Qty", "ModifiedDate")
        }

    /**
     * 서버 응답 필드명 → 로컬 저장 컬럼명.
     * 모든 도메인에 `MDate` → `ModifiedDate` 가 들어간다.
     */
    val fieldAliases: Map<String, String>
        get() {
            // A new mutable map is built on every access, so a caller can modify the result
            // without affecting later reads. For example, TERMS yields MDate→ModifiedDate,
            // CodeName→TermsName and Period→Days, so a server Period value is stored in Days.
            val aliases = mutableMapOf("MDate" to "ModifiedDate")
            when (this) {
                ITEM -> aliases["ID"] = "ItemID"
                ITEM_QTY -> aliases["OnHand"] = "Qty"
                // These three domains store dates as SDate/EDate and rename the server's *Str
                // fields. ITEM is not listed because its column is literally SDateStr.
                PRICE_CODE, TIER_PRICE, FREE_EVENT -> { aliases["SDateStr"] = "SDate"; aliases["EDateStr"] = "EDate" }
                CUSTOMER, MEMBER -> aliases["EMail"] = "Email"
                CUSTOMER_SHIP -> aliases["Nickname"] = "ShipName"
                ADDRESS -> aliases["CountryName"] = "Country"
                TERMS -> { aliases["CodeName"] = "TermsName"; aliases["Period"] = "Days" }
                TRANS -> aliases["OrderBy"] = "OrderSeq"
                // For CATALOG, both MDate and UpdatedAt map to ModifiedDate, so whichever field
                // the response carries fills the same column.
                CATALOG -> { aliases["ExpiresAt"] = "EDate"; aliases["FileURL"] = "FileUrl"; aliases["DisplayOrder"] = "OrderSeq"; aliases["UpdatedAt"] = "ModifiedDate" }
                BANNER -> { aliases["ImageURL"] = "ImageUrl"; aliases["MobileImageURL"] = "MobileImageUrl"; aliases["DisplayOrder"] = "OrderSeq" }
                else -> {}
            }
            return aliases
        }

    companion object {
        /**
         * Does a linear, case-sensitive search, so "Item" returns ITEM while "item" or an unknown
         * name returns null.
         */
        fun of(rawValue: String): SyncDomain? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
