package app.bluetooth;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * content's type depends on kind: 0 is the scan service, 1 a builder, 2 a ContentInfo and 3 a
 * list. Every method casts content, so calling one on the wrong kind throws ClassCastException.
 */
public final class ContentInfoAdapter implements compat.ContentInfoBuilder, compat.ContentInfoSpec {
    public final int kind;
    public final Object content;

    public ContentInfoAdapter(ClipData clip, int source) {
        kind = 1;
        content = compat.ContentInfoHelper.createBuilder(clip, source);
    }

    public ContentInfoAdapter(ContentInfo content) {
        kind = 2;
        this.content = content;
    }

    public ContentInfoAdapter(IntermecScanService builder) {
        kind = 0;
        this.content = builder;
    }

    public ContentInfoAdapter() {
        kind = 3;
        content = new CopyOnWriteArrayList<>();
        new HashMap<>();
    }

    @Override
    public ClipData getClip2() {
        // The getters and unwrap work only for kind 2.
        return ((ContentInfo) content).getClip();
    }

    @Override
    public int getFlags2() {
        return ((ContentInfo) content).getFlags();
    }

    @Override
    public int getSource2() {
        return ((ContentInfo) content).getSource();
    }

    @Override
    public android.view.ContentInfo unwrap() {
        return (ContentInfo) content;
    }

    @Override
    public void setExtras(Bundle extras) {
        // The setters and build work only for kind 1, whose content must be a ContentInfo.Builder.
        compat.ContentInfoHelper.setExtras(((ContentInfo.Builder) content), extras);
    }

    @Override
    public void setFlags(int flags) {
        compat.ContentInfoHelper.setFlags(((ContentInfo.Builder) content), flags);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        compat.ContentInfoHelper.setLinkUri(((ContentInfo.Builder) content), linkUri);
    }

    @Override
    public compat.ContentInfoHolder build() {
        // build wraps its result as kind 2.
        return new compat.ContentInfoHolder(new ContentInfoAdapter(((ContentInfo.Builder) content).build()));
    }

    @Override
    public String toString() {
        // Only kind 2 prints its contents.
        switch (kind) {
            case 2:
                return "ContentInfoCompat{" + ((ContentInfo) content) + "}";
            default:
                return super.toString();
        }
    }
}
