package it.ncloud.b2b.tap

/**
 * TapToPay 프로브 결과.
 */
sealed class TapToPayProbe {
    /** TapToPay 구현이 빌드되지 않은 상태. */
    data object NotBuilt : TapToPayProbe()

    /** 실기기 TapToPay 가능. */
    data object Ready : TapToPayProbe()

    /** 위치 권한 미승인. */
    data object NeedsLocation : TapToPayProbe()

    /** 지원하지 않음 — 사유 포함. */
    data class Unsupported(val reason: String) : TapToPayProbe()
}
