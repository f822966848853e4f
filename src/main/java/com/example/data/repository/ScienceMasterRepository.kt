/*
 * Acts as the app's single data layer, joining a WordPress REST client, an OkHttp client and a
 * Room DAO, each created lazily from the application context. Remote calls run on Dispatchers.IO
 * inside runCatching, so HTTP errors and exceptions come back as Result failures instead of being
 * thrown. Categories are held in a volatile in-memory cache, while bookmarks and notifications
 * live in Room and reach the UI as Flows. When the network fails, article lookups fall back to the
 * full copy stored with a bookmark. The private mappers at the end convert post DTOs to Article
 * and convert Article to and from BookmarkEntity, so the same model serves both online and offline
 * reads.
 */
package com.example.data.repository

import android.content.Context
import com.example.data.local.AppDao
import com.example.data.local.BookmarkEntity
import com.example.data.local.NotificationEntity
import com.example.data.local.ScienceMasterDatabase
import com.example.data.model.Article
import com.example.data.model.CategoryInfo
import com.example.data.model.HubSectionKey
import com.example.data.model.PdfAttachment
import com.example.data.model.WebPageInfo
import com.example.data.remote.NetworkModule
import com.example.data.remote.WordPressApiService
import com.example.data.remote.WpPostDto
import com.example.util.HtmlUtils
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Central data layer:
 *  - Fetches posts/categories from the WordPress REST API via Retrofit.
 *  - Persists bookmarks and notification history into Room (offline-first).
 *  - Converts DTOs into lightweight [Article] models for the UI.
 */
class ScienceMasterRepository(context: Context) {

    /**
     * Keeping the application context rather than the passed one stops the repository from holding
     * on to a shorter-lived context such as an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Lazy, so building the repository does no network setup until the first API call; internal,
     * so code in the same module can use it.
     */
    internal val api: WordPressApiService by lazy {
        NetworkModule.provideWordPressApi(appContext)
    }

    /**
     * Used only for the raw PDF stream in downloadPdfToCache; posts and categories go through the
     * Retrofit api above.
     */
    private val okHttp by lazy { NetworkModule.provideOkHttpClient(appContext) }

    /**
     * The database comes from getInstance and is opened on first DAO access, not when the
     * repository is constructed.
     */
    private val dao by lazy { ScienceMasterDatabase.getInstance(appContext).appDao() }

    // ---- In-memory caches ----------------------------------------------------
    @Volatile
    internal var cachedCategories: List<CategoryInfo> = emptyList()

    /**
     * Volatile makes a list written on an IO thread visible to other threads at once; an empty
     * list means nothing is loaded yet.
     */
    @Volatile
    internal var cachedPages: List<WebPageInfo> = emptyList()

    // Reactive streams backed directly by Room ----------------------------------
    val bookmarksFlow: Flow<List<Article>> by lazy {
        // Each emission maps every stored row through BookmarkEntity.toArticle, so these articles
        // have isBookmarked true and empty categoryIds.
        dao.getAllBookmarks().map { list -> list.map { it.toArticle() } }
    }

    val bookmarkedIdsFlow: Flow<Set<Int>> by lazy {
        // A set lets callers test whether an id is bookmarked without scanning a list.
        dao.getBookmarkedIds().map { it.toSet() }
    }

    val notificationsFlow: Flow<List<NotificationEntity>> by lazy {
        dao.getAllNotifications()
    }

    val unreadNotificationCountFlow: Flow<Int> by lazy {
        dao.getUnreadNotificationCount()
    }

    // ---- Bookmarks -----------------------------------------------------------
    suspend fun toggleBookmark(article: Article): Boolean {
        // The result reports the new state: true when the article was just saved, false when an
        // existing bookmark was removed.
        val existing = dao.getBookmarkById(article.id)
        return if (existing == null) {
            dao.insertBookmark(article.toEntity())
            true
        } else {
            dao.deleteBookmarkById(article.id)
            false
        }
    }

    /**
     * Deleting an id that has no bookmark row is passed straight to the DAO; nothing is checked
     * here.
     */
    suspend fun removeBookmark(articleId: Int) = dao.deleteBookmarkById(articleId)

