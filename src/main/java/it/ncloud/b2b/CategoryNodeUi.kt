package it.ncloud.b2b

/** One node in the category hierarchy (parent chain or child folder). */
internal data class CategoryNodeUi(val categoryID: String, val name: String)
