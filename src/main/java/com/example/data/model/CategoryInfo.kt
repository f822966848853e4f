package com.example.data.model

/** A WordPress category; link is its page on the site. */
data class CategoryInfo(
    val id: Int,
    val name: String,
    val slug: String,
    val description: String = "",
    val postCount: Int = 0,
    val parent: Int = 0,
    val link: String = ""
)