    // ---- Notifications -------------------------------------------------------
    suspend fun saveNotification(
        notificationId: String,
        title: String,
        message: String,
        articleId: Int?,
        articleUrl: String?,
        imageUrl: String?
    ) {
        // Only the payload is set here; any other NotificationEntity fields take their constructor
        // defaults.
        dao.insertNotification(
            NotificationEntity(
                notificationId = notificationId,
                title = title,
                message = message,
                articleId = articleId,
                articleUrl = articleUrl,
                imageUrl = imageUrl
            )
        )
    }

    /**
     * Takes the local Long row id, not the notificationId string from the push payload.
     */
    suspend fun markNotificationRead(localId: Long) = dao.markNotificationRead(localId)

    suspend fun markAllNotificationsRead() = dao.markAllNotificationsRead()

    suspend fun clearNotifications() = dao.clearNotifications()

    // ---- Remote API ----------------------------------------------------------
    suspend fun fetchCategories(forceRefresh: Boolean = false): Result<List<CategoryInfo>> =
        withContext(Dispatchers.IO) {
            // Errors raised by error() below become Result.failure through this runCatching, so
            // callers never see an exception.
            runCatching {
                // The cache is used unless it is empty or a refresh is forced; an empty server
                // answer leaves it empty, so the next call asks the server again.
                if (cachedCategories.isNotEmpty() && !forceRefresh) return@runCatching cachedCategories
                // Fetches a single page of up to 100 categories; nothing beyond that first page is
                // requested.
                val response = api.getCategories(perPage = 100)
                if (!response.isSuccessful) error("Categories HTTP ${response.code()}")
                // A null body counts as no categories. Names and descriptions are HTML-decoded,
                // and the list is then sorted by lowercase name.
                val list = response.body().orEmpty().map {
                    CategoryInfo(
                        id = it.id,
                        name = HtmlUtils.decodeHtml(it.name),
                        slug = it.slug,
                        description = HtmlUtils.decodeHtml(it.description),
                        postCount = it.count,
                        parent = it.parent,
                        link = it.link
                    )
                }.sortedBy { it.name.lowercase() }
                // The cache is replaced only after a successful fetch and mapping, so a failure
                // keeps the previous list.
                cachedCategories = list
                list
            }
        }

    /**
     * Passes this repository and the refresh flag to the package-level fetchPages and returns its
     * Result unchanged, on the IO dispatcher.
     */
    suspend fun fetchPages(forceRefresh: Boolean = false): Result<List<WebPageInfo>> =
        withContext(Dispatchers.IO) {
            // The site's pages come from the /pages endpoint, cached like the categories.
            com.example.data.repository.fetchPages(this@ScienceMasterRepository, forceRefresh)
        }

