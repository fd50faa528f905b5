/*
 * A server's numeric id and its display name.
 */
package com.valraren.gamesdk.models

data class Server(val serverId: Int, val serverName: String)
