/*
 * Answers whether work should stop; the HTTP download copy polls it before each write.
 */
package cn.zensaro.media.storage;

public interface ResultCallback {

    boolean isCancelled();
}
