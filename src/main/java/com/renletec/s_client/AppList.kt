/*
 * Lists the apps a launcher would show and renders any installed package's icon as PNG bytes.
 * installedApps queries activities for the MAIN action with the LAUNCHER category, keeps one entry
 * per package and sorts the entries by lowercased label. icon draws the package's icon drawable
 * onto a bitmap and compresses it.
 */
package com.renletec.s_client

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream

/**
 * 런처에 보이는 앱 목록(MAIN+LAUNCHER, 패키지당 1개) + 아이콘 추출.
 */
object AppList {
    fun installedApps(context: Context): List<Map<String, String>> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION")
        val activities = pm.queryIntentActivities(intent, 0)
        val seen = HashSet<String>()
        val out = ArrayList<Map<String, String>>(activities.size)
        for (ri in activities) {
            val pkg = ri.activityInfo?.packageName ?: continue
            // HashSet.add returns false for a package already seen, so an app with several
            // launcher activities appears once, labelled by its first activity.
            if (!seen.add(pkg)) continue
            // If the label lookup fails, the package name is used as the label so the app is still
            // listed.
            val label = try { ri.loadLabel(pm).toString() } catch (_: Exception) { pkg }
            out.add(mapOf("package" to pkg, "label" to label))
        }
        out.sortBy { it["label"]?.lowercase() ?: "" }
        return out
    }

    /** 앱 아이콘 PNG 바이트(실패 시 null). */
    fun icon(context: Context, pkg: String?): ByteArray? {
        if (pkg.isNullOrEmpty()) return null
        return try {
            val drawable = context.packageManager.getApplicationIcon(pkg)
            // A drawable with no intrinsic size reports a value of zero or less; such drawables
            // are drawn at 96 by 96 so that createBitmap still gets a positive size.
            val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: 96
            val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: 96
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, w, h)
            drawable.draw(canvas)
            val bos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bos.toByteArray()
        } catch (_: Exception) { null }
    }
}
