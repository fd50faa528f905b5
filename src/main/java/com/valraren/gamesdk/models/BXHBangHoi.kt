/*
 * One group ranking row: rank, leader name and group name.
 */
package com.valraren.gamesdk.models

data class BXHBangHoi(val rank: Int, val leaderName: String, val groupName: String)
