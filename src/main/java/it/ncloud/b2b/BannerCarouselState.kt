package it.ncloud.b2b

/**
 * 배너 캐러셀이 그리는 한 벌의 스냅샷. 슬라이드 목록과 모바일 이미지 선호 여부를 담아
 * 페이저(carousel)가 한 번에 소비한다.
 */
internal data class BannerCarouselState(
    val slides: List<BannerSlideUi>,
    val preferMobile: Boolean,
) {
    /** 슬라이드 집합 또는 preferMobile 어느 쪽이 바뀌어도 페이저 재시작. */
    val resetKey: String
        get() = slides.joinToString(",") { it.bannerSeq.toString() } + "|" + preferMobile
}
