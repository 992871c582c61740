/*
 * Unchecked exception that carries a message and no cause.
 */
package cn.zensaro.reflect;

final class ScanException extends RuntimeException {

    ScanException(String message) {
        super(message);
    }
}
