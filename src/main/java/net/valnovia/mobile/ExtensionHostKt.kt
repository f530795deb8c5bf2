package net.valnovia.mobile

import org.json.JSONArray
import org.json.JSONObject

/** The array's items as strings. */
internal fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }

/** Hosts named by the manifest's https host_permissions patterns. */
internal fun hostPermissionHosts(manifest: JSONObject): Set<String> =
    manifest
        .optJSONArray("host_permissions")
        ?.toStringList()
        .orEmpty()
        .mapNotNull { Regex("^https://([^/*]+)/").find(it)?.groupValues?.get(1) }
        .toSet()
