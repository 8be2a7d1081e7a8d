/*
 * Keeps a set of favorite node ids in its own preferences DataStore, stored as one JSON array
 * string under a single key. Every read decodes the whole array into a set. Every change reads the
 * current set, edits it in memory and writes the whole array back through saveFavoriteNodes. A
 * toggle reads the set twice before it writes. Failures are printed and swallowed, so reads fall
 * back to an empty set or false and writes are skipped.
 */
package com.rentevel.client.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for this file name, so every repository instance shares the
 * same data.
 */
private val Context.favoriteNodesDataStore: DataStore<Preferences> by preferencesDataStore(name = "favorite_nodes")

class FavoriteNodesRepository(private val context: Context) {
    
    private val gson = Gson()
    private val FAVORITE_NODES_KEY = stringPreferencesKey("favorite_nodes")
    
    /**
     * 获取收藏节点列表
     */
    suspend fun getFavoriteNodes(): Set<String> {
        return try {
            // Only the first snapshot is taken, so this is a one-time read rather than a live
            // subscription.
            context.favoriteNodesDataStore.data.map { preferences ->
                val json = preferences[FAVORITE_NODES_KEY] ?: "[]"
                // The TypeToken keeps the List<String> element type, which erasure would otherwise
                // hide from Gson.
                val type = object : TypeToken<List<String>>() {}.type
                val nodes = gson.fromJson<List<String>>(json, type)
                // Duplicates collapse here; for example, a stored ["a","a","b"] yields {a, b}.
                nodes.toSet()
            }.first()
        } catch (e: Exception) {
            e.printStackTrace()
            emptySet()
        }
    }
    
    /**
     * 添加收藏节点
     */
    suspend fun addFavoriteNode(nodeId: String) {
        try {
            // Adding an id that is already present leaves the set unchanged, but the array is
            // still rewritten.
            val currentFavorites = getFavoriteNodes().toMutableSet()
            currentFavorites.add(nodeId)
            saveFavoriteNodes(currentFavorites)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 移除收藏节点
     */
    suspend fun removeFavoriteNode(nodeId: String) {
        try {
            val currentFavorites = getFavoriteNodes().toMutableSet()
            currentFavorites.remove(nodeId)
            saveFavoriteNodes(currentFavorites)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 切换收藏状态
     */
    suspend fun toggleFavoriteNode(nodeId: String): Boolean {
        return try {
            val currentFavorites = getFavoriteNodes()
            val isFavorite = currentFavorites.contains(nodeId)
            
            if (isFavorite) {
                removeFavoriteNode(nodeId)
            } else {
                addFavoriteNode(nodeId)
            }
            
            // Returns the new state: true when the node was added, false when it was removed.
            !isFavorite
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 检查节点是否收藏
     */
    suspend fun isFavoriteNode(nodeId: String): Boolean {
        return try {
            val currentFavorites = getFavoriteNodes()
            currentFavorites.contains(nodeId)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 保存收藏节点列表
     */
    private suspend fun saveFavoriteNodes(nodeIds: Set<String>) {
        try {
            // A set such as {a, b} is written as ["a","b"], the same form that getFavoriteNodes
            // decodes.
            val json = gson.toJson(nodeIds.toList())
            context.favoriteNodesDataStore.edit { preferences ->
                preferences[FAVORITE_NODES_KEY] = json
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 清空所有收藏节点
     */
    suspend fun clearAllFavorites() {
        try {
            // A removed key reads back as an empty set, because a missing value decodes as "[]".
            context.favoriteNodesDataStore.edit { preferences ->
                preferences.remove(FAVORITE_NODES_KEY)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
