/*
 * Censors offensive words in chat text and checks player names, using a word list and a whitelist
 * that are either downloaded over HTTP or passed in as text. Each list is parsed on a background
 * pool into fresh collections, which are swapped in under a write lock, while every check runs
 * under the read lock. Downloaded lists are stored AES-encrypted in the app cache directory, named
 * by a hash of the URL, and reused for one day. init must run first for caching to happen; without
 * it, loads still work but skip the cache. Completion callbacks are posted to the main looper.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.read
import kotlin.concurrent.write

object BadWordFilter {

    /**
     * Holds only entries without a space. A new trie is built and filled before the swap, and the
     * shown code never inserts into the published one.
     */
    private var trie: BadWordTrie = BadWordTrie()
    private var rawWordSet: HashSet<String> = hashSetOf()
    /**
     * Lowercased entries that contain a space. They are matched by substring search on normalized
     * text instead of through the trie.
     */
    private var phrases: ArrayList<String> = arrayListOf()
    /**
     * Lowercased entries that cancel a match in every check. The set is replaced on its own, so
     * loading bad words leaves it as it is.
     */
    private var whitelist: HashSet<String> = hashSetOf()
    /**
     * Writers hold this lock only to swap references. Filtering and checks hold the read lock, so
     * they never see a half-replaced list.
     */
    private val lock = ReentrantReadWriteLock()
    /**
     * A download task hands its parsing to a second task on this same pool.
     */
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    // Cache
    private var cacheDir: File? = null
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val CACHE_TTL_MS = 24 * 60 * 60 * 1000L   // 1 ngày

    // Khóa AES-256 cho encrypt/decrypt cache (giá trị giữ chỗ, 32 byte)
    private val cacheAESKey: ByteArray = ByteArray(32)

    /**
     * Until this runs, cacheFile returns null, so cache lookups miss and saves are skipped.
     */
    fun init(context: Context) {
        cacheDir = context.cacheDir
    }

    // ── Public ────────────────────────────────────────────────────────────────

    fun isLoaded(): Boolean = lock.read { !trie.isEmpty || phrases.isNotEmpty() }

    // ── Cache path & encrypt/decrypt ──────────────────────────────────────────

    private fun sha256(input: String): String {
        // Produces 64 lowercase hex characters, two per digest byte.
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun cacheFilename(sourceURL: String, prefix: String): String {
        // Keeps the first 16 hex characters, so the name looks like splay_bw_ followed by 16 hex
        // characters and .enc.
        val hash = sha256(sourceURL).take(16)
        return "splay_${prefix}_$hash.enc"
    }

    private fun cacheFile(filename: String): File? =
        cacheDir?.let { File(it, filename) }

    private fun encrypt(text: String): ByteArray? {
        return try {
            val plainBytes = text.toByteArray(Charsets.UTF_8)

            // A fresh IV is made for each write and stored in front of the ciphertext, so decrypt
            // can read it back.
            val iv = ByteArray(16)
            SecureRandom().nextBytes(iv)

            val aesKey = SecretKeySpec(cacheAESKey, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, IvParameterSpec(iv))
            val ciphertext = cipher.doFinal(plainBytes)

            // Layout is a 16-byte IV followed by the ciphertext. PKCS5 pads up to whole 16-byte
            // blocks, so a 10-byte text gives 16 + 16 = 32 bytes.
            iv + ciphertext
        } catch (e: Exception) {
            log("Encrypt lỗi: ${e.message}")
            null
        }
    }

    private fun decrypt(data: ByteArray): String? {
        // With 16 bytes or fewer there is no ciphertext block after the IV, so the result counts
        // as a cache miss.
        if (data.size <= 16) return null
        return try {
            val iv = data.copyOfRange(0, 16)
            val ciphertext = data.copyOfRange(16, data.size)

            val aesKey = SecretKeySpec(cacheAESKey, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(iv))
            val plainBytes = cipher.doFinal(ciphertext)

            String(plainBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Bad padding or corrupt bytes end up here, and the null sends the caller back to
            // downloading.
            log("Decrypt lỗi: ${e.message}")
            null
        }
    }

    // ── Cache load / save ─────────────────────────────────────────────────────

    private fun cachedContent(sourceURL: String, prefix: String): String? {
        val filename = cacheFilename(sourceURL, prefix)
        val file = cacheFile(filename) ?: return null

        if (!file.exists()) return null

        // Age comes from the file's modification time, which every saveCache write renews.
        val ageMs = System.currentTimeMillis() - file.lastModified()
        if (ageMs >= CACHE_TTL_MS) {
            log("Cache hết hạn: $filename")
            return null
        }

        // Read errors and decrypt errors both become null, which the loaders treat as a miss.
        return try { decrypt(file.readBytes()) } catch (e: Exception) { null }
    }

    private fun saveCache(content: String, sourceURL: String, prefix: String) {
        val filename = cacheFilename(sourceURL, prefix)
        val file     = cacheFile(filename) ?: return

        // If encryption fails, nothing is written and older cache files stay in place.
        val encrypted = encrypt(content) ?: return

        // Files with the same prefix from other URLs are deleted before the write, so at most one
        // file per list kind is kept.
        cleanupOldCache(prefix, filename)

        try {
            file.writeBytes(encrypted)
            log("Đã lưu cache: $filename")
        } catch (e: Exception) {
            log("Lưu cache thất bại ($filename): ${e.message}")
        }
    }

    private fun cleanupOldCache(prefix: String, keepFilename: String) {
        val dir   = cacheDir ?: return
        val files = dir.listFiles() ?: return
        files.filter { it.name.startsWith("splay_${prefix}_") && it.name != keepFilename }
            .forEach {
                it.delete()
                log("Đã xóa cache cũ: ${it.name}")
            }
    }

    fun clearCache() {
        val dir   = cacheDir ?: return
        val files = dir.listFiles() ?: return
        // Removes both list kinds whatever their URL. The lists already loaded in memory stay in
        // place.
        files.filter { it.name.startsWith("splay_bw_") || it.name.startsWith("splay_wl_") }
            .forEach {
                it.delete()
                log("Đã xóa cache: ${it.name}")
            }
    }

    // ── Load Bad Words ────────────────────────────────────────────────────────

    fun loadFromCDN(url: String, completion: ((Exception?) -> Unit)? = null) {
        // The cache is checked on the caller's thread. A hit skips the network and goes straight
        // to the background parse.
        val cached = cachedContent(url, "bw")
        if (cached != null) {
            log("Dùng bad words từ cache (còn hạn 1 ngày)")
            loadRawText(cached, completion)
            return
        }

        log("Bắt đầu load bad words từ CDN: $url")
        executor.execute {
            try {
                // The whole body is read into memory and decoded as UTF-8. It is cached before
                // parsing, so the next start can reuse it.
                val raw = URL(url).readBytes().toString(Charsets.UTF_8)
                saveCache(raw, url, "bw")
                loadRawText(raw, completion)
            } catch (e: Exception) {
                log("Load bad words lỗi: ${e.message}")
                // On failure the current lists stay loaded, and the exception goes to the
                // completion on the main thread.
                mainHandler.post { completion?.invoke(e) }
            }
        }
    }

    fun loadRawText(rawText: String, completion: ((Exception?) -> Unit)? = null) {
        executor.execute {
            // Only the ends of each line are trimmed, and blank lines are dropped.
            val words = rawText.lines().map { it.trim() }.filter { it.isNotEmpty() }

            val singleWords = arrayListOf<String>()
            val newWordSet = hashSetOf<String>()
            val newPhrases = arrayListOf<String>()

            for (word in words) {
                val lower = word.lowercase().trim()
                if (lower.isEmpty()) continue
                // For example, "Foo Bar" becomes the phrase "foo bar", while "Baz" goes into both
                // the trie and the raw set as "baz".
                if (lower.contains(' ')) {
                    newPhrases.add(lower)
                } else {
                    singleWords.add(lower)
                    newWordSet.add(lower)
                }
            }

            val newTrie = BadWordTrie()
            for (word in singleWords) {
                newTrie.insert(word)
            }

            // All three are swapped in one critical section, so a reader never mixes a trie from
            // one list with phrases from another.
            lock.write {
                trie = newTrie
                rawWordSet = newWordSet
                phrases = newPhrases
                log("Đã load ${singleWords.size} từ đơn vào Trie, ${newPhrases.size} cụm từ vào phrases")
            }

            // Posted after the swap, so code in the completion already sees the new list.
            mainHandler.post { completion?.invoke(null) }
        }
    }

    // ── Load Whitelist ────────────────────────────────────────────────────────

    fun loadWhitelistFromCDN(url: String, completion: ((Exception?) -> Unit)? = null) {
        val cached = cachedContent(url, "wl")
        if (cached != null) {
            log("Dùng whitelist từ cache (còn hạn 1 ngày)")
            loadWhitelistFromRawText(cached, completion)
            return
        }

        log("Bắt đầu load whitelist từ CDN: $url")
        executor.execute {
            try {
                val raw = URL(url).readBytes().toString(Charsets.UTF_8)
                saveCache(raw, url, "wl")
                loadWhitelistFromRawText(raw, completion)
            } catch (e: Exception) {
                log("Load whitelist lỗi: ${e.message}")
                mainHandler.post { completion?.invoke(e) }
            }
        }
    }

    fun loadWhitelistFromRawText(rawText: String, completion: ((Exception?) -> Unit)? = null) {
        executor.execute {
            val words = rawText.lines()
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }

            // Duplicates collapse here. Single words and phrases share one set.
            val newWhitelist = words.toHashSet()

            lock.write {
                whitelist = newWhitelist
                log("Đã load ${newWhitelist.size} từ whitelist")
            }

            mainHandler.post { completion?.invoke(null) }
        }
    }

    // ── Filter ────────────────────────────────────────────────────────────────

    fun filter(text: String): String = lock.read {
        // With nothing loaded, the text is returned unchanged.
        if (trie.isEmpty && phrases.isEmpty()) return@read text
        // Phrases are replaced first on the original text. The token pass then treats each "****"
        // as an ordinary token.
        val afterPhrases = filterPhrases(text)
        return@read filterTokens(afterPhrases)
    }

    /**
     * Returns true when the name matches the list and is not whitelisted. The three checks run in
     * order, and the first match returns at once.
     */
    fun isInvalidName(name: String, level: NameCheckLevel = NameCheckLevel.STRICT): Boolean = lock.read {
        val lower = name.lowercase().trim()
        if (lower.isEmpty()) return@read false

        // Check 1: whole token match O(1)
        if (lower in rawWordSet) return@read lower !in whitelist

        // Punctuation other than '!' is dropped, so "b.a-d" becomes "bad".
        val normalized = normalize(lower)

        // Check 2: phrases — khớp chính xác, hoặc chứa cụm từ khi STRICT
        for (phrase in phrases) {
            if (phrase.isEmpty() || phrase in whitelist) continue
            // LIGHT needs the normalized name to equal the phrase. STRICT also accepts
            // containment, so with the phrase "foo bar", the name "xfoo bar!" matches under STRICT
            // only.
            if (normalized == phrase || (level == NameCheckLevel.STRICT && normalized.contains(phrase))) {
                return@read lower !in whitelist
            }
        }

        // Check 3: substring trên normalized text — chỉ khi STRICT
        when (level) {
            // LIGHT only looks up the whole lowercased name in the trie.
            NameCheckLevel.LIGHT -> {
                // LIGHT: chỉ check whole-token
                if (!trie.contains(lower)) return@read false
            }
            NameCheckLevel.STRICT -> {
                // STRICT passes the punctuation-free name to the trie's substring lookup.
                if (!trie.containsSubstring(normalized)) return@read false
            }
        }
        // Reached only when the level's trie check found a match.
        return@read lower !in whitelist
    }

    fun containsBadWord(text: String): Boolean = lock.read {
        // Gives false when nothing is loaded, the same early exit filter uses.
        if (trie.isEmpty && phrases.isEmpty()) return@read false

        // Check cụm từ trước (bao gồm cả cụm từ có khoảng trắng)
        val normalized = normalize(text)
        // Phrases are searched anywhere in the normalized text, with no word-boundary test, unlike
        // filterPhrases.
        for (phrase in phrases) {
            if (phrase in whitelist) continue
            if (normalized.contains(phrase, ignoreCase = true)) return@read true
        }

        // Check từng token
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        for (word in words) {
            if (isBadToken(word)) return@read true
        }
        return@read false
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun normalize(text: String): String {
        val lower = text.lowercase()
        val sb = StringBuilder()
        for (ch in lower) {
            // Keeps letters, digits, whitespace and '!'; "B_a-D" becomes "bad".
            if (ch.isLetter() || ch.isDigit() || ch.isWhitespace() || ch == '!') {
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    private fun processToken(token: String): String {
        if (token.isEmpty()) return token
        // The whole token is replaced by exactly four stars, whatever its length, so "bad,"
        // becomes "****" with the comma lost.
        return if (isBadToken(token)) "****" else token
    }

    private fun isBadToken(token: String): Boolean {
        val lower = token.lowercase().trim()
        if (lower.isEmpty()) return false

        // Step 1: kiểm tra token gốc
        val token_isbad = run {
            // The first lookup uses the lowercased token as written.
            if (trie.contains(lower)) return@run true
            false
        }

        // Step 2: kiểm tra token đã normalize
        val normalized = normalize(token).trim()
        // The second lookup drops punctuation, so "bad," is found as "bad".
        val norm_isbad = if (normalized.isNotEmpty() && trie.contains(normalized)) true else false

        // Token trong whitelist thì không tính là từ xấu
        return (token_isbad || norm_isbad) && lower !in whitelist
    }

    private fun filterTokens(text: String): String {
        val result = StringBuilder()
        var current = StringBuilder()
        // Whitespace characters are copied as they are, so the original spacing is kept. The last
        // token is flushed after the loop.
        for (ch in text) {
            if (ch.isWhitespace()) {
                // Back-to-back whitespace yields empty tokens, which processToken returns
                // unchanged.
                result.append(processToken(current.toString()))
                result.append(ch)
                current.clear()
            } else {
                current.append(ch)
            }
        }
        result.append(processToken(current.toString()))
        return result.toString()
    }

    /**
     * mapping[i] is the index in the original text of normalized character i.
     */
    private data class NormResult(val normText: String, val mapping: List<Int>)
    private data class MatchRange(val start: Int, val end: Int)

    private fun normalizeWithMapping(text: String): NormResult {
        val normBuilder = StringBuilder()
        val mapping = mutableListOf<Int>()
        var i = 0
        while (i < text.length) {
            // The loop steps by code point, but the letter test looks only at the char at i.
            val cp = text.codePointAt(i)
            val charCount = Character.charCount(cp)
            val ch = text[i]
            // Unlike normalize, '!' is dropped here, so phrase matching ignores it.
            if (ch.isLetter() || ch.isDigit() || ch.isWhitespace()) {
                normBuilder.append(ch.lowercaseChar())
                mapping.add(i)
            }
            i += charCount
        }
        return NormResult(normBuilder.toString(), mapping)
    }

    private fun filterPhrases(text: String): String {
        if (phrases.isEmpty()) return text

        val (normalized, mapping) = normalizeWithMapping(text)
        if (normalized.isEmpty()) return text

        val matches = mutableListOf<MatchRange>()

        for (phrase in phrases) {
            if (phrase in whitelist || phrase.isEmpty()) continue

            var searchFrom = 0

            while (searchFrom <= normalized.length - phrase.length) {
                val idx = normalized.indexOf(phrase, startIndex = searchFrom, ignoreCase = true)
                if (idx < 0) break

                val endIdx = idx + phrase.length
                // Matches must start and end at whitespace or at the ends of the normalized text,
                // so "foo bar" inside "xfoo bar" is rejected.
                val validStart = idx == 0 || normalized[idx - 1].isWhitespace()
                val validEnd = endIdx >= normalized.length || normalized[endIdx].isWhitespace()

                if (validStart && validEnd) {
                    val origStart = mapping[idx]
                    // The end is exclusive: the original index of the last matched character plus
                    // its code-point length.
                    val cpLen = Character.charCount(text.codePointAt(mapping[endIdx - 1]))
                    val origEnd = mapping[endIdx - 1] + cpLen
                    matches.add(MatchRange(origStart, origEnd))
                }

                // Moving ahead by one finds overlapping occurrences too.
                searchFrom = idx + 1
            }
        }

        if (matches.isEmpty()) return text
        matches.sortBy { it.start }
        val merged = mutableListOf<MatchRange>()
        for (m in matches) {
            // Only ranges that truly overlap are merged; ranges that just touch stay apart and
            // each gets its own stars.
            if (merged.isNotEmpty() && m.start < merged.last().end) {
                val last = merged.last()
                merged[merged.size - 1] = MatchRange(last.start, maxOf(last.end, m.end))
            } else {
                merged.add(m)
            }
        }

        val result = StringBuilder()
        var cursor = 0
        // Punctuation inside a range is replaced too. With the phrase "foo bar", the text "foo,
        // bar" normalizes to "foo bar" and maps to the span 0 to 8, which becomes "****".
        for ((start, end) in merged) {
            result.append(text, cursor, start)
            result.append("****")
            cursor = end
        }
        result.append(text, cursor, text.length)
        return result.toString()
    }

    private fun log(message: String) {
        // Every message goes to Logcat at debug level under the tag BadWordFilter.
        Log.d("BadWordFilter", message)
    }
}
