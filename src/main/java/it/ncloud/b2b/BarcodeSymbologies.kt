package it.ncloud.b2b

/**
 * 스캐너가 인식하는 심볼로지 — 1D(EAN/UPC, Code 39/93/128, ITF-14/ITF)
 * + 2D(QR, Data Matrix, PDF417).
 */
object BarcodeSymbologies {
    /**
     * Format name strings, with 1D formats listed first, then 2D.
     */
    val supported: List<String> = listOf(
        "EAN_13", "EAN_8", "UPC_E",
        "CODE_39", "CODE_93", "CODE_128",
        "ITF_14", "ITF",
        "QR_CODE", "DATA_MATRIX", "PDF_417",
    )
}
