/*
 * Keeps a map of installed-app records keyed by package name and matches free-text titles against
 * apps that the launcher can start. Records are merged from a local JSON file and a second loader,
 * then written back both to that file and to a shared copy under the public Downloads folder.
 * Installed checks consult the records map before the package manager. The package-to-label map
 * built from launcher activities is what the title matcher scores against, skipping packages in a
 * caller-supplied set. Every I/O step swallows its own failures, so callers get empty or partial
 * results instead of exceptions.
 */
package app.endpoint;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.assist.InstalledJsonLoader;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InstalledApps {

    // Trailing edition, version and promotion words of an app label.
    public static final Regex SUFFIX_PATTERN = new Regex("(\u5b98\u65b9|\u6b63\u7248|\u624b\u6e38|\u5b89\u5353|android|\u7248|\u5ba2\u6237\u7aef|\u6700\u65b0\u7248|\u5168\u65b0|\u516c\u6d4b|\u5185\u6d4b|\u6d4b\u8bd5\u670d|\u793c\u5305|\u798f\u5229|\u9001\u5145|\u5145\u503c|\u6298\u6263|\u6ee1v|bt|\u53d8\u6001|\u9ad8\u7206|\u72ec\u5bb6|\u9996\u53d1|\u65b0\u670d|\u65b0\u533a|\u6e20\u9053|h5|\u5e94\u7528|app|\u6e38\u620f|v[0-9.]+|[0-9.]+\u7248\u672c|-[0-9.]+)+$");

    // Everything but CJK ideographs, lower-case letters and digits.
    public static final Regex JUNK_PATTERN = new Regex("[^\\u4e00-\\u9fa5a-z0-9]+");


    /**
     * Reads the local file first and the InstalledJsonLoader second, keeping each top-level key
     * whose value is a JSON object. When a key is in both sources, the loader's object wins, but
     * the key keeps the position where it was first inserted.
     */
    public static LinkedHashMap<String, JSONObject> loadFromFile(Context context, File file) {
        Intrinsics.checkNotNullParameter(context, "app");
        Intrinsics.checkNotNullParameter(file, "localFile");
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        // Each source is a lambda so its read runs inside its own try block, which means a missing
        // or malformed file still lets the second source through.
        Function0[] localFile = new Function0[]{(Function0<String>) () -> FilesKt.readText(file, Charsets.UTF_8), new InstalledJsonLoader(context, 1)};
        for (Function0 callable : (List<Function0>) CollectionsKt.listOf(localFile)) {
            // A read or parse failure in one source adds no entries from it, because the whole
            // text is parsed before any key is copied.
            try {
                String json = (String) callable.invoke();
                if (!StringsKt.isBlank(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    Iterator<String> keys = jsonObject.keys();
                    Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Values that are not objects, such as strings, numbers or arrays, are
                        // dropped.
                        JSONObject optJSONObject = jsonObject.optJSONObject(key);
                        if (optJSONObject != null) {
                            Intrinsics.checkNotNull(key);
                            linkedHashMap.put(key, optJSONObject);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return linkedHashMap;
    }

    /**
     * Serialises the map into one JSON object and writes it in two places, each inside its own
     * catch, so a failed local write does not stop the shared copy. Only building the JSON, before
     * either write, can throw to the caller.
     */
    public static void saveToLocalFile(Context context, File file, LinkedHashMap linkedHashMap) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "app");
        Intrinsics.checkNotNullParameter(file, "localFile");
        JSONObject jsonObject = new JSONObject();
        // Keys must be Strings and values JSONObjects, or the casts throw before anything is
        // written.
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            jsonObject.put((String) entry.getKey(), (JSONObject) entry.getValue());
        }
        String json = jsonObject.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        try {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            FilesKt.writeText(file, json, Charsets.UTF_8);
        } catch (Throwable ignored) {
        }

        int sdkInt = Build.VERSION.SDK_INT;
        try {
            // Below Android 10, the shared copy is a direct file write under the public Downloads
            // directory. From Android 10 on, it goes through the MediaStore Downloads collection.
            if (sdkInt < Build.VERSION_CODES.Q) {
                File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FreeGM/freegm-installed.json");
                File downloadDir = downloadFile.getParentFile();
                if (downloadDir != null) {
                    downloadDir.mkdirs();
                }
                FilesKt.writeText(downloadFile, json, Charsets.UTF_8);
                return;
            }
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Intrinsics.checkNotNullExpressionValue(uri, "EXTERNAL_CONTENT_URI");
            String[] selectionArgs = {"freegm-installed.json"};
            // Remove earlier copies of the file before inserting the new one.
            try {
                // The match is on display name anywhere in Downloads, not only in the subfolder.
                // Failures of the query and of each delete are swallowed, so the insert still runs
                // even if old copies remain.
                Cursor query = contentResolver.query(uri, new String[]{"_id"}, "_display_name = ?", selectionArgs, null);
                if (query != null) {
                    try {
                        while (query.moveToNext()) {
                            try {
                                contentResolver.delete(ContentUris.withAppendedId(uri, query.getLong(0)), null, null);
                            } catch (Throwable ignored) {
                            }
                        }
                    } finally {
                        query.close();
                    }
                }
            } catch (Throwable ignored) {
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", "freegm-installed.json");
            contentValues.put("mime_type", "application/json");
            // The relative path puts the entry in the same Downloads subfolder that the
            // pre-Android-10 branch writes to.
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/FreeGM");
            Uri insert = contentResolver.insert(uri, contentValues);
            // A null insert or a null stream ends the save quietly; the local file has already
            // been written by then.
            if (insert == null) {
                return;
            }
            OutputStream openOutputStream = contentResolver.openOutputStream(insert);
            if (openOutputStream == null) {
                return;
            }
            try {
                // The bytes are written as UTF-8, like both file writes, and the finally block
                // closes the stream even when the write throws.
                byte[] bytes = json.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                openOutputStream.write(bytes);
            } finally {
                openOutputStream.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True for a non-blank package name that is a key of the records map or is known to the
     * package manager. getApplicationInfo throws for an unknown package, and that throw becomes
     * false. Blank names return false without any lookup.
     */
    public static boolean isAppInstalled(Context context, String packageName, LinkedHashMap linkedHashMap) {
        Intrinsics.checkNotNullParameter(context, "app");
        if (StringsKt.isBlank(packageName)) {
            return false;
        }
        if (linkedHashMap.containsKey(packageName)) {
            return true;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scores each package-to-label entry against the title and returns the highest-scoring hit. It
     * returns null when the cleaned title is under two characters or nothing scores above zero.
     * Only a strictly higher score replaces the current hit, so on a tie the earlier entry in map
     * order wins.
     */
    public static SearchHit findBestMatch(String title, LinkedHashMap linkedHashMap, HashSet hashSet) {
        int score;
        Intrinsics.checkNotNullParameter(title, "title");
        String lowerCase = title.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        Regex junkPattern = JUNK_PATTERN;
        String normalizedTitle = junkPattern.replace(lowerCase, "");
        if (normalizedTitle.length() < 2) {
            return null;
        }
        SearchHit searchHit = null;
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            String key = (String) entry.getKey();
            // Map values are labels cast to String, as produced by queryLauncherApps.
            String label = (String) entry.getValue();
            if (!hashSet.contains(key)) {
                String lowerCaseLabel = label.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCaseLabel, "toLowerCase(...)");
                String normalizedLabel = junkPattern.replace(lowerCaseLabel, "");
                if (normalizedLabel.length() < 2) {
                    continue;
                } else {
                    // Strip trailing suffixes, at most three times.
                    String stripped = normalizedLabel;
                    // A pass that changes nothing ends the loop early, and the cleaned but
                    // unstripped label is kept for the first containment tiers.
                    for (int pass = 0; pass < 3; pass++) {
                        String next = SUFFIX_PATTERN.replace(stripped, "");
                        if (Intrinsics.areEqual(next, stripped)) {
                            break;
                        }
                        stripped = next;
                    }
                    // Exact equality of the full or stripped label scores 100. Containment tiers
                    // subtract the length gap, capped at 20, so they range over 60–80, 55–75 and
                    // 50–70 and always stay above zero. For example, title "abc" inside label
                    // "abcdef" scores 80 − 3 = 77. Each containment tier needs the contained
                    // string to be at least 3 characters, so a 2-character title can only win by
                    // exact match.
                    if (Intrinsics.areEqual(normalizedLabel, normalizedTitle) || Intrinsics.areEqual(stripped, normalizedTitle)) {
                        score = 100;
                    } else if (StringsKt.contains(normalizedLabel, normalizedTitle, false) && normalizedTitle.length() >= 3) {
                        score = 80 - Math.min(normalizedLabel.length() - normalizedTitle.length(), 20);
                    } else if (StringsKt.contains(normalizedTitle, normalizedLabel, false) && normalizedLabel.length() >= 3) {
                        score = 75 - Math.min(normalizedTitle.length() - normalizedLabel.length(), 20);
                    } else if (StringsKt.contains(stripped, normalizedTitle, false) && normalizedTitle.length() >= 3) {
                        score = 70 - Math.min(stripped.length() - normalizedTitle.length(), 20);
                    } else {
                        score = 0;
                    }
                    if (score > 0 && (searchHit == null || score > searchHit.score)) {
                        searchHit = new SearchHit(score, key, label);
                    }
                }
            }
        }
        return searchHit;
    }

    /**
     * Builds a map of package name to label for apps with a launcher activity, in query order. It
     * excludes this app, packages under com.android. and com.google.android., and apps flagged as
     * system. Apps with a blank label are left out, and a package with several launcher activities
     * keeps a single key.
     */
    public static LinkedHashMap<String, String> queryLauncherApps(Context context) {
        Intrinsics.checkNotNullParameter(context, "app");
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        // A failure of the query itself yields whatever was collected so far, possibly an empty
        // map.
        try {
            Intent addCategory = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
            Intrinsics.checkNotNullExpressionValue(addCategory, "addCategory(...)");
            List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(addCategory, 0);
            Intrinsics.checkNotNullExpressionValue(queryIntentActivities, "queryIntentActivities(...)");
            for (ResolveInfo resolveInfo : queryIntentActivities) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo == null) {
                    continue;
                }
                String packageName = activityInfo.packageName;
                if (packageName != null && !Intrinsics.areEqual(packageName, context.getPackageName()) && !StringsKt.startsWith(packageName, "com.android.", false) && !StringsKt.startsWith(packageName, "com.google.android.", false)) {
                    ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                    // Skip system apps.
                    if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue;
                    }
                    String label = "";
                    try {
                        label = applicationInfo.loadLabel(context.getPackageManager()).toString();
                    } catch (Throwable ignored) {
                    }
                    if (!StringsKt.isBlank(label)) {
                        linkedHashMap.put(packageName, label);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return linkedHashMap;
    }
}
