/*
 * Reads the app's own manifest data through PackageManager (a license key from application
 * metadata, plus the version name and version code) and converts tags between the CoreTag and
 * EZTag models field by field. Each PackageManager lookup picks the flag-object overload on
 * Android 13 (Tiramisu) and newer, and the int-flag overload on older releases. The version
 * getters report a NameNotFoundException to ExceptionHandler and return "not available" instead of
 * throwing.
 */
package cloud.ralsavia.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import cloud.ralsavia.android.model.EZTag
import cloud.ralsavia.core.data.model.CoreTag
import cloud.ralsavia.core.exceptions.ExceptionHandler

/**
 * The !! throws a NullPointerException when the manifest has no meta-data bundle at all. A bundle
 * that lacks this key yields an empty string instead.
 */
val Context.ralsaVia_licenseKey: String get() {
    // Android 13 expects the flags wrapped in ApplicationInfoFlags, so older releases go through
    // the plain int overload.
    val info =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
            )
        } else {
            applicationContext.packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA,
            )
        }
    return info.metaData!!.getString("ralsaVia_licenseKey") ?: ""
}

val Context.versionName: String
    get() {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.applicationContext.packageManager.getPackageInfo(
                    this.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()),
                )
            } else {
                this.applicationContext.packageManager.getPackageInfo(
                    this.packageName,
                    PackageManager.GET_ACTIVITIES,
                )
            }
            // versionName may be null, and orEmpty turns that into an empty string, so the getter
            // returns "" rather than "not available" in that case.
            packageInfo.versionName.orEmpty()
        } catch (e: PackageManager.NameNotFoundException) {
            ExceptionHandler.handleException(e)
            "not available"
        }
    }

val Context.versionCode: String
    get() {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.applicationContext.packageManager.getPackageInfo(
                    this.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()),
                )
            } else {
                this.applicationContext.packageManager.getPackageInfo(
                    this.packageName,
                    PackageManager.GET_ACTIVITIES,
                )
            }
            // Tiramisu and newer read the long version code, while older releases read the
            // deprecated int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            ExceptionHandler.handleException(e)
            "not available"
        }
    }

fun CoreTag.mapToSDKTag(): EZTag {
    return EZTag(key, value, ttl)
}

fun List<CoreTag>.mapToSDKTags(): List<EZTag> {
    return this.map { coreTag ->
        coreTag.mapToSDKTag()
    }
}

/**
 * Mapping through an intermediate list and then calling toSet merges any converted tags that
 * compare equal.
 */
fun Set<CoreTag>.mapToSDKTags(): Set<EZTag> {
    return this.map { coreTag ->
        coreTag.mapToSDKTag()
    }.toSet()
}

/**
 * The arguments are positional (key, value, ttl), so they must keep the CoreTag constructor's
 * order.
 */
fun EZTag.mapToCoreTag(): CoreTag {
    return CoreTag(this.key, this.value, this.ttl)
}

fun List<EZTag>.mapToCoreTags(): List<CoreTag> {
    return this.map { tag ->
        tag.mapToCoreTag()
    }
}
