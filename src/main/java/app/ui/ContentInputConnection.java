package app.ui;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.bluetooth.ContentInfoAdapter;

import compat.ContentInfoBuilder;
import compat.ContentInfoBuilderImpl;
import compat.ContentInfoCompat;
import compat.DexSerialLink;

/**
 * Routes content committed from an input method to the view held by the owner. Falls back to the
 * wrapped connection when that view leaves something unhandled.
 */
public final class ContentInputConnection extends InputConnectionWrapper {
    public final ActivityEventHandler owner;

    public ContentInputConnection(
            InputConnection aTarget,
            ActivityEventHandler anOwner
    ) {
        // Not mutable, so the wrapped connection cannot be swapped later.
        super(aTarget, false);
        owner = anOwner;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags,
                                       Bundle opts) {
        final ActionDispatcher androidImpl = inputContentInfo == null ? null
                : new ActionDispatcher(1, new ActionDispatcher(inputContentInfo));
        final ActivityEventHandler listener = owner;
        listener.getClass();
        Bundle extras;
        // flag 1: grant read URI permission
        if ((flags & 1) != 0) {
            // Permission must be granted before the content URI is read; on failure the wrapped
            // connection handles the commit.
            try {
                ((ActionDispatcher) androidImpl.target).requestInputPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return super.commitContent(inputContentInfo, flags, opts);
            }
            InputContentInfo info = (InputContentInfo) ((ActionDispatcher) androidImpl.target).target;
            // Copies opts so the caller's bundle is not modified.
            extras = opts == null ? new Bundle() : new Bundle(opts);
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        } else {
            extras = opts;
        }
        ClipData clip = new ClipData(
                ((InputContentInfo) ((ActionDispatcher) androidImpl.target).target).getDescription(),
                new ClipData.Item(
                        ((InputContentInfo) ((ActionDispatcher) androidImpl.target).target).getContentUri()));
        ContentInfoBuilder builder;
        // source 2: input method
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            builder = new ContentInfoAdapter(clip, 2);
        else {
            ContentInfoBuilderImpl builderImpl = new ContentInfoBuilderImpl();
            builder = builderImpl;
            builderImpl.clip = clip;
            builderImpl.source = 2;
        }
        builder.setLinkUri(((InputContentInfo) ((ActionDispatcher) androidImpl.target).target).getLinkUri());
        builder.setExtras(extras);
        ContentInfoCompat payload = builder.build();

        ContentInfoCompat remainder =
                DexSerialLink.receiveContent((View) listener.target, payload);

        // A null remainder means the view took everything, so the commit is reported as handled.
        return remainder == null
                || super.commitContent(inputContentInfo, flags, opts);
    }
}
