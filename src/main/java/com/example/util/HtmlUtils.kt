/*
 * Turns WordPress post HTML into what native screens need: plain text, a reading-time estimate, a
 * formatted date, a list of PDF links and a themed page for a WebView, plus a check for whether a
 * post looks like a quiz. The text helpers build on each other: stripTagsToPlainText calls
 * decodeHtml, and estimateReadMinutes and the PDF label logic call stripTagsToPlainText. The
 * object keeps no mutable state; its marker lists and regexes are fixed and shared by every call.
 */
package com.example.util

import androidx.core.text.HtmlCompat
import com.example.data.model.Article
import com.example.data.model.PdfAttachment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Utility to parse/sanitize WordPress HTML content for native Android presentation. */
object HtmlUtils {

    /**
     * Markers of Mock Test / AYS / other quiz plugins, forms, iframes and scripts
     * found in the post HTML.
     */
    private val quizHtmlMarkers = listOf(
        "ays-quiz", "ays_quiz", "quiz-maker", "qsm-quiz", "qmn_quiz", "wp-quiz",
        "wpproquiz", "watu", "hdq_", "forminator", "quiz-container", "data-quiz",
        "docs.google.com/forms", "<form", "<iframe", "<script"
    )

    /**
     * Checked only against the title, link and category names, not the body, so broad words such
     * as quiz can match here without matching the HTML.
     */
    private val quizTextMarkers = listOf(
        "online-mock-test", "mock-test", "mock test", "online test", "quiz",
        "মক টেস্ট", "কুইজ", "অনলাইন টেস্ট"
    )

    /** Returns true when the article's HTML or its title, link or categories look like an interactive quiz. */
    fun hasInteractiveQuiz(article: Article): Boolean {
        // Both the markers and the text are lowercased, so the match ignores case; the HTML check
        // runs first and returns early.
        val html = article.contentHtml.lowercase()
        if (quizHtmlMarkers.any { html.contains(it) }) return true
        val meta = "${article.title} ${article.link} ${article.categoryNames.joinToString(" ")}"
            .lowercase()
        return quizTextMarkers.any { meta.contains(it) }
    }