    /**
     * Maps a hub section to an actual WordPress category via naming hints.
     * Returns null if no close match exists.
     */
    fun resolveCategoryForSection(
        section: HubSectionKey,
        categories: List<CategoryInfo>
    ): CategoryInfo? {
        // With no categories there is nothing to match, so every section resolves to null.
        if (categories.isEmpty()) return null

        // Special hierarchical matches for Class 7, 8, and 9 (Science/Physical Science)
        if (section == HubSectionKey.CLASS_9_PHYSICAL_SCIENCE) {
            // Tries a category that names both the class and the subject, then one that names the
            // class alone.
            return matchPair(
                categories,
                listOf("class-9", "class 9", "class9", "নবম"),
                listOf("physical", "bhouto", "ভৌত")
            )
        }
        if (section == HubSectionKey.CLASS_8_SCIENCE) {
            return matchPair(
                categories,
                listOf("class-8", "class 8", "class8", "অষ্টম"),
                listOf("science", "poribesh", "paribesh", "bigyan", "পরিবেশ", "বিজ্ঞান")
            )
        }
        if (section == HubSectionKey.CLASS_7_SCIENCE) {
            return matchPair(
                categories,
                listOf("class-7", "class 7", "class7", "সপ্তম"),
                listOf("science", "poribesh", "paribesh", "bigyan", "পরিবেশ", "বিজ্ঞান")
            )
        }

        // The three class sections have already returned above; their empty branch exists only
        // because the when must cover every key.
        val hints: List<String> = when (section) {
            HubSectionKey.CLASS_9_PHYSICAL_SCIENCE,
            HubSectionKey.CLASS_8_SCIENCE,
            HubSectionKey.CLASS_7_SCIENCE -> emptyList()
            HubSectionKey.MADHYAMIK -> listOf("madhyamik", "class-10", "wbbse", "মাধ্যমিক", "দশম")
            HubSectionKey.HIGHER_SECONDARY -> listOf(
                "hs", "higher-secondary", "wbchse", "class-12", "class-11",
                "উচ্চমাধ্যমিক", "একাদশ", "দ্বাদশ"
            )
            HubSectionKey.SEMESTER -> listOf("semester", "sem", "সেমিস্টার")
            HubSectionKey.NOTES_PDF -> listOf("note", "pdf", "study", "নোট", "বিজ্ঞান")
            HubSectionKey.SCHOLARSHIP -> listOf(
                "scholarship", "svmcm", "nabanna", "aikyashree", "nmmse",
                "স্কলারশিপ", "বৃত্তি"
            )
            HubSectionKey.JOBS -> listOf(
                "job", "career", "recruitment", "চাকরি",
                "\u0995\u09c7\u09b0\u09bf\u09af\u09bc\u09be\u09b0", "\u09a8\u09bf\u09af\u09bc\u09cb\u0997"
            )
            HubSectionKey.COMPETITIVE -> listOf(
                "competitive", "gk", "olympiad", "vso", "nmmse",
                "সাধারণ জ্ঞান", "প্রতিযোগিতা"
            )
            HubSectionKey.LATEST_NEWS -> listOf("news", "notice", "update", "সংবাদ", "আপডেট", "নোটিশ")
            HubSectionKey.QUESTION_PAPERS -> listOf("question", "paper", "suggestion", "প্রশ্ন", "সাজেশন")
            HubSectionKey.MOCK_TEST -> listOf("mock", "quiz", "test", "মক টেস্ট", "কুইজ")
            HubSectionKey.SYLLABUS -> listOf("syllabus", "curriculum", "সিলেবাস")
        }

        // Hints are plain substrings of "slug name" in lowercase, and the first category in list
        // order wins, which is alphabetical if the list came from fetchCategories. For example,
        // slug "class-10-physics" with name "Class 10 Physics" gives "class-10-physics class 10
        // physics", which contains "class-10" and so matches MADHYAMIK. Short hints such as "hs"
        // or "sem" match anywhere inside longer words.
        return categories.firstOrNull { cat ->
            val slugLower = "${cat.slug} ${cat.name}".lowercase()
            hints.any { slugLower.contains(it) }
        }
    }

    /**
     * Matches the same way as resolveCategoryForSection, in two passes over the list.
     */
    private fun matchPair(
        categories: List<CategoryInfo>,
        classKeywords: List<String>,
        subjectKeywords: List<String>
    ): CategoryInfo? {
        // Find a category matching BOTH a class keyword AND a subject keyword
        val exactMatch = categories.firstOrNull { cat ->
            val slugLower = "${cat.slug} ${cat.name}".lowercase()
            // A category counts as an exact match only when at least one class keyword and at
            // least one subject keyword both occur in it.
            classKeywords.any { slugLower.contains(it) } &&
            subjectKeywords.any { slugLower.contains(it) }
        }
        // The first category with both kinds of keyword wins, even if an earlier one matched only
        // the class.
        if (exactMatch != null) return exactMatch

        // Fallback: Match just the class keyword so we at least get the correct class's category
        return categories.firstOrNull { cat ->
            val slugLower = "${cat.slug} ${cat.name}".lowercase()
            // Returns null only when no category contains any of the class keywords.
            classKeywords.any { slugLower.contains(it) }
        }
    }

    suspend fun fetchPosts(
        page: Int = 1,
        perPage: Int = 15,
        categoryIds: List<Int>? = null,
        searchQuery: String? = null
    ): Result<PagedArticlesResult> = withContext(Dispatchers.IO) {
        // Failures from the call or from error() below become Result.failure.
        runCatching {
            // Category ids are joined as "3,7"; an empty or null list sends no category filter at
            // all.
            val response = api.getPosts(
                page = page,
                perPage = perPage,
                categories = categoryIds?.takeIf { it.isNotEmpty() }?.joinToString(","),
                search = searchQuery
            )
            // A 404 is turned into an empty, final page rather than a failure.
            if (response.code() == 404) {
                return@runCatching PagedArticlesResult(emptyList(), totalPages = 0, hasMore = false)
            }
            if (!response.isSuccessful) error("Posts HTTP ${response.code()}")
            val body = response.body().orEmpty()
            // A missing or non-numeric X-WP-TotalPages header gives 0, so hasMore is false. On
            // page 2 with 5 total pages hasMore is true; on page 5 it is false.
            val totalPages = response.headers()["X-WP-TotalPages"]?.toIntOrNull() ?: 0
            PagedArticlesResult(
                articles = body.map { it.toArticle() },
                totalPages = totalPages,
                hasMore = page < totalPages
            )
        }
    }

