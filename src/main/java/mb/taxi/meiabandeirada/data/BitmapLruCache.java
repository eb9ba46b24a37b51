package mb.taxi.meiabandeirada.data;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{
    // One eighth of the maximum heap, in kilobytes
    public static int defaultCacheSize() {
        final int maxSize = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxSize / 8;
        return cacheSize;
    }

    public BitmapLruCache() {
        this(BitmapLruCache.defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKB) {
        super(sizeInKB);
    }

    // Entries count by their size in kilobytes, the unit of the cache's limit
    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url)
    {
        return this.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap)
    {
        this.put(url, bitmap);
    }
}
