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