    suspend fun fetchArticleById(postId: Int): Result<Article> =
        withContext(Dispatchers.IO) {
            // Any network or HTTP failure, or an empty body, ends up as a failed result here.
            val remoteResult = runCatching {
                val response = api.getPostById(postId)
                if (!response.isSuccessful) error("HTTP ${response.code()}")
                response.body()?.toArticle() ?: error("Empty article body")
            }
            // The local bookmark is read only when the remote call fails.
            if (remoteResult.isSuccess) return@withContext remoteResult
            // Offline fallback: serve bookmarked copy (full content already cached).
            val offlineBookmark = dao.getBookmarkById(postId)?.toArticle()
            // With no stored bookmark, the caller gets the original remote failure, not a lookup
            // error.
            if (offlineBookmark != null) Result.success(offlineBookmark) else remoteResult
        }

    suspend fun fetchArticleByUrlOrSlug(url: String): Result<Article> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Clean slug
                val cleanUrl = url.trimEnd('/')
                // If nothing follows the last slash, the whole URL is used as the search text.
                val slug = cleanUrl.substringAfterLast('/').takeIf { it.isNotBlank() } ?: url
                // The slug endpoint finds any post; the searches below are the fallback.
                fetchArticleBySlug(url, this@ScienceMasterRepository).onSuccess { return@runCatching it }
                // Then a search for the slug's words, whose hit counts only if it has this slug
                val bySlug = api.getPosts(page = 1, perPage = 1, search = slug)
                val postBySlug = bySlug.body()?.firstOrNull { it.slug == slug }
                if (postBySlug != null) return@runCatching postBySlug.toArticle()
                
                // If no search result, try to find any post with matching link
                val all = api.getPosts(page = 1, perPage = 8)
                val postByUrl = all.body()?.firstOrNull { it.link.trimEnd('/') == cleanUrl }
                if (postByUrl != null) return@runCatching postByUrl.toArticle()
                
