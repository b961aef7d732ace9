package it.ncloud.b2b

import android.app.Application
import it.ncloud.b2b.core.Database
import it.ncloud.b2b.core.LocalStore

/** 로컬 DB 를 열고 스키마를 적용한다. */
internal fun openLocalStore(model: AppModel): LocalStore {
    // DB 파일이 놓일 디렉터리를 먼저 만든다.
    model.getApplication<Application>().getDatabasePath("b2b.sqlite").parentFile?.mkdirs()
    // Database.open receives model.dbPath, while the directory step above takes its path from
    // getDatabasePath. That step ignores the result of mkdirs and skips the call when parentFile
    // is null, so an existing directory and a failed mkdirs both reach this open. The store is
    // created here but stays local until bootstrap has run on it.
    val store = LocalStore(Database.open(model.dbPath))
    // Every statement in the schema uses IF NOT EXISTS, so running it on each open is repeatable
    // and leaves existing data alone. A column added to a CREATE TABLE below reaches a table that
    // already exists because bootstrap adds the missing columns before it runs the schema.
    store.bootstrap(SCHEMA)
    // The caller gets the store only after bootstrap returns. Nothing in this function catches
    // errors, so an exception from open or from bootstrap reaches the caller and no store is
    // returned.
    return store
}

internal val SCHEMA = """
-- =============================================================================
--  nCloud B2B Portal — 앱 로컬 SQLite 스키마
-- -----------------------------------------------------------------------------
--  이 파일이 iOS · Android 공통의 유일한 원본이다.
--  플랫폼별로 복사해서 관리하지 않는다 — 복사하는 순간 두 앱의 테이블이 갈라진다.
--
--  iOS      GRDB 마이그레이션에서 이 파일을 읽어 실행
--  Android  Room 대신 SQLite 직접 실행 (또는 Room 엔티티를 이 스키마에 맞춰 생성)
--  암호화   SQLCipher. 키는 Keychain / Android Keystore
--
--  참조: docs/03_API명세.md · docs/01_B2BPortal_기획서.md §6
-- =============================================================================

PRAGMA foreign_keys = ON;
PRAGMA journal_mode = WAL;

-- =============================================================================
--  0. 메타 — 스키마 버전 · 동기화 상태
-- =============================================================================

CREATE TABLE IF NOT EXISTS SchemaVersion (
    Version     INTEGER NOT NULL,
    AppliedAt   TEXT    NOT NULL
);

-- 도메인별 마지막 성공 동기화 시점.
-- ★ 해당 도메인이 성공했을 때만 갱신한다. 부분 실패는 다음 회차에 자동 복구된다.
CREATE TABLE IF NOT EXISTS SyncState (
    Domain          TEXT    NOT NULL PRIMARY KEY,   -- 'Item', 'ItemPrice', ...
    LastSyncDate    TEXT    NOT NULL DEFAULT '19000101',  -- 서버가 준 ServerDate
    LastSuccessAt   TEXT,
    LastRowCount    INTEGER NOT NULL DEFAULT 0,
    ConsecutiveFail INTEGER NOT NULL DEFAULT 0
);

-- 기기 등록 정보. 토큰 자체는 Keychain/Keystore 에 두고 여기엔 넣지 않는다.
CREATE TABLE IF NOT EXISTS DeviceRegistration (
    Id           INTEGER NOT NULL PRIMARY KEY CHECK (Id = 1),  -- 단일 행
    CompanyCode  TEXT    NOT NULL,
    CompanyName  TEXT,
    CompanySeq   INTEGER NOT NULL,
    CustomerSeq  INTEGER NOT NULL,
    LoginSeq     INTEGER NOT NULL,
    LoginId      TEXT    NOT NULL,
    ApiBaseUrl   TEXT    NOT NULL,
    DeviceId     TEXT    NOT NULL,
    RegisteredAt TEXT    NOT NULL
);

-- 서버가 내려준 회사·거래처 정책 (b2bActivate / b2bGetProfile 응답의 Policy)
CREATE TABLE IF NOT EXISTS Policy (
    Id                INTEGER NOT NULL PRIMARY KEY CHECK (Id = 1),
    StockDisplayMode  TEXT    NOT NULL DEFAULT 'RANGE',  -- EXACT / RANGE / HIDDEN
    StockCacheTtlSec  INTEGER NOT NULL DEFAULT 90,
    ShowMSRP          INTEGER NOT NULL DEFAULT 1,
    RequireApproval   INTEGER NOT NULL DEFAULT 1,
    MinOrderAmount    TEXT    NOT NULL DEFAULT '0',
    AllowBackorder    INTEGER NOT NULL DEFAULT 0,
    ImagePreload      INTEGER NOT NULL DEFAULT 1,
    CanPlaceOrder     INTEGER NOT NULL DEFAULT 1,
    CanViewStatement  INTEGER NOT NULL DEFAULT 1,
    CanViewInvoice    INTEGER NOT NULL DEFAULT 1,
    CanChangeShipTo   INTEGER NOT NULL DEFAULT 1,
    UpdatedAt         TEXT    NOT NULL
);

-- =============================================================================
--  1. 동기화 마스터 (18 도메인)
-- -----------------------------------------------------------------------------
--  현행 OrderPad(nCloudOrderPad V3_Type2, 2026-08-05) 의 구조를 따르되
--  B2B 스코프에 맞게 좁혔다.
--    제외    NRepSalesLimit(영업 한도) · viewAgedInvoice(타 업체 미수금)
--    본인만  Customer · CustomerShip · Address
--    폐기    NItemStyle · NItemPrice · NItemGradePrice · Item_Category_Mapping
--
--  금액은 전부 TEXT 다. SQLite REAL 은 배정밀도 부동소수라 Decimal 정확도를
--  보존하지 못한다. 읽을 때 Decimal/BigDecimal 로 파싱한다.
-- =============================================================================

CREATE TABLE IF NOT EXISTS Company (
    Seq INTEGER NOT NULL PRIMARY KEY,
    CompanyName TEXT, LogoUrl TEXT, Currency TEXT, ModifiedDate TEXT
);

CREATE TABLE IF NOT EXISTS Code (
    Seq INTEGER NOT NULL PRIMARY KEY,
    GCode INTEGER NOT NULL, Code INTEGER NOT NULL, CodeName TEXT NOT NULL,
    OrderSeq INTEGER NOT NULL DEFAULT 0, ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_Code_GCode ON Code (GCode, OrderSeq);

-- NItemStyle 은 폐기되었다. 스타일 그룹은 Item.Style 값으로 묶고
-- 표시명은 ItemCategory.CategoryID 와 조인해 얻는다.
-- 품목 분류. **단계 수가 정해져 있지 않다** — 지금 3단계지만 더 깊어질 수 있다.
--
-- `CategoryAssemblyID` 가 부모의 `CategoryID` 를 가리킨다. 이것이 없으면 트리가
-- 서지 않고 잎 노드만 평면으로 늘어선다 — 실제로 그렇게 만들었다가 상위 분류가
-- 화면에서 통째로 사라졌다. 최상위는 `Lvl = 1` (부모가 빈 문자열).
--
-- 품목은 `NItem.Style` 이 분류의 `CategoryID` 와 같다. 잎에만 달리는 것이 아니라
-- **어느 단계에나** 달릴 수 있다 (이 회사는 `Northwind`·`ETC` 가 그렇다).
CREATE TABLE IF NOT EXISTS ItemCategory (
    Seq INTEGER NOT NULL PRIMARY KEY,
    CategoryID TEXT, CategoryCode INTEGER, CategoryName TEXT NOT NULL,
    CategoryAssemblyID TEXT,
    Lvl INTEGER NOT NULL DEFAULT 0, OrderSeq INTEGER NOT NULL DEFAULT 0,
    Inactive INTEGER NOT NULL DEFAULT 0, ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_ItemCategory_CategoryID ON ItemCategory (CategoryID);
CREATE INDEX IF NOT EXISTS IX_ItemCategory_Parent ON ItemCategory (CategoryAssemblyID);

CREATE TABLE IF NOT EXISTS Item (
    Seq INTEGER NOT NULL PRIMARY KEY,
    ItemID TEXT, ItemName TEXT,
    Style TEXT,                         -- ★ 스타일 그룹 키 (ItemCategory.CategoryID 와 조인)
    Color TEXT, Size TEXT, SizeOrder INTEGER NOT NULL DEFAULT 0,
    Category INTEGER,
    PriceCode TEXT,                     -- ★ PriceCode.Code 와 대소문자 무시 매칭
    UM INTEGER NOT NULL DEFAULT 1, UMName TEXT,
    PackCount INTEGER NOT NULL DEFAULT 0,
    ImageUrl TEXT, IsActive INTEGER NOT NULL DEFAULT 1, ModifiedDate TEXT,
    -- 🔴 **품목의 바코드다** (`NItem.ModelNo`) *(2026-08-26)*
    --
    --   전에는 받지 않았다. 그래서 스캔한 코드를 `ItemBarcode` 표에서만 찾았는데,
    --   그 표는 실서버에 거의 비어 있다(northwind 품목 460개에 1줄, Contoso 747개에
    --   25줄). 반면 `ModelNo` 는 **모든 품목에 채워져 있다** — 그래서 바코드를
    --   찍어도 아무것도 담기지 않았다("읽는 척만 한다").
    ModelNo TEXT,
    -- 🔴 **품목 등록일** (`NItem.SDate`) *(2026-08-28)*
    --
    --   첫 화면의 「신규 상품」이 이걸로 판정한다.
    --
    --   ★ 서버가 주는 `SDate`(.NET 날짜)는 **쓸 수 없다** — 실측에서 northwind
    --     460개·Contoso 747개가 **전부 `1900-01-01`** 이다. 실제 값은 `SDateStr`
    --     (`yyyyMMdd` 문자열)에 들어 있다. 그래서 이 컬럼 이름도 `SDateStr` 이다.
    --
    --   ⚠ 회사마다 데이터 상태가 다르다. Contoso 는 49종으로 흩어져 있어 쓸 만하고,
    --     northwind 는 460개가 **전부 `20260501`** 이라 신규가 하나도 안 잡힌다
    --     (일괄로 넣은 값이다). 그 회사에서는 구획이 통째로 안 보인다.
    SDateStr TEXT
);
CREATE INDEX IF NOT EXISTS IX_Item_Style     ON Item (Style, Color, SizeOrder);
CREATE INDEX IF NOT EXISTS IX_Item_PriceCode ON Item (PriceCode);
CREATE INDEX IF NOT EXISTS IX_Item_ItemID    ON Item (ItemID);

-- Qty = 이 바코드 한 번이 몇 개인지. 케이스 바코드는 12 처럼 1보다 크다.
CREATE TABLE IF NOT EXISTS ItemBarcode (
    Seq INTEGER NOT NULL PRIMARY KEY,
    ItemSeq INTEGER NOT NULL, Barcode TEXT NOT NULL,
    Qty TEXT NOT NULL DEFAULT '1',
    ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_ItemBarcode_Barcode ON ItemBarcode (Barcode);
-- 스캔은 이 컬럼으로 품목을 찾는다 (`BarcodeResolver`).
CREATE INDEX IF NOT EXISTS IX_Item_ModelNo ON Item (ModelNo);
CREATE INDEX IF NOT EXISTS IX_Item_SDateStr ON Item (SDateStr);

CREATE TABLE IF NOT EXISTS ItemQty (
    ItemSeq INTEGER NOT NULL PRIMARY KEY,
    WarehouseSeq INTEGER, Qty TEXT, ModifiedDate TEXT
);

-- NPriceCode 원본. 앱이 NPriceCodeV 뷰와 같은 규칙으로 해석한다.
-- ★ P10(BottomPrice)·P5~P9 는 서버가 내려주지 않는다 — 최저 판매가 미노출.
CREATE TABLE IF NOT EXISTS PriceCode (
    Seq INTEGER NOT NULL PRIMARY KEY,
    Code TEXT, CodeName TEXT,
    SDate TEXT, EDate TEXT,
    P1 TEXT, P2 TEXT, P3 TEXT, P4 TEXT,
    ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_PriceCode_Code ON PriceCode (Code COLLATE NOCASE);

-- 수량 구간. Type 11 절대단가 / 12 할인율(백분율) / 21 주문수량제한.
-- EventSeq 가 같은 품목들은 주문 내 수량이 합산되어 티어를 다시 탄다.
CREATE TABLE IF NOT EXISTS TierPrice (
    Seq INTEGER NOT NULL PRIMARY KEY,
    ItemSeq INTEGER NOT NULL, Grade INTEGER NOT NULL,
    Qty TEXT NOT NULL, Price TEXT NOT NULL, Type INTEGER NOT NULL,
    SDate TEXT, EDate TEXT,
    EventSeq INTEGER NOT NULL DEFAULT 0,
    ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_TierPrice_Lookup ON TierPrice (ItemSeq, Grade, Qty DESC);
CREATE INDEX IF NOT EXISTS IX_TierPrice_Event  ON TierPrice (EventSeq);

-- 본인 거래처 1행만 내려온다 (서버가 토큰 스코프로 강제).
-- 주문 헤더의 기본값이 전부 여기서 나온다 — 배송지·결제조건·운송수단·연락처.
-- 현행 OrderPad 와 같은 구성이다 (OrderType2ViewController.m:731).
CREATE TABLE IF NOT EXISTS Customer (
    Seq INTEGER NOT NULL PRIMARY KEY,
    CustomerID TEXT, CustomerName TEXT,
    Grade INTEGER NOT NULL DEFAULT 1,
    TaxYN INTEGER NOT NULL DEFAULT 0, TaxRate TEXT NOT NULL DEFAULT '0',
    Terms INTEGER,                      -- 결제조건 (Terms.Seq)
    SendMethod INTEGER,                 -- 운송수단 → NOrder.ShipMethod
    ShipAddrSeq INTEGER,                -- 기본 배송지 → NOrder.DeliveryAddrSeq
    BillAddrSeq INTEGER,                -- 청구지   → NOrder.BillAddrSeq
    CellPhone TEXT, Phone TEXT, Fax TEXT, Email TEXT,
    PriceCode TEXT, CreditLimit TEXT,
    Discount TEXT, ShippingCharge TEXT,
    SalesmanSeq INTEGER,                -- 담당 영업 → NOrder.SalesmanSeq
    ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_Customer_Email ON Customer (Email COLLATE NOCASE);

-- 주소 본문은 Address 테이블에 있다. 여기는 CustomerSeq → AddrSeq 참조만 갖는다.
CREATE TABLE IF NOT EXISTS CustomerShip (
    Seq INTEGER NOT NULL PRIMARY KEY,
    CustomerSeq INTEGER NOT NULL,
    AddrSeq INTEGER,
    ShipName TEXT,
    IsDefault INTEGER NOT NULL DEFAULT 0, ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_CustomerShip_Customer ON CustomerShip (CustomerSeq);

CREATE TABLE IF NOT EXISTS Address (
    Seq INTEGER NOT NULL PRIMARY KEY,
    CustomerSeq INTEGER, Addr1 TEXT, Addr2 TEXT, City TEXT, State TEXT,
    Zipcode TEXT, Country TEXT, ToName TEXT, Phone TEXT, ModifiedDate TEXT
);

-- 담당 영업 표시용. 전체를 받아도 무방하다.
CREATE TABLE IF NOT EXISTS Member (
    Seq INTEGER NOT NULL PRIMARY KEY,
    MemberID TEXT, MemberName TEXT, Phone TEXT, Email TEXT, ModifiedDate TEXT
);

-- 서버는 Code/CodeName/Period 로 준다 → CodeName=TermsName, Period=Days 로 매핑.
CREATE TABLE IF NOT EXISTS Terms (
    Seq INTEGER NOT NULL PRIMARY KEY,
    TermsName TEXT, Days INTEGER NOT NULL DEFAULT 0,
    OrderSeq INTEGER NOT NULL DEFAULT 0, ModifiedDate TEXT
);

CREATE TABLE IF NOT EXISTS Trans (
    Seq INTEGER NOT NULL PRIMARY KEY,
    TransName TEXT, OrderSeq INTEGER NOT NULL DEFAULT 0, ModifiedDate TEXT
);

-- PDF 카탈로그 메타.
-- 홈 이벤트 배너 (`04_메뉴구조도.md` H-01).
--
-- 이미지는 **핸들러 주소**로 온다 — `/B2BBannerImg.ashx?seq=1&v=20260811052111`.
-- `v` 는 수정시각이라 캐시 무효화가 자동으로 된다. 파일 경로가 아니므로
-- 카탈로그처럼 `/Upload/...` 를 기대하면 안 된다.
--
-- 폰과 데스크톱 이미지가 따로 온다. 가로 1920×600 을 폰에 축소하면 글씨가 안 읽힌다.
CREATE TABLE IF NOT EXISTS Banner (
    Seq INTEGER NOT NULL PRIMARY KEY,
    Title TEXT, ImageUrl TEXT, MobileImageUrl TEXT,
    LinkType TEXT, LinkValue TEXT,
    SDate TEXT, EDate TEXT,
    OrderSeq INTEGER NOT NULL DEFAULT 0,
    IsActive INTEGER NOT NULL DEFAULT 1,
    ModifiedDate TEXT
);

-- PDF 카탈로그 라이브러리. 현행 OrderPad 대시보드의 `Catalog` 화면과 같은 자료다.
--
-- FileName · FileSize 가 핵심이다 — 받은 파일이 온전한지 **크기로 확인**하고,
-- 중간에 끊긴 파일은 지운 뒤 다시 받는다 (현행 `CatalogViewController` 와 같은 규칙).
-- FileUrl 은 `/Upload/Catalog/...` 상대 경로라 이미지와 같은 호스트(GCode 998)를 붙인다.
CREATE TABLE IF NOT EXISTS Catalog (
    Seq INTEGER NOT NULL PRIMARY KEY,
    CatalogName TEXT, FileUrl TEXT, PageCount INTEGER,
    FileName TEXT, FileSize INTEGER NOT NULL DEFAULT 0, FileHash TEXT,
    Category TEXT, Description TEXT, Version TEXT, Tags TEXT,
    SDate TEXT, EDate TEXT, OrderSeq INTEGER NOT NULL DEFAULT 0, ModifiedDate TEXT
);

CREATE TABLE IF NOT EXISTS FreeEvent (
    Seq INTEGER NOT NULL PRIMARY KEY,
    EventName TEXT, SDate TEXT, EDate TEXT,
    MinQty TEXT, MaxQty TEXT NOT NULL DEFAULT '0', FreeQty TEXT,
    ModifiedDate TEXT
);

CREATE TABLE IF NOT EXISTS FreeEventItem (
    Seq INTEGER NOT NULL PRIMARY KEY,
    FreeEventSeq INTEGER NOT NULL, ItemSeq INTEGER NOT NULL, ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_FEI_Event ON FreeEventItem (FreeEventSeq);

CREATE TABLE IF NOT EXISTS FreeEventFreeItem (
    Seq INTEGER NOT NULL PRIMARY KEY,
    FreeEventSeq INTEGER NOT NULL, ItemSeq INTEGER NOT NULL,
    Qty TEXT NOT NULL DEFAULT '0', ModifiedDate TEXT
);
CREATE INDEX IF NOT EXISTS IX_FEFI_Event ON FreeEventFreeItem (FreeEventSeq);

-- =============================================================================
--  2. 실시간 재고 캐시
-- -----------------------------------------------------------------------------
--  동기화 대상이 아니다. 순수 캐시이며 서버로 올려보내지 않는다.
--  RANGE 모드에서는 서버가 Qty 를 응답에 넣지 않으므로 여기도 NULL 이다.
-- =============================================================================

CREATE TABLE IF NOT EXISTS ItemQtyCache (
    ItemSeq      INTEGER NOT NULL PRIMARY KEY,
    Qty          TEXT,                       -- EXACT 모드에서만 채워진다
    StockLevel   TEXT,                       -- IN_STOCK / LOW / OUT_OF_STOCK
    IncomingQty  TEXT,
    IncomingDate TEXT,
    FetchedAt    TEXT    NOT NULL            -- TTL 판정 · 화면 기준시각 표시용
);

-- =============================================================================
--  3. 주문 (로컬 작성분)
-- =============================================================================

-- Status  0 Draft · 1 Queued · 4 Sending · 5 Sent · 8 Rejected/Failed · 9 Confirmed
CREATE TABLE IF NOT EXISTS LocalOrder (
    Seq              INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    -- ★ 어느 회사의 주문인가. 한 앱이 여러 회사를 받으므로 반드시 있어야 한다 —
    --   없으면 회사 A 에서 못 보낸 주문이 회사 B 서버로 나가고, 주문 내역에도
    --   남의 회사 주문이 섞인다.
    --
    -- 🔴 **`CompanySeq` 로는 구분되지 않는다.** 회사마다 DB 를 따로 쓰기 때문에
    --    어느 회사에서든 `CompanySeq = 1` 이다. 회사를 가르는 것은 **회사 코드**다
    --    (`NCompany.CompanyCode` — 예: NYFB001 · NJLA001).
    --    빈 문자열은 회사를 모르는 옛 행이다.
    CompanyCode      TEXT    NOT NULL DEFAULT '',
    ClientOrderUID   TEXT    NOT NULL UNIQUE,   -- ★ 멱등 전송 키 (UUID v4)
    ServerOrderSeq   INTEGER,
    OrderID          TEXT,
    Status           INTEGER NOT NULL DEFAULT 0,
    ApprovalStatus   TEXT,
    RejectReason     TEXT,
    OrderDateStr     TEXT    NOT NULL,
    DueDateStr       TEXT,
    PONo             TEXT,
    ShipMethod       INTEGER,
    TermsCode        INTEGER,
    DeliveryAddrSeq  INTEGER,
    BillAddrSeq      INTEGER,
    ContactSeq       INTEGER,
    CellPhone        TEXT,
    Phone            TEXT,
    Fax              TEXT,
    Memo             TEXT,
    Memo2            TEXT,
    Memo3            TEXT,
    Discount         TEXT    NOT NULL DEFAULT '0',
    Subtotal         TEXT    NOT NULL DEFAULT '0',
    Tax              TEXT    NOT NULL DEFAULT '0',
    TotAmount        TEXT    NOT NULL DEFAULT '0',
    LineCount        INTEGER NOT NULL DEFAULT 0,
    CreatedAt        TEXT    NOT NULL,
    UpdatedAt        TEXT    NOT NULL,
    SentAt           TEXT
);
CREATE INDEX IF NOT EXISTS IX_LocalOrder_Status ON LocalOrder (Status, UpdatedAt DESC);

CREATE TABLE IF NOT EXISTS LocalOrderDetail (
    Seq          INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    OrderSeq     INTEGER NOT NULL REFERENCES LocalOrder(Seq) ON DELETE CASCADE,
    LineNo       INTEGER NOT NULL,
    ItemSeq      INTEGER NOT NULL,
    Qty          TEXT    NOT NULL,
    UM           INTEGER NOT NULL DEFAULT 1,
    UnitPrice    TEXT    NOT NULL,           -- 반올림 확정된 단가
    Amount       TEXT    NOT NULL,           -- UnitPrice × Qty (재계산 금지)
    FLRemark     INTEGER NOT NULL DEFAULT 0, -- 적용된 EventSeq (03_API명세.md §4B.2)
    FreeEventSeq INTEGER,                    -- 사은품일 때 어느 이벤트에서 왔는지
    IsReturn     INTEGER NOT NULL DEFAULT 0,
    Memo         TEXT,
    Memo2        TEXT,
    Memo3        TEXT
);
CREATE INDEX IF NOT EXISTS IX_LOD_Order ON LocalOrderDetail (OrderSeq, LineNo);

-- 전송 큐. 오프라인이면 여기 쌓이고 네트워크 복구 시 순차 flush.
CREATE TABLE IF NOT EXISTS Outbox (
    Seq          INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    OrderSeq     INTEGER NOT NULL REFERENCES LocalOrder(Seq) ON DELETE CASCADE,
    Payload      TEXT    NOT NULL,           -- insB2BOrder 요청 JSON 스냅샷
    Attempts     INTEGER NOT NULL DEFAULT 0,
    NextAttemptAt TEXT,                      -- 지수 백오프 1m→5m→15m→1h
    LastError    TEXT,
    CreatedAt    TEXT    NOT NULL
);
CREATE INDEX IF NOT EXISTS IX_Outbox_Next ON Outbox (NextAttemptAt);

-- =============================================================================
--  4. 로컬 전용 (동기화 대상 아님)
-- =============================================================================

CREATE TABLE IF NOT EXISTS Favorite (
    ItemSeq   INTEGER NOT NULL PRIMARY KEY,
    AddedAt   TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS AppSetting (
    Key       TEXT NOT NULL PRIMARY KEY,
    Value     TEXT
);
-- 예: 'language' = en|ko|es, 'autoSync' = 0|1, 'catalogViewMode' = grid|list
"""
