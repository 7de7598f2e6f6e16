package app.fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import collection.RequestMap;
import collection.TypefaceCache;
import graphics.FontFamilies;
import util.DialogBuilder;

/**
 * Shared font fetching with one background thread and a typeface cache keyed by font name.
 */
public abstract class FontLoader {

    public static final Object lock = new Object();
    public static final RequestMap pendingRequests = new RequestMap();
    public static final ThreadPoolExecutor executor;
    public static final TypefaceCache cache;

    static {
        BackgroundTaskBase threadFactory = new BackgroundTaskBase();
        threadFactory.name = "fonts-androidx";
        threadFactory.priority = 10;
        
        // Core 0, maximum 1 and an unbounded queue: at most one worker, tasks run in submission
        // order, and the thread ends after 10 seconds idle.
        executor = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        
        cache = new TypefaceCache(16);
    }

    public static MultiTextWatcher fetchFont(String fontName, Context context, FontRequest request, int style) {
        // A cache hit skips the lookup and creation entirely.
        Typeface cached = (Typeface) cache.get(fontName);
        if (cached != null) {
            return new MultiTextWatcher(cached);
        }

        DialogBuilder info;
        try {
            info = ButtonClickListener.load(context, request);
        } catch (PackageManager.NameNotFoundException e) {
            // Code -1 when the lookup throws NameNotFoundException.
            return new MultiTextWatcher(-1);
        }

        FontEntry[] entries = (FontEntry[]) info.entries;
        int status = info.status;
        int errorCode = -3;
        
        // Status 0 without entries gives 1, status 1 gives -2, any other status keeps -3. Entry
        // codes {0, 0, 5} give 5; {0, -7} give -3.
        if (status == 0) {
            errorCode = (entries == null || entries.length == 0) ? 1 : 0;
            if (errorCode == 0) {
                // The first entry with a non-zero code decides; negative codes become -3.
                for (FontEntry entry : entries) {
                    int weight = entry.weight;
                    if (weight != 0) {
                        if (weight < 0) {
                            errorCode = -3;
                            break;
                        }
                        errorCode = weight;
                        break;
                    }
                }
            }
        } else if (status == 1) {
            errorCode = -2;
        }

        if (errorCode != 0) {
            return new MultiTextWatcher(errorCode);
        }

        // A typeface is cached only when creation succeeds; null is reported as -3.
        Typeface createdFont = FontFamilies.DEFAULT.create(context, entries, style);
        if (createdFont != null) {
            cache.put(fontName, createdFont);
            return new MultiTextWatcher(createdFont);
        }

        return new MultiTextWatcher(-3);
    }
}
