// Stand-in for the platform's local cache settings: time-out (seconds) and maximum number of items.
package kd.bos.cache;

public class CacheConfigInfo {
    int timeout;
    int maxItemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
