package app.http2;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/** Key of Glide's DATA disk cache for a source with no signature: the source key alone. */
public final class DataCacheKey implements Key {
    public final Key sourceKey;

    public DataCacheKey(Key sourceKey) {
        this.sourceKey = sourceKey;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        sourceKey.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataCacheKey && sourceKey.equals(((DataCacheKey) o).sourceKey);
    }

    @Override
    public int hashCode() {
        return sourceKey.hashCode();
    }
}