    /**
     * Captures the href ending in .pdf, optionally followed by a query string, as group 1 and the
     * inner link markup as group 2. DOT_MATCHES_ALL lets the label span line breaks, and the lazy
     * (.*?) stops at the first closing anchor.
     */
    private val pdfHrefRegex = Regex(
        pattern = """<a[^>]+href=["']([^"']+\.pdf(?:\?[^"']*)?)["'][^>]*>(.*?)</a>""",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    /**
     * Matches any Google Drive anchor over http or https, whatever the path; the PDF filtering
     * happens later in extractPdfAttachments.
     */
    private val driveLinkRegex = Regex(
        pattern = """<a[^>]+href=["'](https?://drive\.google\.com/[^"']+)["'][^>]*>(.*?)</a>""",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    /**
     * Null or blank input gives an empty string, so callers never handle null.
     */
    fun decodeHtml(html: String?): String {
        if (html.isNullOrBlank()) return ""
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace("\uFFFC", "") // Remove object replacement characters if any
            .trim()
    }

    /**
     * Collapses every run of whitespace, including the newlines that fromHtml produces for block
     * tags, into single spaces.
     */
    fun stripTagsToPlainText(html: String?): String {
        if (html.isNullOrBlank()) return ""
        return decodeHtml(html)
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    fun estimateReadMinutes(html: String?): Int {
        val words = stripTagsToPlainText(html).split(Regex("""\s+""")).count { it.isNotBlank() }
        // Whole blocks of 180 words count as minutes, and a remainder over 60 words adds one more.
        // For example, 400 words gives 2 (remainder 40) and 421 words gives 3. Empty input splits
        // to a single blank token and counts 0 words, so the floor of 1 applies.
        val minutes = (words / 180) + if (words % 180 > 60) 1 else 0
        return minutes.coerceAtLeast(1)
    }

    /**
     * Extracts direct PDF URLs from WordPress `<a href="...pdf">` blocks, plus Google Drive
     * links whose URL or label mentions a PDF or download.
     */
    fun extractPdfAttachments(html: String?): List<PdfAttachment> {
        if (html.isNullOrBlank()) return emptyList()
        // Keyed by URL, so a link that appears twice is kept once, in the order it was first
        // found. A Drive URL that also ends in .pdf matches both regexes, and the Drive pass then
        // replaces its value with the false flag.
        val results = LinkedHashMap<String, PdfAttachment>()

        pdfHrefRegex.findAll(html).forEach { match ->
            val url = match.groupValues[1].trim()
            // Falls back to the file name from the URL, for example notes.pdf from a URL ending in
            // /notes.pdf?v=2, and then to a fixed label.
            val label = stripTagsToPlainText(match.groupValues[2])
                .ifBlank { url.substringAfterLast('/').substringBefore('?') }
                .ifBlank { "Study Material PDF" }
            // Relative or non-http hrefs are dropped.
            if (url.startsWith("http", ignoreCase = true)) {
                results[url] = PdfAttachment(label, url, true)
            }
        }

        driveLinkRegex.findAll(html).forEach { match ->
            val url = match.groupValues[1].trim()
            val text = stripTagsToPlainText(match.groupValues[2])
            val label = text.ifBlank { "Study Note / PDF" }
            // Drive links are kept only when the URL or the link's own text hints at a PDF or download.
            if (url.contains("pdf", ignoreCase = true) || text.contains("pdf", ignoreCase = true) ||
                text.contains("download", ignoreCase = true) || text.contains("ডাউনলোড")
            ) {
                // Drive entries get false as the third argument, while direct PDF links get true.
                results[url] = PdfAttachment(label, url, false)
            }
        }

        return results.values.toList()
    }

    fun formatWpDate(isoDate: String?): String {
        if (isoDate.isNullOrBlank()) return ""
        return try {
            val sdfIn = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            sdfIn.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
            // Only the first 19 characters are parsed, which drops any fractional seconds or
            // offset. The value is read as Asia/Kolkata time and formatted in the default time
            // zone. A null result or a parse failure falls back to the first 10 characters, the
            // date part.
            val date: Date? = sdfIn.parse(isoDate.take(19))
            if (date != null) {
                SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(date)
            } else {
                isoDate.take(10)
            }
        } catch (_: Exception) {
            isoDate.take(10)
        }
    }

    /** Wraps article HTML in a styled page for WebView rendering. */
    fun buildStyledArticleHtml(
        contentHtml: String,
        isDark: Boolean,
        fontScale: Float
    ): String {
        val bgColor = if (isDark) "#0B1120" else "#FFFFFF"
        val tableHeaderBg = if (isDark) "#1E293B" else "#EFF6FF"
        val textColor = if (isDark) "#E2E8F0" else "#1E293B"
        val headingColor = if (isDark) "#93C5FD" else "#1E3A8A"
        val linkColor = if (isDark) "#60A5FA" else "#1D4ED8"
        val borderColor = if (isDark) "#334155" else "#CBD5E1"
        val quoteBg = if (isDark) "#111827" else "#F8FAFC"
        // Truncates rather than rounds, so LARGE (1.18) gives 18px and SMALL (0.9) gives 14px.
        val baseFontPx = (16f * fontScale).toInt()

        // The content is inserted as given, inside a body whose CSS caps image and iframe widths
        // and makes wide tables scroll sideways.
        return """
            <!DOCTYPE html>
            <html lang="bn">
            <head>
              <meta charset="utf-8" />
              <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=3.0" />
              <style>
                * { box-sizing: border-box; }
                body {
                  margin: 0;
                  padding: 4px 2px 24px 2px;
                  background-color: $bgColor;
                  color: $textColor;
                  font-family: -apple-system, BlinkMacSystemFont, "Noto Sans Bengali", "Segoe UI", Roboto, sans-serif;
                  font-size: ${baseFontPx}px;
                  line-height: 1.72;
                  word-wrap: break-word;
                }
                h1, h2, h3, h4 {
                  color: $headingColor;
                  line-height: 1.38;
                  margin-top: 20px;
                  margin-bottom: 10px;
                  font-weight: 700;
                }
                h2 { font-size: 1.3em; border-left: 4px solid $linkColor; padding-left: 10px; }
                h3 { font-size: 1.15em; }
                p { margin: 0 0 14px 0; }
                a { color: $linkColor; text-decoration: underline; font-weight: 600; }
                img, figure {
                  max-width: 100% !important;
                  height: auto !important;
                  border-radius: 12px;
                  margin: 12px 0;
                  display: block;
                }
                ul, ol { padding-left: 20px; margin: 10px 0 16px 0; }
                li { margin-bottom: 8px; }
                blockquote {
                  margin: 14px 0;
                  padding: 12px 16px;
                  background: $quoteBg;
                  border-left: 4px solid $linkColor;
                  border-radius: 8px;
                }
                table {
                  width: 100%;
                  border-collapse: collapse;
                  margin: 16px 0;
                  display: block;
                  overflow-x: auto;
                }
                th, td {
                  border: 1px solid $borderColor;
                  padding: 10px 12px;
                  text-align: left;
                }
                th { background: $tableHeaderBg; color: $headingColor; font-weight: 700; }
                iframe, video { max-width: 100%; border-radius: 12px; }
                .wp-block-button__link {
                  display: inline-block;
                  background: $linkColor;
                  color: #FFFFFF !important;
                  padding: 10px 18px;
                  border-radius: 10px;
                  text-decoration: none;
                  margin: 6px 0;
                }
              </style>
            </head>
            <body>
              $contentHtml
            </body>
            </html>
        """.trimIndent()
    }
}
