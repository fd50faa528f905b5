/*
 * One ranking row: rank, role id and name, power, level, vip and server name.
 */
package com.valraren.gamesdk.models

data class BXH(
    val rank: Int,
    val roleId: String,
    val roleName: String,
    val power: Long,
    val level: Int,
    val vip: Int,
    val serverName: String
)
