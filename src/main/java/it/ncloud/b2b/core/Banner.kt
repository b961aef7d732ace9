package it.ncloud.b2b.core

import java.net.URI
import java.net.URISyntaxException

/**
 * 프로모션 배너 한 건.
 *
 * 이미지 경로(`ImagePath`/`MobileImagePath`)는 상대경로일 수 있으므로 [imageUrl] 로 절대 URL을 만든다.
 */
data class Banner(
    val seq: Int,
    val title: String,
    val imagePath: String,
    val mobileImagePath: String,
    val linkType: String,
    val linkValue: String,
    val startsOn: String,
    val endsOn: String,
    val orderSeq: Int,
) {
    /** 안정 식별자([seq]). */
    val id: Int get() = seq

    /**
     * 현재 표시 창인지. 경계는 양끝 포함 —
     * `StartsOn <= today` 이고 `today <= EndsOn`(빈 값은 무제한).
     * 문자열 사전순 비교로 판정한다.
     */
    fun isRunning(today: String): Boolean =
        (startsOn.isEmpty() || startsOn <= today) &&
            (endsOn.isEmpty() || endsOn >= today)

    /**
     * 상대경로를 [base] 기준 절대 URL로 풀어준다. 풀 수 없으면 null.
     * 한쪽의 경로가 비거나 풀리지 않으면 다른 경로로 대체한다([preferMobile]이면 모바일 경로 우선).
     */
    fun imageUrl(base: String?, preferMobile: Boolean): String? =
        resolve(base, preferMobile)?.toString()

    /** [imageUrl]과 같되 URI로 받고 돌려준다. */
    fun imageUri(base: URI?, preferMobile: Boolean): URI? = resolve(base?.toString(), preferMobile)

    private fun resolve(base: String?, preferMobile: Boolean): URI? {
        val order = if (preferMobile) {
            listOf(mobileImagePath, imagePath)
        } else {
            listOf(imagePath, mobileImagePath)
        }
        for (raw in order) {
            if (raw.isEmpty()) continue
            // An absolute URL ignores base. If it fails to parse, the next path is tried rather
            // than joining it to base.
            if (raw.startsWith("http://") || raw.startsWith("https://")) {
                // 절대 URL이면 그대로 쓴다.
                absoluteUri(raw)?.let { return it }
                continue
            }
            // A missing or blank base skips only relative paths. An absolute path later in the
            // order can still resolve.
            val b = base ?: continue
            if (b.isBlank()) continue
            val path = if (raw.startsWith("/")) raw else "/$raw"
            absoluteUri("$b$path")?.let { return it }
        }
        return null
    }

    private companion object {
        /** 스킴과 authority가 있는 절대 URI만 받아준다. */
        fun absoluteUri(text: String): URI? =
            try {
                // A scheme alone is not enough, so forms like "mailto:x" are rejected.
                URI(text).takeIf { it.isAbsolute && it.rawAuthority != null }
            } catch (e: URISyntaxException) {
                null
            }
    }
}
