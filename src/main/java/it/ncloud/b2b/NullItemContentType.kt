package it.ncloud.b2b

/** Default content type for every item of a lazy list: none. */
internal object NullItemContentType : (Any) -> Any? {
  /**
   * Every item shares the same null content type.
   */
  override fun invoke(item: Any): Any? = null
}
