package it.ncloud.b2b.tap

import android.content.Context

/** TapToPay 지원 여부 프로브 엔진. */
interface TapToPayEngine {
    /** 권한/지원 여부를 판정해 프로브 결과 반환. */
    suspend fun probe(context: Context): TapToPayProbe
}
