/*
 * Enumerates the content hub sections, giving each constant a fixed search query and a fallback
 * URL that are read through its two properties.
 */
package com.example.data.model

enum class HubSectionKey(
    val defaultQuery: String,
    val fallbackUrl: String
) {
    LATEST_NEWS("education news", "https://eduportal.example/"),
    MADHYAMIK("madhyamik", "https://eduportal.example/category/madhyamik/"),
    HIGHER_SECONDARY("higher secondary", "https://eduportal.example/category/hs/"),
    /**
     * From SEMESTER onward, every constant except SCHOLARSHIP shares the site root as its
     * fallbackUrl, so only defaultQuery tells them apart.
     */
    SEMESTER("semester", "https://eduportal.example/"),
    SCHOLARSHIP("scholarship", "https://eduportal.example/category/scholarship/"),
    SYLLABUS("syllabus", "https://eduportal.example/"),
    JOBS("job career", "https://eduportal.example/"),
    COMPETITIVE("competitive", "https://eduportal.example/"),
    MOCK_TEST("mock test", "https://eduportal.example/"),
    QUESTION_PAPERS("question paper", "https://eduportal.example/"),
    NOTES_PDF("notes pdf", "https://eduportal.example/"),
    CLASS_9_PHYSICAL_SCIENCE("Class 9 Physical Science", "https://eduportal.example/"),
    CLASS_8_SCIENCE("Class 8", "https://eduportal.example/"),
    CLASS_7_SCIENCE("Class 7", "https://eduportal.example/")
}
