package app.fonts;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * Loads a font as a Callable; mode decides whether failures propagate or become a result.
 */
public final class FontRequestTask implements Callable {
    public final int mode;
    public final String fontName;
    public final Context context;
    public final FontRequest request;
    public final int style;

    public FontRequestTask(String fontName, Context context, FontRequest request, int style, int zConstructorMode) {
        this.mode = zConstructorMode;
        this.fontName = fontName;
        this.context = context;
        this.request = request;
        this.style = style;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // Mode 0 lets exceptions reach the caller; any other mode turns them into a result with
        // code -3.
        switch (this.mode) {
            case 0:
                MultiTextWatcher strayResult = FontLoader.fetchFont(this.fontName, this.context, this.request, this.style);
                return strayResult;
            default:
                try {
                    MultiTextWatcher threadResult = FontLoader.fetchFont(this.fontName, this.context, this.request, this.style);
                    return threadResult;
                } catch (Throwable th) {
                    return new MultiTextWatcher(-3);
                }
        }
    }
}
