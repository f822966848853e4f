package com.example.data.remote

/** A WordPress `{ "rendered": … }` field. */
data class WpRenderedText(val rendered: String = "")

/** An embedded post author. */
data class WpAuthorDto(val name: String = "")

/** An embedded term: a category or a tag, told apart by taxonomy. */
data class WpTermDto(val id: Int = 0, val name: String = "", val taxonomy: String = "")