                // Throwing here hands control to recoverCatching below, like any earlier failure.
                error("Article not found for $url")
            }.recoverCatching { error ->
                // Offline fallback, as by id: the bookmarked copy whose link has this slug.
                val slug = url.trimEnd('/').substringAfterLast('/')
                // first() takes one snapshot of the bookmarks Flow. If no bookmark link ends in
                // the same slug, the original error is rethrown and the result stays a failure.
                dao.getAllBookmarks().first().firstOrNull { it.link.trimEnd('/').substringAfterLast('/') == slug }?.toArticle() ?: throw error
            }
        }

    /**
     * Downloads a PDF remotely into app cache and reports progress 0f..1f.
     * Cached by URL so re-opening is instant and available offline.
     */
    suspend fun downloadPdfToCache(
        pdfUrl: String,
        onProgress: (Float) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // mkdirs does nothing when the directory already exists, so this is repeated on every
            // call.
            val dir = File(appContext.cacheDir, "pdfs").apply { mkdirs() }
            // The name comes from the URL's hash as unsigned hex, so a hash of -1 becomes
            // "ffffffff.pdf". The same URL always maps to the same file.
            val fileName = pdfUrl.hashCode().toUInt().toString(16) + ".pdf"
            val target = File(dir, fileName)
            // A cached file of 1024 bytes or less is treated as unusable and downloaded again.
            if (target.exists() && target.length() > 1024) {
                onProgress(1f)
                return@runCatching target
            }

            val request = Request.Builder().url(pdfUrl).build()
            // use closes the response and its body even when error() throws inside the block.
            okHttp.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("PDF download failed (${resp.code})")
                val body = resp.body ?: error("Empty PDF response")
                // contentLength is -1 when the server sends no length; then no progress is
                // reported until the final 1f.
                val total = body.contentLength()
                // Download into a temporary file, then move it into place
                val temp = File(dir, "$fileName.tmp")
                // Both streams are closed before the rename below, so every written byte is
                // flushed to the temp file first.
                body.byteStream().use { input ->
                    FileOutputStream(temp).use { sink ->
                        val buffer = ByteArray(8 * 1024)
                        var read = 0L
                        var n: Int
                        while (input.read(buffer).also { n = it } != -1) {
                            sink.write(buffer, 0, n)
                            read += n
                            // With 40960 of 163840 bytes read, progress is 0.25; coerceIn keeps it
                            // within 0..1 if the server sends more bytes than announced.
                            if (total > 0) onProgress((read.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
                // The download only gets the target name after the temp file is complete, so a
                // half-finished download is never picked up by the cache check above.
                temp.renameTo(target)
                onProgress(1f)
            }
            // The File is returned after the use block has closed the response.
            target
        }
    }

    /** Clears cached PDFs, the HTTP cache and the image cache. */
    fun clearAppCache() {
        // Any exception is swallowed, so the caller never sees a failure; a throw stops the
        // deletions that follow it.
        runCatching {
            File(appContext.cacheDir, "pdfs").deleteRecursively()
            File(appContext.cacheDir, "http_cache").deleteRecursively()
            File(appContext.cacheDir, "image_cache").deleteRecursively()
        }
    }

    // ---- Mapping helpers -----------------------------------------------------
    @JvmName("articleOf")
    internal fun toArticle(dto: WpPostDto): Article = dto.toArticle()

    /**
     * Gives code outside this class a way to call the private BookmarkEntity mapper.
     */
    internal fun toArticle(entity: BookmarkEntity): Article = entity.toArticle()

    internal fun WpPostDto.toArticle(): Article {
        // Only the first embedded featured media item is looked at.
        val media = embedded?.featuredMedia?.firstOrNull()
        // Prefers the medium_large size, then large, then the original sourceUrl; it stays null
        // when there is no media at all.
        val image = media?.mediaDetails?.sizes?.let {
            it["medium_large"]?.sourceUrl ?: it["large"]?.sourceUrl
        } ?: media?.sourceUrl

        // Term groups are flattened and only the category taxonomy is kept, so tags never appear
        // in categoryNames.
        val termNames = embedded?.terms
            ?.flatten()
            ?.filter { it.taxonomy == "category" }
            ?.map { HtmlUtils.decodeHtml(it.name) }
            .orEmpty()

        val contentHtml = content.rendered
        // Posts from the API are always mapped with isBookmarked false; only the BookmarkEntity
        // mapper sets it to true.
        return Article(
            id = id,
            title = HtmlUtils.decodeHtml(title.rendered),
            excerpt = HtmlUtils.stripTagsToPlainText(excerpt.rendered),
            contentHtml = contentHtml,
            featuredImageUrl = image,
            link = link,
            dateIso = date,
            formattedDate = HtmlUtils.formatWpDate(date),
            categoryIds = categories,
            categoryNames = termNames,
            authorName = embedded?.author?.firstOrNull()?.name ?: "Science Master",
            readMinutes = HtmlUtils.estimateReadMinutes(contentHtml),
            pdfAttachments = HtmlUtils.extractPdfAttachments(contentHtml),
            isBookmarked = false
        )
    }

    /**
     * Category names are stored as one string joined with "|", and attachments as JSON;
     * categoryIds and isBookmarked are not stored.
     */
    private fun Article.toEntity(): BookmarkEntity = BookmarkEntity(
        id = id,
        title = title,
        excerpt = excerpt,
        contentHtml = contentHtml,
        featuredImageUrl = featuredImageUrl,
        link = link,
        dateIso = dateIso,
        formattedDate = formattedDate,
        categoryNames = categoryNames.joinToString("|"),
        authorName = authorName,
        readMinutes = readMinutes,
        pdfAttachmentsJson = Json.encodeToString(pdfAttachments)
    )

    /**
     * Reverses toEntity. Blank pieces are dropped, so an empty stored string gives an empty name
     * list.
     */
    private fun BookmarkEntity.toArticle(): Article = Article(
        id = id,
        title = title,
        excerpt = excerpt,
        contentHtml = contentHtml,
        featuredImageUrl = featuredImageUrl,
        link = link,
        dateIso = dateIso,
        formattedDate = formattedDate,
        categoryIds = emptyList(),
        categoryNames = categoryNames.split("|").filter { it.isNotBlank() },
        authorName = authorName,
        readMinutes = readMinutes,
        pdfAttachments = runCatching {
            // Stored JSON that cannot be decoded gives an empty attachment list instead of failing
            // the whole bookmark.
            Json.decodeFromString<List<PdfAttachment>>(pdfAttachmentsJson)
        }.getOrDefault(emptyList()),
        isBookmarked = true
    )
}
