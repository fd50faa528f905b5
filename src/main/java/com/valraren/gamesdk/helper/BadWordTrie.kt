/*
 * Stores words in a character trie; empty words are ignored. contains matches a whole word
 * exactly, while containsSubstring reports any stored word that starts at any position of the
 * text.
 */
package com.valraren.gamesdk.helper

class BadWordTrie {
    private class Node {
        val children = HashMap<Char, Node>()
        var end = false
    }

    private val root = Node()

    var isEmpty = true
        private set

    fun insert(word: String) {
        if (word.isEmpty()) return
        var n = root
        for (c in word) n = n.children.getOrPut(c) { Node() }
        n.end = true
        isEmpty = false
    }

    fun contains(word: String): Boolean {
        var n = root
        for (c in word) n = n.children[c] ?: return false
        return n.end
    }

    fun containsSubstring(text: String): Boolean {
        for (i in text.indices) {
            var n = root
            for (j in i until text.length) {
                // With "ab" stored, "xaby" fails from index 0 and matches from index 1.
                n = n.children[text[j]] ?: break
                if (n.end) return true
            }
        }
        return false
    }
}
